/*
 * Shows the channels of the playing channel's category in a list, with a centred progress spinner
 * drawn over it. onCreateView builds both views hidden. onStart watches the current-channel holder
 * and, once the playback service is ready, its player events; onStop removes both, so changes only
 * reach the list while the fragment is started. rebuildChannels makes a new ChannelCursorSource
 * adapter for the current request, refreshChannels reloads rows into the existing one, and both
 * end by marking the playing channel. The fragment owns the adapter's cursor and closes it
 * whenever it is replaced and when the view is destroyed.
 */
package ru.bellevio.android.iptv.common.player;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.bellevio.android.iptv.common.PlaybackController;
import ru.bellevio.android.iptv.common.filter.CategoryFilter;
import ru.bellevio.android.iptv.common.player.playback.PlayCommand;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.player.source.ChannelCursorSource;
import ru.bellevio.android.iptv.common.player.state.PlayerEvent;
import ru.bellevio.android.iptv.common.player.state.PlayerListener;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelCursorAdapter;

/**
 * The channels of the playing category over the player, the playing one selected; a tap plays a
 * channel. A progress bar shows while a channel opens.
 */
public class MediaControllerChannelsFragment extends Fragment {
    /**
     * Bound to the main looper, so the observer and player callbacks, which post through it, touch
     * views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Both listeners are held in fields so that onStop removes the very instances that onStart
     * added.
     */
    private final ChannelsObserver channelsObserver = new ChannelsObserver(this);
    private final PlaybackStateListener stateListener = new PlaybackStateListener(this);
    /**
     * Package-private, so the nested listener can hide progressView; channelsView is the
     * RecyclerView and progressView the ProgressBar.
     */
    View channelsView;
    View progressView;
    ChannelsController channelsController;
    /**
     * The current adapter, null until the first rebuild; its cursor is closed here whenever the
     * adapter or its rows are replaced.
     */
    private ChannelCursorSource source;
    /**
     * Null until the whenServiceReady callback runs, so each use checks it first.
     */
    private PlaybackService service;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The list starts hidden and nothing in this method shows it.
        recyclerView.setVisibility(View.GONE);
        channelsView = recyclerView;
        channelsController = new ChannelsController(recyclerView);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.GONE);
        progressView = progressBar;
        root.addView(recyclerView);
        // Added after the list so the spinner draws on top of it, centred in the frame.
        root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        PlaybackController.getInstance().getCurrentChannelHolder().addObserver(channelsObserver);
        // The callback can run after onStart has returned; the stored service is used by channel
        // taps and by onStop.
        PlaybackPreferences.whenServiceReady(requireContext(), playbackService -> {
            service = playbackService;
            playbackService.addEventListener(stateListener);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting defers the refresh until the current main-thread message has finished.
        handler.post(new ChannelsRefreshRunnable(this));
    }

    @Override
    public void onStop() {
        PlaybackController.getInstance().getCurrentChannelHolder().removeObserver(channelsObserver);
        // The service is still null if the ready callback has not arrived yet.
        if (service != null) service.removeEventListener(stateListener);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (source != null) {
            // Swapping in null detaches the cursor from the adapter and returns the old one, which
            // is closed so it does not outlive the view.
            Cursor cursor = source.swapCursor(null);
            if (cursor != null) cursor.close();
        }
        super.onDestroyView();
    }

    /** A new list for the playing channel's category. */
    void rebuildChannels() {
        PlaybackRequest request = PlaybackController.getInstance().getCurrentChannel();
        // Without a playing request, or once the fragment is detached, the current list is left as
        // it is.
        if (request == null || getContext() == null) return;
        PlayCommand command = request.getCommand();
        // The adapter is filtered to the category, or the favourites, of the playing command; the
        // two false flags are passed as they stand.
        ChannelCursorSource newSource = new ChannelCursorSource(getContext(), false, filterOf(command), false);
        newSource.setItemActionListener(new ChannelCursorAdapter.ItemActionListener() {
            @Override
            public void onItemAction(int position, View anchor) {
                // The position is turned into a row only at tap time, and toPlayCommand builds the
                // command from that row; taps before the service is ready are dropped.
                Cursor cursor = newSource.getItem(position);
                if (service != null && cursor != null) service.startFromSource(newSource.toPlayCommand(cursor));
            }

            @Override
            public boolean onCursorAction(Cursor cursor, View anchor) {
                // Returning false leaves cursor actions unhandled here.
                return false;
            }
        });
        // loadInBackground runs the query directly on the calling thread, so the rows are ready
        // before the adapter is shown.
        newSource.swapCursor(loadRows(newSource, command));
        // The old adapter's cursor is closed only after the new rows have loaded, so the list
        // keeps its old data until the replacement is ready.
        if (source != null) {
            Cursor old = source.swapCursor(null);
            if (old != null) old.close();
        }
        source = newSource;
        ((RecyclerView) channelsView).setAdapter(newSource);
        updateSelection();
    }

    /** The same list read again, as favourites or names may have changed. */
    void refreshChannels() {
        // A refresh before any list exists falls back to a full rebuild.
        if (source == null) {
            rebuildChannels();
            return;
        }
        PlaybackRequest request = PlaybackController.getInstance().getCurrentChannel();
        if (request == null) return;
        // Keeps the same adapter, and with it the scroll position, and only swaps in rows reloaded
        // for the current command's playlist and filter.
        Cursor old = source.swapCursor(loadRows(source, request.getCommand()));
        if (old != null) old.close();
        updateSelection();
    }

    private static CategoryFilter filterOf(PlayCommand command) {
        return CategoryFilter.forLegacy(command.getCategory(), command.isFavorites());
    }

    /** The rows of the command's category in its playlist. */
    private static Cursor loadRows(ChannelCursorSource source, PlayCommand command) {
        // Both null arguments are passed as they stand; the loader's query runs synchronously
        // here.
        return source.createLoader(command.getPlaylistId(), filterOf(command), null, null).loadInBackground();
    }

    /** Marks the playing channel. */
    void updateSelection() {
        PlaybackRequest request = PlaybackController.getInstance().getCurrentChannel();
        if (source == null || request == null) return;
        // The playing channel is matched by its number; notifyDataSetChanged rebinds every row so
        // the mark moves to the new one.
        source.setCurrentNumber(request.getCommand().getNumber());
        source.notifyDataSetChanged();
    }

    static class ChannelsController {
        private final Selection selection;

        ChannelsController(RecyclerView recyclerView) {
            selection = new Selection(recyclerView);
        }

        Selection getSelection() {
            return selection;
        }
    }

    static class Selection {
        private final RecyclerView recyclerView;

        Selection(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Scrolls only when the adapter is a ChannelCursorSource and its current position is
         * non-negative, so a list with no matching row stays where it is.
         */
        void scrollToSelected() {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter instanceof ChannelCursorSource) {
                int position = ((ChannelCursorSource) adapter).getCurrentPosition();
                if (position >= 0) recyclerView.scrollToPosition(position);
            }
        }
    }

    /** A new channel plays: the list follows its category. */
    static class ChannelsObserver implements Observer {
        final MediaControllerChannelsFragment fragment;

        ChannelsObserver(MediaControllerChannelsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onChanged(Object request) {
            // Once the fragment is detached its context is null and the change is dropped.
            Context context = fragment.getContext();
            if (context != null) fragment.handler.post(new ChannelsRefreshTask(this, context));
        }
    }

    /** Shows the progress while a channel opens, hides it once it plays or fails. */
    static class PlaybackStateListener implements PlayerListener {
        final MediaControllerChannelsFragment fragment;

        PlaybackStateListener(MediaControllerChannelsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onEvent(PlayerEvent event) {
            // Events that arrive while the fragment is detached are ignored.
            Context context = fragment.getContext();
            if (context == null) return;
            // Opening shows the spinner; Playing, Error and Stopped hide it; every other event
            // leaves it as it is.
            if (event == PlayerEvent.Opening) {
                fragment.handler.post(new ShowProgressRunnable(this, context));
            } else if (event == PlayerEvent.Playing || event == PlayerEvent.Error || event == PlayerEvent.Stopped) {
                fragment.handler.post(() -> fragment.progressView.setVisibility(View.GONE));
            }
        }
    }
}
