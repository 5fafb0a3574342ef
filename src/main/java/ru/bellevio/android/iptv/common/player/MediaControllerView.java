package ru.bellevio.android.iptv.common.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import free.load.dimon.tv.R;
import ru.bellevio.android.iptv.common.player.progress.ProgressState;
import ru.bellevio.android.iptv.common.player.progress.ProgressView;

/**
 * The player's controls: previous / play-pause / next and the progress bar with its time labels.
 */
public class MediaControllerView extends LinearLayout implements ProgressView {
    private SeekBar seekBar;
    private TextView startLabel;
    private TextView endLabel;
    View controls;

    public MediaControllerView(Context context) {
        this(context, null);
    }

    public MediaControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The layout is inflated into this view, so the ids below are found among its children.
        inflate(context, R.layout.view_media_controller, this);
        seekBar = findViewById(R.id.progress);
        startLabel = findViewById(R.id.time);
        endLabel = findViewById(R.id.end_time);
        controls = findViewById(R.id.controls);
        setOnClickListener(new MediaControllerViewClickListener(this));
    }

    /** A tap on the player shows or hides the buttons. */
    public void onButtonClick() {
        // Anything but VISIBLE, INVISIBLE included, counts as hidden, so the tap shows the
        // buttons.
        setControlsVisible(controls.getVisibility() != VISIBLE);
    }

    public Button getButton(int id) {
        return findViewById(id);
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public void showProgress(ProgressState state) {
        // The bar can only be dragged when the stream is both active and seekable.
        seekBar.setEnabled(state.active && state.seekable);
        // The max is set before the progress because the bar clamps progress to its current max.
        // For example, 500 against an old max of 100 would show as 100.
        seekBar.setMax(state.max);
        seekBar.setProgress(state.progress);
        startLabel.setText(state.startLabel);
        endLabel.setText(state.endLabel);
    }

    /** The time a seek goes to, shown while the bar is dragged. */
    public void showSeekTime(String time) {
        startLabel.setText(time);
    }

    public void setControlsVisible(boolean visible) {
        controls.setVisibility(visible ? VISIBLE : GONE);
    }

    /** Keeps the buttons off while the bar is dragged, so a seek is not mixed with a switch. */
    public static class ControlsCallback implements SeekBar.OnSeekBarChangeListener {
        public final MediaControllerView controller;
        private final SeekBar.OnSeekBarChangeListener seekListener;

        public ControlsCallback(MediaControllerView controller, SeekBar.OnSeekBarChangeListener seekListener) {
            this.controller = controller;
            this.seekListener = seekListener;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Every change is passed on unchanged. Filtering by fromUser is left to the wrapped
            // listener.
            seekListener.onProgressChanged(seekBar, progress, fromUser);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Posted to the view's queue, so the buttons change after the current touch has been
            // handled.
            controller.post(new DisableControlsRunnable(this));
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            controller.post(new EnableControlsRunnable(this));
        }
    }

    /** Marks the screen that acts on the controller's actions. */
    public interface ControllerActionListener {
    }

    /** Marks the screen that follows the controller. */
    public interface ControllerListener {
    }
}
