/*
 * Stateless predicate, shared through INSTANCE, that accepts any non-null object and rejects null.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Predicate;

public final class NotNullPredicate implements Predicate {

    public static final NotNullPredicate INSTANCE = new NotNullPredicate();

    private NotNullPredicate(){}

    @Override
    public final boolean test(Object obj) {
        return obj != null;
    }
}
