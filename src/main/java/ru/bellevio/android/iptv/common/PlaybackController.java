/*
 * Tracks the channel being played and its program guide data as two observable values, and keeps a
 * channel cursor for stepping to the next or previous channel. setCurrentChannel is the entry
 * point: it needs setPlaylist first and publishes the new request at once. It then uses a shared
 * task scheduler to reload the channel cursor when the playlist, favorites flag or category
 * changed, and to load or reuse guide data, which applyTvg publishes on the main thread. applyTvg
 * may also switch a live request to catch-up by publishing a new request directly. An EPG cache
 * listener, registered on the first setCurrentChannel call, reschedules guide work for the current
 * channel.
 */
package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.epg.cache.EpgCache;
import app.epg.cache.UpdateNotifier;
import epg.Program;

import java.util.List;

import ru.bellevio.android.iptv.common.analytics.EventTracker;
import ru.bellevio.android.iptv.common.catchup.CatchupHelper;
import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.filter.CategoryFilter;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.player.MediaControllerFragment;
import ru.bellevio.android.iptv.common.player.PlaybackPreferences;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.playback.PlayCommand;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.player.source.ChannelCursorSource;
import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;
import ru.bellevio.android.iptv.common.tvg.ChannelProgramTracker;
import ru.bellevio.android.iptv.common.tvg.CurrentProgramPreloaded;
import ru.bellevio.android.iptv.common.util.ObservableValue;
import ru.bellevio.android.iptv.common.util.async.TaskScheduler;
import ru.bellevio.android.iptv.common.widget.recycler.CursorRecyclerAdapter;

public class PlaybackController {

    private final static String TAG = "PlaybackController";
    /**
     * Application context captured by the first setCurrentChannel call. loadTvg and reloadCursor
     * are only scheduled after that capture, so they always see it set.
     */
    private Context context;
    private static volatile PlaybackController instance;

    // Current channel that is being played.
    private final ObservableValue currentChannel = new ObservableValue();
    // Current tvg that is shown in the channel selector and mini player.
    private final ObservableValue currentTvg = new ObservableValue();

    private Playlist playlist;
    /**
     * Replaced on the scheduler thread by reloadCursor and read from other threads. It is null
     * before the first reload and after a null request clears it.
     */
    private volatile ChannelCursorSource channelCursorSource;

    // Executor for playback related tasks.
    private final TaskScheduler asyncExecutor = TaskScheduler.create();

    /**
     * Created lazily under the class lock, so concurrent first calls get the same instance.
     */
    public static synchronized PlaybackController getInstance() {
        if (instance == null) {
            instance = new PlaybackController();
        }
        return instance;
    }

    /** Call in asyncExecutor. */
    final ChannelCurrentProgram loadTvg(@NonNull PlaybackRequest request) {
        // Runs off the main thread and returns null on any failure; applyTvg then publishes that
        // null as "no guide data".
        ChannelCurrentProgram result = null;
        try {
            PlayCommand command = request.getCommand();
            long now = System.currentTimeMillis();

            // If it is catch-up command, get tvg at position instead of now.
            CatchupOptions options = command.getCatchupOptions();
            long showTime = (options != null ? options.getPositionTime() : now);
            List<Program> programs = EpgCache.getInstance(context).getPrograms(
                    command.toChannelDescriptor(), showTime, true);
            result = new ChannelCurrentProgram(request, new CurrentProgramPreloaded(command, programs));
        } catch(Exception e) {
            Log.e(TAG, "error load tvg", e);
            EventTracker.getInstance();
        }
        return result;
    }

    final void applyTvg(ChannelCurrentProgram tvg, PlaybackRequest request) {
        try {
            PlayCommand command = request.getCommand();

            CatchupOptions options = command.getCatchupOptions();
            long now = System.currentTimeMillis();

            if (tvg != null) {
                long showTime = now;

                // Set the current program according to the following logic:
                // If playback is live, track now.
                // If playback is catch-up, calculate current catch-up position and
                // track that time.
                PlaybackService playbackService = PlaybackPreferences.getService();
                // Without a bound playback service, or for live playback, showTime stays at now.
                // For catch-up, the shown time is the program start plus the player position: a
                // program starting at S and played 300000 ms in gives S plus five minutes.
                if (playbackService != null) {
                    long position = playbackService.getPlayer().getPlaybackPosition().getPosition();
                    if (position == -1) {
                        // Unknown position counts from the start.
                        position = 0;
                    }
                    if (options != null) {
                        showTime = position + options.getProgram().getStartTime();
                    }
                }

                ChannelProgramTracker current = tvg.updateTime(showTime);
                if (options == null) {
                    // If catch-up has not started, apply catch-up to the opened program.
                    Program program = current.getCurrentProgram();
                    if (program != null) {
                        options = CatchupHelper.createOptions(
                                this.playlist, command, showTime, now, program);
                        if (options != null) {
                            // The new request carries the catch-up URL chosen according to whether
                            // a Chromecast is connected. It is written straight into
                            // currentChannel, so it skips the comparisons and reloads that
                            // setCurrentChannel would perform.
                            PlayCommand newCommand = request.getCommand().withCatchupOptions(options);
                            ChromecastService chromecastService =
                                    ChromecastService.getInstance(this.context);
                            PlaybackRequest newRequest = new PlaybackRequest(
                                    Uri.parse(newCommand.getCatchupUrl(chromecastService.isConnected())),
                                    newCommand);
                            currentChannel.setValue(newRequest);
                        }
                    }
                }
                // Stores the options playback started with: the request's own catch-up options,
                // ones just created, or null.
                tvg.setStartingCatchupOptions(options);
            }
            currentTvg.setValue(tvg);
        } catch (Exception e) {
            // Any failure clears the shown guide data.
            EventTracker.getInstance();
            currentTvg.setValue(null);
        }
    }

    /**
     * Returns true only when a new non-null request was accepted and work was scheduled. It
     * returns false when no playlist is set, when the request matches the current one, or when a
     * null request cleared the state.
     */
    public synchronized boolean setCurrentChannel(Context context, PlaybackRequest request) {
        // The first call keeps the application context rather than the passed one, and registers
        // the guide update listener only once.
        if (this.context == null) {
            this.context = context.getApplicationContext();
            UpdateNotifier.addListener(new TvgUpdateListener());
        }

        if (this.playlist == null) {
            return false;
        }

        PlaybackRequest oldRequest = getCurrentChannel();

        // Both identity and equals with the current request count as no change.
        if ((request == oldRequest) || isCurrentChannel(request)) {
            return false;
        }

        if (request == null) {
            // A null request clears playback state: the cursor is closed, the source is dropped,
            // and both values are cleared, guide data first.
            CursorRecyclerAdapter source = channelCursorSource;
            if (source != null) {
                source.closeCursor(null);
            }
            channelCursorSource = null;
            if (currentTvg.getValue() != null) {
                currentTvg.setValue(null);
            }
            currentChannel.setValue(null);
            return false;
        }

        // The cursor is reloaded when there is no source yet, no previous request, or a different
        // playlist id, favorites flag or category. Categories are compared with equalsNullable, so
        // two null categories match.
        boolean reloadCursor = channelCursorSource == null || oldRequest == null;
        if (!reloadCursor) {
            PlayCommand a = oldRequest.getCommand();
            PlayCommand b = request.getCommand();

            boolean isSameSource = a.getPlaylistId() == b.getPlaylistId() &&
                    a.isFavorites() == b.isFavorites();

            boolean isSameCategory = isSameSource && CommonUtils.equalsNullable(a.getCategory(), b.getCategory());
            reloadCursor = !isSameSource || !isSameCategory;
        }

        ChannelCurrentProgram prevTvg = (ChannelCurrentProgram) currentTvg.getValue();
        // The short-circuit matters: reloadCursor is true whenever oldRequest is null, so
        // oldRequest.getCommand() is only reached when a previous request exists.
        boolean reloadTvg = reloadCursor ||
                prevTvg == null ||
                !request.getCommand().isSameChannel(oldRequest.getCommand());

        // A stale tvg of the same channel is reloaded but stays shown meanwhile.
        boolean fetchTvg = reloadTvg;
        if (!reloadTvg) {
            PlayCommand tvgRequest = request.getCommand();
            ChannelCurrentProgram tvg = (ChannelCurrentProgram) currentTvg.getValue();
            if (tvg == null) {
                fetchTvg = true;
            } else {
                long now = System.currentTimeMillis();
                CatchupOptions options = tvgRequest.getCatchupOptions();
                long position = options != null ? options.getPositionTime() : now;
                // For the same channel, guide data is refetched only when it no longer allows
                // playback at the live time or the catch-up position.
                if (!tvg.isPlaybackAllowed(this.context, position)) {
                    fetchTvg = true;
                }
            }
        }

        // Guide data for a different channel is cleared at once, so the old channel's program is
        // not shown beside the new channel.
        if (reloadTvg && currentTvg.getValue() != null) {
            currentTvg.setValue(null);
        }

        // The request is published before any background work is queued, so observers see the new
        // channel immediately.
        currentChannel.setValue(request);
        asyncExecutor.shutdown();
        if (reloadCursor) {
            asyncExecutor.runAsync(() -> reloadCursor(request));
        }

        if (fetchTvg) {
            asyncExecutor.supplyAsync(() -> loadTvg(request))
                    .thenAcceptOnMain(tvg -> applyTvg((ChannelCurrentProgram) tvg, request));
        } else {
            // Reusing the previous guide data still passes through applyTvg on the main thread,
            // which recomputes the shown time and catch-up options for the new request.
            asyncExecutor.completed(prevTvg)
                    .thenAcceptOnMain(t -> applyTvg((ChannelCurrentProgram) t, request));
        }
        return true;
    }

    public ObservableValue getCurrentTvg() {
        return currentTvg;
    }

    public PlayCommand getNeighbourChannel(boolean next) {
        // The field is read once into a local, so a concurrent reload cannot swap sources between
        // the lookups. The method returns null when there is no source, no neighbour (position -1)
        // or no row at the position.
        ChannelCursorSource source = this.channelCursorSource;
        if (source == null) {
            return null;
        }

        int position;
        if (next) {
            position = source.getNextPosition();
        } else {
            position = source.getPreviousPosition();
        }

        if (position != -1) {
            Cursor cursor = source.getItem(position);
            if (cursor == null) {
                return null;
            }

            return source.toPlayCommand(cursor);
        }

        return null;
    }

    @Nullable
    public PlaybackRequest getCurrentChannel() {
        return (PlaybackRequest) currentChannel.getValue();
    }

    @NonNull
    public ObservableValue getCurrentChannelHolder() {
        return currentChannel;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public boolean isCurrentChannel(PlaybackRequest request) {
        PlaybackRequest current = getCurrentChannel();
        // Null matches only null; otherwise PlaybackRequest.equals decides.
        return current == null ? request == null : current.equals(request);
    }

    /** Executed in asyncExecutor. */
    public void reloadCursor(PlaybackRequest request) {
        try {
            PlayCommand command = request.getCommand();

            boolean favorites = command.isFavorites();
            CategoryFilter categoryFilter = CategoryFilter.forLegacy(command.getCategory(), favorites);

            ChannelCursorSource newChannelCursorSource = new ChannelCursorSource(
                    context,
                    false,
                    categoryFilter,
                    false);

            // loadInBackground runs the query synchronously on the scheduler thread.
            Cursor cursor = newChannelCursorSource.createLoader(
                    command.getPlaylistId(),
                    categoryFilter,
                    null,
                    null).loadInBackground();
            newChannelCursorSource.swapCursor(cursor);

            // The new source is published before the previous cursor is closed, so the field never
            // points at a source whose cursor was closed here.
            ChannelCursorSource prevChannelCursorSource = this.channelCursorSource;
            synchronized (this) {
                this.channelCursorSource = newChannelCursorSource;
            }

            if (prevChannelCursorSource != null) {
                Cursor prevCursor = prevChannelCursorSource.swapCursor(null);
                if (prevCursor != null) {
                    prevCursor.close();
                }
            }

            // Records the playing channel's number on the new source; getNeighbourChannel asks
            // this source for the next and previous positions.
            newChannelCursorSource.setCurrentNumber(request.getCommand().getNumber());
        } catch(Exception e) {
            EventTracker.getInstance().trackError(e);
        }
    }

    /**
     * Must be set before setCurrentChannel accepts any request; applyTvg also passes it on when
     * creating catch-up options.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    class TvgUpdateListener implements UpdateNotifier.UpdateListener {
        @Override
        public void onUpdate() {
            // Runs when the EPG cache reports an update. Without a playing channel it does
            // nothing; otherwise it queues a supplier and a main-thread consumer, both built for
            // the current request, on the same scheduler.
            PlaybackRequest request = getCurrentChannel();
            if (request != null) {
                PlaybackController.this.asyncExecutor.supplyAsync(new ResultSupplier(this, request))
                        .thenAcceptOnMain(new ResultConsumer(this, request));
            }
        }
    }

    public ServiceConnector getServiceConnector() {
        // Each call creates a new connector, which holds no state.
        return new ServiceConnector();
    }

    /** Joins the player's controls to the bound playback service. */
    public static class ServiceConnector {
        public void detach(MediaControllerFragment fragment) {
            // Does nothing when no playback service is bound.
            PlaybackService service = PlaybackPreferences.getService();
            if (service != null) fragment.detach(service);
        }
    }
}
