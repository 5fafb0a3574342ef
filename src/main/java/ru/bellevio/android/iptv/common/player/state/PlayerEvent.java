/*
 * Lists the notifications a player can emit, each optionally tied to the PlayerState it puts the
 * player in; events without a state, such as SeekStart or ChromecastSessionStart, are passed on
 * but leave the tracked state alone.
 */
package ru.bellevio.android.iptv.common.player.state;

public enum PlayerEvent {
    AudioOutputAttached,
    SubtitleOutputAttached,
    VideoOutputSelected,
    Opening(PlayerState.Loading),
    Playing(PlayerState.Playing),
    Paused(PlayerState.Paused),
    Stopped(PlayerState.Idle),
    MediaChanged(PlayerState.Loading),
    Buffering(PlayerState.Loading),
    Error(PlayerState.Error),
    VisualStarted(PlayerState.Showing),
    VisualPlaying(PlayerState.Showing),
    /**
     * Event notifies about changes in the player's seekable state.
     */
    SeekableChanged,
    /**
     * Event notifies about changes in the player's media length.
     */
    LengthChanged,
    EndReached(PlayerState.Idle),
    ChromecastSessionStart,
    ChromecastSessionEnd,
    SeekStart,
    SeekEnd;

    /**
     * Null for events built with the no-argument constructor.
     */
    private final PlayerState state;

    PlayerEvent() {
        state = null;
    }

    PlayerEvent(PlayerState state) {
        this.state = state;
    }

    public PlayerState getState() {
        return state;
    }
}
