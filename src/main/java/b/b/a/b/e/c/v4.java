package b.b.a.b.e.c;

public final class v4 extends m6 implements x7 {
    private static final v4 zzbgi;
    private static volatile e8 zzafw;
    private int zzafi;
    private int zzbgf;
    private int zzbgg;
    private int zzbgh;
    private byte zzbed = 2;

    public static final class a extends m6.a implements x7 {
        a(a5 unused) {
            super(v4.zzbgi);
        }
    }

    static {
        v4 defaultInstance = new v4();
        zzbgi = defaultInstance;
        m6.m(v4.class, defaultInstance);
    }

    private v4() {}

    @Override
    protected final Object k(d_2 method, Object value, Object arg) {
        switch (a5.$SwitchMap$b$b$a$b$e$c$m6$d_2[method.ordinal()]) {
            case 1: {
                return new v4();
            }
            case 2: {
                return new a(null);
            }
            case 3: {
                Object[] objects = {
                    "", "", q2.a, "", "", z4.a };
                v4 instance = zzbgi;
                return new l8(instance, "", objects);
            }
            case 4: {
                return zzbgi;
            }
            case 5: {
                e8 parser = zzafw;
                if (parser == null) {
                    synchronized (v4.class) {
                        parser = zzafw;
                        if (parser == null) {
                            parser = new c_2(
                                    zzbgi);
                            zzafw = parser;
                        }
                    }
                }
                return parser;
            }
            case 6: {
                return (byte)zzbed;
            }
            case 7: {
                zzbed = value != null ? (byte)1 : 0;
                return null;
            }
        }
        throw new UnsupportedOperationException();
    }
}
