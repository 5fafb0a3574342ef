package b.b.a.b.e.c;

import java.util.Iterator;
import java.util.Map;

final class v8 implements Iterator {
    private final p8 d;
    private boolean b_4;
    private Iterator c;
    private int a;

    v8(p8 map, o8 arg) {
        this.d = map;
        this.a = -1;
    }

    private final Iterator a() {
        if (c == null) {
            c = d.c.entrySet().iterator();
        }
        return c;
    }

    @Override
    public final boolean hasNext() {
        return a + 1 < d.b_4.size() || (!d.c.isEmpty() && a().hasNext());
    }

    @Override
    public final Object next() {
        b_4 = true;
        return (Map.Entry)(++a < d.b_4.size() ? d.b_4.get(a) : a().next());
    }

    @Override
    public final void remove() {
        if (!b_4)
            throw new IllegalStateException("remove() was called before next()");
        b_4 = false;
        d.m();
        if (a < d.b_4.size()) {
            d.h((a--));
        } else {
            a().remove();
        }
    }
}
