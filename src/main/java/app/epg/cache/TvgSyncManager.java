/*
 * Builds sync sessions against the TV guide content provider and owns the database helper they
 * write through. Each create call makes a fresh TvgDatabaseHelper whose factory turns one program
 * type into provider rows, wraps the helper in a SyncConfig, and returns the loader for a source.
 * beginSession and endSession count active users; when the count returns to zero, the current
 * helper is stopped, which waits for its queued writes. cancel reaches only the helper most
 * recently created.
 */
package app.epg.cache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import app.alias.Aliases;
import app.epg.cache2.CacheRecord;
import app.epg.cache2.CacheState;
import app.util.Downloader;
import app.util.StringUtils;
import app.util.Stoppable;
import app.xmltv.Programme;
import epg.TimedEntry;
import epg.schedule.ProgramEntry;
import ru.bellevio.android.tvg.provider.TvgContract.Uris;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public class TvgSyncManager {

    private final Aliases sourceFilter;
    private final int channelCount;
    private final int queueCapacity;
    private final File cacheDir;
    private final Stoppable task;
    private final ContentResolver resolver;
    /**
     * Taken once at construction and given to every session as its current time, so all sessions
     * prune old programs against the same instant.
     */
    private long startTime = System.currentTimeMillis();
    private TvgDatabaseHelper helper;
    /**
     * Counts beginSession calls not yet matched by endSession.
     */
    private int refCount;

    public TvgSyncManager(Context context, Aliases sourceFilter, Stoppable task, int channelCount, int queueCapacity) {
        this.resolver = context.getContentResolver();
        this.sourceFilter = sourceFilter;
        File cacheDir = new File(context.getCacheDir(), "jtv");
        // The jtv folder under the app cache is emptied if it exists and created otherwise, so
        // each manager starts with no leftover files there.
        if (cacheDir.exists()) {
            Downloader.deleteChildren(cacheDir);
        } else {
            cacheDir.mkdirs();
        }
        this.cacheDir = cacheDir;
        this.task = task;
        this.channelCount = channelCount;
        this.queueCapacity = queueCapacity;
    }

    public void cancel() {
        if (this.helper != null) {
            this.helper.cancel();
        }
    }

    public ChannelSync createChannelSync(CacheRecord source) {
        // This replaces the helper field, so later cancel and endSession calls act on this helper
        // only.
        this.helper = new TvgDatabaseHelper(this.resolver,
                                            new TvgDatabaseHelper.ContentValuesFactory() {
                                                public ContentValues[] toValues(CacheState[] channels, TimedEntry[] programs) {
                                                    ContentValues[] result = new ContentValues[programs.length];
                                                    int i = 0;
                                                    while (i < programs.length) {
                                                        ContentValues entry = new ContentValues();
                                                        // The cast requires every program queued through
                                                        // this helper to be a ProgramEntry; each row carries
                                                        // only the times, the title and the channel's row
                                                        // id.
                                                        ProgramEntry program = (ProgramEntry) programs[i];
                                                        entry.put("start_time", program.getStartTime());
                                                        entry.put("end_time", program.getEndTime());
                                                        entry.put("title", program.getTitle());
                                                        // channels[i] is the channel paired with programs[i]
                                                        // in the session's buffers.
                                                        entry.put("channel_id", channels[i].getRecordId());
                                                        result[i] = entry;
                                                        i++;
                                                    }
                                                    return result;
                                                }
                                            }, this.channelCount, this.queueCapacity);
        return new ChannelSync(new SyncConfig(this.resolver, this.sourceFilter, this.helper, this.channelCount, this.startTime, this.task), source, this.cacheDir);
    }

    public XmlSourceLoader createProgramSync(CacheRecord source, InputStream stream) {
        // Same pattern as createChannelSync, but for XMLTV Programme entries, whose stop time
        // fills end_time.
        this.helper = new TvgDatabaseHelper(this.resolver,
                                            new TvgDatabaseHelper.ContentValuesFactory() {
                                                public ContentValues[] toValues(CacheState[] channels, TimedEntry[] programs) {
                                                    ContentValues[] result = new ContentValues[programs.length];
                                                    int i = 0;
                                                    while (i < programs.length) {
                                                        ContentValues entry = new ContentValues();
                                                        Programme programme = (Programme) programs[i];
                                                        entry.put("start_time", programme.getStartTime());
                                                        entry.put("end_time", programme.getStop());
                                                        entry.put("title", programme.getTitle());
                                                        String subTitle = programme.getSubTitle();
                                                        // Optional columns are put only when the value is
                                                        // non-empty, so empty text leaves that column unset
                                                        // in the inserted row.
                                                        if (!StringUtils.isEmpty(subTitle)) {
                                                            entry.put("subtitle", subTitle);
                                                        }
                                                        String description = programme.getDescription();
                                                        if (!StringUtils.isEmpty(description)) {
                                                            entry.put("description", description);
                                                        }
                                                        String iconUrl = programme.getIconUrl();
                                                        if (!StringUtils.isEmpty(iconUrl)) {
                                                            entry.put("icon", iconUrl);
                                                        }
                                                        List categories = programme.getCategories();
                                                        if (categories != null && !categories.isEmpty()) {
                                                            // The category list is joined into one column value
                                                            // by Uris.joinIds.
                                                            entry.put("categories", Uris.joinIds(categories));
                                                        }
                                                        entry.put("channel_id", channels[i].getRecordId());
                                                        result[i] = entry;
                                                        i++;
                                                    }
                                                    return result;
                                                }
                                            }, this.channelCount, this.queueCapacity);
        return new XmlSourceLoader(new SyncConfig(this.resolver, this.sourceFilter, this.helper, this.channelCount, this.startTime, this.task), source, stream);
    }

    public void beginSession() {
        // Callers pair this call with endSession.
        this.refCount++;
    }

    public void endSession() throws InterruptedException {
        this.refCount--;
        // The helper is stopped only when the count reaches zero, so its worker keeps running
        // while any session is open; stopping blocks this call until the queued writes finish.
        if (this.refCount == 0 && this.helper != null) {
            this.helper.stop();
        }
    }
}
