package b.b.a.b.e.c;

import java.util.List;
import java.util.RandomAccess;

public interface v6 extends List, RandomAccess {
    boolean K();

    void U();

    v6 k(int capacity);
}
