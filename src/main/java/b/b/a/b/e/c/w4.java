package b.b.a.b.e.c;

public final class w4 extends m6 implements x7 {
    private static final w4 zzbgj;
    private static volatile e8 zzafw;
    private int zzafi;
    private String zzbaj = "";
    private String zzbak = "";

    public static final class a extends m6.a implements x7 {
        a(a5 unused) {
            super(w4.zzbgj);
        }
    }

    static {
        w4 defaultInstance = new w4();
        zzbgj = defaultInstance;
        m6.m(w4.class, defaultInstance);
    }

    private w4() {}

    @Override
    protected final Object k(d_2 method, Object value, Object arg) {
        switch (a5.$SwitchMap$b$b$a$b$e$c$m6$d_2[method.ordinal()]) {
            case 1: {
                return new w4();
            }
            case 2: {
                return new a(null);
            }
            case 3: {
                Object[] objects = {"", "", ""};
                w4 instance = zzbgj;
                return new l8(instance, "", objects);
            }
            case 4: {
                return zzbgj;
            }
            case 5: {
                e8 parser = zzafw;
                if (parser == null) {
                    synchronized (w4.class) {
                        parser = zzafw;
                        if (parser == null) {
                            parser = new c_2(
                                    zzbgj);
                            zzafw = parser;
                        }
                    }
                }
                return parser;
            }
            case 6: {
                return (byte)1;
            }
            case 7: {
                return null;
            }
        }
        throw new UnsupportedOperationException();
    }
}
