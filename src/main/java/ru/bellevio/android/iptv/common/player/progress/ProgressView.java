/*
 * Marker type for the progress display; callers cast it to MediaControllerView.
 */
package ru.bellevio.android.iptv.common.player.progress;

public interface ProgressView
{
}
