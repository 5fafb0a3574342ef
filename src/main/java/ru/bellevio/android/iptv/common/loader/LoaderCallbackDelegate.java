/*
 * Passes each ChannelBatcher.ResultListener event unchanged to the wrapped listener. In
 * LoaderPipeline that listener is the PlaylistChannelsWriter, which the BackgroundDispatcher
 * therefore reaches through this object.
 */
package ru.bellevio.android.iptv.common.loader;

import app.loader.ChannelBatcher;
import app.loader.Grouped;

import java.util.List;

class LoaderCallbackDelegate implements ChannelBatcher.ResultListener {
    /**
     * Receives onPlaylist, onStart and onChannels in the order the dispatcher delivers them.
     */
    final ChannelBatcher.ResultListener callback;
    final LoaderPipeline pipeline;


    LoaderCallbackDelegate(LoaderPipeline pipeline,
                                  ChannelBatcher.ResultListener callback) {
        this.pipeline = pipeline;
        this.callback = callback;
    }

    @Override
    public void onPlaylist(Grouped playlist) {
        callback.onPlaylist(playlist);
    }

    @Override
    public void onStart() {
        callback.onStart();
    }

    @Override
    public void onChannels(List channels) {
        callback.onChannels(channels);
    }
}
