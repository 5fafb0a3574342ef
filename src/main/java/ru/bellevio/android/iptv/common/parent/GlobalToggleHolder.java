/*
 * Implemented by dialog targets so a cancelled global-toggle PIN dialog can reach and refresh
 * their toggle manager.
 */
package ru.bellevio.android.iptv.common.parent;

public interface GlobalToggleHolder {
    ParentalControlGlobalToggleManager getToggleManager();
}
