/*
 * Slides a view along the x axis by a fixed offset under a four-state open/close machine. open and
 * close animate translationX by plus or minus the offset and pass through OPENING or CLOSING to
 * OPENED or CLOSED. The open-start action runs as an opening begins, and the close-end action runs
 * as a closing finishes. jumpOpen and jumpClosed move the view at once, and saveState and the
 * constructor carry the open flag through a bundle. Several panels can move the same view, as
 * PanelPairSlider does.
 */
package ru.bellevio.android.iptv.common.player.ui;

import android.animation.Animator;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

public class SlidingPanel {

    /**
     * Shared do-nothing action; PanelPairSlider also uses it as a default.
     */
    static final Runnable NO_OP = new Runnable() {
        @Override
        public void run() {
        }
    };

    private enum State {
        CLOSED,
        OPENING,
        OPENED,
        CLOSING
    }

    private static final String OPENED_KEY = SlidingPanel.class.getSimpleName() + "_opened";

    private Runnable closeEndAction = NO_OP;
    private Runnable openStartAction = NO_OP;
    private final int duration;
    private final int offset;
    private State state;
    private final View view;

    static void setState(SlidingPanel panel, State newState) {
        panel.state = newState;
    }

    private SlidingPanel(View view, int offset, int duration, @Nullable Bundle bundle, String tag) {
        this.view = view;
        this.offset = offset;
        this.duration = duration;
        // Only the flag is restored and the view is not moved here, so the owner positions the
        // view to match, as PanelPairSlider's constructor does.
        this.state = (bundle == null || !bundle.getBoolean(OPENED_KEY, false)) ? State.CLOSED : State.OPENED;
    }

    private boolean slide(final boolean open) {
        State targetState = open ? State.OPENING : State.CLOSING;
        // A slide in progress is never interrupted or reversed; the call returns false and the
        // running animation continues.
        if (state == State.OPENING || state == State.CLOSING) {
            return false;
        }
        
        // Already at the target: nothing runs, not even the start or end action.
        if ((open && state == State.OPENED) || (!open && state == State.CLOSED)) {
            return false;
        }

        if (isOpened() == open) {
            (open ? openStartAction : closeEndAction).run();
            return false;
        }

        // The state changes before the animation starts, so a second open or close in the same
        // frame is refused by the check above.
        this.state = targetState;

        // The view is made visible for both directions, and closing never hides it again here.
        view.setVisibility(View.VISIBLE);
        // Example with offset 300: opening in LTR moves by +300 and closing by −300; RTL flips
        // both signs.
        float translationX = (open ^ ViewCompatUtils.isRtlLayout()) ? offset : -offset;
        // Kept so a cancelled slide can put the view back exactly where it began.
        final float startTranslationX = view.getTranslationX();
        view.animate()
                .translationXBy(translationX)
                .setDuration(duration)
                .setListener(new Animator.AnimatorListener() {
                    private boolean cancelled;

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        // A cancelled slide restores the state and the place it started from; the
                        // end callback that follows is then skipped.
                        cancelled = true;
                        view.setTranslationX(startTranslationX);
                        setState(SlidingPanel.this, open ? State.CLOSED : State.OPENED);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (cancelled) return;
                        // The close-end action runs only after a full, uncancelled close, and only
                        // after the state is already CLOSED.
                        setState(SlidingPanel.this, open ? State.OPENED : State.CLOSED);
                        if (!open) {
                            closeEndAction.run();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                        // The open-start action runs when the opening animation actually starts,
                        // not when open is called.
                        if (open) {
                            openStartAction.run();
                        }
                    }
                });

        return true;
    }

    public static SlidingPanel create(View view, int offset, int duration, @Nullable Bundle bundle, String tag) {
        return new SlidingPanel(view, offset, duration, bundle, tag);
    }

    public boolean close() {
        return slide(false);
    }

    public boolean isClosed() {
        // Counts a closing panel as already closed, unlike isOpened, which needs a finished open.
        return this.state == State.CLOSED || this.state == State.CLOSING;
    }

    public boolean isOpened() {
        return this.state == State.OPENED;
    }

    public boolean isOpenOrOpening() {
        return this.state == State.OPENED || this.state == State.OPENING;
    }

    public void saveState(Bundle bundle) {
        // Only a finished open is saved as open, so a panel saved mid-slide comes back CLOSED.
        bundle.putBoolean(OPENED_KEY, this.state == State.OPENED);
    }

    public boolean open() {
        return slide(true);
    }

    /**
     * Moves the view by −offset in LTR (+offset in RTL) without animating. Cancelling first
     * returns a mid-slide panel to where that slide began, so only a fully OPENED panel is moved.
     */
    public void jumpClosed() {
        this.view.animate().cancel();
        if (isOpened()) {
            View panelView = this.view;
            float x = panelView.getX();
            int delta = this.offset;
            if (!ViewCompatUtils.isRtlLayout()) {
                delta = -delta;
            }
            panelView.setX(x + delta);
            this.state = State.CLOSED;
        }
    }

    /**
     * Returns the action being replaced, so a caller can chain to it and restore it, as
     * PanelPairSlider.closeAllPanels does.
     */
    public Runnable setCloseEndAction(Runnable runnable) {
        Runnable previous = this.closeEndAction;
        this.closeEndAction = runnable;
        return previous;
    }

    public void jumpOpen() {
        // Cancelling first returns a mid-slide panel to its start. An opening panel goes back to
        // CLOSED and then jumps open; a closing one goes back to OPENED and stays put.
        this.view.animate().cancel();
        if (!isOpened()) {
            View panelView = this.view;
            float x = panelView.getX();
            int delta = this.offset;
            panelView.setX(x + (ViewCompatUtils.isRtlLayout() ? -delta : delta));
            this.state = State.OPENED;
        }
    }

    public SlidingPanel setOpenStartAction(Runnable runnable) {
        this.openStartAction = runnable;
        return this;
    }
}
