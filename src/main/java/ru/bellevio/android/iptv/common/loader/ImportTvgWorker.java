/*
 * Fetches a guide file, plain xml or a zip archive, for one url and imports it against the
 * channels of the current playlist. doWork checks its inputs and skips a fresh cache record unless
 * forced. It then opens the source (local file, cached download or direct connection) behind a
 * progress stream and runs a TvgSyncManager session. Each outcome is reported to the url's
 * TvgLoadTracker. The importer field is shared with onStopped, which cancels the running session.
 * setProgress publishes the percentages fed back by WorkerProgressListener, and the finish time in
 * the output drives sortWorkInfos.
 */
package ru.bellevio.android.iptv.common.loader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.stream.DataSource;
import app.stream.EofAwareInputStream;
import app.stream.ProgressInputStream;
import app.stream.StreamDataSource;
import app.alias.Aliases;
import app.util.Downloader;
import app.util.Stoppable;
import app.epg.cache.EpgCache;
import app.epg.cache.EpgImporter;
import app.epg.cache.TvgSyncManager;
import app.epg.cache2.CacheRecord;
import app.epg.cache2.CacheStore;
import app.selection.SelectionBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.provider.PlaylistRepository;
import ru.bellevio.android.iptv.common.provider.ProviderContract;
import ru.bellevio.android.iptv.common.tvg.TvgSourceDao;

public class ImportTvgWorker extends Worker implements Stoppable {
    public static final String TAG = "importTvg";
    public static final String BY_URL = ImportTvgWorker.TAG + "|url:";
    public static final String PROGRESS = "progress";

    public static final String FINISH_TIME = "finishTime";
    public static final String URL = "url";

    /**
     * Orders by state in reverse enum order, then by finish time ascending. Work without
     * FINISH_TIME counts as -1, so it sorts first within its state.
     */
    private static final Comparator COMPARATOR = new Comparator() {

        @Override
        public int compare(Object o1, Object o2) {
            WorkInfo w1 = (WorkInfo) o1;
            WorkInfo w2 = (WorkInfo) o2;
            int byState = w2.getState().compareTo(w1.getState());
            return (byState == 0) ?
                    Long.valueOf(w1.getOutputData().getLong(FINISH_TIME, -1)).compareTo(
                            w2.getOutputData().getLong(FINISH_TIME, -1)) : byState;
        }
    };

    private TvgSyncManager importer;
    /**
     * Last percentage published; starting at -1 ensures the first call with 0 is sent.
     */
    private int lastProgress = -1;

    public ImportTvgWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Builds aliases from each channel row: tvg_id as a simple alias, and name and tvg_name as
     * plain aliases. A playlistId of -1 drops the filter and reads every channel.
     */
    private static Aliases loadTvgIds(Context context, long playlistId) {
        SelectionBuilder selection = new SelectionBuilder();
        if (playlistId != -1) {
            selection.whereEquals("playlist_id=?", String.valueOf(playlistId));
        }
        Cursor cursor = context.getContentResolver().query(
                ProviderContract.getUris().getChannelsUri(),
                new String []{ "tvg_id", "name", "tvg_name" },
                selection.getSelection(),
                selection.getSelectionArgs(), null);
        Aliases.AliasBuilder builder = new Aliases.AliasBuilder();
        if (cursor != null) {
            try {
                int tvgIdIndex = cursor.getColumnIndex("tvg_id");
                int nameIndex = cursor.getColumnIndex("name");
                int tvgNameIndex = cursor.getColumnIndex("tvg_name");
                // Rewinds before the loop so that moveToNext starts at the first row.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    builder.addSimpleAlias(cursor.getString(tvgIdIndex));
                    builder.addAlias(cursor.getString(nameIndex));
                    builder.addAlias(cursor.getString(tvgNameIndex));
                }
            } finally {
                cursor.close();
            }
        }
        return builder.build();
    }

    /**
     * Maps the url of the playlist last opened to its row id. Returns -1 when no url is stored or
     * no playlist row matches.
     */
    private long getCurrentPlaylistId() {
        final String lastPlaylistUrl = PlaylistRepository.getInstance(getApplicationContext()).getLastPlaylistUrl();
        if (lastPlaylistUrl == null)
            return -1;

        long playlistId;
        Cursor cursor = null;
        try {
            cursor = getApplicationContext().getContentResolver().query(
                    ProviderContract.getUris().getPlaylistsUri(),
                    new String[]{"_id"},
                    "playlist_url=?",
                    new String[]{lastPlaylistUrl},
                    null);
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                playlistId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            } else
                playlistId = -1;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return playlistId;
    }

    /**
     * When the store has a file for the record, that file is refreshed only if the remote copy
     * changed since the record's last-modified time, and the file is then read. Any exception on
     * that path falls back to a direct connection.
     */
    private BufferedInputStream openStream(final String url, CacheStore store, CacheRecord result) throws IOException, URISyntaxException {
        InputStream inputStream;

        URL asciiUrl = CommonUtils.toAsciiUrl(url);

        try {
            File file = store.fileFor(result);
            if (file != null) {

                // use cache
                long updated = Downloader.downloadIfModifiedStoppable(file, asciiUrl, result.getLastModified(), this);
                // Stores the time returned by the conditional download on the record.
                result.touch(updated);

                return new BufferedInputStream(new FileInputStream(file));
            }
        } catch (Exception e) {
            // ignore
        }

        URLConnection inputUrl = Downloader.openConnection(asciiUrl);
        inputUrl.connect();

        // Last-Modified header from the server; URLConnection returns 0 when the header is absent.
        long lastModified = inputUrl.getLastModified();
        result.touch(lastModified);
        inputStream = inputUrl.getInputStream();
        // Only the network stream is wrapped in EofAwareInputStream; the cached-file path returns
        // a plain file stream.
        return new BufferedInputStream(new EofAwareInputStream(inputStream));
    }

    /**
     * Skips repeated percentages so each value is posted once. The url travels with each value so
     * observers can tell sources apart.
     */
    void setProgress(int progress) {
        if (progress != lastProgress) {
            lastProgress = progress;
            Data progressData = new Data.Builder()
                    .putInt(PROGRESS, progress)
                    .putString(URL, getInputData().getString(URL))
                    .build();
            setProgressAsync(progressData);
        }
    }

    /**
     * Sorts the given list in place with COMPARATOR.
     */
    public static void sortWorkInfos(List workInfos) {
        Collections.sort(workInfos, COMPARATOR);
    }

    /**
     * Stamps the source's row with the current time, both when a fresh cache is reused and after a
     * full import.
     */
    private void markUpdated(String url) {
        ContentValues values = new ContentValues();
        values.put("last_updated", System.currentTimeMillis());
        getApplicationContext().getContentResolver().update(
                ProviderContract.getUris().getTvgSourcesUri(),
                values,
                "url=?",
                new String[] {url});
    }

    @NonNull
    @Override
    public Result doWork() {
        final Data input = getInputData();
        final String url = input.getString(URL);
        CacheRecord cacheRecord = null;

        try {
            // Fails when there is no current playlist, because the aliases are read per playlist
            // id and -1 would mean every channel.
            final long playlistId = getCurrentPlaylistId();

            if (playlistId == -1) {
               return Result.failure();
            }

            final Context context = getApplicationContext();

            // If url does not exist
            if (url == null) {
                return Result.failure();
            }
            // RAR archives are refused before any cache or network work.
            if (url.endsWith(".rar"))
                return Result.failure();

            TvgLoadTracker.getInstance(url).handler.removeMessages(1);

            // A stop requested before this point ends the work before anything is opened. No cache
            // record exists yet, so null is passed.
            if (isStopped()) {
                TvgLoadTracker.getInstance(url).onInterrupted(getId(), null, System.currentTimeMillis());
                return Result.failure();
            }

            CacheStore store = new CacheStore(getApplicationContext());
            CacheRecord result = store.findByUrl(url);
            // For an http url whose record was modified 30 minutes ago, the second test is false,
            // so the cache is kept and the work succeeds without output data; at 90 minutes it
            // reloads. Force skips this block entirely.
            if (result != null && !input.getBoolean("force", false)) {
                // a local file with a known modification time is kept, anything else is reloaded once it is an hour old
                boolean reload = (!URLUtil.isFileUrl(url) || result.getLastModified() <= 0) &&
                        result.getLastModified() < System.currentTimeMillis() - 3600000L;

                if (!reload) {
                    TvgLoadTracker.getInstance(url).clearRequest();
                    markUpdated(url);
                    return Result.success();
                }
            }

            // Reuses the record found above, so a forced or stale reload updates that record
            // rather than creating another.
            cacheRecord = result != null ? result : store.getOrCreate(url);

            setProgress(0);

            BufferedInputStream inputStream = null;
            ProgressInputStream stream = null;
            try {
                if (URLUtil.isFileUrl(url)) {
                    // file: urls are read directly and stamped with the file's own modification
                    // time, bypassing openStream.
                    File file = new File(new URI(url));
                    cacheRecord.touch(file.lastModified());
                    inputStream = new BufferedInputStream(new FileInputStream(file));
                } else {
                    inputStream = openStream(url, store, cacheRecord);
                }

                WorkerProgressListener listener = new WorkerProgressListener(this);
                // Progress is measured on the bytes read through this wrapper.
                stream = new ProgressInputStream(inputStream, listener);
                Aliases aliases = loadTvgIds(context, playlistId);
                TvgSyncManager importer = new TvgSyncManager(
                        context,
                        aliases,
                        this,
                        200,
                        30);

                // Checked again after opening, so a stop during the connection does not begin a
                // session. The record now exists and is passed to the tracker.
                if (isStopped()) {
                    TvgLoadTracker.getInstance(url).onInterrupted(getId(), cacheRecord, System.currentTimeMillis());
                    return Result.failure();
                }
                // Assigned to the field only now, so onStopped can cancel only a session that is
                // about to begin.
                this.importer = importer;

                importer.beginSession();

                // peek at the first four bytes to tell a zip archive from plain xml
                stream.mark(4);
                // The 4-byte mark lets reset rewind after two little-endian shorts are read, so
                // the importer gets the stream from its first byte.
                DataSource source = new StreamDataSource(stream);
                // The two shorts form an unsigned 32-bit value. 0x04034B50 is the zip local file
                // header signature.
                long zip = (source.readShortLE() + ((long) source.readShortLE() << 16)) & 0xffffffffL;
                stream.reset();

                if (zip == 0x04034B50) {
                    new EpgImporter(importer, cacheRecord).importStream(stream);
                } else {
                    importer.createProgramSync(cacheRecord, stream).sync();
                }

                // The record is written back only after the import has run to completion.
                store.update(cacheRecord);

                TvgSourceDao.refreshUrls(getApplicationContext(), playlistId);
                markUpdated(url);
            } finally {
                // Here importer is the field, not the local from the try block, so it is null when
                // onStopped has already cancelled and cleared it.
                TvgSyncManager manager = importer;
                if (manager != null) {
                    try {
                        manager.endSession();
                    } catch (InterruptedException e) {
                        // Restores the interrupt status so it is not lost.
                        Thread.currentThread().interrupt();
                    }
                    importer = null;
                }
                // Closing the outermost stream that was opened also closes the streams it wraps.
                FilterInputStream opened = stream != null ? stream : inputStream;
                if (opened != null) {
                    try {
                        opened.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            // Reached only when the try block completes; invalidating the cache makes readers
            // reload the imported programmes.
            EpgCache.getInstance(getApplicationContext()).invalidate();
            TvgLoadTracker.getInstance(url).onSuccess();
            // FINISH_TIME is the value COMPARATOR orders by.
            Data output = new Data.Builder().putString(URL, url).putLong(FINISH_TIME, System.currentTimeMillis()).build();
            return Result.success(output);

        } catch (InterruptedException e) {
            TvgLoadTracker.getInstance(url).onInterrupted(getId(), cacheRecord, System.currentTimeMillis());
            return Result.failure();
        } catch (Exception e) {
            TvgLoadTracker.getInstance(url).onException(
                    cacheRecord,
                    e,
                    System.currentTimeMillis());
            return Result.failure();
        }
    }

    /**
     * Called by WorkManager when the work is stopped. It asks the running session to cancel and
     * clears the field, so the finally block in doWork then skips endSession.
     */
    @Override
    public void onStopped() {
        TvgSyncManager manager = importer;
        if (manager != null) {
            manager.cancel();
            importer = null;
        }
    }
}
