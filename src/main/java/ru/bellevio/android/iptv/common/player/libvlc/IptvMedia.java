/*
 * VLC media item for a playback request. It chooses hardware decoding from the command's codec, or
 * from app settings for AUTO, and then adds Chromecast audio and conversion options from shared
 * preferences. Whether hardware decoding is on is stored and takes part in equality together with
 * the URI, so the same URI with a different decoding choice counts as a different media.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;


import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.playback.PlayCommand;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.player.playback.VideoSettings;
import ru.bellevio.android.iptv.common.player.playback.VideoSettings.Codec;
import ru.bellevio.android.iptv.common.util.AppSettings;
import ru.bellevio.android.iptv.common.util.AppSettings.HwDecodingMode;

public class IptvMedia extends Media {
    private boolean hwDecodingEnabled;

    public IptvMedia(LibVLC libVLC, Context context, PlaybackRequest request) {
        super(libVLC, request.getUri());

        PlayCommand command = request.getCommand();

        VideoSettings videoOptions = command.getVideoOptions();
        // The chosen codec can depend on whether a cast session is connected.
        Codec codec = videoOptions.getCodec(ChromecastService.getInstance(context).isConnected());

        // AUTO takes the mode from the settings, HARDWARE_PLUS is full, SOFTWARE is disabled, others
        // automatic
        HwDecodingMode hwDecoding;
        switch (codec) {
            case AUTO:
                hwDecoding = AppSettings.getInstance(context).getHwDecodingMode();
                break;

            case HARDWARE_PLUS:
                hwDecoding = HwDecodingMode.FULL;
                break;

            case SOFTWARE:
                hwDecoding = HwDecodingMode.DISABLED;
                break;

            default:
                hwDecoding = HwDecodingMode.AUTOMATIC;
                break;
        }

        // Modes other than DISABLED, FULL and DECODING leave the decoder setting untouched.
        if (hwDecoding == HwDecodingMode.DISABLED) {
            setHWDecoderEnabled(false, false);

        } else if (hwDecoding == HwDecodingMode.FULL || hwDecoding == HwDecodingMode.DECODING) {
            setHWDecoderEnabled(true, true);

            if (hwDecoding == HwDecodingMode.DECODING) {
                // DECODING keeps hardware decoding but turns off direct rendering for the
                // MediaCodec and OMX decoders.
                addOption(":no-mediacodec-dr");
                addOption(":no-omxil-dr");
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Passthrough defaults to true, and the quality to "2", when the preferences hold no
        // value.
        boolean passthrough = prefs.getBoolean("casting_passthrough", true);

        addOption(":sout-chromecast-audio-passthrough=" + passthrough);

        String castingQuality = prefs.getString("casting_quality", "2");
        addOption(":sout-chromecast-conversion-quality=" + castingQuality);

        // Any mode but DISABLED counts as enabled, AUTOMATIC included.
        hwDecodingEnabled = hwDecoding != HwDecodingMode.DISABLED;
    }

    public boolean isHwDecodingEnabled() {
        return hwDecodingEnabled;
    }


    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IptvMedia))
            return false;

        IptvMedia another = (IptvMedia) obj;
        return getUri().equals(another.getUri())
                && hwDecodingEnabled == another.hwDecodingEnabled;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal URIs and flags give equal sums, so a URI hash h with
        // hardware decoding on gives h + 1.
        return getUri().hashCode() + (hwDecodingEnabled ? 1 : 0);
    }
}
