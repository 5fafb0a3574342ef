package app.epg.core.cache;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A channel's programmes (a cursor of the programs table, ordered by start) split into local days.
 * Times are shifted by the channel's time shift; a day's rows run from getDayFirstIndex(day) to
 * getDayFirstIndex(day + 1), and getDayFirstIndex(getDayCount()) is the end.
 */
public class EpgProgramCursor {
    private Cursor cursor;
    private long shiftMillis;
    private long[] dayStarts = new long[0];
    private int[] dayFirstIndex = {0};

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        splitDays();
    }

    public void setShiftMillis(long shiftMillis) {
        this.shiftMillis = shiftMillis;
        splitDays();
    }

    private void splitDays() {
        List<Long> starts = new ArrayList<>();
        List<Integer> firsts = new ArrayList<>();
        int count = cursor != null ? cursor.getCount() : 0;
        for (int i = 0; i < count; i++) {
            moveTo(i);
            long day = startOfDay(getStartTime());
            if (starts.isEmpty() || starts.get(starts.size() - 1) != day) {
                starts.add(day);
                firsts.add(i);
            }
        }
        firsts.add(count);
        dayStarts = new long[starts.size()];
        dayFirstIndex = new int[firsts.size()];
        for (int i = 0; i < dayStarts.length; i++) dayStarts[i] = starts.get(i);
        for (int i = 0; i < dayFirstIndex.length; i++) dayFirstIndex[i] = firsts.get(i);
    }

    private static long startOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public int getDayCount() {
        return dayStarts.length;
    }

    public long getDayStart(int day) {
        return dayStarts[day];
    }

    public int getDayFirstIndex(int day) {
        return dayFirstIndex[day];
    }

    /** The day that holds the time, or the first or last day when it is before or after them. */
    public int getDayIndexForTime(long time) {
        long day = startOfDay(time);
        int index = 0;
        while (index + 1 < dayStarts.length && dayStarts[index + 1] <= day) index++;
        return index;
    }

    public boolean moveTo(int index) {
        return cursor != null && cursor.moveToPosition(index);
    }

    /** The row in [from, to) whose programme airs at the time, or -1. */
    public int findIndex(long time, int from, int to) {
        for (int i = from; i < to; i++) {
            moveTo(i);
            if (getStartTime() <= time && time < getEndTime()) return i;
        }
        return -1;
    }

    private String string(String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    public long getId() {
        return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    }

    public long getStartTime() {
        return cursor.getLong(cursor.getColumnIndexOrThrow("start_time")) + shiftMillis;
    }

    public long getEndTime() {
        return cursor.getLong(cursor.getColumnIndexOrThrow("end_time")) + shiftMillis;
    }

    public String getTitle() {
        return string("title");
    }

    public String getSubtitle() {
        return string("subtitle");
    }

    public String getDescription() {
        return string("description");
    }

    public String getImageUrl() {
        return string("icon");
    }

    /** The categories as the guide stores them, joined. */
    public String getCategories() {
        return string("categories");
    }

    /** How far the programme has run at the time, from 0 to max. */
    public int getProgress(long now, int max) {
        long start = getStartTime();
        long duration = getEndTime() - start;
        if (duration <= 0 || now >= start + duration) return max;
        return now <= start ? 0 : (int) ((now - start) * max / duration);
    }
}
