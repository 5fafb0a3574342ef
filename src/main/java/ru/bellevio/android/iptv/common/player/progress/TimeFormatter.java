/*
 * Formats millisecond spans as mm:ss, or h:mm:ss from one hour up. Each instance reuses one
 * StringBuilder and Formatter, so one instance should not be shared across threads.
 */
package ru.bellevio.android.iptv.common.player.progress;

import android.text.format.DateUtils;

import java.util.Formatter;
import java.util.Locale;

public class TimeFormatter
{
    private final StringBuilder builder = new StringBuilder();
    private final Formatter formatter = new Formatter(this.builder, Locale.getDefault());

    public TimeFormatter()
    {
    }

    public String formatProgress(long now, long pauseTime)
    {
        if (pauseTime == 0 || now < pauseTime)
        {
            // The Formatter appends to the builder, so the builder is cleared before each format.
            this.builder.setLength(0);
            return formatter.format("%02d:%02d", 0, 0).toString();
        }
        else
        {
            long ago = now - pauseTime;
            return formatDuration(ago);
        }
    }

    public String formatDuration(long duration)
    {
        return formatTime(duration, false);
    }

    public String formatTime(long time, boolean positive)
    {
        long contentPosition = time;
        boolean negative = contentPosition < 0;
        if (negative)
        {
            contentPosition = -contentPosition;
        }
        // Milliseconds are truncated to whole seconds; for example, 3,725,000 gives 3725 s, that
        // is 1 h 2 min 5 s, shown as "1:02:05", while 125,000 gives "02:05".
        int totalSeconds = (int)(contentPosition / DateUtils.SECOND_IN_MILLIS);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        builder.setLength(0);
        
        String timeString = hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
        // A negative span gets "-", and otherwise positive adds "+"; for example, -5,000 gives
        // "-00:05".
        return negative ? '-' + timeString : positive ? '+' + timeString : timeString;
    }
}
