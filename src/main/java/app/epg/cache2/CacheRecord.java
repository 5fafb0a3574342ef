/*
 * Holds one source's cached state, its id, last-modified time, time-zone offset and language, and
 * tracks whether touch has altered any of it so a store can skip writes. The two-argument
 * constructor takes the current zone offset and language, and touch compares against the current
 * ones again.
 */
package app.epg.cache2;

import java.util.Locale;
import java.util.TimeZone;

import ru.bellevio.android.iptv.common.CommonUtils;

public class CacheRecord {
    /**
     * Set by touch and never cleared here, so it stays true once set.
     */
    private boolean changed = false;
    private final long recordId;

    private long lastModified;
    private int timeZoneOffset;
    private String language;

    public CacheRecord(long recordId,
                       long lastModified) {

        // The offset is taken at the current instant, so it includes daylight saving in effect
        // now.
        this(recordId,
                lastModified,
                TimeZone.getDefault().getOffset(System.currentTimeMillis()),
                Locale.getDefault().getLanguage());
    }

    public CacheRecord(long recordId,
                       long lastModified,
                       int timeZone, String language) {

        this.recordId = recordId;
        this.lastModified = lastModified;
        this.timeZoneOffset = timeZone;
        this.language = language;
    }
    public long getRecordId() {
        return recordId;
    }

    public String getLanguage() {
        return language;
    }

    public long getLastModified() {
        return lastModified;
    }

    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public boolean isChanged() {
        return changed;
    }

    public void touch(long lastModified) {
        // A zero argument is replaced by the current time before comparing.
        if (lastModified == 0) {
            lastModified = System.currentTimeMillis();
        }
        final int timeZone = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        final String language = Locale.getDefault().getLanguage();

        // Any differing field marks the record changed; equal values leave the flag as it was.
        if (this.lastModified != lastModified || lastModified == 0) {
            this.lastModified = lastModified;
            changed = true;
        }
        if (timeZoneOffset != timeZone) {
            timeZoneOffset = timeZone;
            changed = true;
        }
        if (!CommonUtils.equalsNullable(this.language, language)) {
            this.language = language;
            changed = true;
        }
    }

}
