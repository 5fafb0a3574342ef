/*
 * Coarse player states that PlayerEvent values map to and the dispatcher tracks.
 */
package ru.bellevio.android.iptv.common.player.state;

public enum PlayerState {
    Idle,
    Error,
    Loading,
    Playing,
    Paused,
    Showing
}
