/*
 * Drives two sliding panels, channel and category, that move the same view, with category as the
 * outer panel. Opening goes channel first, then category, and closing goes the other way;
 * closeAllPanels chains the channel close to the end of the category close. Both panels' open
 * flags are saved into nested bundles. The constructor reads them back and places the view at its
 * starting offset.
 */
package ru.bellevio.android.iptv.common.player.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

public class PanelPairSlider {
    private final SlidingPanel channelPanel;
    /**
     * Keys of the nested bundles that hold each panel's saved open flag.
     */
    private static final String CHANNEL_STATE_KEY = PanelPairSlider.class.getSimpleName() + "_open1";
    private static final String CATEGORY_STATE_KEY = PanelPairSlider.class.getSimpleName() + "_open2";
    private final SlidingPanel categoryPanel;

    public PanelPairSlider(View view, int parentWidth, int viewWidth, int channelWidth, int categoryWidth, int duration, @Nullable Bundle bundle, boolean showPanels) {
        this.channelPanel = SlidingPanel.create(view, channelWidth, duration, bundle == null ? null : bundle.getBundle(CHANNEL_STATE_KEY), "channel");
        this.categoryPanel = SlidingPanel.create(view, categoryWidth, duration, bundle == null ? null : bundle.getBundle(CATEGORY_STATE_KEY), "category");
        int extraOffset = 0;
        // hiddenOffset adds up the widths of closed panels. With channel 300 and category 200:
        // both closed gives 500, only channel open gives 200, both open gives 0. With no saved
        // state, both count as closed.
        if (bundle != null) {
            if (this.categoryPanel.isOpened()) {
                categoryWidth = 0;
            }
            if (!this.channelPanel.isOpened()) {
                categoryWidth += channelWidth;
            }
        } else {
            extraOffset = channelWidth;
        }
        int hiddenOffset = categoryWidth + extraOffset;
        // With showPanels false, the view shifts left by hiddenOffset, or in RTL to the parent's
        // right edge plus hiddenOffset. With showPanels true it stays at 0.
        view.setTranslationX(!showPanels ? ViewCompatUtils.isRtlLayout() ? (parentWidth - viewWidth) + hiddenOffset : -hiddenOffset : 0.0f);
    }

    public boolean closeTopPanel() {
        // Returns the result of close, so false when nothing is open or the panel is mid-slide.
        if (this.categoryPanel.isOpenOrOpening()) {
            return this.categoryPanel.close();
        }
        if (this.channelPanel.isOpenOrOpening()) {
            return this.channelPanel.close();
        }
        return false;
    }

    public void closeAllPanels() {
        SlidingPanel panel;
        if (this.categoryPanel.isOpenOrOpening()) {
            // The category panel's previous close-end action is kept as nextAction, so
            // PendingCloseAction can run it and put it back once the category close finishes.
            PendingCloseAction pendingCloseAction = new PendingCloseAction();
            pendingCloseAction.setNextAction(this.categoryPanel.setCloseEndAction(pendingCloseAction));
            panel = this.categoryPanel;
        } else if (this.channelPanel.isOpenOrOpening()) {
            panel = this.channelPanel;
        } else {
            return;
        }
        panel.close();
    }

    public SlidingPanel getChannelPanel() {
        return this.channelPanel;
    }

    public SlidingPanel getCategoryPanel() {
        return this.categoryPanel;
    }

    public void saveState(Bundle bundle) {
        Bundle channelState = new Bundle();
        this.channelPanel.saveState(channelState);
        bundle.putBundle(CHANNEL_STATE_KEY, channelState);
        Bundle categoryState = new Bundle();
        this.categoryPanel.saveState(categoryState);
        bundle.putBundle(CATEGORY_STATE_KEY, categoryState);
    }

    public boolean openActivePanel() {
        // Does nothing once category is open or opening. Otherwise it opens category if channel is
        // already open or opening, or channel first, so two calls open both panels in order.
        if (this.categoryPanel.isOpenOrOpening()) {
            return false;
        }
        return (this.channelPanel.isOpenOrOpening() ? this.categoryPanel : this.channelPanel).open();
    }

    // Closes the channel panel once the category panel has finished closing, then restores the previous action
    private class PendingCloseAction implements Runnable {
        private Runnable nextAction;

        PendingCloseAction() {
            this.nextAction = SlidingPanel.NO_OP;
        }

        public void setNextAction(Runnable runnable) {
            this.nextAction = runnable;
        }

        @Override
        public void run() {
            // Runs as the category panel's close-end action. It closes channel if that is still
            // open, runs the saved action, then restores it so this chain fires only once.
            if (PanelPairSlider.this.channelPanel.isOpenOrOpening()) {
                PanelPairSlider.this.channelPanel.close();
            }
            this.nextAction.run();
            PanelPairSlider.this.categoryPanel.setCloseEndAction(this.nextAction);
        }
    }
}
