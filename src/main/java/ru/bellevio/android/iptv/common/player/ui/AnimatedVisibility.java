/*
 * Shows and hides a view with a 500 ms alpha fade and tracks the state in between. setVisible
 * starts the fade and records the target in pendingVisible. The animation listener completes the
 * change: a show makes the view visible and enabled as it starts, and a hide makes it gone and
 * disabled when it ends. getVisibility and isVisible report the pending target while a fade runs,
 * and the view's shown state otherwise.
 */
package ru.bellevio.android.iptv.common.player.ui;

import android.animation.Animator;
import android.view.View;

public class AnimatedVisibility {

    private static final Runnable NO_OP = new Runnable() {
        @Override
        public void run() {
        }
    };

    public enum Visibility {
        HIDE,
        SHOWING,
        SHOW,
        HIDING
    }

    /**
     * Null when no fade is running; otherwise the target of the running fade.
     */
    private Boolean pendingVisible;
    private final View view;
    private Runnable showStartAction = NO_OP;
    private Runnable hideEndAction = NO_OP;

    private AnimatedVisibility(View view) {
        this.view = view;
    }

    public static AnimatedVisibility create(View view) {
        return new AnimatedVisibility(view);
    }

    public Visibility getVisibility() {
        Boolean pending = this.pendingVisible;
        if (pending != null) {
            return pending ? Visibility.SHOWING : Visibility.HIDING;
        }
        return this.view.isShown() ? Visibility.SHOW : Visibility.HIDE;
    }

    public boolean isVisible() {
        Boolean pending = this.pendingVisible;
        if (pending != null) {
            return pending;
        }
        return this.view.isShown();
    }

    public AnimatedVisibility setHideEndAction(Runnable hideEndAction) {
        this.hideEndAction = hideEndAction;
        return this;
    }

    public AnimatedVisibility setShowStartAction(Runnable showStartAction) {
        this.showStartAction = showStartAction;
        return this;
    }

    public boolean setVisible(boolean visible) {
        if (isVisible() == visible) {
            (visible ? showStartAction : hideEndAction).run();
            return false;
        }
        // Cancelling the running fade fires its cancel callback, which clears pendingVisible
        // before the new target is stored below.
        this.view.animate().cancel();
        this.view.animate().alpha(visible ? 1.0f : 0.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // The null check skips an end callback that follows a cancel. A finished show
                // needs no work here because the view was made visible at the start.
                if (AnimatedVisibility.this.pendingVisible != null) {
                    if (!visible) {
                        AnimatedVisibility.this.hideEndAction.run();
                        applyVisibility(false);
                    }
                    AnimatedVisibility.this.pendingVisible = null;
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                AnimatedVisibility.this.pendingVisible = null;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
                // A show resets alpha to 0 and makes the view visible at the start, so the fade
                // runs from transparent; a hide leaves the view on screen until the end.
                if (visible) {
                    AnimatedVisibility.this.view.setAlpha(0.0f);
                    applyVisibility(true);
                    AnimatedVisibility.this.showStartAction.run();
                }
            }

            private void applyVisibility(boolean shown) {
                int visibility;
                if (shown) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                AnimatedVisibility.this.view.setVisibility(visibility);
                AnimatedVisibility.this.view.setEnabled(shown);
            }
        });
        // Set after the fade is started; the listener's callbacks read and clear it as the
        // animation runs.
        this.pendingVisible = Boolean.valueOf(visible);
        return true;
    }
}
