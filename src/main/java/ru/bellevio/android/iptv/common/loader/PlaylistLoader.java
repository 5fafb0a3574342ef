/*
 * Loads one playlist in the background and turns it into a LoaderResult that carries either a
 * LoadResult or an error message. onLoadResult and onLoadError then pass it to the optional
 * listener. loadInBackground skips the download unless a reload is forced, the update interval has
 * passed, or no channels are stored yet. Otherwise it opens the playlist from assets, a content
 * URI, a local path or the network, and streams it through a LoaderPipeline. On failure, channels
 * kept from an earlier load are reported as a restore; only if none exist is a readable error
 * message built.
 */
package ru.bellevio.android.iptv.common.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.selection.SelectionBuilder;
import app.loader.ChannelXmlParser;
import app.playlist.m3u.M3uFormatException;
import app.util.Downloader;

import free.load.dimon.tv.R;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.concurrent.CancellationException;

import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.icons.IconUrlResolver;
import ru.bellevio.android.iptv.common.provider.ProviderContract;
import ru.bellevio.android.iptv.common.tvg.TvgSourceDao;
import ru.bellevio.android.iptv.common.util.AppSettings;

public class PlaylistLoader extends CachedResultLoader {
    private final Playlist playlist;
    private LoadListener listener;
    private final String logTag = PlaylistLoader.class.getSimpleName();
    private boolean forceReload;

    public interface LoadListener {
        /**
         * Вызывается после окончания загрузки.
         */
        void onResult(LoadResult result);
        void onError(String errorMessage);
    }

    /**
     * restore is true when the result comes from channels kept after a failed load. reload marks
     * whether the data counts as freshly loaded.
     */
    public static class LoadResult {
        private final long playlistId;
        private final boolean restore;
        private final boolean reload;

        LoadResult(long playlistId,
                   boolean restore,
                   boolean reload) {
            this.playlistId = playlistId;
            this.restore = restore;
            this.reload = reload;
        }

        public long getPlaylistId() {
            return playlistId;
        }

        public boolean isRestore() {
            return restore;
        }

        public boolean isReload() {
            return reload;
        }
    }

    public PlaylistLoader(Context context, LoadListener listener, Playlist playlist) {
        super(context);
        this.listener = listener;
        this.playlist = playlist;
    }

    /**
     * Asks for at most one _id through the LIMIT in the sort clause. A null cursor counts as
     * empty, which forces a load.
     */
    private boolean isChannelsEmpty() {
        long playlistId = playlist.getId();

        SelectionBuilder selectionBuilder = new SelectionBuilder();
        selectionBuilder.whereEquals("playlist_id=?", String.valueOf(playlistId));
        ContentResolver contentResolver = getContext().getContentResolver();

        Cursor cursor = contentResolver.query(
                ProviderContract.getUris().getChannelsUri(), new String[]{"_id"},
                selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(),
                "channels._id LIMIT 1");
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            if (count != 0)
                return false;
        }
        return true;
    }

    private @Nullable String getErrorMessage(Exception e, @NonNull String errorPath) {
        Throwable cause = e;
        // Walks to the innermost cause and stops when a cause is null or points to itself. For
        // example, an IOException wrapping a FileNotFoundException produces the file_not_found
        // text with errorPath.
        while (cause != null) {
            Throwable newCause = cause.getCause();
            if (newCause == null || cause == newCause) {
                break;
            }
            cause = newCause;
        }
        if (cause instanceof FileNotFoundException) {
            return String.format(getContext().getString(R.string.file_not_found), errorPath);
        } else if (cause instanceof SecurityException) {
            return String.format(getContext().getString(R.string.cannot_open_file), errorPath);
        } else if (cause instanceof M3uFormatException) {
            return getContext().getString(R.string.invalid_file_format);
        } else {
            // Unknown causes are shown as their toString text.
            return cause.toString();
        }
    }

    /**
     * Открывает InputStream для указанного адреса.
     */
    private BufferedInputStream openStream(String url)
            throws IOException, URISyntaxException {
        // Newlines are removed before trimming, so a name pasted across lines still matches the
        // prefixes below.
        url = url.replaceAll("\n", "").trim();
        boolean isAssets = url != null && url.startsWith("file:///android_asset/");
        if (isAssets) {
            AssetManager assetManager = getContext().getResources().getAssets();
            if (url.indexOf("file:///android_asset/") != -1)
                url = url.substring("file:///android_asset/".length());
            return new BufferedInputStream(assetManager.open(url));
        } else if (URLUtil.isContentUrl(url)) {
            ContentResolver contentResolver = getContext().getContentResolver();
            return new BufferedInputStream(contentResolver.openInputStream(Uri.parse(url)));
        } else if (CommonUtils.isNotSupportedUrl(url)) {
            // When isNotSupportedUrl is true, the name is opened as a plain file path.
            return new BufferedInputStream(new FileInputStream(url));
        } else {
            // Any other name is downloaded after conversion to an ASCII URL.
            return Downloader.openStream(CommonUtils.toAsciiUrl(url));
        }
    }

    /**
     * Returns the playlist's stored update_time, or 0 when the cursor is null or has no row. A 0
     * value makes the playlist count as expired in loadInBackground.
     */
    private long getUpdateTime() {
        // Время обновления.
        long updateTime = 0;
        Cursor playlistCursor = getContext().getContentResolver().query(
                ProviderContract.getUris().
                        getPlaylistUri(playlist.getId()),
                        new String[]{
                            "update_time"
                        }, null, null, null);
        if (playlistCursor != null) {
           try {
               if (playlistCursor.moveToFirst()) {
                   int updateTimeIndex = playlistCursor.
                           getColumnIndex("update_time");
                   updateTime = playlistCursor.getLong(updateTimeIndex);
               }
           } finally {
               playlistCursor.close();
           }
        }

        return updateTime;
    }

    private LoaderResult buildErrorResult(Exception e) {
        LoadResult loadResult;
        String reasonMessage;
        String name = playlist.getName();

        // Вдруг у нас уже есть какие-то каналы с прошлой загрузки.
        if (!isChannelsEmpty()) {
            final long playlistId = playlist.getId();

            ImportService.getInstance(getContext())
                    .refreshIfCurrent(playlistId,
                            name,
                            forceReload,
                            TvgLoadTracker.TvgLoadCause.updated_playlist_restore);

            // The reload flag is set when a reload was forced or the playlist has never been
            // updated successfully.
            boolean hasLocalData = forceReload || getUpdateTime() == 0;

            loadResult = new LoadResult(
                    playlistId,
                    true,
                    hasLocalData
            );

            // No error message is set here, so the listener receives onResult rather than onError.
            return new LoaderResult(loadResult, null);

        } else {
            reasonMessage = getContext().getString(R.string.failed_to_load_channels) + ":\n";

            // The branches match the kind of source name that openStream chose, so the message
            // describes the way the open was attempted.
            if (CommonUtils.isNotSupportedUrl(name)) {
                reasonMessage += getErrorMessage(e, name);
            } else if (name != null && name.startsWith("file:///android_asset/")) {
                if (name.indexOf("file:///android_asset/") != -1)
                    name = name.substring("file:///android_asset/".length());
                reasonMessage += getErrorMessage(e, name);
            } else if (URLUtil.isContentUrl(name)) {
                reasonMessage += String.format(getContext().getString(R.string.cannot_open_file),
                        name);
            } else {
                // For network names only the top-level exception type is checked, unlike
                // getErrorMessage, which looks at the innermost cause.
                if (e instanceof MalformedURLException || e instanceof URISyntaxException) {
                    reasonMessage += String.format(getContext().getString(R.string.invalid_address), name);
                } else if (e instanceof FileNotFoundException) {
                    reasonMessage += String.format(getContext().getString(R.string.file_not_found_on_server), name);
                } else if (e instanceof M3uFormatException) {
                    reasonMessage += getContext().getString(R.string.invalid_file_format);
                } else {
                    reasonMessage += getContext().getString(R.string.server_connection_error);
                }
            }

            return new LoaderResult(null, reasonMessage);
        }
    }

    /**
     * Used both after a successful parse and when the download is skipped. switchToCurrent is true
     * only in the first case. TVG URLs for the playlist are refreshed each time.
     */
    private LoaderResult finishUpdate(final long playlistId,
                                      @Nullable final String name,
                                      final LoadResult loadResult,
                                      final boolean switchToCurrent) {
        ImportService.getInstance(getContext()).refreshIfCurrent(playlistId,
                name, switchToCurrent, TvgLoadTracker.TvgLoadCause.update_playlist_success);

        TvgSourceDao.refreshUrls(getContext(), playlistId);

        return new LoaderResult(loadResult, null);
    }

    @Override
    public void onLoadError(final Object errorMessage) {
        String message = (String) errorMessage;
        // The listener is read once into a local, so a detachListener call between the check and
        // the call cannot cause a null dereference.
        LoadListener listener = this.listener;
        if (listener != null)
            listener.onError(message);
    }

    @Override
    public void onLoadResult(final Object loadResult) {
        LoadResult result = (LoadResult) loadResult;
        LoadListener listener = this.listener;
        if (listener != null)
            listener.onResult(result);
    }

    protected LoadResult parseChannels(final @NonNull BufferedInputStream inputStream)
            throws IOException, InterruptedException {

        // CallbackBridge(this) is the pipeline's cancel check, so its dispatcher can stop when
        // this load is cancelled.
        LoaderPipeline loader = new LoaderPipeline(getContext(), playlist, new CallbackBridge(this));

        try {
            IconUrlResolver iconUrlResolver = IconUrlResolver.getInstance(getContext());
            try {
                ChannelXmlParser.parse(inputStream,
                        iconUrlResolver,
                        loader.getInput(),
                        this::isLoadInBackgroundCanceled);

            } catch (CancellationException e) {
                // After a cancellation, a pending error from the writer thread is rethrown in
                // preference to the CancellationException.
                loader.stopProducer();
                throw e;
            }

            // The queue is drained first, so an error raised while the last batches are written
            // is rethrown too.
            loader.finish();
            loader.stopProducer();

            return loader.getResult();

        } catch (Exception ex) {
            // Every failure, cancellation included, drops the queued batches and releases the
            // writer before the exception is rethrown.
            loader.abort();
            throw ex;
        }
    }

    /**
     * The flag must be set before loadInBackground runs. It also decides the reload flag and the
     * refresh switch in buildErrorResult.
     */
    public void setForceReload(boolean forceReload) {
        this.forceReload = forceReload;
    }

    public void detachListener(final LoadListener activity) {
        this.listener = null;
    }

    @Nullable
    @Override
    public Object loadInBackground() {
        final long playlistId = playlist.getId();

        String name = playlist.getName();

        long updateTime = getUpdateTime();
        int updateInterval =
                AppSettings.getInstance(getContext()).getUpdateInterval();
        // For example, with update_time 1000 ms and an interval of 3600000 ms, the playlist
        // expires once the current time passes 3601000 ms.
        boolean expired = updateTime + updateInterval < System.currentTimeMillis();

        boolean shouldLoad = forceReload || expired || isChannelsEmpty();

        if (!shouldLoad) {
            // The playlist is fresh and has channels, so nothing is read. The result is neither a
            // restore nor a reload, and the refresh does not switch to this playlist.
            return finishUpdate(playlistId,
                    name,
                    new LoadResult(playlistId, false, false),
                    false);
        }

        BufferedInputStream in = null;
        try {
            in = openStream(name);

            return finishUpdate(playlistId,
                    name,
                    parseChannels(in),
                    true);

        } catch (final M3uFormatException e) {
            return buildErrorResult(e);
        } catch (final Exception e) {
            return buildErrorResult(e);
        } catch (final Throwable e) {
            // Non-Exception throwables are wrapped, so buildErrorResult always receives an
            // Exception and this method returns a result instead of throwing.
            return buildErrorResult(new RuntimeException(e));
        } finally {
            if (in != null) {
                //noinspection EmptyCatchBlock
                try {
                    // Close failures are ignored, because the result has already been decided by
                    // this point.
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
