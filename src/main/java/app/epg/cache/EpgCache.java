/*
 * Serves program guide data from the TVG content provider. It maps app channels to provider
 * channel ids and queries the programs around a given time, or from a given time on. One shared
 * instance holds two things: the list of active source ids, mirrored in the provider's
 * actual-sources table, and a channel index built lazily from those sources' identifiers and
 * names. Changing the sources or calling invalidate drops the index, so the next lookup rebuilds
 * it. Stored times are shifted by the channel's own offset plus a global preference shift; the
 * shift is subtracted from query times and added back to every returned program.
 */
package app.epg.cache;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import app.loader.ChannelItem;
import epg.ChannelInfo;
import epg.Program;
import app.alias.AliasMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.tvg.provider.TvgContract;

public class EpgCache {

    static final private String TAG = EpgCache.class.getSimpleName();
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built cache to other
     * threads.
     */
    static private volatile EpgCache instance;

    /**
     * Creates the cache on the first call and returns the same one afterwards. It is built from
     * the application context, so a passed activity is not kept alive by the singleton.
     */
    static public EpgCache getInstance(Context context) {
        if (instance == null) {
            synchronized(EpgCache.class) {
                if (instance == null) {
                    instance = new EpgCache(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    final private ContentResolver resolver;
    final private Context appContext;
    /**
     * Built on first use by getChannelKey and reset to null by invalidate and setSources. Volatile
     * so a reset is seen by readers without locking.
     */
    private volatile AliasMap channelIndex = null;
    /**
     * Global shift in whole hours, read from preferences and updated by the listener below. It is
     * added to each channel's own offset in getShiftMillis.
     */
    private int timeShift;

    /**
     * Ids of the active sources, in the order read or set; the channel index is built from exactly
     * these.
     */
    private long[] sourceIds;

    private final static String[] PROGRAM_PROJECTION = {
            "channel_id",
            "start_time",
            "end_time",
            "title",
            "_id"};

    /**
     * Held in a field so the registered listener stays reachable as long as the cache does.
     * Listeners are notified only when the stored value really changes, so rewriting the same
     * shift causes no reload.
     */
    final private SharedPreferences.OnSharedPreferenceChangeListener
            timeShiftListener =
            (prefs, key) -> {
                if ("global_epg_time_shift".equals(key)) {
                    int newShift = prefs
                            .getInt("global_epg_time_shift",
                                    0);
                    if (newShift != timeShift) {
                        timeShift = newShift;
                        UpdateNotifier.notifyListeners();
                    }
                }
            };

    /**
     * Loads the active source ids once, ordered by row id. A null cursor leaves the list empty
     * rather than failing.
     */
    private EpgCache(Context context) {

        appContext = context.getApplicationContext();
        resolver = context.getContentResolver();
        Cursor cursor = resolver.query(TvgContract.Uris.getActualSourcesUri(),
                new String[]{"source_id"}, null,
                null, "_id");

        long[] ids;
        if (cursor == null) {
            ids = new long[0];
        } else {
            int sourceIdIndex =
                    cursor.getColumnIndex("source_id");
            // The array is sized from the row count and filled in cursor order, so each row lands
            // in its own slot.
            ids = new long[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                ids[i++] = cursor.getLong(sourceIdIndex);
            }
            cursor.close();
        }

        sourceIds = ids;

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        timeShift = prefs.getInt("global_epg_time_shift", 0);
        prefs.registerOnSharedPreferenceChangeListener(timeShiftListener);
    }

    /**
     * Combines the two lookups into (current, next) pairs keyed by channel. A channel found only
     * in current gets a null second, and one found only in next gets a null first. For example,
     * current {A: news} and next {A: film, B: sport} give A → (news, film) and B → (null, sport).
     */
    private void mergePairs(
            Map<ChannelInfo, Pair<Program, Program>> container,
            Map<ChannelInfo, Program> current,
            Map<ChannelInfo, Program> next) {

        for (Map.Entry<ChannelInfo, Program> entry : current.entrySet()) {
            container.put(entry.getKey(),
                    new Pair<>(entry.getValue(), null));
        }

        for (Map.Entry<ChannelInfo, Program> entry : next.entrySet()) {
            ChannelInfo key = entry.getKey();
            Pair<Program, Program> value = container.get(key);
            Program currentProgram = value != null ? value.first : null;
            container
                    .put(key, new Pair<>(currentProgram,
                            entry.getValue()));
        }
    }

    /**
     * Builds the channel index from every active source. Each live channel identifier
     * (last_modified not zero) is added as a simple alias. Then every name attached to those same
     * identifiers is added as a name alias. All of them map to the identifier's row id.
     */
    private static AliasMap buildChannelIndex(ContentResolver resolver,
                                              long[] sourceIds) {

        AliasMap.AliasWriter writer = AliasMap.createWriter();

        // Sources are visited from the last to the first, so the first source's entries are
        // written last.
        for (int i = sourceIds.length - 1; i >= 0; i--) {
            long sourceId = sourceIds[i];
            Cursor cursor = resolver.query(
                    TvgContract.Uris.getChannelIdentifiersUri(),
                    new String[]{"string_id",
                            "_id"},
                    "last_modified!=0 AND source_id=?",
                    new String[]{String.valueOf(sourceId)}, null);

            if (cursor != null) {
                int stringIdIndex =
                        cursor.getColumnIndex("string_id");
                int channelIdIndex =
                        cursor.getColumnIndex("_id");
                while (cursor.moveToNext()) {
                    writer.putSimpleAlias(cursor.getString(stringIdIndex),
                            cursor.getLong(channelIdIndex));
                }
                cursor.close();
            }

            // The subquery limits names to identifiers of this source that are still live,
            // matching the filter of the identifier query above.
            cursor = resolver.query(
                    TvgContract.Uris.getChannelNamesUri(),
                    new String[]{"name",
                            "channel_id"},
                    "channel_id IN (SELECT _id FROM channel_identifiers WHERE last_modified!=0 AND source_id=?)",
                    new String[]{String.valueOf(sourceId)}, null);

            if (cursor != null) {
                int nameIndex =
                        cursor.getColumnIndex("name");
                int channelIdIndex =
                        cursor.getColumnIndex("channel_id");

                while (cursor.moveToNext()) {
                    writer.putAlias(cursor.getString(nameIndex),
                            cursor.getLong(channelIdIndex));
                }
                cursor.close();
            }
        }
        return writer.getMap();
    }

    /**
     * Turns program rows into a map keyed by app channels, adding timeShift to both times. A
     * provider channel id matched by several app channels gives each of them its own Program. Rows
     * whose channel id is not in the index are skipped.
     */
    private Map<ChannelInfo, Program> readPrograms(long timeShift,
             Map<Long, List<ChannelInfo>> channelIndex,
             Cursor cursor) {

        int channelIdIndex =
                cursor.getColumnIndex(
                        "channel_id");
        int startTimeIndex =
                cursor.getColumnIndex(
                        "start_time");
        int endTimeIndex =
                cursor.getColumnIndex("end_time");
        int titleIndex =
                cursor.getColumnIndex("title");
        int idIndex =
                cursor.getColumnIndex("_id");

        HashMap<ChannelInfo, Program> result =
                new HashMap<>();

        while (cursor.moveToNext()) {
            Collection<ChannelInfo> channels =
                    channelIndex.get(cursor.getLong(channelIdIndex));

            if (channels != null) {
                for (ChannelInfo channel : channels) {
                    Program program =
                            new Program(
                                    timeShift +
                                            cursor.getLong(startTimeIndex),
                                    timeShift +
                                            cursor.getLong(endTimeIndex),
                                    cursor.getString(titleIndex),
                                    cursor.getLong(idIndex));

                    // When several rows map to one channel, the later row replaces the earlier
                    // one, so the cursor's order decides which program is kept.
                    result.put(channel, program);
                }
            }
        }
        return result;
    }

    /**
     * Returns the channel's programs that end after the given stored time, sorted by start time,
     * or null when the provider gives no cursor. With shifted set, the cursor is wrapped with a
     * TimeShift anchored at that time.
     */
    private Cursor queryChannelCursor(ChannelItem channel, long time, boolean shifted) {
        Cursor cursor = resolver.query(
                TvgContract.Uris.getProgramsUri(),
                PROGRAM_PROJECTION,
                "end_time > ? AND channel_id = ?",
                new String[]{String.valueOf(time), String.valueOf(getChannelKey(channel))},
                "start_time");

        if (cursor == null)
            return null;

        if (shifted) {
            TimeShift timeShift = TimeShift.of(appContext);
            timeShift.setShift(time);
            cursor = ShiftedCursor.wrap(cursor, channel, timeShift);
        }
        return cursor;
    }

    /**
     * Finds the source row with this URL, or inserts one with last_modified 0 and returns its new
     * id, so every URL yields an id. The cursor is closed on both the found path and the failing
     * path before the exception is rethrown.
     */
    private static long getSourceId(ContentResolver resolver,
            String url) {

        Uri sourceUri = TvgContract.Uris.getSourcesUri();
        Cursor cursor = resolver.query(sourceUri,
                new String[]{"_id"},
                "url=?",
                new String[]{String.valueOf(url)},
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    cursor.close();
                    return id;
                }
            } catch (Throwable ex) {
                try {
                    cursor.close();
                } catch (Throwable ignored) {
                }
                throw ex;
            }
            cursor.close();
        }

        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("last_modified", 0L);
        return ContentUris.parseId(resolver.insert(sourceUri,
                values));
    }

    /**
     * Drops the source for this URL from the active list. Looking it up may insert a row for an
     * unknown URL; such an id is not in the list, so nothing else changes.
     */
    public void removeSource(String sourceUrl) {

        long id = getSourceId(resolver, sourceUrl);
        for (int i = 0; i < sourceIds.length; i++) {
            if (sourceIds[i] == id) {
                // Copies around index i. With ids [4, 7, 9] and i = 1, the first copy takes [4]
                // and the second puts 9 at index 1, giving [4, 9]. When i is the last index, the
                // second copy is skipped.
                long[] newIds = new long[sourceIds.length - 1];
                System.arraycopy(sourceIds, 0, newIds, 0, i);
                if (i < newIds.length) {
                    System.arraycopy(sourceIds, i + 1, newIds, i, newIds.length - i);
                }
                setSources(newIds);
                break;
            }
        }
    }

    /**
     * Either program of a returned pair may be null.
     */
    @NonNull
    public Map<ChannelInfo, Pair<Program, Program>> getProgramsAt(
    @NonNull Collection<ChannelInfo> channels, long time) {

        // Zero or negative times are refused before any query runs.
        if (time <= 0) {
            throw new IllegalArgumentException(
                    "Invalid time");
        }

        HashMap<ChannelInfo, Pair<Program, Program>>
                result =
                new HashMap<>();

        // Channels are grouped by total shift in milliseconds, because each group needs its own
        // stored timestamp as the first query argument.
        HashMap<Long, List<ChannelInfo>> channelsMap = new HashMap<>();
        for (ChannelInfo channel : channels) {
            long timeShift = getShiftMillis(channel);
            List<ChannelInfo> list = channelsMap.get(timeShift);
            if (list == null) {
                list = new ArrayList<>();
                channelsMap.put(timeShift, list);
            }

            list.add(channel);
        }

        for (Map.Entry<Long, List<ChannelInfo>> entry : channelsMap.entrySet()) {
            Collection<ChannelInfo> channelsValue = entry.getValue();
            long timeShift = entry.getKey();
            // Maps provider channel ids to the app channels that resolve to them. Channels the
            // index cannot resolve are left out and never get a pair in the result.
            HashMap<Long, List<ChannelInfo>> channelsIndex =
                    new HashMap<>(channelsValue.size());
            for (ChannelInfo channel : channelsValue) {
                Long channelId = getChannelKey(channel);
                if (channelId != null) {
                    List<ChannelInfo> list = channelsIndex.get(channelId);
                    if (list == null) {
                        list = new ArrayList<>(1);
                        channelsIndex.put(channelId, list);
                    }
                    list.add(channel);
                }
            }

            if (channelsIndex.isEmpty())
                continue;

            // maximum number of query arguments per batch
            final int LIMIT = 990;

            // Converts the requested time to stored time. With a channel offset of 2 and a global
            // shift of 1, 10,800,000 ms are subtracted.
            String timeStamp = String.valueOf(time - timeShift);
            ArrayList<Long> channelsKeys = new ArrayList<>(channelsIndex.keySet());
            for (int start = 0; start < channelsKeys.size();) {
                // Each batch holds the timestamp plus at most 989 channel ids, 990 arguments in
                // all. With 2000 keys the batches carry 989, 989 and 22 ids. The inner loop
                // advances start while it fills ids.
                int size = Math.min(channelsKeys.size() - start + 1, LIMIT);
                String[] ids = new String[size - 1 + 1];
                ids[0] = timeStamp;

                for (int i = 1; i < ids.length; i++)
                    ids[i] = channelsKeys.get(start++).toString();

                Map<ChannelInfo, Program> current = Collections.emptyMap();
                Cursor cursor = null;
                try {

                    cursor = resolver.query(
                            TvgContract.Uris.getProgramsUri(),
                            PROGRAM_PROJECTION,
                            "? BETWEEN start_time AND end_time AND channel_id IN (" +
                                    CommonUtils.makePlaceholders(ids.length - 1) + ")",
                            ids,
                            null);

                    // An empty or failing query leaves current as the empty map, and the cursor is
                    // closed in every case.
                    if (cursor != null && cursor.getCount() != 0)
                        current = readPrograms(timeShift, channelsIndex, cursor);
                } catch (Exception ex) {
                } finally {
                    Cursor toClose = cursor;
                    cursor = null;
                    if (toClose != null)
                        toClose.close();
                }

                Map<ChannelInfo, Program> next = Collections.emptyMap();
                try {
                    // Next programs are those starting after the time, read through the grouped
                    // programs URI and sorted by start time.
                    cursor = resolver.query(
                            TvgContract.Uris.getProgramsGroupUri(),
                            PROGRAM_PROJECTION,
                            "start_time > ? AND channel_id IN (" +
                                    CommonUtils.makePlaceholders(ids.length - 1) + ")",
                            ids,
                            "start_time");

                    if (cursor != null && cursor.getCount() != 0)
                        next = readPrograms(timeShift, channelsIndex, cursor);
                } catch (Exception ex) {
                } finally {
                    Cursor toClose = cursor;
                    cursor = null;
                    if (toClose != null)
                        toClose.close();
                }

                // Merged after the query, so a failed next-programs query keeps the current ones.
                mergePairs(result, current, next);
            }
        }
        return result;
    }

    /**
     * Lists a channel's programs from fromTime onward. fromTime is converted to stored time for
     * the query, and the channel's shift is added back to each start and end. A null or empty
     * cursor, or any exception, yields an empty list, and the cursor is closed on every path.
     */
    public List<Program> getPrograms(ChannelItem channel, long fromTime, boolean shifted) {
        long timeShift = getShiftMillis(channel);
        try {
            Cursor cursor = queryChannelCursor(channel, fromTime - timeShift, shifted);
            try {
                if (cursor == null || cursor.getCount() == 0)
                    return Collections.emptyList();

                int beginIndex = cursor.getColumnIndex("start_time");
                int endIndex = cursor.getColumnIndex("end_time");
                int titleIndex = cursor.getColumnIndex("title");
                int idIndex = cursor.getColumnIndex("_id");
                ArrayList<Program> programs = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    Program programme = new Program(
                            getShiftMillis(channel) + cursor.getLong(beginIndex),
                            getShiftMillis(channel) + cursor.getLong(endIndex),
                            cursor.getString(titleIndex),
                            cursor.getLong(idIndex));
                    programs.add(programme);
                }
                return programs;
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable ex) {
                    }
                }
            }
        } catch (Exception ex) {
            return Collections.emptyList();
        }
    }

    /**
     * Resolves an app channel to a provider channel id, building the index under the instance lock
     * on first use. A second thread waiting for the lock reuses the index the first one built.
     * getProgramsAt skips channels for which this returns null.
     */
    public Long getChannelKey(ChannelInfo channel) {
        AliasMap index = channelIndex;
        if (index == null) {
            synchronized(this) {
                index = channelIndex;
                if (index == null) {
                    index = channelIndex = buildChannelIndex(resolver,
                            sourceIds);
                }
            }
        }

        return index.findByChannel(channel);
    }

    /**
     * Converts hours to milliseconds: offset 2 and global shift 1 give 3 × 3600 × 1000 =
     * 10,800,000. The long literals keep the multiplication from overflowing int.
     */
    public long getShiftMillis(ChannelInfo channel) {
        return (channel.getTimeOffset() + timeShift) * 3600L * 1000L;
    }

    /**
     * Drops the channel index so the next lookup rebuilds it from the provider, and tells
     * listeners to reload.
     */
    public void invalidate() {
        channelIndex = null;
        UpdateNotifier.notifyListeners();
    }

    /**
     * Does nothing when the array matches the current one element by element. Otherwise the
     * provider table is cleared and refilled in the given order. The in-memory list and channel
     * index are updated even if that write fails; the failure is only logged.
     */
    public void setSources(long[] ids) {
        if (!Arrays.equals(ids, sourceIds)) {
            ContentResolver resolver = this.resolver;
            try {
                ContentValues[] sources =
                        new ContentValues[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    ContentValues values = new ContentValues();
                    values.put("source_id", ids[i]);
                    sources[i] = values;
                }

                Uri uri = TvgContract.Uris.getActualSourcesUri();
                // Delete before insert, so the table ends up holding exactly the new ids.
                resolver.delete(uri, null, null);
                resolver.bulkInsert(uri, sources);
            } catch (Exception ex) {
                Log.e(TAG, "Error writing sources", ex);
            }

            sourceIds = ids;
            channelIndex = null;
        }
    }

    /**
     * Resolves each URL to a source id, inserting rows for unknown URLs, and keeps the URL order
     * before applying them as the active sources.
     */
    public void setSourceUrls(String[] sourceUrls) {
        long[] ids = new long[sourceUrls.length];
        for (int i = 0; i < sourceUrls.length; i++)
            ids[i] = getSourceId(resolver, sourceUrls[i]);
        setSources(ids);
    }
}
