/*
 * Consumer that ignores its argument and shows a long toast with the hardware decoder error text,
 * using the held playback service as context.
 */
package ru.bellevio.android.iptv.common.player;

import android.widget.Toast;

import androidx.core.util.Consumer;

import free.load.dimon.tv.R;

public final class HwDecoderErrorConsumer implements Consumer {

    public final PlaybackService service;

    public HwDecoderErrorConsumer(PlaybackService service) {
        this.service = service;
    }

    @Override
    public final void accept(Object playerHost) {
        Toast.makeText(service, R.string.toast_hw_decoder_error, Toast.LENGTH_LONG).show();
    }
}
