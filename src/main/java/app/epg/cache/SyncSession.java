/*
 * Base for syncing one source. The constructor loads the source's stored channel identifiers and
 * channel names from the provider, and sync uses them to decide whether the source must be
 * reloaded. When it must, sync prunes old programs, lets the subclass's fetchPrograms stream
 * programs in through getOrInsertChannel and addProgram, then queues the last partial batch and
 * writes back changed channel state and names. All writes go through the shared TvgDatabaseHelper,
 * whose single worker thread runs them in the order they were queued.
 */
package app.epg.cache;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import androidx.collection.LongSparseArray;

import app.alias.Aliases;
import app.epg.cache2.CacheRecord;
import app.epg.cache2.CacheState;
import epg.TimedEntry;
import ru.bellevio.android.tvg.provider.TvgContract.Uris;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CancellationException;

abstract class SyncSession {
    private final Aliases sourceFilter;
    /**
     * Keyed by string_id. It starts with every stored channel of the source and grows as
     * getOrInsertChannel adds new ones.
     */
    private final Map channelsByStringId;
    /**
     * Maps each stored name to its channel _id as a Long, for this source's channels only; a name
     * listed twice keeps its last row.
     */
    private final Map channelIdsByName;
    private final CacheRecord source;
    /**
     * channelBuffer and programBuffer are parallel: slot i pairs a program with its channel, and
     * both have the batch size from the config as their length.
     */
    private final CacheState[] channelBuffer;
    private final TimedEntry[] programBuffer;
    /**
     * Names seen in this run, kept in insertion order; filled only when the source is marked
     * changed.
     */
    private final Map channelNames = new LinkedHashMap<>();
    private final SyncConfig config;
    private final TvgDatabaseHelper helper;
    private final ContentResolver resolver;
    /**
     * Number of filled slots in the two buffers, from 0 up to the buffer length.
     */
    private int pendingCount = 0;

    protected SyncSession(SyncConfig config, CacheRecord source) {
        this.config = config;
        this.resolver = config.getResolver();
        this.sourceFilter = config.getSourceFilter();
        this.helper = config.getHelper();
        this.source = source;
        long sourceId = source.getRecordId();
        Map result = new HashMap();
        Cursor cursor = null;
        try {
            cursor = this.resolver.query(Uris.getChannelIdentifiersUri(),
                                         new String[]{"_id", "string_id", "last_modified", "time_zone",
                                                      "lang"}, "source_id=?",
                                         new String[]{String.valueOf(sourceId)}, null);
            // A null cursor leaves the map empty, so every channel of the source will later be
            // inserted anew.
            if (cursor != null) {
                int idColumn = cursor.getColumnIndex("_id");
                int stringIdColumn = cursor.getColumnIndex("string_id");
                int lastModifiedColumn = cursor.getColumnIndex("last_modified");
                int timeZoneColumn = cursor.getColumnIndex("time_zone");
                int langColumn = cursor.getColumnIndex("lang");
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idColumn);
                    String stringId = cursor.getString(stringIdColumn);
                    long lastModified = cursor.getLong(lastModifiedColumn);
                    int timeZone = cursor.getInt(timeZoneColumn);
                    String lang = cursor.getString(langColumn);
                    // Each row becomes a CacheState holding the row id and the stored
                    // last_modified, time zone and language, which sync compares against the
                    // source.
                    result.put(stringId,
                               new CacheState(id, lastModified, timeZone, lang));
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            this.channelsByStringId = result;
            ContentResolver resolver = this.resolver;
            sourceId = source.getRecordId();
            result = new HashMap();
            try {
                // The subquery limits names to channels that belong to this source.
                cursor = resolver.query(Uris.getChannelNamesUri(), new String[]{"name", "channel_id"},
                                        "channel_id IN (SELECT _id FROM channel_identifiers WHERE source_id=?)",
                                        new String[]{String.valueOf(sourceId)}, null);
                if (cursor != null) {
                    int nameColumn = cursor.getColumnIndex("name");
                    int channelIdColumn = cursor.getColumnIndex("channel_id");
                    while (cursor.moveToNext()) {
                        result.put(cursor.getString(nameColumn), cursor.getLong(channelIdColumn));
                    }
                }
                this.channelIdsByName = result;
                int channelCount = config.getChannelCount();
                // The buffer length is the batch size: a flush fires once this many programs are
                // pending. It must be at least 1, since the first addProgram writes slot 0.
                this.channelBuffer = new CacheState[channelCount];
                this.programBuffer = new TimedEntry[channelCount];
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private void flushBuffer() throws InterruptedException {
        // This check runs before anything is queued, so a cancelled task throws
        // CancellationException instead of writing another batch.
        checkCancelled();
        if (this.pendingCount > 0) {
            // The helper keeps these arrays in a task that runs later on its worker thread, so it
            // gets copies trimmed to the pending count while the buffers are reused. For example,
            // with a length of 100 and 37 pending, two arrays of 37 are queued.
            CacheState[] channels = new CacheState[this.pendingCount];
            System.arraycopy(this.channelBuffer, 0, channels, 0, channels.length);
            TimedEntry[] programs = new TimedEntry[this.pendingCount];
            System.arraycopy(this.programBuffer, 0, programs, 0, programs.length);
            this.helper.insertPrograms(channels, programs);
            this.pendingCount = 0;
            Arrays.fill(this.programBuffer, null);
        }
    }

    protected void addChannelName(String name, CacheState channel) {
        // Names are recorded only for a changed source, so an unchanged source never rewrites its
        // names.
        if (this.source.isChanged()) {
            this.channelNames.put(name, channel);
        }
    }

    protected void addProgram(CacheState channel, TimedEntry program) throws InterruptedException {
        this.channelBuffer[this.pendingCount] = channel;
        this.programBuffer[this.pendingCount++] = program;
        // With a batch size of 3, the third call fills slot 2, the count reaches 3, and the batch
        // is queued and the count reset.
        if (this.pendingCount == this.programBuffer.length) {
            flushBuffer();
        }
    }

    public void checkCancelled() {
        if (this.config.isCancelled())
            throw new CancellationException();
    }

    protected abstract void fetchPrograms() throws IOException, InterruptedException;

    protected CacheState getOrInsertChannel(String stringId) throws InterruptedException {
        // The insert is queued once per string id; the returned state is cached so later programs
        // for the same id reuse it.
        CacheState cacheChannel = (CacheState) this.channelsByStringId.get(stringId);
        if (cacheChannel == null) {
            cacheChannel = this.helper.insertChannel(this.source, stringId);
            this.channelsByStringId.put(stringId, cacheChannel);
        }
        return cacheChannel;
    }

    protected CacheRecord getSource() {
        return this.source;
    }

    protected boolean isNameAllowed(String name) {
        return this.sourceFilter.hasAlias(name);
    }

    protected boolean isIdAllowed(String id) {
        return this.sourceFilter.hasSimpleAlias(id);
    }

    public void sync() throws IOException, InterruptedException {
        Iterator it;
        Entry entry;
        // A reload is skipped only when the source is unchanged, every allowed stored channel id
        // matches the source, and every allowed stored name points at a channel of this source
        // that matches too. Ids and names the filter rejects do not count.
        boolean isEqual = !source.isChanged();
        if(isEqual) {
            it = channelsByStringId.entrySet().iterator();
            while(it.hasNext()) {
                entry = (Entry) it.next();
                isEqual = !isIdAllowed((String) entry.getKey())
                        || ((CacheState) entry.getValue()).matches(source);
                if(!isEqual) break;
            }
            if(isEqual) {
                // Indexes the channels by row id so that each name's channel_id can be looked up.
                LongSparseArray channelByChannelId = new LongSparseArray();
                for(Object obj : channelsByStringId.values()) {
                    channelByChannelId.put(((CacheState) obj).getRecordId(), (CacheState) obj);
                }
                it = channelIdsByName.entrySet().iterator();
                while(it.hasNext()) {
                    entry = (Entry) it.next();
                    isEqual = !isNameAllowed((String) entry.getKey());
                    if(!isEqual) {
                        CacheState channel = (CacheState) channelByChannelId.get(
                                ((Long) entry.getValue()).longValue());
                        // An allowed name whose channel is missing from this source, or does not
                        // match it, forces a reload.
                        if(channel != null && channel.matches(source)) {
                            isEqual = true;
                            continue;
                        } else {
                            isEqual = false;
                        }
                    }
                    if(!isEqual) break;
                }
            }
        }
        if(!isEqual) {
            // drop programs that ended more than 10 days ago
            long delta = config.getCurrentTime() - 864000000L;
            Uri uri = Uris.getProgramsUri();
            resolver.delete(uri, "end_time<=?", new String[]{String.valueOf(delta)});
            // Programs are fed in by the subclass; the final flush queues the partial batch that
            // addProgram did not complete.
            fetchPrograms();
            checkCancelled();
            flushBuffer();
            List list = new ArrayList();
            // Only channels whose isChanged reports true get their last_modified, time zone and
            // language rewritten.
            for(Object obj : channelsByStringId.values()) {
                if(((CacheState) obj).isChanged()) {
                    list.add((CacheState) obj);
                }
            }
            if(list.size() > 0) {
                helper.updateChannels(source, list);
            }
            Map namesMap = channelNames;
            // Names are replaced only when some were collected in this run and the collected map
            // differs from the loaded one.
            if(!namesMap.isEmpty() && !channelIdsByName.equals(namesMap)) {
                helper.updateChannelNames(source, namesMap);
            }
        }
    }

    /**
     * Brings the channel's state in line with the source through CacheState.update; sync later
     * writes back a channel only if its isChanged reports true.
     */
    protected void refreshChannel(CacheState channel) {
        channel.update(this.source);
    }
}
