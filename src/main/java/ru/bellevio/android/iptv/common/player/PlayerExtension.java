/*
 * Plug-in contract: set up with a context, then say whether it handles a playback request.
 */
package ru.bellevio.android.iptv.common.player;

import android.content.Context;

import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;

public interface PlayerExtension {

    void initialize(Context context);

    boolean handles(Context context, PlaybackRequest item);
}
