/*
 * Runs playback as an Android bound service that owns one current player at a time: a cast player,
 * a system player or a VLC-based player, chosen from the codec and whether a cast session is
 * connected. Player screens attach through the binder and report their lifecycle steps. The inner
 * screen receiver turns those steps into messages posted on the player's seek scheduler. Cast
 * session callbacks save the position into startParams and restart playback locally or on the cast
 * device. startParams carries position and play-when-ready across a player switch; it is consumed
 * by applyPendingStart and cleared on stop, detach or exit. Player events return through the
 * dispatcher to drive audio focus, notification refreshes and archive jumps.
 */
package ru.bellevio.android.iptv.common.player;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import epg.Program;
import app.stream.type.StreamType;
import ru.bellevio.android.iptv.common.PlaybackController;
import ru.bellevio.android.iptv.common.analytics.EventTracker;
import ru.bellevio.android.iptv.common.catchup.CatchupHelper;
import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.chromecast.EmptyCastListener;
import ru.bellevio.android.iptv.common.chromecast.player.CastPlayer;
import ru.bellevio.android.iptv.common.player.control.PlaybackState;
import ru.bellevio.android.iptv.common.player.control.PlayerMessage;
import ru.bellevio.android.iptv.common.player.libvlc.ChromecastVlcConnector;
import ru.bellevio.android.iptv.common.player.libvlc.LibVlcPlayer;
import ru.bellevio.android.iptv.common.player.playback.PlayCommand;
import ru.bellevio.android.iptv.common.player.playback.PlaybackHelper;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.player.playback.VideoSettings;
import ru.bellevio.android.iptv.common.player.progress.CatchupProgressUpdater;
import ru.bellevio.android.iptv.common.player.state.PlayerEvent;
import ru.bellevio.android.iptv.common.player.state.PlayerListener;
import ru.bellevio.android.iptv.common.player.state.PlayerStateDispatcher;
import ru.bellevio.android.iptv.common.player.state.SingleEventListener;
import ru.bellevio.android.iptv.common.player.mediaplayer.SystemPlayer;
import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;
import ru.bellevio.android.iptv.common.provider.ChannelStore;
import ru.bellevio.android.iptv.common.util.AppSettings;
import ru.bellevio.android.iptv.common.util.LocaleUtils;

/**
 * Registers itself on its own dispatcher in onCreate, so its onEvent sees every player event. It
 * is also the audio focus listener passed to requestAudioFocus and abandonAudioFocus.
 */
public class PlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener, PlayerListener {

    private static final String TAG = PlaybackService.class.getSimpleName();

    /**
     * Created and started once per process in the static initializer and never quit here, so every
     * service instance shares the same looper.
     */
    private static final HandlerThread backgroundThread = new HandlerThread("PlaybackBackgroundThread");

    public static final int DEFAULT_FLAGS = 0;

    /**
     * Accepts every source; the status callback uses it so media already playing on the cast
     * device is adopted without checking which channel it is.
     */
    private static final com.google.android.gms.common.util.Predicate DEFAULT_CHANNEL_FILTER = AlwaysTruePredicate.INSTANCE;

    /**
     * Read by onUnbind: while false and no cast session is connected, unbinding stops playback and
     * the service. In this class, only the STOP action and finishIfNotVisible write it, and both
     * set it to false.
     */
    final AtomicBoolean stopRequested = new AtomicBoolean();
    /** While set, leaving the player screen does not pause playback. */
    volatile boolean pauseSuppressed;
    /** The controls on the player screen, while it shows them. */
    MediaControllerFragment controller;
    private AudioManager audioManager;
    PlaybackNotifier notifier;

    private final ScreenReceiver screenReceiver = new ScreenReceiver();
    final PlayerStateDispatcher events = new PlayerStateDispatcher();
    /**
     * Three states: null means no focus loss is pending; TRUE means playback was running when
     * focus was lost, so regaining focus resumes it; FALSE means focus was lost while not playing.
     * onEvent also checks it to keep focus across a Stopped event.
     */
    private final AtomicReference<Boolean> pausedByFocus = new AtomicReference<>(null);
    private final CastMediaCallback castCallback = new CastMediaCallback();

    private final com.google.android.gms.cast.framework.SessionManagerListener castSessionListener = new EmptyCastListener() {

        // Null outside a session transition. onSessionStarting and onSessionEnding fill it, and
        // the started and ended callbacks reset it after reading it.
        private Boolean wasIdle;

        @Override
        public void onSessionStarted(com.google.android.gms.cast.framework.Session castSession, String id) {
            // Null, meaning no starting callback was seen, counts as not idle, so the cast start
            // still runs.
            if (!Boolean.TRUE.equals(wasIdle))
                startFromCast();
            events.dispatch(PlayerEvent.ChromecastSessionStart);
            wasIdle = null;
            notifier.requestUpdate();
        }

        @Override
        public void onSessionEnded(com.google.android.gms.cast.framework.Session castSession, int error) {
            events.onEvent(PlayerEvent.ChromecastSessionEnd);

            // FALSE only when onSessionEnding saw an active player. With a screen attached, the
            // player starts on the player's executor with the resolved codec and the saved
            // startParams. Without one, the saved params are queued and a local player is
            // selected.
            if (Boolean.FALSE.equals(wasIdle)) {
                if (hasActivity(PlaybackService.this)) {
                    PlaybackService service = castCallback.getService();
                    scheduleStartPlayer(service, service.resolveCodecType(), false);
                } else {
                    deferStartParams(PlaybackService.this, startParams);
                    restartPlayback();
                }
            } else {
                 restartPlayback();
            }

            wasIdle = null;
            notifier.requestUpdate();
        }

        @Override
        public void onSessionResumed(com.google.android.gms.cast.framework.Session castSession, boolean resumed) {
            castCallback.retryCastLoad();
        }

        @Override
        public void onSessionEnding(com.google.android.gms.cast.framework.Session castSession) {
            // Saves the position and play state while the cast player can still report them, so
            // the local restart continues from there.
            updateStartParams();

            // Remember if the player was idle
            wasIdle = player.isIdle();
        }

        @Override
        public void onSessionStarting(com.google.android.gms.cast.framework.Session castSession) {
            // Remember if the player was idle
            wasIdle = player == null || player.isIdle();
        }
    };

    private final TvgObserver tvgObserver = new TvgObserver();

    volatile PlayerHost currentActivity;
    volatile BasePlayer player;
    private PlayerStartParams startParams;

    boolean finishing;
    private Handler handler;

    static {
        // Started at class load so getBackgroundLooper returns the looper of a live thread for any
        // caller.
        backgroundThread.start();
    }

    public static Looper getBackgroundLooper() {
        return backgroundThread.getLooper();
    }

    public PlayerStateDispatcher getEvents() {
        return events;
    }

    @Nullable
    public PlaybackRequest getCurrentChannel() {
        return PlaybackController.getInstance().getCurrentChannel();
    }

    /**
     * Creates the player lazily through restartPlayback. It shares the service monitor with
     * handleMessage, so the two paths cannot both build a player at once.
     */
    @NonNull
    public synchronized BasePlayer getPlayer() {
        if (null == player) restartPlayback();

        return player;
    }

    public PlayerStartParams getStartParams() {
        return startParams;
    }

    public PlaybackState getPlayerControls() {
        return player.getPlaybackPosition();
    }

    public boolean isStopRequested() {
        return stopRequested.get();
    }

    public boolean isCastPlaybackActive() {
        // True only for a connected session whose current player is the VLC player, and only while
        // that player is not idle.
        return ChromecastService.getInstance(this).isConnected() &&
                player instanceof LibVlcPlayer && !player.isIdle();
    }

    private VideoSettings.Codec resolveCodecType() {
        PlaybackRequest request = getCurrentChannel();
        // The current request's codec wins; with no request, the app-wide default codec is used.
        return request != null ? request.resolveCodec(this) : AppSettings.getInstance(this).getDefaultCodec();
    }

    /**
     * Snapshots position and play state into fresh params, not into startParams. When the player
     * is already the cast player, the media plays at once. Otherwise the current player stops
     * first and the cast load runs after that stop.
     */
    private void startFromCast() {
        PlaybackService service = castCallback.getService();
        VideoSettings.Codec codec = service.resolveCodecType();
        PlayerStartParams params = new PlayerStartParams();
        service.fillStartParams(params);

        BasePlayer player = service.player;
        if (player instanceof CastPlayer) {
            castCallback.playCastMedia(codec, params);
        } else {
            player.stopPlaybackThen(() -> castCallback.playCastMedia(codec, params));
        }
    }

    /**
     * A null command is ignored. With a screen attached, the request is built with that screen's
     * fragment manager and handed to it as a VideoActivity. Without a screen, the channel starts
     * here and the player is forced to be re-selected.
     */
    void startFromSource(PlayCommand command) {
        if (command != null) {
            PlayerHost activity = currentActivity;
            if (activity != null) {
                PlaybackRequest request = PlaybackHelper.createRequest(this,
                        activity.getHost().getSupportFragmentManager(), command);
                if (request != null)
                    ((VideoActivity)activity).playRequest(request);
            } else {
                PlaybackRequest request = PlaybackHelper.createRequest(this,
                        null, command);
                startChannel(request, true);
            }
        }
    }

    /**
     * handler is created in onCreate, so posts from other threads run on the thread that created
     * the service.
     */
    private void runOnMainThread(Runnable r) {
        boolean main = Looper.myLooper() == Looper.getMainLooper();

        if (main) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    /**
     * Returns true when anything was recorded. Example: position 42000 in state PAUSED gives
     * startPosition 42000 and playWhenReady TRUE. Position 0 in state LOADING gives only
     * playWhenReady FALSE. Any other state at position 0 returns false and leaves params
     * untouched.
     */
    private boolean fillStartParams(PlayerStartParams params) {
        PlaybackState controls = getPlayerControls();
        // An ended player reports -1, so no start position is stored. getPlayer may create the
        // player, which the switch below then reads.
        long position = !getPlayer().hasEnded() ? controls.getPosition() : -1;
        boolean empty = true;

        // Store last played position
        if (position > 0) {
            empty = false;
            params.startPosition = position;
        }

        // Store whether to play after start, by the player state
        switch (player.getState()) {
            case PAUSED:
                empty = false;
                params.playWhenReady = Boolean.TRUE;
                break;
            case LOADING:
            case PLAYING:
                empty = false;
                params.playWhenReady = Boolean.FALSE;
        }

        return !empty;
    }

    /**
     * Takes startParams when this is called, not when the runnable runs. Pending seeks and queued
     * scheduler messages are dropped first, so they cannot run against the player that startPlayer
     * may replace.
     */
    static void scheduleStartPlayer(PlaybackService service, VideoSettings.Codec codec,
                                    boolean startImmediately) {
        PlayerStartParams params = service.startParams;
        BasePlayer player = service.player;
        Runnable r = () -> service.startPlayer(codec, startImmediately, params);
        player.cancelSeek();
        player.seekScheduler.clear();
        player.execute(r);
    }

    /**
     * Same cancel-and-clear order as scheduleStartPlayer, but the runnable only stores the params
     * for a later start.
     */
    static void deferStartParams(PlaybackService service, PlayerStartParams params) {
        BasePlayer player = service.player;
        Runnable r = () -> service.setStartParamsFromMessage(params);
        player.cancelSeek();
        player.seekScheduler.clear();
        player.execute(r);
    }

    static boolean hasActivity(PlaybackService service) {
        return service.currentActivity != null;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // While a cast session is connected, focus changes leave both the player and pausedByFocus
        // unchanged.
        if (ChromecastService.getInstance(this).isConnected()) {// Do not care about audio focus on Chromecast
            return;
        }

        // Gain constants are positive and loss constants negative. A gain resumes only when the
        // last loss happened during playback, then clears the pending state.
        if (focusChange > 0) {
            if (Boolean.TRUE.equals(pausedByFocus.get())) {
                player.startOrResume();
            }
            pausedByFocus.set(null);
        } else {
            boolean playing = player.isPlaying();

            pausedByFocus.set(playing);

            if (playing) {
                // A permanent loss on the VLC player, or any loss on an ended player, writes the
                // position into the screen's intent and queues storing the params. Any other loss
                // while playing calls restart on the player.
                if ((player instanceof LibVlcPlayer && focusChange == AudioManager.AUDIOFOCUS_LOSS)
                        || player.hasEnded()) {
                    updateActivityIntent();
                    PlayerStartParams params = startParams;
                    BasePlayer current = player;
                    Runnable r = () -> setStartParamsFromMessage(params);
                    current.cancelSeek();
                    current.seekScheduler.clear();
                    current.execute(r);
                } else {
                    player.restart();
                }
            }
        }
    }

    /**
     * Keeps the inner observer attached to the tracker of the current channel's program only. Each
     * change removes it from the previous tracker before adding it to the new one.
     */
    class TvgObserver implements Observer<ChannelCurrentProgram> {

        private ChannelCurrentProgram currentTvg;
        @SuppressWarnings("FieldCanBeLocal")
        private final Observer<Program> streamObserver = new Observer<Program>() {

            @Override
            public void onChanged(Program streamProgram) {
                // Null programs and programs without a title are ignored.
                if (streamProgram != null && !CatchupProgressUpdater.hasNoTitle(PlaybackService.this, streamProgram)) {
                    try {
                        PlaybackRequest request = PlaybackController.getInstance().getCurrentChannel();
                        CatchupOptions options = currentTvg.getStartingCatchupOptions();

                        // Program changed in EPG while the archive is played
                        if (options != null && options.isArchiveAvailable()
                                && options.getProgram().getStartTime() != streamProgram.getStartTime()
                                && !getPlayer().hasEnded()) {

                            // The request captured above is compared by identity afterwards. If
                            // handling this event switched the channel, the state update is
                            // skipped.
                            getPlayer().getEventDispatcher().onEvent(PlayerEvent.EndReached);
                            if (request == PlaybackController.getInstance().getCurrentChannel()) {
                                BasePlayer player = getPlayer();
                                UpdatePlaybackStateRunnable r = new UpdatePlaybackStateRunnable(PlaybackService.this, options);
                                player.cancelSeek();
                                player.seekScheduler.clear();
                                player.execute(r);
                            }
                        }
                    } catch (Exception ex) {
                        EventTracker.getInstance().trackError(TAG, ex);
                    }
                }
            }
        };

        @Override
        public void onChanged(ChannelCurrentProgram program) {
            if (currentTvg != null) {
                currentTvg.getTracker().removeObserver(streamObserver);
            }
            currentTvg = program;
            if (program != null)
                program.getTracker().addObserver(streamObserver);
        }
    }

    /**
     * The old player is stopped only while a channel is set, then resumed and released. The new
     * player gets onStartLoading and, for a live screen, onChannelChanged before the volatile
     * field is assigned. Other threads therefore see it only after that setup.
     */
    private void setPlayer(BasePlayer newPlayer) {
        BasePlayer oldPlayer = player;
        if (oldPlayer != null) {
            if (getCurrentChannel() != null)
                oldPlayer.stopPlayback();
            oldPlayer.onResume();
            oldPlayer.release();
        }

        newPlayer.onStartLoading();
        PlayerHost activity = currentActivity;
        if (activity != null && !activity.isFinishing()) {
            newPlayer.onChannelChanged(activity);
        }
        player = newPlayer;

        EventTracker.getInstance().trackPlayer(newPlayer.getClass().getSimpleName());
    }

    /**
     * Returns whether a different player type was installed, not whether playback started.
     */
    private boolean restartPlayback() {
        return selectPlayer(resolveCodecType(), false);
    }

    /**
     * Start task handed to the cast player. Its failure and success callbacks ignore requests that
     * are no longer the current channel.
     */
    class ChromecastStartListener extends StartPlaybackTask implements ChromecastService.PlaybackCallback {
        final PlaybackService service = PlaybackService.this;

        ChromecastStartListener(boolean notifyActivity) {
            super(notifyActivity);
        }

        @Override
        public void onFailed(PlaybackRequest request, CastDevice castDevice) {
            if (!PlaybackController.getInstance().isCurrentChannel(request))
                return;

            boolean chromecast = ChromecastService.getInstance(PlaybackService.this).isConnected();
            if (chromecast) {
                // While still connected, the failure goes to the VLC connection check. After a
                // disconnect, listeners receive Error and then Stopped.
                ChromecastVlcConnector.getInstance().checkConnection(new PlaybackStartConsumer2(this));
            } else {
                events.onEvent(PlayerEvent.Error);
                events.onEvent(PlayerEvent.Stopped);
            }
        }

        @Override
        public void onStarted(PlaybackRequest request, com.google.android.gms.cast.framework.media.RemoteMediaClient castMedia) {
            if (PlaybackController.getInstance().isCurrentChannel(request)) {
                clearStartParams();
            }
        }
    }

    /**
     * Runs when the player it is handed to invokes it. It saves the position, switches to the VLC
     * player and opens the media there with the saved params. It then watches for Playing to
     * record the codec the VLC player actually used.
     */
    class StartPlaybackTask implements Runnable {

        private final boolean notifyActivity;

        StartPlaybackTask(boolean notifyActivity) {
            this.notifyActivity = notifyActivity;
        }

        @Override
        public void run() {
            updateStartParams();
            LibVlcPlayer vlcPlayer = getOrCreateVlcPlayer();

            // Read after updateStartParams and held in a local, so a later change to startParams
            // does not alter this open.
            PlayerStartParams params = startParams;
            vlcPlayer.seekScheduler.post(PlayerMessage.ACQUIRE_AND_START,
                    target -> vlcPlayer.openMedia(params, target));

            PlaybackRequest request = PlaybackService.this.getCurrentChannel();

            // Attached to the dispatcher of the VLC player that getOrCreateVlcPlayer has just
            // installed.
            new SingleEventListener(player.getEventDispatcher(), PlayerEvent.Playing) {
                @Override
                protected void onTriggered() {
                    if (player instanceof LibVlcPlayer) {
                        // Check if the codec was changed for the same request
                        if (getCurrentChannel() != request) return;

                        VideoSettings.Codec codec = ((LibVlcPlayer)player).getVideoOutput();
                        if (codec != null) {
                            saveCodecPreference(codec);

                            if (notifyActivity) {
                                consumeActivity(new HwDecoderErrorConsumer(PlaybackService.this));
                            }
                        }
                    }
                }
            };
        }
    }

    /**
     * No-op without a current request or when the codec already matches. The codec is kept
     * separately for cast and local playback. It is stored under the chromecast_codec or codec
     * column only for non-catchup commands, and the attached screen is then told through a
     * PlaybackStartConsumer.
     */
    private void saveCodecPreference(@NonNull VideoSettings.Codec codec) {
        PlaybackRequest request = getCurrentChannel();
        if (request == null)
            return;

        boolean chromecast = ChromecastService.getInstance(this).isConnected();
        VideoSettings settings = request.getCommand().getVideoOptions();

        if (settings.getCodec(chromecast) != codec) {
            settings.setCodec(codec, chromecast);
            if (!request.getCommand().hasCatchup()) {
                String key = chromecast ? "chromecast_codec" : "codec";
                new ChannelStore(this).saveIntColumnAsync(request.getCommand().getDbUrl(), key, codec.getCode());
            }
            consumeActivity(new PlaybackStartConsumer(codec));
        }
    }

    /**
     * Cast session with HARDWARE or AUTO: CastPlayer. No session with HARDWARE or AUTO:
     * SystemPlayer. Any other codec: the VLC player. Returns true when a new player was installed.
     * The restart flag becomes the start task's notifyActivity.
     */
    private boolean selectPlayer(VideoSettings.Codec codec, boolean restart) {
        boolean chromecast = ChromecastService.getInstance(this).isConnected();
        boolean shouldResetActivity = false;

        if (chromecast) {
            if (codec == VideoSettings.Codec.HARDWARE || codec == VideoSettings.Codec.AUTO) {
                ChromecastStartListener listener = new ChromecastStartListener(restart);
                // An exact class check, so a subclass of CastPlayer is replaced as well.
                if (player == null || !CastPlayer.class.equals(player.getClass())) {
                    setPlayer(new CastPlayer(this, listener));
                    shouldResetActivity = true;
                }
            } else if (player != getOrCreateVlcPlayer()) {
                shouldResetActivity = true;
            }
        } else {
            if (codec == VideoSettings.Codec.HARDWARE || codec == VideoSettings.Codec.AUTO) {
                StartPlaybackTask task = new StartPlaybackTask(restart);
                if (player == null || !SystemPlayer.class.equals(player.getClass())) {
                    setPlayer(new SystemPlayer(this, task));
                    shouldResetActivity = true;
                }
            } else if (player != getOrCreateVlcPlayer()) {
                shouldResetActivity = true;
            }
        }

        return shouldResetActivity;
    }

    /**
     * Reuses the current player only on an exact class match; otherwise it builds one and installs
     * it through setPlayer, which releases the old player.
     */
    private LibVlcPlayer getOrCreateVlcPlayer() {
        LibVlcPlayer vlcPlayer;
        if (player != null && LibVlcPlayer.class.equals(player.getClass())) {
            vlcPlayer = (LibVlcPlayer) player;
        } else {
            vlcPlayer = new LibVlcPlayer(this);
            setPlayer(vlcPlayer);
        }
        return vlcPlayer;
    }

    /**
     * Remote media client callback that adopts media already on the cast device as the current
     * channel. The cancelled flag lets selectChannel stop a pending adoption from overriding a
     * channel chosen here.
     */
    class CastMediaCallback extends com.google.android.gms.cast.framework.media.RemoteMediaClient.Callback {
        final PlaybackService service = PlaybackService.this;

        private final AtomicBoolean cancelled = new AtomicBoolean();

        @Override
        public void onStatusUpdated() {
            // Set by cancelRequests, which selectChannel calls, so after a channel change this
            // callback does nothing until retryCastLoad clears the flag.
            if (cancelled.get())
                return;

            com.google.android.gms.cast.framework.media.RemoteMediaClient mediaClient =
                    ChromecastService.getInstance(getService()).getRemoteMediaClient();
            if (mediaClient == null)
                return;

            // Unregistered at the first status update with a client, even when no media info has
            // arrived yet.
            mediaClient.unregisterCallback(this);

            MediaInfo mediaInfo = mediaClient.getMediaInfo();
            if (mediaInfo != null)
                loadFromCastMedia(mediaClient, mediaInfo, DEFAULT_CHANNEL_FILTER);
        }

        private boolean loadFromCastMedia(@NonNull com.google.android.gms.cast.framework.media.RemoteMediaClient mediaClient,
                                          @NonNull MediaInfo mediaInfo,
                                          com.google.android.gms.common.util.Predicate check) {
            // When the media client reports idle, no load is attempted.
            if (mediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE) return false;

            ChromecastService.StartInfo info = ChromecastService
                    .getInstance(getService()).parseStartInfo(getCurrentChannel(), mediaInfo);
            // On a match, the player is selected for the parsed codec and a copy of the parsed
            // source becomes the channel. selectChannel also sets cancelled, and state events are
            // then re-sent for listeners.
            if (info.source != null && check.apply(info.source)) {
                selectPlayer(info.codec, false);
                selectChannel(PlaybackHelper.copyOf(info.source));
                player.sendStateEvents();
                return true;
            }
            return false;
        }

        /**
         * If the device already plays the same channel as the current request, that media is
         * adopted. Otherwise the player is selected for the codec and opened with the given
         * params, which also become startParams.
         */
        private void playCastMedia(VideoSettings.Codec codec, PlayerStartParams params) {
            PlaybackRequest request = getCurrentChannel();

            boolean shouldReset = false;
            com.google.android.gms.cast.framework.media.RemoteMediaClient mediaClient =
                    ChromecastService.getInstance(getService()).getRemoteMediaClient();
            if (mediaClient != null) {
                MediaInfo mediaInfo = mediaClient.getMediaInfo();
                if (mediaInfo != null) {
                    if (loadFromCastMedia(mediaClient, mediaInfo,
                            item -> request.getCommand().isSameChannel(((PlaybackRequest) item).getCommand()))) {
                        shouldReset = true;
                    }
                }
            }

            if (!shouldReset) {
                selectPlayer(codec, false);
                startParams = params;
                player.open(params);
            }
        }

        /**
         * Registrar work goes through runOnActivity, so it runs on the screen's UI thread or the
         * main thread.
         */
        void cancelRequests() {
           cancelled.set(true);
           runOnActivity(new ChromecastListenerRegistrar(this));
        }

        void retryCastLoad() {
            // A new retry undoes an earlier cancel, so its status callback can load the media.
            cancelled.set(false);
            com.google.android.gms.cast.framework.media.RemoteMediaClient mediaClient =
                    ChromecastService.getInstance(getService()).getRemoteMediaClient();
            if (mediaClient == null)
                return;

            MediaInfo mediaInfo = mediaClient.getMediaInfo();
            if (mediaInfo != null) {
                // Media info is already present, so it loads through a PlayerStateFilter. Without
                // media info, this callback waits for the next status update.
                loadFromCastMedia(mediaClient, mediaInfo, new PlayerStateFilter(this));
            } else {
                // Add listener to retry media loading when it arrives
                mediaClient.registerCallback(this);
            }
        }

        private PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    /**
     * Returned by onBind; gives bound screens direct access to this service instance.
     */
    public class PlaybackBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    /**
     * The main-thread handler is created first, because runOnMainThread may post to it. The
     * notifier is created before the dispatcher listeners and the TVG observer are added, since
     * their callbacks request notification updates.
     */
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        new Handler(getBackgroundLooper(), new ServiceMessageCallback(this)).sendEmptyMessage(0);

        ChromecastService.getInstance(this).addListener(castSessionListener, true);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        notifier = new PlaybackNotifier(this);

        events.addListener(this);
        events.addListener(new EndReachedListener());

        PlaybackController.getInstance().getCurrentTvg().addObserver(tvgObserver);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);
    }

    /**
     * Assumes a player exists. Listeners, the observer and the receiver registered in onCreate are
     * all removed here.
     */
    public void onDestroy() {
        ChromecastService.getInstance(this).removeListener(castSessionListener);

        player.stopPlayback();
        player.release();
        notifier.cancelIconLoad();

        if (audioManager != null)
            audioManager.abandonAudioFocus(this);
        PlaybackController.getInstance().getCurrentTvg().removeObserver(tvgObserver);

        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        String actionName = intent != null ? intent.getAction() : null;
        // The action string must match a ServiceAction constant name exactly for valueOf.
        ServiceAction action = actionName != null ? PlaybackService.ServiceAction.valueOf(actionName) : null;

        if (action != null) {
            try {
                PlayCommand command = null;
                switch (action) {
                    case PLAY:
                        player.startOrResume();
                        break;
                    case PAUSE:
                        player.restart();
                        break;
                    case STOP:
                        PlayerHost activity = currentActivity;
                        // The attached screen is finished before playback stops.
                        if (activity != null) {
                            activity.finish();
                        }
                        stopRequested.set(false);
                        player.stopPlayback();
                        break;
                    case PREV:
                        command = PlaybackController.getInstance().getNeighbourChannel(false);
                        startFromSource(command);
                        break;
                    case NEXT:
                        command = PlaybackController.getInstance().getNeighbourChannel(true);
                        startFromSource(command);
                        break;
                }
            } catch (Exception ex) {
                EventTracker.getInstance().trackError(TAG, ex);
            }
        }
        // START_NOT_STICKY: Android does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    public boolean onUnbind(Intent intent) {
        // Playback continues after the last unbind only while stopRequested is set or a cast
        // session is connected. Returning false means onRebind is never called.
        if (!stopRequested.get() && !ChromecastService.getInstance(this).isConnected()) {
            player.stopPlayback();
            stopSelf();
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new PlaybackBinder();
    }

    public boolean selectChannel(PlaybackRequest request) {
        // Cancelled first so a pending cast status callback cannot replace the channel being set.
        // The notification refreshes only when the channel actually changed.
        castCallback.cancelRequests();
        boolean changed = PlaybackController.getInstance().setCurrentChannel(this, request);
        if (changed) {
            notifier.requestUpdate();
        }
        return changed;
    }

    /**
     * The preference is saved before switching. A non-hardware codec during a cast session needs
     * the VLC receiver check; otherwise the switch is posted as TOGGLE_CODEC after 100 ms.
     */
    public void changeCodec(VideoSettings.Codec codec) {
        saveCodecPreference(codec);

        if (ChromecastService.getInstance(this).isConnected() && codec != VideoSettings.Codec.HARDWARE) {
            ChromecastVlcConnector.getInstance().checkConnection(isVlcInstalled -> switchCodecOnCast(codec, isVlcInstalled));
        } else {
            getPlayer().seekScheduler.postDelayed(PlayerMessage.TOGGLE_CODEC,
                    target -> startWithCodec(codec, target), 100L);
        }
    }

    /**
     * The screen is checked before posting and again on the UI thread, since it may detach or
     * start finishing between the two.
     */
    public void consumeActivity(Consumer consumer) {
        PlayerHost activity = currentActivity;
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                PlayerHost host = currentActivity;
                if (host != null && !host.isFinishing())
                    consumer.accept(host);
                });
        }
    }

    /**
     * Saves the current position, then drops pending seeks and queued messages before running
     * startPlayer with startImmediately true. The scheduler target passed in is not used; the
     * service's current player runs the start.
     */
    public void startWithCodec(VideoSettings.Codec codec, BasePlayer player) {
        updateStartParams();
        PlayerStartParams params = startParams;
        BasePlayer current = this.player;
        Runnable r = () -> startPlayer(codec, true, params);
        current.cancelSeek();
        current.seekScheduler.clear();
        current.execute(r);
    }

    /**
     * selectPlayer may replace the player, so the open goes to the field as it stands after
     * selection.
     */
    public void startPlayer(VideoSettings.Codec codec, boolean startImmediately, PlayerStartParams params) {
        selectPlayer(codec, startImmediately);
        startParams = params;
        player.open(params);
    }

    /**
     * When the VLC receiver is missing, listeners get Error then Stopped, the same pair a failed
     * cast start sends.
     */
    public void switchCodecOnCast(VideoSettings.Codec codec, Boolean isVlcInstalled) {
        if (isVlcInstalled) {
            getPlayer().seekScheduler.postDelayed(PlayerMessage.TOGGLE_CODEC,
                    target -> startWithCodec(codec, target), 100L);
        } else {
            events.onEvent(PlayerEvent.Error);
            events.onEvent(PlayerEvent.Stopped);
        }
    }

    public void addEventListener(PlayerListener listener) {
        events.addListener(listener);
    }

    public void removeEventListener(PlayerListener listener) {
        events.removeListener(listener);
    }

    public void clearStartParams() {
        startParams = null;
    }

    public void setStartParamsFromMessage(PlayerStartParams params) {
        startParams = params;
    }

    public void attachActivity(PlayerHost activity) {
        screenReceiver.attachActivity(activity);
    }

    public void detachActivity(PlayerHost activity) {
        screenReceiver.detachActivity(activity);
    }

    /**
     * The receiver decides first between entering picture-in-picture and posting the pause
     * message. The player then learns whether the screen is finishing or in picture-in-picture.
     */
    public void onActivityPause(PlayerHost host) {
        screenReceiver.onActivityPause(host);
        player.onConfigChanged(host.isFinishing(), host.isInPictureInPictureMode());
    }

    public void onActivityResume(PlayerHost host) {
        // A resumed screen clears the exit flag, so updateStartParams records positions again.
        finishing = false;
        screenReceiver.onActivityResumed(host);
    }

    public void onActivityStart(PlayerHost host) {
        screenReceiver.onActivityStarted(host);
    }

    /**
     * The player is told about the surface before the stop message is posted. The current
     * channel's number and playlist are saved as the last channel.
     */
    public void onActivityStop(PlayerHost host) {
        player.onSurfaceChanged(host.isFinishing(), host.isInPictureInPictureMode());

        PlaybackRequest request = getCurrentChannel();
        if (request != null) {
            PlayCommand command = request.getCommand();
            AppSettings.getInstance(this).setLastChannel(command.getNumber(), command.getPlaylistId());
        }

        screenReceiver.onActivityStopped(host);
    }

    /** Ends the service once its player screen has finished and nothing plays in the background. */
    public void previousChannel() {
        // Asks the controller for the neighbour in the backward direction and starts it through
        // startFromSource. A null neighbour does nothing.
        startFromSource(PlaybackController.getInstance().getNeighbourChannel(false));
    }

    public void nextChannel() {
        startFromSource(PlaybackController.getInstance().getNeighbourChannel(true));
    }

    public void shutdown() {
        // true removes the foreground notification before the service stops itself.
        stopForeground(true);
        stopSelf();
    }

    /** The player screen was left and nothing plays in the background: playback pauses. */
    public void onPlayerHidden() {
        // getPlayer creates a player first if none exists yet.
        getPlayer().pause();
    }

    public void onExit() {
        // While finishing is set, updateStartParams records nothing, until onActivityResume clears
        // it. Pending params are dropped before the player is destroyed.
        finishing = true;
        startParams = null;
        player.onDestroy();
    }

    public boolean handleMessage(Message msg) {
        // Holds the same monitor as getPlayer, so the restart cannot interleave with a lazy
        // creation there.
        synchronized (this) {
            restartPlayback();
            return true;
        }
    }

    public void finishIfNotVisible(boolean finishing, VideoActivity activity) {
        screenReceiver.finishIfNotVisible(finishing, activity);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the app locale, so resources the service loads follow that
        // locale.
        Configuration config = base.getResources().getConfiguration();
        Context localizedBase = LocaleUtils.applyLocale(base, config);
        super.attachBaseContext(localizedBase);
    }

    @Override
    public void onEvent(PlayerEvent event) {
        // Audio focus follows the event
        switch (event) {
            case Playing:
                if (audioManager != null && !ChromecastService.getInstance(this).isConnected())
                    audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                break;
            case Stopped:
                // A stop drops pending params. While a focus loss is pending, focus is kept so the
                // next gain can resume. Otherwise the case falls through and abandons focus like
                // Error and EndReached.
                startParams = null;
                if (pausedByFocus.get() != null) break;
            case Error:
            case EndReached:
                if (audioManager != null && !ChromecastService.getInstance(this).isConnected())
                    audioManager.abandonAudioFocus(this);
                break;
        }

        // Events that refresh the notification.
        switch (event) {
            case Playing:
            case Paused:
            case Stopped:
            case MediaChanged:
            case Error:
            case VisualPlaying:
                notifier.requestUpdate();
        }
    }

    public void attachController(MediaControllerFragment controller) {
        controller.attach(this);
    }

    /** Opens the playing channel again. */
    public void refresh() {
        // Same as reloadPlayer: does nothing unless a channel is set.
        reloadPlayer();
    }

    public void setPosition(long position) {
        getPlayer().startSeek(position, System.currentTimeMillis());
    }

    /**
     * Captures the live position first, so the reopened player continues where it was.
     */
    public void reloadPlayer() {
        if (getCurrentChannel() != null) {
            updateStartParams();
            player.start(startParams);
        }
    }

    public boolean startChannel(@NonNull PlaybackRequest request, boolean forceRestart) {
        return startChannelWith(request, forceRestart, null);
    }

    public boolean startChannelWith(@NonNull PlaybackRequest request, boolean forceRestart, Runnable r) {
        boolean channelChanged = selectChannel(request);
        // Short-circuit: restartPlayback runs only when forceRestart is true.
        boolean playerChanged = forceRestart && restartPlayback();

        // Example: the same live channel, no forced restart, state PLAYING, so nothing reopens and
        // the result is false. Catchup commands always reopen.
        if (!channelChanged && !playerChanged && !request.getCommand().hasCatchup()) {
            switch (player.getState()) {
                case PLAYING:
                case PAUSED:
                    return false;
            }
        }
        PlayerStartParams params = startParams;
        if (r != null) {
            // The given runnable is bundled with a copy built from startParams; the plain params
            // are used when there is none.
            params = new PlayerStartParams(startParams, r);
        }
        player.open(params);
        return true;
    }

    /**
     * Consumes startParams once; they are cleared at the end whatever happened. Example:
     * startPosition 30000, playWhenReady FALSE, state PLAYING, archive program duration 3600000.
     * The player seeks to 30000 and is left running.
     */
    public void applyPendingStart() {
        BasePlayer.PlaybackState state = null;
        PlayerStartParams params = startParams;
        if (params == null) return;

        BasePlayer player = this.getPlayer();

        // While playing, the seek happens only once a duration is known: first from the archive
        // program, then from the player. When not playing yet, the position is stored on the
        // request so the next open starts there.
        if (params.startPosition > 0) {
            state = player.getState();
            if (state == BasePlayer.PlaybackState.PLAYING) {
                long duration = 0;
                ChannelCurrentProgram program = (ChannelCurrentProgram) PlaybackController.getInstance()
                        .getCurrentTvg().getValue();

                CatchupOptions options;
                if (program != null && (options = program.getStartingCatchupOptions()) != null) {
                    duration = options.getProgram().getDuration();
                }
                if (duration == 0) {
                    duration = getPlayerControls().getDuration();
                }
                if (duration > 0) {
                    player.startSeek(params.startPosition, System.currentTimeMillis());
                }
            } else {
                PlaybackRequest request = getCurrentChannel();
                if (request != null) {
                    request.setStartPosition(params.startPosition);
                }
            }
        }

        if (params.playWhenReady != null) {
            if (state == null) {
                state = player.getState();
            }

            // TRUE while PLAYING calls restart; PLAYING or LOADING otherwise does nothing; any
            // other state starts or resumes.
            if (params.playWhenReady &&
                    state == BasePlayer.PlaybackState.PLAYING) {
                player.restart();
            } else if (state == BasePlayer.PlaybackState.PLAYING ||
                    state == BasePlayer.PlaybackState.LOADING) { // Already starting, do nothing
            } else {
                player.startOrResume();
            }
        }

        startParams = null;
    }

    /**
     * Runs r once: on the screen's UI thread while the screen is live, otherwise on the main
     * thread. The screen is checked again inside, in case it finished before the post ran.
     */
    public void runOnActivity(Runnable r) {
        PlayerHost host = currentActivity;
        if (host != null && !host.isFinishing()) {
            host.runOnUiThread(() -> {
                PlayerHost current = currentActivity;
                if (current != null && !current.isFinishing())
                    r.run();
                else
                    runOnMainThread(r);
            });
        } else {
            runOnMainThread(r);
        }
    }

    public void updateStartParams() {
        // Skipped after onExit. When nothing could be recorded, the earlier params stay in place.
        if (finishing) return;

        PlayerStartParams params = new PlayerStartParams();
        if (fillStartParams(params)) {
            startParams = params;
        }
    }

    public void updateActivityIntent() {
        updateStartParams();

        PlayerHost host = currentActivity;
        if (host != null) {
            PlaybackRequest request = getCurrentChannel();
            if (request != null) {

                // The request gets the saved start position, adjusted for whether a cast session
                // is connected. It is written into the screen's intent, so later getIntent calls
                // see it.
                request = CatchupHelper.applyStartPosition(request, startParams,
                        ChromecastService.getInstance(this).isConnected());

                // PlayerHost implementations are expected to be Activities here.
                Activity activity = (Activity) host;
                Intent i = activity.getIntent();
                request.fillIntent(i);
                activity.setIntent(i);
            }
        }
    }

    public void enterPictureInPicture() {
        PlayerHost activity = currentActivity;
        // Only when the screen is not already in picture-in-picture; the host is asked to hide its
        // overlay.
        if (activity != null && !activity.isInPictureInPictureMode()) {
            activity.hideOverlay();
        }
    }

    public void resumePlayback() {
        // Same steps as a permanent focus loss: the position goes into the intent, then storing
        // the params is queued after pending seeks and messages are cleared.
        updateActivityIntent();
        PlayerStartParams params = startParams;
        BasePlayer current = player;
        Runnable r = () -> setStartParamsFromMessage(params);
        current.cancelSeek();
        current.seekScheduler.clear();
        current.execute(r);
    }

    /**
     * Names must match intent action strings exactly, since onStartCommand maps them with valueOf.
     */
    public enum ServiceAction {
        PLAY,
        PAUSE,
        STOP,
        PREV,
        NEXT
    }

    /**
     * Also tracks which screen is current and routes its lifecycle steps to the player's
     * scheduler. Of the two screen broadcasts registered, only ACTION_SCREEN_ON is acted on.
     */
    class ScreenReceiver extends BroadcastReceiver {
        final PlaybackService service = PlaybackService.this;

        public void attachActivity(PlayerHost activity) {
            // A new screen replaces the old one only after queued messages are cleared and the old
            // screen is detached. Detaching resumes the player and clears the params.
            if (currentActivity != null) {
                getPlayer().seekScheduler.clear();
                detachActivity(currentActivity);
            }
            currentActivity = activity;
            getPlayer().onChannelChanged(activity);
        }

        public void onActivityPause(PlayerHost host) {
            // Picture-in-picture is entered only without a cast session, with the PiP setting on,
            // outside PiP and while not exiting. Every other pause posts ACTIVITY_PAUSE with an
            // AutoPauseConsumer.
            if (!ChromecastService.getInstance(PlaybackService.this).isConnected() &&
                    AppSettings.getInstance(PlaybackService.this).getPipMode() ==
                            AppSettings.PipMode.PICTURE_IN_PICTURE
                    && !host.isInPictureInPictureMode() && !finishing) {
                enterPictureInPicture();
            } else {
                dispatchActivityEvent(host, PlayerMessage.ACTIVITY_PAUSE, new AutoPauseConsumer(this, host));
            }
        }

        public void onActivityStarted(PlayerHost host) {
            dispatchActivityEvent(host, PlayerMessage.ACTIVITY_START, new ChromecastAwareConsumer(this));
        }

        public void onActivityResumed(PlayerHost host) {
            dispatchActivityEvent(host, PlayerMessage.ACTIVITY_RESUME, new PlaybackStateConsumer2(this));
        }

        public void onActivityStopped(PlayerHost host) {
            dispatchActivityEvent(host, PlayerMessage.ACTIVITY_STOP, new PlaybackStartConsumer3(this, host));
        }

        private void dispatchActivityEvent(PlayerHost activity, PlayerMessage msg, Consumer consumer) {
            // Steps from a screen that is no longer current are dropped. The rest are posted in
            // order on the player's scheduler, wrapped in a PlaybackStateConsumer.
            if (activity == currentActivity) {
                getPlayer().seekScheduler
                        .post(msg, new PlaybackStateConsumer(this, activity, consumer));
            }
        }

        public void detachActivity(PlayerHost activity) {
            // Only the current screen can detach; a stale screen leaves state untouched.
            if (activity == currentActivity) {
                player.onResume();
                clearStartParams();
                currentActivity = null;
            }
        }

        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                PlayerHost activity = currentActivity;
                // The screen turns back on while in picture-in-picture: the player restarts and
                // resumes, and the pending params are dropped.
                if (activity != null && activity.isInPictureInPictureMode()) {
                    BasePlayer player = getPlayer();
                    player.onStart();
                    player.startOrResume();
                    clearStartParams();
                }
            }
        }

        public void finishIfNotVisible(boolean isFinishing, VideoActivity activity) {
            // A screen that is not finishing yet no longer visible, on API 21 or later, stops
            // playback and is finished, and the notification is refreshed.
            if (!isFinishing && !activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)
                    && Build.VERSION.SDK_INT >= 21) {
                stopRequested.set(false);
                getPlayer().stopPlayback();
                activity.finish();
                notifier.requestUpdate();
            }
        }
    }

    /**
     * Reacts to EndReached only for catchup or timeshift programs that have an archive or use the
     * XTREAM_CODES or APPEND catchup type. For those, it starts the program's archive command when
     * one exists.
     */
    private class EndReachedListener implements PlayerListener {
        @Override
        public void onEvent(PlayerEvent event) {
            if (event != PlayerEvent.EndReached) return;
            ChannelCurrentProgram program = (ChannelCurrentProgram) PlaybackController.getInstance()
                    .getCurrentTvg().getValue();
            if (program == null)
                return;

            CatchupOptions options = program.getStartingCatchupOptions();
            // Programs playing at the live point are not catchup or timeshift, so the end of the
            // stream is left alone.
            boolean catchupOrTimeshift = options != null && !options.isAtNow();
            if (!catchupOrTimeshift)
                return;

            boolean inPlaylistSeek = options.isArchiveAvailable() ||
                    options.getCatchupType() == StreamType.XTREAM_CODES ||
                    options.getCatchupType() == StreamType.APPEND;
            if (!inPlaylistSeek)
                return;

            PlayCommand command = program.getArchiveCommand();
            if (command != null)
                startFromSource(command);
        }

    }
}
