/*
 * Builds the control strip over the player and drives it from the playback service. onCreateView
 * creates the MediaControllerView, a ProgressController fed by the wall clock, and the button and
 * seek-bar listeners. attach must run after onCreateView, since it uses the progress controller:
 * it registers this fragment and the progress controller as event listeners, links the service
 * back to this controller, starts progress updates and refreshes the controls. detach undoes the
 * registration. Player events and refresh post to a main-looper handler that sets the play/pause
 * label.
 */
package ru.bellevio.android.iptv.common.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import free.load.dimon.tv.R;
import ru.bellevio.android.iptv.common.player.progress.ProgressController;
import ru.bellevio.android.iptv.common.player.state.PlayerEvent;
import ru.bellevio.android.iptv.common.player.state.PlayerListener;

/**
 * The controls over the player: play / pause, previous and next channel, and seeking on the
 * progress bar, which the progress controller keeps up to date.
 */
public class MediaControllerFragment extends Fragment implements PlayerListener {
    /**
     * Main-looper handler shared with the progress controller; refresh and onEvent post through
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaControllerView view;
    private ProgressController progressController;
    /**
     * Null until attach, so the previous and next buttons do nothing before then.
     */
    private PlaybackService service;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new MediaControllerView(inflater.getContext());
        // The progress controller reads time from System.currentTimeMillis and draws into the view
        // through its ProgressView methods.
        progressController = new ProgressController(System::currentTimeMillis, view, handler);
        view.setOnClickListener(new MediaControllerClickListener(this));
        view.getButton(R.id.play_pause).setOnClickListener(new ControllerClickListener(this));
        view.getButton(R.id.previous).setOnClickListener(v -> {
            if (service != null) service.previousChannel();
        });
        view.getButton(R.id.next).setOnClickListener(v -> {
            if (service != null) service.nextChannel();
        });
        // ControlsCallback disables the buttons while the bar is dragged. Only user-driven changes
        // seek, so progress set by showProgress (fromUser false) does not feed back into a seek.
        view.getSeekBar().setOnSeekBarChangeListener(new MediaControllerView.ControlsCallback(view, new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) progressController.seek(progress, System.currentTimeMillis());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        }));
        return view;
    }

    /** Follows the service's player from now on. */
    public void attach(PlaybackService service) {
        this.service = service;
        // requireContext throws if the fragment is no longer attached to a context.
        progressController.attach(requireContext(), service);
        service.addEventListener(this);
        service.addEventListener(progressController);
        // detach clears this back-link only while it still points here, so a controller attached
        // later keeps its link.
        service.controller = this;
        // Progress starts only after both listeners are registered, then refresh brings the
        // controls up to date straight away.
        progressController.start();
        refresh();
    }

    /** Stops following the service's player. */
    public void detach(PlaybackService service) {
        service.removeEventListener(this);
        service.removeEventListener(progressController);
        if (service.controller == this) service.controller = null;
    }

    @Override
    public void onDestroyView() {
        // Runs the detach task synchronously before the view goes, and only if a service was ever
        // attached.
        if (service != null) new MediaControllerDetachTask(this).run();
        super.onDestroyView();
    }

    public MediaControllerView getController() {
        return view;
    }

    /** A tap on the player: the controls show the player's current state. */
    public void onControllerClick() {
        refresh();
    }

    public BasePlayer getPlayer() {
        // Null before attach.
        return service != null ? service.getPlayer() : null;
    }

    public void refresh() {
        // Before onCreateView there is no view to refresh.
        if (view == null) return;
        // The progress bar and then the play/pause label are updated together on the main thread.
        handler.post(() -> {
            progressController.refreshProgress();
            updateControls();
        });
    }

    public void updateControls() {
        if (view == null) return;
        BasePlayer player = getPlayer();
        // Shows the pause label only while a player exists and is playing; otherwise it shows
        // play.
        view.getButton(R.id.play_pause).setText(player != null && player.isPlaying()
                ? R.string.cast_pause : R.string.cast_play);
    }

    @Override
    public void onEvent(PlayerEvent event) {
        // Every event, whatever its kind, re-reads the player's state for the label on the main
        // thread.
        handler.post(this::updateControls);
    }
}
