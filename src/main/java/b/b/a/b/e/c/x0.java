package b.b.a.b.e.c;

@Deprecated
public final class x0 {
    static final com.google.android.gms.cast.internal.b_2 a =
            new com.google.android.gms.cast.internal.b_2("CastRemoteDisplayApiImpl");

    public x0(com.google.android.gms.common.api.a googleApi) {
        new w0(this);
    }
}
