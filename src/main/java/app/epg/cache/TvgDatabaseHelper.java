/*
 * Serializes all provider writes for a sync on one worker thread. Each write method wraps its work
 * in a Runnable and puts it on a bounded queue, blocking the caller while the queue is full. The
 * worker runs tasks in the order they were queued, so program inserts, channel updates and name
 * rewrites apply in submission order. An exception inside a task is logged, and the worker moves
 * on to the next task. stop lets queued work finish first; cancel drops queued work and interrupts
 * the worker.
 */
package app.epg.cache;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import androidx.collection.LongSparseArray;
import androidx.core.util.Pair;

import app.epg.cache2.CacheRecord;
import app.epg.cache2.CacheState;
import app.future.FutureValue;
import epg.TimedEntry;
import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.tvg.provider.TvgContract.Uris;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class TvgDatabaseHelper {

    private static final String TAG = TvgDatabaseHelper.class.getSimpleName();
    // Queued to make the worker thread exit
    private static final Runnable STOP_TOKEN = () -> { };

    public static final int ZERO = 0;
    private static final Uri CHANNEL_URI = Uris.getChannelIdentifiersUri();
    private final ContentResolver resolver;
    private final ContentValuesFactory valuesFactory;

    private BlockingQueue taskQueue;
    private final Thread workerThread;
    private final LongSparseArray lastEndTimes;

    /**
     * Before a batch is inserted, this removes stored programs of each channel in the batch that
     * overlap it. It finds each channel's earliest start in the batch. It then deletes that
     * channel's rows that end after that start and begin before the value remembered from the
     * previous batch, or Long.MAX_VALUE if there was none, and remembers the new start. Example:
     * batch one for channel 5 starts at 1000 and deletes rows ending after 1000. Batch two starts
     * at 5000 and deletes rows starting below 1000 and ending after 5000, so rows from batch one,
     * which start at 1000 or later, survive.
     */
    static void deleteOverlappingPrograms(TvgDatabaseHelper helper, CacheState[] channels, TimedEntry[] programs) {
        Uri programUri = Uris.getProgramsUri();
        LongSparseArray minStartTimes = new LongSparseArray(programs.length);
        for (int i = 0; i < programs.length; ++i) {
            long channelId = channels[i].getRecordId();
            long startTime = programs[i].getStartTime();
            Long existing = (Long) minStartTimes.get(channelId);
            if (existing == null || startTime < existing)
                minStartTimes.put(channelId, startTime);
        }
        for (int i = 0; i < minStartTimes.size(); ++i) {
            long channelId = minStartTimes.keyAt(i);
            long startTime = (Long) minStartTimes.valueAt(i);
            long lastEndTime = (Long) helper.lastEndTimes.get(channelId, Long.MAX_VALUE);
            helper.resolver.delete(programUri,
                                   "channel_id=? and start_time<? and end_time>?",
                                   new String[]{String.valueOf(channelId), String.valueOf(lastEndTime), String.valueOf(startTime)});
            helper.lastEndTimes.put(channelId, startTime);
        }
    }

    TvgDatabaseHelper(ContentResolver resolver,
                      ContentValuesFactory valuesFactory, int channelCount, int bufferCapacity) {
        this.resolver = resolver;
        this.valuesFactory = valuesFactory;
        // The capacity bounds how many writes can be pending; put blocks beyond that, which slows
        // the producer to the pace of the worker.
        taskQueue = new ArrayBlockingQueue(bufferCapacity);
        this.lastEndTimes = new LongSparseArray(channelCount);
        workerThread = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Runnable task = (Runnable) taskQueue.take();
                        // The stop token ends the loop only after all tasks queued before it have
                        // run.
                        if (task == STOP_TOKEN)
                            break;
                        task.run();
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "Interruption of database thread", e);
                }
            }
        }, "TvgDatabaseHelper-thread");
        this.workerThread.start();
    }

    void stop() throws InterruptedException {
        this.taskQueue.put(STOP_TOKEN);
        // Waits for the worker to run the queue up to the stop token.
        this.workerThread.join();
    }

    public void cancel() {
        // Clearing first leaves the worker nothing more to run; the interrupt then wakes it from
        // take.
        this.taskQueue.clear();
        this.workerThread.interrupt();
    }

    CacheState insertChannel(final CacheRecord source, final String name) throws InterruptedException {
        // The caller does not wait for the insert. The new row id, or the exception if the insert
        // failed, reaches the returned channel through this future as a pair.
        FutureValue future = new FutureValue();
        this.taskQueue.put(new Runnable() {
            public void run() {
                try {
                    ContentValues values = new ContentValues();
                    values.put("string_id", name);
                    values.put("source_id", source.getRecordId());
                    values.put("last_modified", 0L);
                    Uri uri = resolver.insert(CHANNEL_URI, values);
                    future.setValue(new Pair(ContentUris.parseId(uri), null));
                } catch (Exception e) {
                    Log.e(TAG, "Error inserting channel", e);
                    future.setValue(new Pair(null, e));
                }
            }
        });
        return new PendingChannel(0L, future);
    }

    void insertPrograms(final CacheState[] channels, final TimedEntry[] programs) throws InterruptedException {
        this.taskQueue.put(new Runnable() {
            public void run() {
                try {
                    // Overlaps are deleted before the bulk insert inside the same task, so no
                    // other queued write runs between the two steps.
                    deleteOverlappingPrograms(TvgDatabaseHelper.this, channels, programs);
                    resolver.bulkInsert(Uris.getProgramsUri(),
                                        valuesFactory.toValues(channels, programs));
                } catch (Exception e) {
                    Log.e(TAG, "Error inserting program", e);
                }
            }
        });
    }

    void updateChannelNames(final CacheRecord source, final Map channelIds) throws InterruptedException {
        this.taskQueue.put(new Runnable() {
            public void run() {
                try {
                    Uri uri = Uris.getChannelNamesUri();
                    // All names of this source's channels are deleted and the map is then inserted
                    // whole, so a name missing from the map disappears.
                    resolver.delete(uri,
                                    "channel_id IN (SELECT _id FROM channel_identifiers WHERE source_id=?)",
                                    new String[]{String.valueOf(source.getRecordId())});
                    ContentValues[] allValues = new ContentValues[channelIds.size()];
                    int i = 0;
                    // Entries are read as name to CacheState, and the channel's row id becomes
                    // channel_id.
                    for (Map.Entry<String, CacheState> entry : (Iterable<Map.Entry<String, CacheState>>) channelIds.entrySet()) {
                        ContentValues current = new ContentValues();
                        current.put("name", entry.getKey());
                        current.put("channel_id", entry.getValue().getRecordId());
                        allValues[i++] = current;
                    }
                    resolver.bulkInsert(uri, allValues);
                } catch (Exception e) {
                    Log.e(TAG, "Error updating channel names", e);
                }
            }
        });
    }

    public void updateChannels(final CacheRecord source, final List channels) throws InterruptedException {
        taskQueue.put(new Runnable() {
            public void run() {
                try {
                    ContentValues values = new ContentValues();
                    // Every listed channel row gets the same last_modified, time zone offset and
                    // language from the source.
                    values.put("last_modified", source.getLastModified());
                    values.put("time_zone", source.getTimeZoneOffset());
                    values.put("lang", source.getLanguage());
                    long[] channelIds = new long[channels.size()];
                    for (int i = 0; i < channelIds.length; ++i) {
                        channelIds[i] = ((CacheState) channels.get(i)).getRecordId();
                    }
                    // Rows are matched by _id against the collected ids.
                    CommonUtils.updateInBatches(resolver, CHANNEL_URI, values, "_id", channelIds);
                } catch (Exception e) {
                    Log.e(TAG, "Error updating channels", e);
                }
            }
        });
    }

    public interface ContentValuesFactory {

        ContentValues[] toValues(CacheState[] channels, TimedEntry[] programs);
    }
}
