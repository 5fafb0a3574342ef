/*
 * Translates libVLC media player events into PlayerEvent notifications for a dispatcher that wraps
 * the given listener. handleEvent first runs event-specific logic, which updates pending flags,
 * the shared PlaybackTimeTracker and the VlcVideoSurface layout. It then also dispatches the
 * PlayerEvent mapped directly to that libVLC type, if any. The pending flags hold back Playing,
 * VisualStarted and VisualPlaying until the next TimeChanged, so visual events follow actual time
 * progress.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import android.content.Context;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicReference;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.state.PlayerEvent;
import ru.bellevio.android.iptv.common.player.state.PlayerListener;
import ru.bellevio.android.iptv.common.player.state.PlayerState;
import ru.bellevio.android.iptv.common.player.state.PlayerStateDispatcher;

class PlayerEventHandler implements MediaPlayer.EventListener {

    /**
     * Direct mapping applied after the switch. Types absent here, such as MediaChanged or
     * EndReached, produce only what their case dispatches.
     */
    private final static SparseArray stateByEvent = new SparseArray();

    /**
     * Set by a Playing event or an audio stream selection. Cleared only by a TimeChanged that goes
     * on to emit the visual events.
     */
    private boolean playingPending;
    private boolean mediaChangePending;
    private boolean buffering;
    /**
     * Set on each Opening, so VisualStarted is sent once per opened media.
     */
    private boolean visualStartPending;
    private boolean paused;

    static {
        // Fills the shared event name table.
        new EventNameLogger();

        stateByEvent.put(MediaPlayer.Event.EncounteredError, PlayerEvent.Error);
        stateByEvent.put(MediaPlayer.Event.Opening, PlayerEvent.Opening);
        stateByEvent.put(MediaPlayer.Event.Buffering, PlayerEvent.Buffering);
        stateByEvent.put(MediaPlayer.Event.Playing, PlayerEvent.Playing);
        stateByEvent.put(MediaPlayer.Event.Paused, PlayerEvent.Paused);
        stateByEvent.put(MediaPlayer.Event.SeekableChanged, PlayerEvent.SeekableChanged);
        stateByEvent.put(MediaPlayer.Event.LengthChanged, PlayerEvent.LengthChanged);
    }

    private final Context context;
    private final VlcVideoSurface surface;
    private final PlaybackTimeTracker timeTracker;
    private final AtomicReference playerRef;
    private final PlayerStateDispatcher dispatcher;

    PlayerEventHandler(@NonNull Context context,
                              @NonNull VlcVideoSurface surface,
                              @NonNull PlayerListener listener,
                              @NonNull PlaybackTimeTracker timeTracker,
                              @NonNull AtomicReference playerRef) {

        this.context = context;
        this.surface = surface;
        this.timeTracker = timeTracker;
        this.playerRef = playerRef;
        this.dispatcher = new PlayerStateDispatcher(listener);
    }

    /**
     * Setting true dispatches Paused at once. Setting false dispatches nothing and only changes
     * how a later Stopped is reported.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
            dispatcher.onEvent(PlayerEvent.Paused);
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Arms a one-shot MediaChanged dispatch for the next libVLC MediaChanged event.
     */
    public void setMediaChangePending(boolean value) {
        mediaChangePending = value;
    }

    public void handleEvent(MediaPlayer.Event event) {

        switch (event.type) {
            case MediaPlayer.Event.MediaChanged:
                // Unless the state is already Loading, a synthetic Opening runs through this
                // method first. It resets the flags and dispatches PlayerEvent.Opening via the
                // mapping.
                if (dispatcher.getState() != PlayerState.Loading) {
                    handleEvent(new MediaPlayer.Event(MediaPlayer.Event.Opening) {
                        // just prevent clash with our own logic - send Opening
                        // even if it wasn't sent.
                    });
                }

                if (mediaChangePending) {
                    mediaChangePending = false;
                    dispatcher.onEvent(PlayerEvent.MediaChanged);
                }

                break;
            case MediaPlayer.Event.Stopped:

                // While the paused flag is set, a libVLC stop is reported as Paused instead of
                // Stopped.
                if (!paused) {
                    dispatcher.onEvent(PlayerEvent.Stopped);
                } else {
                    dispatcher.onEvent(PlayerEvent.Paused);
                }
                break;
            case MediaPlayer.Event.TimeChanged:
                // Every tick retries the layout and, if a player is set, feeds its current time to
                // the tracker.
                surface.refreshLayout();

                MediaPlayer player = (MediaPlayer) playerRef.get();
                if (player != null) {
                    timeTracker.updateTime(player.getTime());
                }

                if (buffering || playingPending) {
                    buffering = false;
                    // When playingPending is set, the mapped Playing event was already dispatched.
                    // So Playing is sent here only when buffering ends.
                    if (!playingPending) {
                        dispatcher.onEvent(PlayerEvent.Playing);
                    }

                    com.google.android.gms.cast.framework.media.RemoteMediaClient remoteClient =
                            ChromecastService.getInstance(context).getRemoteMediaClient();
                    // Visual events wait while a remote media client exists and is not playing.
                    if (remoteClient == null || remoteClient.isPlaying()) {
                        // If a cast session exists but is not playing, playingPending stays set
                        // and the next tick tries again.
                        playingPending = false;
                        if (visualStartPending) {
                            visualStartPending = false;
                            dispatcher.onEvent(PlayerEvent.VisualStarted);
                        }

                        dispatcher.onEvent(PlayerEvent.VisualPlaying);
                    }
                }
                break;
            case MediaPlayer.Event.Opening:
                visualStartPending = true;
                buffering = false;
                paused = false;
                break;
            case MediaPlayer.Event.Buffering:
                buffering = true;
                break;
            case MediaPlayer.Event.Playing:
                playingPending = true;
                break;
            case MediaPlayer.Event.Vout:
                // Only a Vout with zero outputs reaches the mapping step, and it has no mapped
                // event.
                if (event.getVoutCount() == 0) {
                    break;
                }

                return;
            case MediaPlayer.Event.EndReached:
                // An end that arrives while not Showing, and before the tracker's time reaches its
                // length, is reported as an Error first. E.g. a stream ending at 5000 ms of a
                // 60000 ms length gets Error, then EndReached and Stopped.
                if  (dispatcher.getState() != PlayerState.Showing &&
                     !timeTracker.isEnded()) {
                    dispatcher.onEvent(PlayerEvent.Error);
                }

                dispatcher.onEvent(PlayerEvent.EndReached);
                dispatcher.onEvent(PlayerEvent.Stopped);
                // Afterwards the tracker sets its time to the known duration, or clears both time
                // and length when none is known.
                timeTracker.updateDuration();
                break;
            case MediaPlayer.Event.LengthChanged:
                timeTracker.setLength(event.getLengthChanged());
                break;
            case MediaPlayer.Event.ESSelected:
                switch (event.getEsChangedType()) {
                    case IMedia.Track.Type.Audio:
                        // A newly selected audio stream re-arms the pending path, so visual events
                        // follow on the next tick.
                        playingPending = true;
                        break;
                    case IMedia.Track.Type.Video:
                        dispatcher.onEvent(PlayerEvent.VideoOutputSelected);
                        break;
                    default:
                }
                break;
            case MediaPlayer.Event.ESAdded:
                switch (event.getEsChangedType()) {
                    case IMedia.Track.Type.Audio:
                        dispatcher.onEvent(PlayerEvent.AudioOutputAttached);
                        break;
                    case IMedia.Track.Type.Text:
                        dispatcher.onEvent(PlayerEvent.SubtitleOutputAttached);
                        break;
                    // Other stream types return early and skip the mapping lookup.
                    default:
                        return;
                }
                break;
            default:
                break;
        }

        PlayerEvent mappedEvent = (PlayerEvent) stateByEvent.get(event.type);
        if (mappedEvent != null) {
            dispatcher.onEvent(mappedEvent);
        }
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        handleEvent(event);
    }
}
