package ru.bellevio.android.iptv.common.player;

public final class AlwaysTruePredicate implements com.google.android.gms.common.util.Predicate {
    public static final AlwaysTruePredicate INSTANCE = new AlwaysTruePredicate();

    private AlwaysTruePredicate() {
    }

    /**
     * Accepts every object, including null; the flags read has no effect on the result.
     */
    @Override
    public final boolean apply(Object obj) {
        int flags = PlaybackService.DEFAULT_FLAGS;
        return true;
    }
}
