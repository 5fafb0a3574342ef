/*
 * Runs all of its database work on one single-thread executor. initialize is submitted from the
 * constructor and every onChange queues behind it, so queries and updates to knownTvgs run one at
 * a time and in order. ContentObserver calls onChange on the main looper, and onChange only hands
 * the work over. reimportPlaylist runs on whichever thread calls it. WorkObserver reads knownTvgs
 * when the first import status arrives.
 */
package ru.bellevio.android.iptv.common.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import app.epg.cache.EpgCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.bellevio.android.iptv.common.analytics.EventTracker;
import ru.bellevio.android.iptv.common.provider.PlaylistRepository;
import ru.bellevio.android.iptv.common.provider.ProviderContract;
import ru.bellevio.android.iptv.common.tvg.TvgSourceDao;
import ru.bellevio.android.iptv.common.util.ActivityUtils;

/**
 * Следит за tvg-источниками текущего плейлиста.
 * Хранит последний известный набор в {@link #knownTvgs}; при изменении в базе данных
 * вычисляет новые и удалённые tvg-урлы, новые ставит в очередь импорта {@link ImportService},
 * удалённые убирает из кэша EPG.
 */
class TvgContentObserver extends ContentObserver {
    private static final String TAG = TvgContentObserver.class.getSimpleName();

    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private static final String[] TVG_COLUMNS = new String[]
            {"_id", "url", "source", "playlist_id"};
    /**
     * Stays null until initialize finishes. While it is null, every source read counts as new and
     * none counts as removed.
     */
    Set<PlaylistSource> knownTvgs;

    TvgContentObserver(Context context) {
        super(new Handler(Looper.getMainLooper()));

        this.context = context;
        executor.submit(this::initialize);
    }

    private static class TvgState {
        private final long playlistId;
        private final Set<PlaylistSource> allTvgs;
        private final List<String> newTvgs;
        private final List<PlaylistSource> removedTvgs;

        TvgState(long playlistId,
                 Set<PlaylistSource> allTvgs,
                 List<String> newTvgs,
                 List<PlaylistSource> removedTvgs) {

            this.playlistId = playlistId;
            this.allTvgs = allTvgs;
            this.newTvgs = newTvgs;
            this.removedTvgs = removedTvgs;
        }
    }

    /**
     * Replaces the known set before evicting removed sources from the EPG cache by URL.
     */
    private TvgState refresh() {
        TvgState tvgState = queryTvgState();

        knownTvgs = tvgState.allTvgs;

        for (PlaylistSource tvgSource : tvgState.removedTvgs) {
            EpgCache.getInstance(context).removeSource(tvgSource.url);
        }

        return tvgState;
    }

    private TvgState queryTvgState() {
        ContentResolver contentResolver = context.getContentResolver();

        PlaylistRepository repository = PlaylistRepository.getInstance(context);

        // Stays -1 when no last playlist URL is stored or no playlist row with that URL has a
        // positive update_time.
        long playlistId = -1L;
        Uri playlistsUri = ProviderContract.getUris().getPlaylistsUri();

        String lastPlaylistUrl = repository.getLastPlaylistUrl();
        if (lastPlaylistUrl != null) {
            try (Cursor last = contentResolver.query(playlistsUri, new String[]{"_id"},
                    "playlist_url=? AND update_time >0", new String[]{lastPlaylistUrl}, null)) {
                if (last != null && last.getCount() != 0) {
                    last.moveToFirst();

                    int idColumn = last.getColumnIndexOrThrow("_id");

                    playlistId = last.getLong(idColumn);
                }
            }
        }

        List<String> newTvgs = new ArrayList<>();

        Set<PlaylistSource> allTvgs = new LinkedHashSet<>();

        try (Cursor cursor = TvgSourceDao.queryTvgSources(
                context,
                playlistId,
                TVG_COLUMNS)) {

            if (cursor != null && cursor.getCount() > 0) {

                int idColumn = cursor.getColumnIndexOrThrow("_id");
                int urlColumn = cursor.getColumnIndexOrThrow("url");
                int sourceColumn = cursor.getColumnIndexOrThrow("source");
                int playlistIdColumn = cursor.getColumnIndexOrThrow("playlist_id");

                // The full set also includes sources bound to other playlists; the checks below
                // decide only which ones count as new.
                while (cursor.moveToNext()) {
                    PlaylistSource source;
                    allTvgs.add(source = new PlaylistSource(
                                    cursor.getLong(idColumn),
                                    cursor.getString(urlColumn),
                                    cursor.getString(sourceColumn),
                                    cursor.isNull(playlistIdColumn) ? null :
                                            cursor.getLong(playlistIdColumn)
                            )
                    );

                    //don't treat source as new if it's valid for another playlist
                    if (source.playlistId != null && source.playlistId != playlistId) {
                        continue;
                    }

                    //only sources not known before are new
                    if (knownTvgs == null || !knownTvgs.contains(source)) {
                        newTvgs.add(source.url);
                    }
                }
            }
        } catch (Exception e) {
            // A read failure is swallowed, so the state is built from whatever rows were read
            // before the failure.
            EventTracker.getInstance();
        }

        TvgState tvgState;
        if (knownTvgs != null) {
            // The removed list holds the known sources minus the current ones, compared by url and
            // playlistId. For example, known {A, B} and current {B, C} give removed [A] and new
            // [C].
            List<PlaylistSource> removedTvgs = new ArrayList<>(knownTvgs);
            removedTvgs.removeAll(allTvgs);
            tvgState = new TvgState(playlistId, allTvgs, newTvgs, removedTvgs);
        } else {
            tvgState = new TvgState(playlistId, allTvgs, newTvgs, Collections.emptyList());
        }
        return tvgState;
    }

    /**
     * Gets current tvg url attached to the current playlist.
     */
    public void initialize() {
        // The first known set is built here without evicting anything or queuing the new sources.
        TvgState tvgState = queryTvgState();

        this.knownTvgs = tvgState.allTvgs;

        // Without a current playlist nothing is observed, so the one-shot re-enqueue in
        // WorkObserver never runs.
        if (tvgState.playlistId != -1L) {
            final ImportService service = ImportService.getInstance(context);
            final LiveData liveData = service.observeImports();

            // LiveData is observed on the main thread only.
            new Handler(Looper.getMainLooper()).post(() -> liveData.observeForever(
                    new WorkObserver(this, liveData, service, tvgState.playlistId)
            ));
        }
    }

    /**
     * Refreshes first, then acts only if the current playlist is the one asked for. Every known
     * source is then enqueued with the given force flag, including sources attached to other
     * playlists.
     */
    void reimportPlaylist(long playlistId, boolean forceReload, TvgLoadTracker.TvgLoadCause cause) {
        TvgState tvgState = refresh();
        if (tvgState.playlistId == playlistId) {
            for (PlaylistSource tvg : knownTvgs) {
                // A source with no playlist but a display URL, which means a file or content URL,
                // is loaded quietly before its import is queued.
                if (tvg.playlistId == null && tvg.displayUrl != null) {
                    // Try to download
                    ActivityUtils.instance.loadPlaylistQuietly(context, tvg, true);
                }
                ImportService.getInstance(context).enqueueImport(playlistId, tvg.url, forceReload,
                        cause);
            }
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        executor.submit(() -> {
            final TvgState tvgState = refresh();

            // New sources are enqueued unforced with cause tvg_changed, and only while a current
            // playlist exists.
            if (tvgState.playlistId != -1L) {
                final ImportService service = ImportService.getInstance(context);

                for (String newUrl : tvgState.newTvgs) {
                    service.enqueueImport(tvgState.playlistId, newUrl, false,
                            TvgLoadTracker.TvgLoadCause.tvg_changed);
                }
            }
        });
    }
}
