/*
 * Immutable value object that holds a CategoryFilter together with its locked flag and its channel
 * count.
 */
package ru.bellevio.android.iptv.common.filter;

import androidx.annotation.NonNull;

import java.util.Arrays;

/**
 * Pairs a filter with its locked flag and channel count; equality compares all three.
 */
public class FilterState {

    private final CategoryFilter filter;
    private final boolean locked;
    private final int channelCount;

    /**
     * filter must not be null, because equals calls filter.equals on it directly.
     */
    public FilterState(@NonNull CategoryFilter filter, boolean locked, int channelCount) {
        this.filter = filter;
        this.locked = locked;
        this.channelCount = channelCount;
    }

    public int getChannelCount() {
        return channelCount;
    }

    @NonNull
    public CategoryFilter getFilter() {
        return filter;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        // Compares exact classes, so an instance of a subclass never equals a FilterState.
        if (o == null || FilterState.class != o.getClass())
            return false;

        FilterState that = (FilterState) o;

        if (this.locked != that.locked) {
            return false;
        }

        if (this.channelCount != that.channelCount) {
            return false;
        }

        if (!filter.equals(that.filter)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Boxes the three fields into an array so the hash uses the same fields that equals
        // compares, with CategoryFilter's own hashCode feeding in.
        return Arrays.hashCode(new Object[]{filter, locked, channelCount});
    }
}
