/*
 * Mirrors a cache record's last-modified time, zone offset and language, so matches can test
 * whether a record still agrees and update can copy its values in.
 */
package app.epg.cache2;

import ru.bellevio.android.iptv.common.CommonUtils;

public class CacheState {

    private boolean changed = false;
    private final long recordId;
    private long lastModified;
    private int timeZoneOffset;
    private String language;

    public CacheState(long recordId, long lastModified, int timeZoneOffset, String language) {
        this.recordId = recordId;
        this.lastModified = lastModified;
        this.timeZoneOffset = timeZoneOffset;
        this.language = language;
    }

    public long getRecordId() {
        return recordId;
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean matches(CacheRecord rs) {
        return lastModified == rs.getLastModified() &&
                timeZoneOffset == rs.getTimeZoneOffset() &&
                CommonUtils.equalsNullable(language, rs.getLanguage());
    }

    public void update(CacheRecord rs) {
        lastModified = rs.getLastModified();
        timeZoneOffset = rs.getTimeZoneOffset();
        language = rs.getLanguage();
        // Marks the state changed even when the copied values were already equal.
        changed = true;
    }
}
