package app.epg.cache;

import android.content.Context;

/**
 * The time (provider time, ms) that a shifted programme cursor is read from.
 */
public class TimeShift {
    private long shift;

    public static TimeShift of(Context context) {
        return new TimeShift();
    }

    public void setShift(long shift) {
        this.shift = shift;
    }

    public long getShift() {
        return shift;
    }
}
