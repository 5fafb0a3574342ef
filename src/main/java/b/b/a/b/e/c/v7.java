package b.b.a.b.e.c;

public interface v7 extends x7 {
    int b();

    void d(y5 output) throws y5.a;

    y7 e();

    l5 f();
}
