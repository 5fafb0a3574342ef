package ru.bellevio.android.iptv.common.player.state.feedback;

/**
 * Used to pass itself to StatusMessageProviders.
 */
public interface RecoveryHost {
}
