package ru.bellevio.android.iptv.common.player.source;

import android.content.Context;
import android.database.Cursor;

import ru.bellevio.android.iptv.common.filter.CategoryFilter;
import ru.bellevio.android.iptv.common.player.playback.PlayCommand;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelListAdapter;

/**
 * The channels of the playing category, with the playing one marked by its number: the player's
 * channel list and its next / previous channel (the list wraps around).
 */
public class ChannelCursorSource extends ChannelListAdapter {
    /**
     * -1 until a channel is set, so getCurrentPosition finds no row.
     */
    private int currentNumber = -1;

    public ChannelCursorSource(Context context, boolean isFavorites, CategoryFilter categoryFilter, boolean isRecent) {
        super(context, isFavorites, categoryFilter, isRecent);
    }

    public void setCurrentNumber(int number) {
        currentNumber = number;
    }

    /** The row of the playing channel, or -1. */
    public int getCurrentPosition() {
        Cursor cursor = getCursor();
        if (cursor == null) return -1;
        // The scan is linear and stops at the first row whose number matches.
        for (int i = 0; cursor.moveToPosition(i); i++) {
            if (readNumber(cursor) == currentNumber) return i;
        }
        return -1;
    }

    public int getNextPosition() {
        int count = getItemCount();
        // This wraps around and starts at 0 when nothing matches. With 5 rows: current 4 gives 0,
        // and current -1 gives 0.
        return count == 0 ? -1 : (getCurrentPosition() + 1) % count;
    }

    public int getPreviousPosition() {
        int count = getItemCount();
        if (count == 0) return -1;
        int position = getCurrentPosition();
        // This wraps back to the last row from the first row or when nothing matches. With 5 rows:
        // current 0 gives 4, and current -1 gives 4.
        return position <= 0 ? count - 1 : position - 1;
    }

    public PlayCommand toPlayCommand(Cursor cursor) {
        return createChannel(cursor);
    }
}
