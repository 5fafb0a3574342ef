/*
 * Kinds of work that PlayerHandler queues. Each ordinal is used as the Message code, so reordering
 * constants changes those codes. The flag decides whether cancelAll removes a kind: only the four
 * ACTIVITY_ constants are false.
 */
package ru.bellevio.android.iptv.common.player.control;

public enum PlayerMessage {
    ACTIVITY_START(false),
    ACTIVITY_RESUME(false),
    ACTIVITY_PAUSE(false),
    ACTIVITY_STOP(false),
    START(true),
    LOAD(true),
    ACQUIRE_AND_START(true),
    RELEASE(true),
    FORCE_PAUSE(true),
    TOGGLE_CODEC(true),
    PROGRESS(true),
    RESTORE_CHROMECAST_CONNECTION(true),
    VIDEO_TRACK_ENABLED(true),
    SETUP_AUDIO(true),
    SETUP_SPU(true),
    SETUP_GEOMETRY(true),
    START_VIDEO_LISTENER(true),
    START_SEEK(true),
    FALLBACK(true),
    SELECT_AUDIO_TRACK(true),
    FINISH_SELECT_AUDIO_TRACK(true);

    private boolean requiresPlayer;

    PlayerMessage(boolean requiresPlayer) {
        this.requiresPlayer = requiresPlayer;
    }

    boolean isRequiresPlayer() {
        return requiresPlayer;
    }

}
