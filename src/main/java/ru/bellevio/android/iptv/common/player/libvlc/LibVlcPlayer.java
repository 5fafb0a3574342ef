/*
 * Plays IPTV channels through one libVLC MediaPlayer kept in playerRef, on top of the cast player
 * base. A start request runs open, then startPlayback, then openMedia, then StartTask, and each
 * step is posted to seekScheduler under a PlayerMessage key. openMedia creates or reuses the
 * player, then either loads at once or waits for a surface that the service host registers.
 * Teardown takes the player out of playerRef with getAndSet(null), detaches it and releases it on
 * a worker thread with a bounded wait. Dispatcher events drive track selection, vout detaching and
 * pending starts, and setVolume extends system volume into a libVLC boost range.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.videolan.libvlc.Dialog;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.RendererItem;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import ru.bellevio.android.iptv.common.PlaybackController;
import ru.bellevio.android.iptv.common.analytics.EventTracker;
import ru.bellevio.android.iptv.common.catchup.CatchupHelper;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.chromecast.player.CastPlayer;
import ru.bellevio.android.iptv.common.chromecast.player.PauseRunnable;
import ru.bellevio.android.iptv.common.chromecast.player.PlayRunnable;
import ru.bellevio.android.iptv.common.player.BasePlayer;
import ru.bellevio.android.iptv.common.player.BasePlayer.ChannelList;
import ru.bellevio.android.iptv.common.player.BasePlayer.PlaybackState;
import ru.bellevio.android.iptv.common.player.BasePlayer.SeekPosition;
import ru.bellevio.android.iptv.common.player.BasePlayer.VideoFormat;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlayerHost;
import ru.bellevio.android.iptv.common.player.PlayerStartParams;
import ru.bellevio.android.iptv.common.player.VideoActivity;
import ru.bellevio.android.iptv.common.player.control.PlayerMessage;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.player.playback.VideoSettings;
import ru.bellevio.android.iptv.common.player.state.PlayerEvent;
import ru.bellevio.android.iptv.common.player.state.PlayerListener;
import ru.bellevio.android.iptv.common.player.state.PlayerState;
import ru.bellevio.android.iptv.common.player.state.PlayerStateDispatcher;
import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;
import ru.bellevio.android.iptv.common.util.AppHelper;
import ru.bellevio.android.iptv.common.util.LocaleUtils;
import ru.bellevio.android.iptv.common.util.async.Promise;

public class LibVlcPlayer extends CastPlayer implements PlayerListener {

    public static final int DEFAULT_STATE = 0;
    private static final String LOG_TAG = LibVlcPlayer.class.getSimpleName();

    static {
        // Runs once when the class loads; the instance is not kept, so only what its constructor
        // does has any effect.
        new EventNameLogger();
    }

    /**
     * A single instance, so the same object can be installed in the constructor and in onPrepare,
     * and removed by passing null in onSurfaceChanged and release.
     */
    private final Dialog.Callbacks dialogCallbacks = new DialogCallbacks();

    /**
     * Answers libVLC dialogs. Question dialogs go to the service host, and error messages are sent
     * to analytics as "error_vlc" with their text. Login and progress dialogs are ignored.
     */
    class DialogCallbacks implements Dialog.Callbacks {
        /**
         * Exposes the enclosing player on this object, which is the object handed to
         * QuestionDialogConsumer.
         */
        final LibVlcPlayer player = LibVlcPlayer.this;

        @Override
        public void onDisplay(Dialog.LoginDialog dialog) {
        }

        @Override
        public void onDisplay(Dialog.QuestionDialog dialog) {
            // The dialog is shown through the host, so it only appears once runOnService delivers
            // a host.
            runOnService(new QuestionDialogConsumer(this, dialog));
        }

        @Override
        public void onDisplay(Dialog.ErrorMessage message) {
            Bundle bundle = new Bundle();
            bundle.putString("message", message.getText());
            EventTracker.getInstance().trackEventWithData("error_vlc", bundle);
        }

        @Override
        public void onDisplay(Dialog.ProgressDialog dialog) {
        }

        @Override
        public void onCanceled(Dialog dialog) {
            // Expects the dialog's context to be the DialogFragment that shows it; a null dialog
            // or null context skips the dismissal.
            DialogFragment fragment = dialog != null ? (DialogFragment) dialog.getContext() : null;
            if (fragment != null) {
                fragment.dismiss();
            }
        }

        @Override
        public void onProgressUpdate(Dialog.ProgressDialog dialog) {

        }
    }

    /**
     * The listener set on each new MediaPlayer. It shares the dispatcher, position tracker and
     * playerRef with this class, and holds the paused and media-change-pending flags set here.
     */
    private final PlayerEventHandler eventHandler;
    /**
     * Reused for every load. openMedia overwrites params, so the latest call's params win even
     * when the task runs later from a surface callback.
     */
    private final StartTask startTask = new StartTask();
    /**
     * Id returned by host.registerSurface; detachVlcVout uses it to clear the surface callback of
     * the latest registration.
     */
    private int requestId;
    /**
     * The current libVLC player, or null. Teardown paths take it with getAndSet(null), so only one
     * caller gets a given player to detach and release.
     */
    private final AtomicReference<MediaPlayer> playerRef = new AtomicReference<>();
    /**
     * Added when a player is created; it removes itself at the first Opening event. openMedia
     * reuses the current player only while this listener is still registered, which means that
     * player has not yet reached Opening.
     */
    private final PlayerListener stateListener = new PlayerListener() {

        @Override
        public void onEvent(PlayerEvent event) {
            if (event == PlayerEvent.Opening) {
                PlayerStateDispatcher eventDispatcher = getEventDispatcher();
                eventDispatcher.removeListener(stateListener);
            }
        }
    };
    /**
     * Returned by getCurrentPosition. Its skip count is reset on each seek, and the tracker is
     * reset fully on each load.
     */
    private final PlaybackTimeTracker positionTracker = new PlaybackTimeTracker();
    /**
     * Registered both as a dispatcher listener and as a vout callback, and passed to attachViews,
     * so it sees state changes and surface events.
     */
    private final VlcVideoSurface videoOutputHelper = new VlcVideoSurface(this);
    private final ChromecastVlcConnector rendererFinder = ChromecastVlcConnector.getInstance();
    private RendererItem renderer;
    /**
     * The latest release worker. The worker sets it back to null when it finishes, so a reader can
     * find it already gone.
     */
    private static volatile Thread releaseThread;

    /**
     * Registers the surface helper and this player with the dispatcher, builds the event handler
     * over the shared tracker and playerRef, and installs the dialog callbacks on the shared
     * LibVLC instance.
     */
    public LibVlcPlayer(PlaybackService service) {
        super(service, ChromecastService.emptyCallback);

        PlayerStateDispatcher eventDispatcher = getEventDispatcher();
        eventDispatcher.addListener(videoOutputHelper);
        eventDispatcher.addListener(this);

        eventHandler = new PlayerEventHandler(context, videoOutputHelper, getEventDispatcher(), positionTracker, playerRef);

        LibVLC libVlc = LibVlcHolder.getInstance(context);
        Dialog.setCallbacks(libVlc, dialogCallbacks);
    }

    public boolean canSeek() {
        // Seeking is allowed only while the service is not playing through a cast session.
        return !service.isCastPlaybackActive();
    }

    @Override
    public void switchToAudioOnly() {
        // Only the video output is detached; the player keeps playing audio.
        MediaPlayer player = playerRef.get();
        if (player != null) {
            detachVlcVout(player);
        }
    }

    @Override
    public void onStart() {
        // Re-attaches video for an existing player. No start task is passed, so playback is not
        // reloaded.
        MediaPlayer player = playerRef.get();
        if (player != null) {
            runOnService(host -> {
                // The view arrives through the registration callback, and requestId is replaced
                // with this registration's id.
                requestId = host.registerSurface(null, view -> attachSurface(player, null, host, (SurfaceView) view));
            });
        }
    }

    @Override
    public void onConfigChanged(boolean uiReCreated, boolean surfaceChanges) {
        // Only on a television, and only when neither the UI nor the surface changed. The player
        // is stopped to free memory but kept in playerRef.
        boolean freeMemory = !uiReCreated && !surfaceChanges && AppHelper.isTelevision(context);
        if (freeMemory) {
            MediaPlayer player = playerRef.get();
            if (player != null) {
                // The paused flag is set before stop, so detachPlayer will not send Stopped later
                // on account of this stop.
                eventHandler.setPaused(true);
                if (isPaused() || isPlaying()) {
                    // Lets the service refresh its activity intent while the pre-stop state is
                    // still paused or playing.
                    service.updateActivityIntent();
                }
                player.stop();
            }
        }
    }

    @Override
    public void onPrepare() {
        Dialog.setCallbacks(LibVlcHolder.getInstance(context), dialogCallbacks);
    }

    @Override
    public void onSurfaceChanged(boolean switchToOtherApp, boolean freeMemory) {

        // Освобождаем обработчики диалоговых окон до освобождения плеера
        LibVlcHolder.withLibVlc(libVlc -> Dialog.setCallbacks(libVlc, null));

        // Overwrites the parameter: this is true only on a television, when the app is not being
        // switched and the incoming freeMemory is false. Example: false, false on a TV gives true.
        freeMemory = !switchToOtherApp && !freeMemory && AppHelper.isTelevision(context);
        if (freeMemory) {
            // Taking the player out first means later calls see no player while it is being torn
            // down.
            MediaPlayer player = playerRef.getAndSet(null);
            if (player != null) {
                detachVlcVout(player);
                LibVlcHolder.release();
                detachPlayer(player);
                // The release is posted, so it runs on the scheduler after any work queued before
                // it.
                seekScheduler.post(PlayerMessage.RELEASE, target -> releasePlayerAsync(player));
            }
        }
    }

    @Override
    public void onChannelChanged(PlayerHost playerHost) {
        videoOutputHelper.setHost(playerHost);
        // Passes the host's own surface view, the same view attachSurface uses as the subtitle
        // view.
        videoOutputHelper.setSecondSurface(playerHost.getSurfaceView());
    }

    @Nullable
    IMedia.VideoTrack findVideoTrack() {
        MediaPlayer vlcPlayer = getPlayer();
        if (vlcPlayer == null) {
            return null;
        }

        IMedia currentMedia = vlcPlayer.getMedia();
        if (currentMedia == null) {
            return null;
        }

        try {
            // Дорожки получаем через закрытый нативный метод Media
            Method method = Media.class.getDeclaredMethod("nativeGetTracks");
            method.setAccessible(true);
            IMedia.Track[] tracks = (IMedia.Track[]) method.invoke(currentMedia);
            // getMedia hands back a retained reference, so it is released here once the tracks
            // have been read.
            currentMedia.release();

            if (tracks == null) {
                return null;
            }

            for (IMedia.Track t : tracks) {
                if (t.type == IMedia.Track.Type.Video) {
                    return (IMedia.VideoTrack) t;
                }
            }

        } catch (Exception e) {
            EventTracker.getInstance();
        }

        return null;
    }

    @Override
    public void onDestroy() {
        if (!service.isCastPlaybackActive()) {
            stopPlayback();
            service.selectChannel(null);
        }
    }

    @Override
    public void release() {
        // Runs the base release first, then drops the surface host on the service, then removes
        // the dialog callbacks from the shared LibVLC.
        super.release();
        runOnService(this::clearSurface);
        LibVlcHolder.withLibVlc(libVlc -> Dialog.setCallbacks(libVlc, null));
    }

    @Nullable
    private MediaPlayer getPlayer() {
        return playerRef.get();
    }

    /**
     * Releases the helper's surface and unhooks libVLC's views and callback. The host's surface
     * callback for requestId is then cleared, so a later surface does not re-attach this player.
     */
    private void detachVlcVout(MediaPlayer mediaPlayer) {
        videoOutputHelper.releaseSurface();
        IVLCVout vlcVout = mediaPlayer.getVLCVout();
        // Views are detached only on a player that is still live.
        if (!mediaPlayer.isReleased()) {
            vlcVout.detachViews();
        }
        vlcVout.removeCallback(videoOutputHelper);
        runOnService(host -> host.addSurfaceCallback(requestId, null));
    }

    public void configureActivity(PlayerHost playerHost) {
        // The host is cast to VideoActivity, so this only works with hosts of that type. It shows
        // the decoder mode and whether a libVLC renderer is in use.
        PlayerHost.FragmentHost host = playerHost.getHost();

        VideoSettings.Codec videoOutput = getVideoOutput();
        VideoActivity activity = (VideoActivity) host;
        activity.setDecoder(videoOutput);
        activity.setRendererConnected(renderer != null);
    }

    public void startPlayback(PlayerStartParams params, BasePlayer player) {
        // openMedia runs later on the scheduler under ACQUIRE_AND_START, while the activity is
        // configured and layout re-enabled without waiting for it.
        seekScheduler.post(PlayerMessage.ACQUIRE_AND_START, target -> openMedia(params, target));

        runOnService(this::configureActivity);
        videoOutputHelper.setLayoutSuppressed(false);
    }

    public void clearSurface(PlayerHost playerHost) {
        videoOutputHelper.setHost(null);
    }

    @Override
    protected void setPosition(long position) {
        MediaPlayer vlcPlayer = getPlayer();
        if (vlcPlayer != null) {
            // The tracker's skip count is cleared before the jump, so the new position starts a
            // fresh count. Without a player, the seek is dropped.
            positionTracker.resetSkipCount();
            vlcPlayer.setTime(position);
        }
    }

    public void setupAudioTrack(PlaybackRequest playbackRequest, BasePlayer player) {
        MediaPlayer mediaPlayer = getPlayer();
        // Picks the track from the request's options, or by language when none is set; -1 leaves
        // the current track.
        int track = resolveAudioTrackIndex(mediaPlayer, playbackRequest);

        if (track != -1) {
            selectAudioTrack(track, mediaPlayer);
        }
    }

    @Override
    protected Promise createAudioTrack(int groupIndex, int trackIndex) {
        MediaPlayer mediaPlayer = getPlayer();
        return mediaPlayer == null ? statsReporter.completed(Boolean.FALSE) :
            statsReporter.supplyAsync(() -> selectAudioTrack(trackIndex, mediaPlayer));
    }

    /**
     * trackIndex indexes the filtered list from AudioTrackFilter and is mapped to libVLC's track
     * id. Returns true only if the track changed. Example: with two tracks, index 2 gives false;
     * index 1 whose id is already current also gives false.
     */
    private static boolean selectAudioTrack(int trackIndex, MediaPlayer mediaPlayer) {
        List<MediaPlayer.TrackDescription> audioTracks = AudioTrackFilter.getAudioTracks(mediaPlayer);
        if (trackIndex < audioTracks.size()) {
            int trackId = audioTracks.get(trackIndex).id;
            if (mediaPlayer.getAudioTrack() != trackId) {
                mediaPlayer.setAudioTrack(trackId);
                return true;
            }
        }

        return false;
    }

    private int resolveAudioTrackIndex(MediaPlayer mediaPlayer,
                                       PlaybackRequest playbackRequest) {
        // -1 means no selection: callers then keep the current track.
        if (playbackRequest == null || mediaPlayer == null) {
            return -1;
        }

        int track = playbackRequest.getCommand()
                .getVideoOptions()
                .getAudioTrack();

        // Дорожка не задана — подбираем по языку
        if (track == -1) {
            track = findLanguageTrack(mediaPlayer);
        }
        return track;
    }

    /**
     * Matches lowercased audio track names against the preferred locale's language name, shown
     * both in the default locale and in English. Returns the first matching index in the same
     * filtered list that selectAudioTrack uses, or -1.
     */
    private int findLanguageTrack(MediaPlayer mediaPlayer) {
        Locale lang = LocaleUtils.getPreferredLocale(context);
        if (lang == null) {
            lang = Locale.getDefault();
        }

        // Example: for Russian with an English default locale, both names are "russian", so a
        // track named "Russian AC3" matches.
        String langName = lang.getDisplayLanguage().toLowerCase();
        String langEnName = lang.getDisplayLanguage(Locale.ENGLISH).toLowerCase();
        List<MediaPlayer.TrackDescription> tracks = AudioTrackFilter.getAudioTracks(mediaPlayer);
        int audioTrack = -1;
        for (int i = 0; i < tracks.size(); i++) {
            String name = tracks.get(i).name.toLowerCase();
            if (name.contains(langName) || name.contains(langEnName)) {
                audioTrack = i;
                break;
            }
        }
        return audioTrack;
    }

    public void setupSubtitleTrack(PlaybackRequest playbackRequest, BasePlayer player) {
        // The index is read before the async step; -1 skips subtitle selection entirely.
        int subtitleTrack = playbackRequest.getCommand().getVideoOptions().getSubtitlesTrack();
        if (subtitleTrack != -1) {
            // The index goes straight into getSpuTracks; the Boolean result is discarded, so a
            // missing track fails silently.
            statsReporter.supplyAsync(() -> {
                MediaPlayer mediaPlayer = getPlayer();
                if (mediaPlayer != null) {
                    MediaPlayer.TrackDescription[] tracks = mediaPlayer.getSpuTracks();
                    if (tracks != null && subtitleTrack < tracks.length) {
                        mediaPlayer.setSpuTrack(tracks[subtitleTrack].id);
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            });
        }
    }

    @Override
    protected Promise createSubtitleTrack(int groupIndex, int trackIndex) {
        return statsReporter.supplyAsync(() -> {
            MediaPlayer mediaPlayer = getPlayer();
            if (mediaPlayer != null) {
                MediaPlayer.TrackDescription[] tracks = mediaPlayer.getSpuTracks();
                if (tracks != null && trackIndex < tracks.length) {
                    mediaPlayer.setSpuTrack(tracks[trackIndex].id);
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        });
    }

    @Override
    public void setVideoOutput(VideoSettings.AspectRatio aspectRatio) {
        // The aspect ratio is applied by the surface helper, not by libVLC.
        videoOutputHelper.setAspectMode(aspectRatio);
    }

    @Override
    public void setVideoFormat(VideoFormat videoFormat) {
        // Posted under SETUP_GEOMETRY, so it runs on the scheduler after earlier posted work such
        // as player creation.
        seekScheduler.post(PlayerMessage.SETUP_GEOMETRY,
            target -> applyGeometry(videoFormat, target));
    }

    @Override
    public void setPlaybackRate(float playbackRate) {
        // The rate value is passed to the surface helper as its zoom factor.
        videoOutputHelper.setZoom(playbackRate);
    }

    public void applyGeometry(VideoFormat vf, BasePlayer player) {
        MediaPlayer mediaPlayer = getPlayer();

        if (mediaPlayer != null) {
            mediaPlayer.setAspectRatio(vf.aspectRatio);
            // A scale of exactly 1 is sent as 0, libVLC's automatic fit-to-window. Example: 1.0
            // becomes 0, and 1.5 stays 1.5.
            mediaPlayer.setScale(Float.compare(1f, vf.scale) != 0 ? vf.scale : 0);

            IVLCVout vlcVout = mediaPlayer.getVLCVout();
            vlcVout.setWindowSize(vf.width, vf.height);
        }
    }

    /**
     * Runs on the scheduler. It drops a stale player, creates one when needed, then either posts
     * the load now or defers it to the surface registration.
     */
    public void openMedia(PlayerStartParams params, BasePlayer player) {
        try {
            // Плеер пересоздаётся, если слушатель состояния уже снят или сменился рендерер
            boolean recreatePlayer =
                !(getEventDispatcher().hasListener(stateListener)
                    && renderer == ChromecastVlcConnector.getInstance().getConnectedRenderer());

            if (recreatePlayer) {
                // Releases inline here, so this scheduler step can block for up to five seconds in
                // releasePlayerAsync.
                MediaPlayer mediaPlayer = playerRef.getAndSet(null);
                if (mediaPlayer != null) {
                    detachPlayer(mediaPlayer);
                    releasePlayerAsync(mediaPlayer);
                }
            }
        } catch (Exception e) {
            EventTracker.getInstance();
        }

        // Stored before any early return, so a start deferred to the surface callback still sees
        // these params.
        startTask.params = params;

        MediaPlayer mediaPlayer = playerRef.get();
        // True only when this call builds the player; only a new player registers a surface below.
        boolean recreate = mediaPlayer == null;
        if (recreate) {
            mediaPlayer = new GuardedMediaPlayer();
            playerRef.set(mediaPlayer);

            PlayerStateDispatcher eventDispatcher = getEventDispatcher();
            eventDispatcher.addListener(stateListener);

            mediaPlayer.setEventListener(eventHandler);

            // Kept so the next openMedia can tell whether the connected renderer changed.
            renderer = rendererFinder.getConnectedRenderer();

            if (renderer != null) {
                AppHelper.logDebug(LOG_TAG, "create player with renderer " + renderer);
                mediaPlayer.setRenderer(renderer);
            } else if (ChromecastService.getInstance(context).isConnected()) {
                eventDispatcher.onEvent(PlayerEvent.Error);
                stopPlayback();
                return;
            } else {
                AppHelper.logDebug(LOG_TAG, "create player no renderer");
            }
        } else if (mediaPlayer.isReleased()) {
            // A released player cannot be loaded, so the call ends without starting anything.
            return;
        }

        // Loads at once if a stop is requested, a cast session is connected, or views are already
        // attached. An existing player without attached views is not started by this call.
        if (service.isStopRequested() ||
            ChromecastService.getInstance(service).isConnected() ||
            mediaPlayer.getVLCVout().areViewsAttached()) {

            startTask.run();
        } else if (recreate) {
            final MediaPlayer finalMediaPlayer = mediaPlayer;
            runOnService(host -> {
                requestId = host.registerSurface(null, view -> attachSurface(finalMediaPlayer, startTask, host, (SurfaceView) view));
            });
        }
    }

    /**
     * Wires surfaceView as the video view and the host's surface view as the subtitle view, then
     * attaches and runs the task. If views are already attached, only the task runs.
     */
    public void attachSurface(MediaPlayer player, Runnable task, PlayerHost playerHost, SurfaceView surfaceView) {
        // A player released before the surface arrived is left alone, and its task never runs.
        if (player.isReleased()) return;

        if (!player.getVLCVout().areViewsAttached()) {
            IVLCVout vlcVout = player.getVLCVout();
            videoOutputHelper.setSurface(surfaceView);
            vlcVout.setVideoView(surfaceView);

            SurfaceView subtitlesSurface = playerHost.getSurfaceView();
            if (subtitlesSurface != null) {
                vlcVout.setSubtitlesView(subtitlesSurface);
            }

            // The callback is added before attachViews, so the helper sees the surface events that
            // attaching raises.
            vlcVout.addCallback(videoOutputHelper);
            try {
                vlcVout.attachViews(videoOutputHelper);
                if (task != null) {
                    task.run();
                }
            } catch (IllegalArgumentException | IllegalStateException e) {
                if (!player.isReleased()) {
                    getEventDispatcher().onEvent(PlayerEvent.Error);
                    EventTracker.getInstance();
                }
            }

            // Redraws the view whether or not attaching succeeded.
            surfaceView.invalidate();
        } else if (task != null) {
            task.run();
        }
    }

    /**
     * Pauses, detaches and releases the media, then releases the player on its own thread, and
     * waits for it.
     */
    private void releasePlayerAsync(MediaPlayer mediaPlayer) {
        try {
            releaseThread = new Thread(() -> {
                mediaPlayer.pause();

                IMedia media = mediaPlayer.getMedia();
                if (media != null) {
                    media.setEventListener(null);
                    mediaPlayer.setMedia(null);
                    media.release();
                }

                mediaPlayer.release();

                releaseThread = null;
            }, "ReleasePlayer-" + System.currentTimeMillis());

            releaseThread.start();

            // Ждём освобождения плеера не дольше 5 секунд
            Thread thread = releaseThread;
            if (thread != null) {
                // The caller blocks for up to 5000 ms. If the release takes longer, the caller
                // continues while the worker finishes on its own.
                thread.join(5000);
            }
        } catch (InterruptedException e) {
            EventTracker.getInstance();
        }
    }

    private void detachPlayer(MediaPlayer mediaPlayer) {
        // No more native events reach the handler from this player.
        mediaPlayer.setEventListener(null);
        PlayerStateDispatcher eventDispatcher = getEventDispatcher();

        PlayerState state = eventDispatcher.getState();
        // Example: state Playing and not paused sends Stopped. Idle, Error or a paused handler
        // send nothing, so a stop made while paused produces no second Stopped.
        if (state != PlayerState.Idle && state != PlayerState.Error && !eventHandler.isPaused()) {
            eventDispatcher.onEvent(PlayerEvent.Stopped);
        }

        // Cleared so the next openMedia compares a null renderer with the connected one.
        renderer = null;
    }

    @Override
    public void onResume() {
        videoOutputHelper.setHost(null);
    }

    /**
     * run posts the load under LOAD. accept builds the media, starts playback, seeks to the start
     * position and notifies the caller and the activity.
     */
    private final class StartTask implements Runnable, Consumer<BasePlayer> {
        public PlayerStartParams params;

        @Override
        public void run() {
            seekScheduler.post(PlayerMessage.LOAD, this);
        }

        @Override
        public void accept(BasePlayer target) {
            MediaPlayer mediaPlayer = getPlayer();
            PlaybackRequest playbackRequest = service.getCurrentChannel();

            // Needs a live player and a current channel; otherwise the load does nothing.
            if (mediaPlayer != null && !mediaPlayer.isReleased() && playbackRequest != null) {
                boolean switchedToCast = ChromecastService.getInstance(LibVlcPlayer.this.context).isConnected();

                PlayerStartParams p = params;
                // Falls back to the service's start params. The callback below runs only for
                // params set by openMedia, not for this fallback.
                if (p == null) {
                    p = service.getStartParams();
                }

                // CatchupHelper sets the request's start position, taking into account whether a
                // cast session is connected.
                PlaybackRequest request = CatchupHelper.applyStartPosition(
                    playbackRequest,
                    p, switchedToCast);

                IptvMedia media = new IptvMedia(LibVlcHolder.getInstance(context), context, request);

                String userAgent = request.getCommand().getUserAgent();
                LibVLC libVlc = LibVlcHolder.getInstance(service);
                // The user agent is set on the shared LibVLC instance, not per media, so it must be
                // set before applyMedia for this channel's requests; the referer goes with the media.
                libVlc.setUserAgent(userAgent, userAgent);

                String referer = request.getCommand().getHttpRefererAgent();
                // The referer travels as a per-media option, unlike the user agent.
                if (referer != null) media.addOption(":http-referrer=" + referer);

                // Replaces any previous media and sets the media-change flag.
                applyMedia(mediaPlayer, media);

                try {
                    // Blocks the scheduler thread for 100 ms between setting the media and play.
                    // An interrupt cuts the wait short and playback still starts.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // пока не придумал, как лучше отработать
                }

                mediaPlayer.play();

                Long startPosition = request.getStartPosition();
                if (startPosition != null) {
                    // The start position is applied after play, in milliseconds as libVLC's
                    // setTime takes them.
                    mediaPlayer.setTime(startPosition);
                }

                positionTracker.reset();

                if (params != null) {
                    Runnable callback = params.callback;
                    if (callback != null) {
                        callback.run();
                    }
                }

                // The decoder mode of the new media is passed to the activity for display.
                VideoSettings.Codec videoOutput =
                    media.isHwDecodingEnabled() ? VideoSettings.Codec.HARDWARE_PLUS :
                        VideoSettings.Codec.SOFTWARE;

                LibVlcPlayer.this.runOnService(new ActivityConsumer(videoOutput));
            }
        }
    }

    @Override
    public boolean setVolume(float delta) {
        MediaPlayer mediaPlayer = playerRef.get();

        if (mediaPlayer == null) {
            // Невозможно изменить громкость пока ещё не создан медиаплеер.
            return false;
        }

        AudioManager am = getAudioManager();

        if (am == null) {
            // Невозможно определить параметры звука без AudioManager
            return false;
        }

        // Levels are in system steps from 0 to max. The libVLC volume is a percentage, where 100
        // is unboosted and up to 200 is reachable.
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float streamVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Если громкость медиаплеера более 100%, то базовую громкость вычисляем так
        float playerVolume = (float) mediaPlayer.getVolume();
        if (playerVolume > 100f) {
            // Example: max 15, player at 107 and stream at 15 gives 15 + 7 * 15 / 100 = 16.05
            // steps.
            streamVolume += (playerVolume - 100f) * max / 100f;
        }

        float volume = streamVolume + delta * max;

        // В этой точке будет включаться бустинг, когда стандартного диапазона будет не хватать
        boolean volumeWillBeMoreThanMaxVolume = Float.compare(volume, max) > 0;
        // True only when the stream is below max and this step would cross it. That step stops at
        // max, and the next step enters the boost range.
        boolean boosting = Float.compare(streamVolume, max) < 0 && volumeWillBeMoreThanMaxVolume;

        // The cap doubles only once the stream is already at max. Example: max 15 allows up to 30
        // steps, which is 200 percent.
        int maxVolume = max * (volumeWillBeMoreThanMaxVolume && !boosting ? 2 : 1);
        // Example: max 15, stream 15, delta 1/15 gives 16. Example: stream 14, delta 2/15 is
        // boosting, so it is capped at 15.
        int newVolume = Math.round(Math.min(Math.max(volume, 0), maxVolume));

        int scaledVolume;
        if (newVolume <= max) {
            if (newVolume != am.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                try {
                    // If the silent set does not take effect, the set is retried with the system
                    // volume UI shown. A SecurityException leaves the volume unchanged.
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);

                    if (am.getStreamVolume(AudioManager.STREAM_MUSIC) != newVolume) {
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_SHOW_UI);
                    }
                } catch (SecurityException ignored) {}

                // Re-reads the level the system actually applied, so the reported value matches
                // the device.
                newVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            }

            // Within the system range, libVLC plays at plain 100 percent. Example: 16 steps of 15
            // gives 107 percent in the boost branch.
            mediaPlayer.setVolume(100);
            scaledVolume = Math.round(((float) newVolume) * 100f / max);
        } else {
            scaledVolume = Math.round(((float) newVolume) * 100f / max);
            mediaPlayer.setVolume(scaledVolume);
        }

        // The activity is told the resulting percentage, from 0 up to 200.
        runOnService(new ActivityRequestConsumer(scaledVolume));
        // false tells the caller that this step reached max and stopped before boosting.
        return !boosting;
    }

    public void volumeDown() {
        // Moves one system step down, worked on the async executor.
        statsReporter.runAsync(() -> {
            final AudioManager audioManager = getAudioManager();
            if (audioManager != null) {
                setVolume(-1 / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            }
        });
    }

    public void volumeUp() {
        statsReporter.runAsync(() -> {
            final AudioManager audioManager = getAudioManager();
            if (audioManager != null) {
                setVolume(1 / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            }
        });
    }

    @Override
    protected void pause() {
        if (service.isCastPlaybackActive()) {
            statsReporter.runAsync(new PauseRunnable(this));
        }
        else {
            MediaPlayer mediaPlayer = getPlayer();
            if (mediaPlayer != null) {
                mediaPlayer.pause();
                if (hasEnded()) {
                    // The paused flag keeps detachPlayer from sending Stopped for the delayed
                    // stop.
                    eventHandler.setPaused(true);

                    // Cancelled by a Paused event or by execute, so the stop happens only if
                    // neither arrives within 100 ms.
                    seekScheduler.postDelayed(PlayerMessage.FORCE_PAUSE,
                        target -> {
                            MediaPlayer current = getPlayer();
                            if (current != null && current.isPlaying()) {
                                current.stop();
                            }
                        }, 100);
                }
            }
        }
    }

    @Override
    protected void play() {
        MediaPlayer mediaPlayer = getPlayer();
        // Ended media with a current guide program restarts through start rather than resuming.
        if (mediaPlayer != null && hasEnded()) {
            ChannelCurrentProgram cp = (ChannelCurrentProgram) PlaybackController.getInstance().getCurrentTvg().getValue();
            if (cp != null && cp.getTracker().getCurrentProgram() != null) {
                start(service.getStartParams());
                return;
            }
        }

        if (service.isCastPlaybackActive()) {
            statsReporter.runAsync(new PlayRunnable(this));
        } else {
            if (mediaPlayer != null) {
                // A paused and ended player is reset: state cleared, start params refreshed and
                // the player stopped, then restarted below.
                if (isPaused() && hasEnded()) {
                    PlaybackRequest channel = service.getCurrentChannel();

                    if (channel == null) {
                        return;
                    }

                    PlayerStateDispatcher dispatcher = getEventDispatcher();
                    dispatcher.clearState();
                    service.updateStartParams();
                    mediaPlayer.stop();
                } else {
                    // Otherwise the live player simply resumes, without a reload.
                    mediaPlayer.play();
                    return;
                }
            }
            start(service.getStartParams());
        }
    }

    @Override
    public void open(PlayerStartParams params) {
        if (service.getCurrentChannel() != null) {
            // Without a current channel nothing is posted.
            seekScheduler.post(PlayerMessage.START, target -> startPlayback(params, target));
        }
    }

    @Override
    public void execute(@NonNull final Runnable runnable) {
        // The pending forced stop and the paused flag are cleared first, so neither affects the
        // next playback.
        seekScheduler.cancel(PlayerMessage.FORCE_PAUSE);
        eventHandler.setPaused(false);

        MediaPlayer mediaPlayer = playerRef.getAndSet(null);
        if (mediaPlayer == null) {
            // With no player, the runnable runs at once on the calling thread.
            runnable.run();
        } else {
            detachPlayer(mediaPlayer);
            // The runnable runs on the scheduler only after releasePlayerAsync returns, which is
            // when the release is done or five seconds have passed.
            seekScheduler.post(PlayerMessage.RELEASE,
                target -> {
                releasePlayerAsync(mediaPlayer);
                runnable.run();
            });
        }
    }

    @Override
    public void onEvent(PlayerEvent event) {
        PlaybackRequest playbackRequest = service.getCurrentChannel();

        switch (event) {
            case Playing:
                if (playbackRequest != null) {
                    MediaPlayer player = getPlayer();
                    // Resolved here only to decide whether to post; setupAudioTrack resolves it
                    // again with the player current at that time.
                    int audioTrack = resolveAudioTrackIndex(player, playbackRequest);
                    if (audioTrack != -1) {
                        seekScheduler.post(PlayerMessage.SETUP_AUDIO,
                            target -> setupAudioTrack(playbackRequest, target));
                    }
                }
                break;

            // Subtitles are set only after libVLC reports the subtitle output, and only when the
            // request names a track.
            case SubtitleOutputAttached:
                if (playbackRequest != null && playbackRequest.getCommand()
                        .getVideoOptions()
                        .getSubtitlesTrack() != -1) {
                    seekScheduler.post(PlayerMessage.SETUP_SPU,
                        target -> setupSubtitleTrack(playbackRequest, target));
                }
                break;

            case Paused:
                // A real pause arrived, so the delayed forced stop from pause is no longer needed.
                seekScheduler.cancel(PlayerMessage.FORCE_PAUSE);
                break;

            case Stopped:
                MediaPlayer mediaPlayer = playerRef.get();
                if (mediaPlayer != null) {
                    detachVlcVout(mediaPlayer);
                }
                break;
            case Error:
                // An error lets the service apply a start request it has been holding back.
                service.applyPendingStart();
                break;
        }
    }


    protected PlayerListener createStateMachine() {
        return new PlayerStateDispatcher();
    }

    @Override
    public Promise getTrackInfo() {
        MediaPlayer mediaPlayer = getPlayer();
        return mediaPlayer != null ? statsReporter.supplyAsync(new AudioTrackListSupplier(mediaPlayer)) :
            statsReporter.completed(new ChannelList());
    }

    @Override
    public VideoSettings.Codec getVideoOutput() {
        MediaPlayer mediaPlayer = getPlayer();
        if (mediaPlayer == null) {
            return null;
        }

        // Relies on StartTask having set an IptvMedia. The retained reference from getMedia is
        // released once the flag is read.
        IptvMedia media = (IptvMedia) mediaPlayer.getMedia();
        if (media == null) {
            return null;
        }

        boolean hwAccel = media.isHwDecodingEnabled();
        media.release();
        return hwAccel ? VideoSettings.Codec.HARDWARE_PLUS :
            VideoSettings.Codec.SOFTWARE;
    }

    /**
     * When local state is Playing or Showing but the remote client has no media and is not paused,
     * posts a job. The job clears the player's media and then copies the remote player state into
     * the dispatcher.
     */
    protected void checkChromecastState() {
        MediaPlayer mediaPlayer = getPlayer();
        if (mediaPlayer == null || mediaPlayer.isReleased() || !mediaPlayer.hasMedia()) {
            return;
        }

        PlayerState state = getEventDispatcher().getState();

        if ((state == PlayerState.Playing || state == PlayerState.Showing) &&
            remoteMediaClient.getMediaInfo() == null &&
            remoteMediaClient.getPlayerState() != MediaStatus.PLAYER_STATE_PAUSED) {

            mediaPlayer = getPlayer();
            if (mediaPlayer != null && !mediaPlayer.isReleased()) {
                seekScheduler.post(PlayerMessage.RESTORE_CHROMECAST_CONNECTION, target -> {
                    MediaPlayer current = getPlayer();
                    // Checked again inside the job, because the player can be replaced or released
                    // before the job runs.
                    if (current == null || current.isReleased()) {
                        return;
                    }

                    applyMedia(current, null);
                    runOnPlayer(
                        () -> {
                            RemoteMediaClient client = remoteMediaClient;
                            if (client != null) {
                                getEventDispatcher().updateCastState(
                                    client.getPlayerState());
                            }
                        });
                });
            }
        }
    }

    @Override
    public ru.bellevio.android.iptv.common.player.control.PlaybackState getCurrentPosition() {
        // The tracker itself is returned, so callers see its live values rather than a snapshot.
        return positionTracker;
    }

    /**
     * Unhooks and releases the old media before setting the next. The player holds its own
     * reference after setMedia, so the caller's reference is released.
     */
    private void applyMedia(@NonNull MediaPlayer mediaPlayer, @Nullable Media nextMedia) {
        IMedia previousMedia = mediaPlayer.getMedia();

        if (previousMedia != null) {
            previousMedia.setEventListener(null);
            mediaPlayer.setMedia(null);
            previousMedia.release();
        }

        if (nextMedia != null) {
            mediaPlayer.setMedia(nextMedia);
            nextMedia.release();
        }

        // Flags a pending change when media appears, disappears or its URI changes. Example: A to
        // B gives true, A to A gives false, and null to null gives false.
        eventHandler.setMediaChangePending(
            previousMedia == null
                ? nextMedia != null
                : nextMedia == null || !previousMedia.getUri().equals(nextMedia.getUri()));
    }

    @Override
    protected boolean isSeekBlocked(SeekPosition position) {
        // Seeks are never blocked by this check.
        return false;
    }

    @Override
    public Promise getTracks() {
        // While casting, the base tracks are used. Locally, the result lists the subtitle track
        // names and the index of the current one.
        return service.isCastPlaybackActive() ? super.getTracks() :
            statsReporter.supplyAsync(() -> {
                final MediaPlayer mediaPlayer = getPlayer();
                if (mediaPlayer != null) {
                    int spuTrack = mediaPlayer.getSpuTrack();
                    int spuTrackIndex = -1;
                    final MediaPlayer.TrackDescription[] spuTracks = mediaPlayer.getSpuTracks();

                    if (spuTracks != null) {
                        final List<String> names = new ArrayList<>();
                        int i = 0;
                        for (MediaPlayer.TrackDescription d : spuTracks) {
                            names.add(d.name);

                            // Matched by libVLC id, not position. If the current id is missing
                            // from the list, the index stays -1.
                            if (d.id == spuTrack) {
                                spuTrackIndex = i;
                            }

                            i++;
                        }

                        return new ChannelList(names, spuTrackIndex);
                    }
                }

                return new ChannelList();
            });
    }

    @NonNull
    @Override
    public PlaybackState getState() {
        // With a renderer this player casts through libVLC, and the receiver's state counts. The
        // service's isCastPlaybackActive asks this state back, so it cannot be asked here.
        if (renderer != null) {
            return super.getState();
        }

        // Maps dispatcher states: Loading becomes LOADING, Showing and Playing become PLAYING,
        // Paused becomes PAUSED, and anything else, such as Idle or Error, becomes IDLE.
        PlayerStateDispatcher dispatcher = getEventDispatcher();
        PlaybackState state;
        switch (dispatcher.getState()) {
            case Loading:
                state = PlaybackState.LOADING;
                break;

            case Showing:
            case Playing:
                state = PlaybackState.PLAYING;
                break;

            case Paused:
                state = PlaybackState.PAUSED;
                break;

            default:
                state = PlaybackState.IDLE;
        }

        return state;
    }

    /**
     * Plays on the shared LibVLC instance from LibVlcHolder, and defers setVideoTrackEnabled to
     * the scheduler.
     */
    private class GuardedMediaPlayer extends MediaPlayer {

        GuardedMediaPlayer() {
            super(LibVlcHolder.getInstance(context));
        }

        @Override
        public void setVideoTrackEnabled(final boolean enabled) {
            // The call runs later on the scheduler. It is skipped if the player has been released
            // by then, and an IllegalStateException is only logged.
            seekScheduler.post(PlayerMessage.VIDEO_TRACK_ENABLED, target -> {
                if (isReleased()) {
                    return;
                }
                try {
                    super.setVideoTrackEnabled(enabled);
                } catch (IllegalStateException e) {
                    Log.e(LOG_TAG, "Error executing setVideoTrackEnabled", e);
                }
            });
        }
    }
}
