package b.b.a.b.e.c;

public final class v3 extends m6 implements x7 {
    private static final v3 zzbhz;
    private static volatile e8 zzafw;
    private int zzafi;
    private b4 zzbel;

    public static final class a extends m6.a implements x7 {
        a(a5 unused) {
            super(v3.zzbhz);
        }
    }

    static {
        v3 defaultInstance = new v3();
        zzbhz = defaultInstance;
        m6.m(v3.class, defaultInstance);
    }

    private v3() {}

    @Override
    protected final Object k(d_2 method, Object value, Object arg) {
        switch (a5.$SwitchMap$b$b$a$b$e$c$m6$d_2[method.ordinal()]) {
            case 1: {
                return new v3();
            }
            case 2: {
                return new a(null);
            }
            case 3: {
                Object[] objects = {"zzafi", ""};
                v3 instance = zzbhz;
                return new l8(instance, "", objects);
            }
            case 4: {
                return zzbhz;
            }
            case 5: {
                e8 parser = zzafw;
                if (parser == null) {
                    synchronized (v3.class) {
                        parser = zzafw;
                        if (parser == null) {
                            parser = new c_2(
                                    zzbhz);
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
