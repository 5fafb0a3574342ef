/*
 * Runs the player screen around the bound playback service. onCreate inflates the layout, finds
 * the controller fragment, sets up gestures and the menu button, observes the current channel and
 * waits for the service through PlaybackPreferences.whenServiceReady. onPlaybackServiceReady
 * registers the activity as an event listener, attaches it and the controller fragment, builds the
 * request from the intent and plays it if PlayerResultConsumer reports a start. Lifecycle
 * callbacks are forwarded to the service only once it is bound. The activity also hands out the
 * video surface to callers, acts on the player menu (tracks, aspect ratio and codec cycling, guide
 * panel, sleep timer, reload) and shows status messages over the picture.
 */
package ru.bellevio.android.iptv.common.player;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Consumer;
import androidx.lifecycle.ViewModelProvider;

import free.load.dimon.tv.R;
import ru.bellevio.android.iptv.common.PlaybackController;
import ru.bellevio.android.iptv.common.dialog.DialogShower;
import ru.bellevio.android.iptv.common.filter.FilterState;
import ru.bellevio.android.iptv.common.player.playback.PlayCommand;
import ru.bellevio.android.iptv.common.player.sleeptimer.SleepTimerDialog;
import ru.bellevio.android.iptv.common.player.tvg.PlayerScheduleFragment;
import ru.bellevio.android.iptv.common.provider.ChannelStore;
import ru.bellevio.android.iptv.common.tvg.TvgViewModel;
import ru.bellevio.android.iptv.common.util.Themes;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.player.playback.VideoSettings;
import ru.bellevio.android.iptv.common.player.state.PlayerEvent;
import ru.bellevio.android.iptv.common.player.state.PlayerListener;

/**
 * The player screen: it binds the playback service, hands it the request from its intent and the
 * surfaces to draw on, and shows the channel and the player's state.
 */
public class VideoActivity extends AppCompatActivity implements PlayerHost, PlayerHost.FragmentHost, PlayerListener,
        PlayerScheduleFragment.Host {
    /**
     * Null until the service is ready; every lifecycle forward and menu action checks it first.
     */
    public PlaybackService playbackService;
    public final ViewModels viewModels = new ViewModels();
    /**
     * Registered in onCreate and removed in onDestroy, so it follows the activity's whole life.
     */
    private final VideoActivityObserver requestObserver = new VideoActivityObserver(this);
    private MediaControllerFragment controller;
    private GestureHandler gestureHandler;

    /**
     * Keyed by request number; each number holds at most one callback on the video surface's
     * holder.
     */
    private final SparseArray<SurfaceHolder.Callback> surfaceCallbacks = new SparseArray<>();
    /**
     * Incremented before use, so the first request number is 1.
     */
    private int surfaceRequests;
    private DialogShower dialogShower;
    private SurfaceView videoView;
    private SurfaceView subtitlesView;
    private TextView titleView;
    private TextView infoView;
    /**
     * Stored by setDecoder and setRendererConnected from the player's reports.
     */
    private VideoSettings.Codec decoder;
    private boolean rendererConnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and setContentView so the layout inflates with the
        // no-action-bar theme.
        Themes.applyThemeNoActionBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        videoView = findViewById(R.id.surface_view);
        subtitlesView = findViewById(R.id.subtitles_view);
        titleView = findViewById(R.id.title);
        infoView = findViewById(R.id.info_view);
        dialogShower = new DialogShower(getSupportFragmentManager());
        // The cast relies on the layout's media_controller fragment being a
        // MediaControllerFragment.
        controller = (MediaControllerFragment) getSupportFragmentManager().findFragmentById(R.id.media_controller);
        findViewById(R.id.menu_button).setOnClickListener(this::showMenu);
        gestureHandler = new GestureHandler(this, this, null, true);
        PlaybackController.getInstance().getCurrentChannelHolder().addObserver(requestObserver);
        // The service may be ready later than onCreate returns; until then playbackService stays
        // null.
        PlaybackPreferences.whenServiceReady(this, this::onPlaybackServiceReady);
    }

    void onPlaybackServiceReady(PlaybackService service) {
        playbackService = service;
        service.addEventListener(this);
        service.attachActivity(this);
        // The controller fragment is attached to the same service the activity just registered
        // with.
        new ControllerAttachConsumer(controller).accept(service);
        PlaybackRequest request = PlaybackRequest.fromIntent(getIntent(), this);
        // The request is started only when the consumer reports true; otherwise nothing plays.
        new PlayerResultConsumer(this, started -> {
            if (started) playRequest(request);
        }).accept(request);
    }

    public void playRequest(PlaybackRequest request) {
        // The title is set from the request before the service starts it, so it shows while the
        // channel opens.
        titleView.setText(request.getCommand().getName());
        playbackService.startChannel(request, true);
    }

    /** Shows the name of the channel that plays now. */
    void updateTitle() {
        PlaybackRequest request = PlaybackController.getInstance().getCurrentChannel();
        if (request != null) titleView.setText(request.getCommand().getName());
    }

    /** The player's menu, from the controls' menu button (the screen has no action bar). */
    private void showMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        Menu menu = popup.getMenu();
        getMenuInflater().inflate(R.menu.player_menu, menu);
        // Each item gets its own MenuItemClickListener bound to this activity.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setOnMenuItemClickListener(new MenuItemClickListener(this));
        }
        popup.show();
    }

    /** The player's menu: the guide, tracks, picture, decoder, sleep timer and reload. */
    public void handleMenuItem(MenuItem item) {
        int id = item.getItemId();
        PlaybackRequest request = PlaybackController.getInstance().getCurrentChannel();
        // Menu actions are ignored until the service is bound and a channel is playing.
        if (playbackService == null || request == null) return;
        BasePlayer player = playbackService.getPlayer();
        PlayCommand command = request.getCommand();
        if (id == R.id.menu_schedule) {
            showSchedule(command);
        } else if (id == R.id.menu_audio_track) {
            player.getTrackInfo().filter(HasMultipleTracksPredicate.INSTANCE).map(NextIndexFunction.INSTANCE)
                    .map(new AudioTrackSelector(player, request)).thenCompose(new TrackSelectionMapper(player));
        } else if (id == R.id.menu_subtitles) {
            // The lambda hands each ref to SubtitleTrackConsumer and returns it unchanged, so the
            // chain goes on to PlayerRefreshFunction.
            player.getTracks().filter(HasMultipleTracksPredicate.INSTANCE).map(NextIndexFunction.INSTANCE)
                    .map(ref -> {
                        new SubtitleTrackConsumer(player, request).accept((BasePlayer.ChannelRef) ref);
                        return ref;
                    }).thenCompose(new PlayerRefreshFunction(player));
        } else if (id == R.id.menu_aspect_ratio) {
            VideoSettings.AspectRatio[] ratios = VideoSettings.AspectRatio.values();
            VideoSettings.AspectRatio current = command.getVideoOptions().getAspectRatio();
            // Cycles through the values and wraps: with n values the last one goes back to index
            // 0; a null current counts as index 0, so the second value comes next.
            VideoSettings.AspectRatio next = ratios[((current != null ? current.ordinal() : 0) + 1) % ratios.length];
            // The new ratio is stored on the command in memory, saved to the aspect_ratio column
            // asynchronously, applied to the player and shown as an overlay label.
            command.getVideoOptions().setAspectRatio(next);
            new ChannelStore(this).saveIntColumnAsync(command.getDbUrl(), "aspect_ratio", next.getCode());
            player.setVideoOutput(next);
            showOverlayInfo(next.getLabel(this), 0);
        } else if (id == R.id.menu_codec) {
            VideoSettings.Codec[] codecs = VideoSettings.Codec.values();
            VideoSettings.Codec current = player.getVideoOutput();
            // Cycles the codec the same way as the aspect ratio, starting from what the player
            // reports; null counts as the first codec.
            playbackService.changeCodec(codecs[((current != null ? current.ordinal() : 0) + 1) % codecs.length]);
        } else if (id == R.id.menu_sleep_timer) {
            new SleepTimerDialog().show(getSupportFragmentManager(), "sleep_timer");
        } else if (id == R.id.menu_reload) {
            // The reload runs synchronously on the main thread.
            new ActivityRefreshRunnable(this).run();
        }
    }

    /** The guide of the playing channel over the picture. */
    private void showSchedule(PlayCommand command) {
        TvgViewModel.ProgramInfo info = new TvgViewModel.ProgramInfo();
        info.title = command.getName();
        info.playlistId = command.getPlaylistId();
        info.channelId = command.getChannelId();
        // The info goes on the activity-scoped TvgViewModel, so fragments that get it from this
        // activity share it; setValue must run on the main thread.
        new ViewModelProvider(this).get(TvgViewModel.class).liveData.setValue(info);
        findViewById(R.id.schedule_panel).setVisibility(View.VISIBLE);
        // The guide fragment is added only once; commitNow makes it present at once, so later
        // opens only show the panel again.
        if (getSupportFragmentManager().findFragmentById(R.id.schedule_panel) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.schedule_panel, new PlayerScheduleFragment()).commitNow();
        }
    }

    @Override
    public void onPlayRequested(PlaybackRequest request) {
        // The guide panel is hidden before the chosen channel starts.
        onLeftEdge();
        playRequest(request);
    }

    @Override
    public void onLeftEdge() {
        findViewById(R.id.schedule_panel).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        View panel = findViewById(R.id.schedule_panel);
        // Back closes an open guide panel first and only leaves the screen when the panel is
        // hidden.
        if (panel.getVisibility() == View.VISIBLE) {
            onLeftEdge();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The screen's size is taken once a touch starts, not for every move.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View root = findViewById(android.R.id.content);
            // Width and height are clamped to at least 1, so a root reporting 0 before layout
            // never reaches the gesture handler as 0.
            gestureHandler.setScreenConfig(new GestureHandler.ScreenConfig(getResources().getDisplayMetrics(),
                    Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), getResources().getConfiguration().orientation));
        }
        // The gesture handler gets the touch first; the activity's default handling runs only when
        // it does not consume it.
        return gestureHandler.onTouchGesture(event, true, true) || super.onTouchEvent(event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Forwarded only once bound; before that the service gets no start, resume, pause or stop.
        if (playbackService != null) playbackService.onActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (playbackService != null) playbackService.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        // Pause and stop go to the service before the activity's own super call.
        if (playbackService != null) playbackService.onActivityPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (playbackService != null) playbackService.onActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        PlaybackController.getInstance().getCurrentChannelHolder().removeObserver(requestObserver);
        // Releases the service through VideoActivityServiceConsumer only if it was ever bound.
        if (playbackService != null) new VideoActivityServiceConsumer(this).accept(playbackService);
        super.onDestroy();
    }

    @Override
    public void onEvent(PlayerEvent event) {
        // Events may arrive off the main thread, so all view changes run through runOnUiThread.
        runOnUiThread(() -> {
            switch (event) {
                case Opening:
                case Buffering:
                    // Opening and Buffering both show the loading text.
                    new ShowMessageRunnable(this, getString(R.string.player_loading)).run();
                    break;
                case Paused:
                    new ShowMessageRunnable(this, getString(R.string.player_paused)).run();
                    break;
                case Error:
                    // Errors use MessageType.ERROR, which showMessage draws in red.
                    showMessage(getString(R.string.player_error), 1000, 36, MessageType.ERROR);
                    break;
                case Playing:
                    // Playing clears whatever message is showing.
                    hideOverlay();
                    break;
                default:
                    break;
            }
        });
    }

    /** Shows a message over the picture until the channel plays; errors show in red. */
    public void showMessage(String text, int duration, int size, MessageType type) {
        infoView.setText(text);
        // ERROR text is opaque red (ARGB) and any other type opaque white; the message stays until
        // hideOverlay hides it.
        infoView.setTextColor(type == MessageType.ERROR ? 0xffff5252 : 0xffffffff);
        infoView.setVisibility(View.VISIBLE);
    }

    /** A gesture's value, such as the brightness, shown over the picture. */
    public void showOverlayInfo(String text, int percent) {
        // Overlay info goes through showMessage as INFO.
        showMessage(text, 1000, 36, MessageType.INFO);
    }

    public void applyOrientation(int orientation) {
        setRequestedOrientation(orientation);
    }

    /** The decoder that plays the channel, as the player reports it. */
    public void setDecoder(VideoSettings.Codec codec) {
        decoder = codec;
    }

    /** The picture goes to a renderer device instead of this screen. */
    public void setRendererConnected(boolean connected) {
        rendererConnected = connected;
    }

    /** Shows the volume the player set, in percent. */
    public void showVolume(int volumePercent) {
        showOverlayInfo(getString(R.string.player_volume, volumePercent), volumePercent);
    }

    @Override
    public DialogShower getDialogManager() {
        return dialogShower;
    }

    /** The view that subtitles are drawn into. */
    @Override
    public SurfaceView getSurfaceView() {
        return subtitlesView;
    }

    @Override
    public void addSurfaceCallback(int num, SurfaceHolder.Callback callback) {
        // Replaces the callback for a number: any previous one leaves the holder and the map, and
        // a null callback only removes.
        SurfaceHolder.Callback previous = surfaceCallbacks.get(num);
        if (previous != null) videoView.getHolder().removeCallback(previous);
        surfaceCallbacks.remove(num);
        if (callback != null) {
            surfaceCallbacks.put(num, callback);
            videoView.getHolder().addCallback(callback);
        }
    }

    /**
     * Hands the video surface to onReady once it exists: at once when it does, else when it is
     * created. The number identifies the request for addSurfaceCallback.
     */
    @Override
    public int registerSurface(SurfaceHolder.Callback holder, Consumer onReady) {
        int num = ++surfaceRequests;
        // With a valid surface already present, onReady runs at once and no callback is
        // registered; the number is still returned.
        if (videoView.getHolder().getSurface() != null && videoView.getHolder().getSurface().isValid()) {
            onReady.accept(videoView);
            return num;
        }
        addSurfaceCallback(num, new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // The callback removes itself before handing over the view, so onReady runs once
                // for each request.
                addSurfaceCallback(num, null);
                onReady.accept(videoView);
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            }
        });
        return num;
    }

    @Override
    public void hideOverlay() {
        infoView.setVisibility(View.GONE);
    }

    @Override
    public FragmentHost getHost() {
        // The activity is its own fragment host.
        return this;
    }

    @Override
    public TextView getInfoView() {
        return infoView;
    }

    public enum MessageType {
        INFO,
        ERROR
    }

    /** The state the player screen shares with its parts. */
    public static class ViewModels {
        /**
         * A single FilterViewModel is created with the activity and lives as long as it does.
         */
        private final FilterViewModel filterViewModel = new FilterViewModel();

        public FilterViewModel getFilterViewModel() {
            return filterViewModel;
        }
    }

    /** The category filter of the playing request. */
    public static class FilterViewModel {
        /**
         * Null until setFilterState is called.
         */
        private FilterState filterState;

        public void setFilterState(FilterState filterState) {
            this.filterState = filterState;
        }

        public FilterState getFilterState() {
            return filterState;
        }
    }
}
