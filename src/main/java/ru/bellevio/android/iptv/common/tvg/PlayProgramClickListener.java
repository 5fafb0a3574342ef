/*
 * Closes the program details sheet and asks the fragment's listener to play the chosen program as
 * catch-up. The channel's play command is merged with the catch-up options, and the stream URI is
 * built according to whether a Chromecast session is connected.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.net.Uri;
import android.view.View;

import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.playback.PlayCommand;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;

/**
 * Starts program playback.
 */
class PlayProgramClickListener implements View.OnClickListener {

    final PlayCommand channelOptions;
    final CatchupOptions catchupProgram;
    final ProgramDetailsFragment fragment;

    PlayProgramClickListener(ProgramDetailsFragment fragment, PlayCommand channelOptions,
                             CatchupOptions catchupProgram) {
        this.fragment = fragment;
        this.channelOptions = channelOptions;
        this.catchupProgram = catchupProgram;
    }

    @Override
    public void onClick(View v) {
        // Close dialog
        fragment.dismissAllowingStateLoss();

        PlayCommand options = channelOptions.withCatchupOptions(catchupProgram);
        // Whether a cast session is connected is passed into getCatchupUrl, so the URL it returns
        // can depend on that state.
        boolean isCasting = ChromecastService.getInstance(fragment.requireContext()).isConnected();
        PlaybackRequest request = new PlaybackRequest(
                Uri.parse(options.getCatchupUrl(isCasting)), options);
        fragment.listener.onPlayRequested(request);
    }
}
