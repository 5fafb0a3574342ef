package app.epg.cache;

import android.database.Cursor;
import android.database.CursorWrapper;

import app.loader.ChannelItem;

/**
 * A programme cursor read from a time shift: it shows the rows that end after the shift's time,
 * in their order.
 */
public class ShiftedCursor extends CursorWrapper {
    private final int[] rows;
    private int position = -1;

    private ShiftedCursor(Cursor cursor, int[] rows) {
        super(cursor);
        this.rows = rows;
    }

    public static Cursor wrap(Cursor cursor, ChannelItem channel, TimeShift shift) {
        int endIndex = cursor.getColumnIndex("end_time");
        int[] rows = new int[cursor.getCount()];
        int count = 0;
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            if (endIndex < 0 || cursor.getLong(endIndex) > shift.getShift()) rows[count++] = cursor.getPosition();
        }
        int[] kept = new int[count];
        System.arraycopy(rows, 0, kept, 0, count);
        return new ShiftedCursor(cursor, kept);
    }

    @Override
    public int getCount() { return rows.length; }

    @Override
    public int getPosition() { return position; }

    @Override
    public boolean moveToPosition(int position) {
        if (position < 0) { this.position = -1; return false; }
        if (position >= rows.length) { this.position = rows.length; return false; }
        this.position = position;
        return super.moveToPosition(rows[position]);
    }

    @Override
    public boolean move(int offset) { return moveToPosition(position + offset); }

    @Override
    public boolean moveToFirst() { return moveToPosition(0); }

    @Override
    public boolean moveToLast() { return moveToPosition(rows.length - 1); }

    @Override
    public boolean moveToNext() { return moveToPosition(position + 1); }

    @Override
    public boolean moveToPrevious() { return moveToPosition(position - 1); }

    @Override
    public boolean isFirst() { return rows.length > 0 && position == 0; }

    @Override
    public boolean isLast() { return rows.length > 0 && position == rows.length - 1; }

    @Override
    public boolean isBeforeFirst() { return rows.length == 0 || position == -1; }

    @Override
    public boolean isAfterLast() { return rows.length == 0 || position == rows.length; }
}
