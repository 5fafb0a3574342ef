package ru.bellevio.android.iptv.common.player.dialog;

/**
 * The kinds of warning that the player's library asks about.
 */
public class DialogWarningType {
    /**
     * PerformanceWarning is the only kind of warning there is.
     */
    public enum Warning {
        PerformanceWarning
    }
}
