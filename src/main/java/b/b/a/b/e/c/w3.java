package b.b.a.b.e.c;

public final class w3 extends m6 implements x7 {
    private static final w3 zzbia;
    private static volatile e8 zzafw;
    private int zzafi;
    private int zzbej;
    private int zzbek;
    private b4 zzbel;

    public static final class a extends m6.a implements x7 {
        a(a5 unused) {
            super(w3.zzbia);
        }
    }

    static {
        w3 defaultInstance = new w3();
        zzbia = defaultInstance;
        m6.m(w3.class, defaultInstance);
    }

    private w3() {}
    @Override
    protected final Object k(d_2 method, Object value, Object arg) {
        switch (a5.$SwitchMap$b$b$a$b$e$c$m6$d_2[method.ordinal()]) {
            case 1: {
                return new w3();
            }
            case 2: {
                return new a(null);
            }
            case 3: {
                Object[] objects = {"", "", d3.a, "", ""};
                w3 instance = zzbia;
                return new l8(instance, "", objects);
            }
            case 4: {
                return zzbia;
            }
            case 5: {
                e8 parser = zzafw;
                if (parser == null) {
                    synchronized (w3.class) {
                        parser = zzafw;
                        if (parser == null) {
                            parser = new c_2(
                                    zzbia);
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
