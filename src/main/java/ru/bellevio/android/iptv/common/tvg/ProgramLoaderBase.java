/*
 * Drives a two-stage load of one channel's program guide inside a fragment. The outer callbacks
 * run a ChannelLoader to resolve the channel. When it returns data, a second loader under loaderId
 * queries that channel's programs, and a non-empty cursor goes to the subclass through
 * onDataLoaded. A LoadState field tracks the stage. One observer listens both to EPG import status
 * and to UpdateNotifier; when new data may exist, it restarts the channel load under
 * updateLoaderId or hands the reload to onReload.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.epg.cache.EpgCache;
import app.epg.cache.ShiftedCursor;
import app.epg.cache.TimeShift;
import app.epg.cache.UpdateNotifier;
import app.loader.ChannelItem;
import ru.bellevio.android.iptv.common.loader.ImportService;
import ru.bellevio.android.iptv.common.loader.ImportTvgWorkStatus;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelListAdapter;
import ru.bellevio.android.tvg.provider.TvgContract;

public abstract class ProgramLoaderBase implements LoaderManager.LoaderCallbacks {
    /**
     * Detaches the shared observer from UpdateNotifier only; the import LiveData subscription is
     * removed separately in onChanged.
     */
    static void unregisterObserver(ProgramLoaderBase loader) {
        UpdateNotifier.removeListener(loader.channelObserver);
    }

    /**
     * Calls onReload only when the last load ended without data and an update has been flagged
     * since.
     */
    static void reloadIfPending(ProgramLoaderBase loader) {
        if (loader.state == LoadState.NO_DATA && loader.pendingReload)
            loader.onReload();
    }

    private final ProgramCursorCallbacks cursorCallbacks = new ProgramCursorCallbacks();
    private final Fragment fragment;
    private final ChannelListAdapter adapter;
    private final Context context;

    private final long playlistId;
    private final long channelId;

    private final int loaderId;
    private final int updateLoaderId;

    private ChannelWithSource data;
    /**
     * Set when an import or update signals new data; cleared whenever onCreateLoader starts a new
     * channel load.
     */
    private boolean pendingReload;

    protected ProgramLoaderBase(
            Fragment fragment,
            long playlistId,
            long channelId,
            ChannelListAdapter adapter,
            int loaderId,
            int updateLoaderId) {

        this.fragment = fragment;
        // requireContext and getViewLifecycleOwner throw IllegalStateException if the fragment is
        // unattached or has no view, so this object must be built while the view exists.
        this.context = fragment.requireContext();

        this.playlistId = playlistId;
        this.channelId = channelId;

        this.adapter = adapter;

        this.loaderId = loaderId;
        this.updateLoaderId = updateLoaderId;

        // channelObserver is already set here because field initializers run before the
        // constructor body, even though that field is declared further down.
        importStatus = ImportService.getInstance(context).observeImports();
        importStatus.observe(fragment.getViewLifecycleOwner(), channelObserver);
    }

    protected abstract void onReload();

    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        // Each new channel load registers for updates again and drops any earlier pending flag.
        // INITIALIZED is replaced by NOT_FINISHED before the method returns.
        state = LoadState.INITIALIZED;
        pendingReload = false;
        UpdateNotifier.addListener(channelObserver);

        state = LoadState.NOT_FINISHED;

        return new ChannelLoader(context, playlistId, channelId, adapter);
    }

    @Override
    public void onLoadFinished(@NonNull Loader loader, Object data) {
        this.data = (ChannelWithSource) data;

        // A detached fragment is treated like missing data, so no program loader is started
        // against it.
        if (this.data == null || fragment.getContext() == null) {
            state = LoadState.NO_DATA;

            if (pendingReload) {
                onReload();
            }
        } else {
            // restartLoader discards any earlier program load; ProgramCursorCallbacks reads
            // this.data, which is set just above.
            LoaderManager.getInstance(fragment).restartLoader(loaderId, null, cursorCallbacks);
        }
    }

    @Override
    public final void onLoaderReset(@NonNull Loader loader) {
        state = LoadState.NO_DATA;
        // A reset also stops update notifications until the next onCreateLoader.
        UpdateNotifier.removeListener(channelObserver);

        onDataReset();
    }

    protected abstract void onDataLoaded(final ChannelWithSource data, Cursor cursor);

    protected abstract void onDataReset();

    enum LoadState {
        INITIALIZED,
        NOT_FINISHED,
        NO_DATA,
        LOADED
    }

    /**
     * Import status, observed until an import is no longer in progress.
     */
    private final LiveData importStatus;
    private LoadState state;
    private ChannelUpdateObserver channelObserver = new ChannelUpdateObserver();

    private class ChannelUpdateObserver implements UpdateNotifier.UpdateListener, Observer {

        @Override
        public void onChanged(Object o) {
            // Observes the import status until no import is in progress; then the pending reload
            // is flagged and run.
            ImportTvgWorkStatus status = (ImportTvgWorkStatus) o;
            // Statuses still in progress are ignored, and the first idle one ends the
            // subscription.
            if (status.isInProgress()) return;
            importStatus.removeObserver(this);
            pendingReload = true;
            unregisterObserver(ProgramLoaderBase.this);
            reloadIfPending(ProgramLoaderBase.this);
        }

        @Override
        public void onUpdate() {
            // Runs on the main thread, after the notifier's loop over its listeners.
            new Handler(Looper.getMainLooper()).post(this::reload);
        }

        /**
         * Flags the reload, then restarts the channel loader under updateLoaderId only while no
         * programs are loaded and the fragment is attached. That load's onCreateLoader clears the
         * flag again. In the LOADED or INITIALIZED state only the flag is set.
         */
        private void reload() {
            unregisterObserver(ProgramLoaderBase.this);
            pendingReload = true;

            if ((state == LoadState.NOT_FINISHED || state == LoadState.NO_DATA)
                    && fragment.getContext() != null) {
                LoaderManager.getInstance(fragment).restartLoader(updateLoaderId, null, ProgramLoaderBase.this);
            }
        }
    }

    private static class ProgramCursorLoader extends CursorLoader {
        final private ChannelItem channel;

        ProgramCursorLoader(Context context, ChannelItem channel) {
            // Selection args are filled in loadInBackground once the EPG channel key is known;
            // rows come ordered by start_time.
            super(
                    context, TvgContract.Uris.getProgramsUri(), null, "channel_id=?",
                    null, "start_time");

            this.channel = channel;
        }

        @Override
        public Cursor loadInBackground() {
            Long channelKey = EpgCache.getInstance(getContext()).getChannelKey(channel);

            Cursor cursor;
            // Without a key no query runs, and a ProgramCursor created with no arguments is used
            // instead.
            if (channelKey == null) {
                cursor = new ProgramCursor();
            } else {
                setSelectionArgs(new String[]{channelKey.toString()});
                cursor = super.loadInBackground();
            }
            // Either cursor is wrapped with the channel and the current TimeShift before delivery.
            return ShiftedCursor.wrap(cursor, channel,
                    TimeShift.of(getContext()));
        }
    }

    private class ProgramCursorCallbacks implements LoaderManager.LoaderCallbacks {

        @NonNull
        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            // Reached only after the outer onLoadFinished saw non-null data, so data is set here.
            return new ProgramCursorLoader(context, data.getChannel());
        }

        @Override
        public void onLoadFinished(@NonNull Loader loader, Object data) {
            Cursor cursor = (Cursor) data;
            // A null or empty program cursor counts as no data and may trigger the pending reload.
            if (cursor == null || cursor.getCount() == 0) {
                state = LoadState.NO_DATA;
                reloadIfPending(ProgramLoaderBase.this);

                return;
            }

            state = LoadState.LOADED;
            // Once programs are shown, update notifications stop. The import observer can still
            // call onReload later, but only if the state returns to NO_DATA.
            unregisterObserver(ProgramLoaderBase.this);
            onDataLoaded(ProgramLoaderBase.this.data, cursor);
        }

        @Override
        public void onLoaderReset(@NonNull Loader loader) {
            state = LoadState.NO_DATA;
            unregisterObserver(ProgramLoaderBase.this);
            onDataReset();
        }
    }
}
