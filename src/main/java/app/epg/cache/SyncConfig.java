/*
 * Immutable bundle of what one sync session needs: the content resolver, the alias filter, the
 * shared database helper, the batch size, the reference time and the stoppable task. Every value
 * is fixed at construction except cancellation, which is read live from the task.
 */
package app.epg.cache;

import android.content.ContentResolver;

import app.alias.Aliases;
import app.util.Stoppable;

public class SyncConfig {

    private final ContentResolver resolver;
    private final Aliases sourceFilter;
    private final long currentTime;
    private final int channelCount;
    private final Stoppable task;
    private final TvgDatabaseHelper helper;

    public SyncConfig(ContentResolver resolver,
                      Aliases sourceFilter, TvgDatabaseHelper helper,
                      int channelCount, long currentTime, Stoppable task) {
        this.resolver = resolver;
        this.sourceFilter = sourceFilter;
        this.helper = helper;
        this.channelCount = channelCount;
        this.currentTime = currentTime;
        this.task = task;
    }

    public int getChannelCount() {
        return this.channelCount;
    }

    public Aliases getSourceFilter() {
        return this.sourceFilter;
    }

    public ContentResolver getResolver() {
        return this.resolver;
    }

    public long getCurrentTime() {
        return this.currentTime;
    }

    public TvgDatabaseHelper getHelper() {
        return this.helper;
    }

    /**
     * The task is asked again on each call, so a stop requested mid-sync is seen at the next
     * check.
     */
    public boolean isCancelled() {
        return this.task.isStopped();
    }
}
