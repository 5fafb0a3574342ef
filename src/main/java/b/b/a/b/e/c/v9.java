package b.b.a.b.e.c;

final class v9 extends com.google.android.gms.cast.i1 {
    private final w2 a;

    v9(w2 w, g8 unused) {
        a = w;
    }

    @Override
    public final void a() {
        a.f.e(null);
    }

    @Override
    public final void b(int errorCode) {
        a.f.d(errorCode);
    }

    @Override
    public final void c(int reason) {
        a.f.a(reason);
    }

    @Override
    public final void d(int reason) {
        a.f.a(reason);
    }
}
