package ru.bellevio.android.iptv.common.filter;

import androidx.annotation.NonNull;

import java.util.Arrays;

/**
 * Pairs a filter with its active flag and list position; equality compares all three.
 */
public class FilterState {

    private final CategoryFilter filter;
    private final boolean active;
    private final int position;

    public FilterState(@NonNull CategoryFilter filter, boolean active, int position) {
        this.filter = filter;
        this.active = active;
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    @NonNull
    public CategoryFilter getFilter() {
        return filter;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || FilterState.class != o.getClass())
            return false;

        FilterState that = (FilterState) o;

        if (this.active != that.active) {
            return false;
        }

        if (this.position != that.position) {
            return false;
        }

        if (!filter.equals(that.filter)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{filter, active, position});
    }
}
