package b.b.a.b.e.c;

public interface w9 {
}
