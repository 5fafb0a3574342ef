package b.b.a.b.e.c;

final class w0 extends c1 {

    private final x0 a;

    w0(x0 owner) {
        this.a = owner;
    }

    public final void V0(int statusCode) {
        x0.a.a("onRemoteDisplayEnded");
    }
}
