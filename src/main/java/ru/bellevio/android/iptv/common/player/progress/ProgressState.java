package ru.bellevio.android.iptv.common.player.progress;

/**
 * What the progress bar shows: whether it is active and seekable, the progress of max, the labels
 * at its ends and a note for the log.
 */
public class ProgressState {
    public final boolean active;
    public final boolean seekable;
    /**
     * progress is the only field that can change after construction; all others are fixed.
     */
    public int progress;
    public final int max;
    public final String startLabel;
    public final String endLabel;
    public final String debug;

    public ProgressState(boolean active, boolean seekable, int progress, int max,
                         String startLabel, String endLabel, String debug) {
        this.active = active;
        this.seekable = seekable;
        this.progress = progress;
        this.max = max;
        this.startLabel = startLabel;
        this.endLabel = endLabel;
        this.debug = debug;
    }
}
