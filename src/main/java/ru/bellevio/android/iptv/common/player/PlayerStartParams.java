package ru.bellevio.android.iptv.common.player;

/**
 * How the next open of a player starts: at a position (-1 for none), playing or paused, and what
 * runs once it plays.
 */
public class PlayerStartParams {
    public long startPosition = -1;
    /** TRUE when the player was paused, so it starts paused; FALSE when it was playing or loading. */
    public Boolean playWhenReady;
    public Runnable callback;

    public PlayerStartParams() {
    }

    /**
     * Copies only the position and the play state. The callback is always the new one. A null base
     * keeps the defaults: position -1 and play state null.
     */
    public PlayerStartParams(PlayerStartParams base, Runnable callback) {
        if (base != null) {
            startPosition = base.startPosition;
            playWhenReady = base.playWhenReady;
        }
        this.callback = callback;
    }
}
