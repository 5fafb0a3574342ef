/*
 * Holds mutable per-video playback choices. These are two codecs, one for local playback and one
 * for Chromecast, plus aspect ratio, scale and the audio and subtitle track numbers. writeToBundle
 * saves each one as an int under a fixed key, storing enums by their code. The nested enums turn
 * codes back into constants with fromCode, which returns null for an unknown code. AspectRatio
 * also resolves a user-facing label from string resources.
 */
package ru.bellevio.android.iptv.common.player.playback;

import android.content.Context;
import android.os.Bundle;

import free.load.dimon.tv.R;

/**
 * Stores current video settings.
 */
public class VideoSettings {

    /**
     * Codec for local playback. writeToBundle calls getCode on it, so it must be non-null by then.
     */
    private Codec codec;
    /**
     * Codec for the Chromecast stream, kept separately from the local one and also dereferenced by
     * writeToBundle.
     */
    private Codec chromecastCodec;
    private AspectRatio aspectRatio;
    private int scale;
    private int audioTrack;
    private int subtitlesTrack;

    /**
     * @param codec Codec
     * @param chromecastCodec Codec for Chromecast stream.
     * @param aspectRatio Aspect ratio.
     * @param scale Scale.
     * @param audioTrack Audio track.
     * @param subtitlesTrack Subtitles track.
     */
    public VideoSettings(final Codec codec, final Codec chromecastCodec,
                         final AspectRatio aspectRatio,
                         final int scale, final int audioTrack, final int subtitlesTrack) {
        this.codec = codec;
        this.chromecastCodec = chromecastCodec;
        this.aspectRatio = aspectRatio;
        this.scale = scale;
        this.audioTrack = audioTrack;
        this.subtitlesTrack = subtitlesTrack;
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    /**
     * true selects the Chromecast codec and false the local one. Changing one never affects the
     * other.
     */
    public Codec getCodec(final boolean isChromecast) {
        return isChromecast ? chromecastCodec : codec;
    }

    public int getScale() {
        return scale;
    }

    public int getSubtitlesTrack() {
        return subtitlesTrack;
    }

    public void setAspectRatio(final AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setAudioTrack(final int audioTrack) {
        this.audioTrack = audioTrack;
    }

    /**
     * Same boolean switch as getCodec. Only the selected slot is overwritten.
     */
    public void setCodec(final Codec codec, final boolean isChromecast) {
        if (isChromecast) {
            this.chromecastCodec = codec;
        } else {
            this.codec = codec;
        }
    }

    public void setScale(final int scale) {
        this.scale = scale;
    }

    public void setSubtitlesTrack(final int subtitlesTrack) {
        this.subtitlesTrack = subtitlesTrack;
    }

    /**
     * Writes into the given bundle and returns that same bundle so calls can chain. Enums are
     * stored as their codes, not their ordinals. A null codec or aspect ratio throws
     * NullPointerException here.
     */
    Bundle writeToBundle(final Bundle bundle) {
        bundle.putInt("codec", codec.getCode());
        bundle.putInt("chromecast_codec", chromecastCodec.getCode());
        bundle.putInt("aspect_ratio", aspectRatio.getCode());
        bundle.putInt("scale", scale);
        bundle.putInt("audio_track", audioTrack);
        bundle.putInt("subtitles_track", subtitlesTrack);

        return bundle;
    }

    public enum Codec {

        AUTO(0),
        HARDWARE(1),
        HARDWARE_PLUS(2),
        SOFTWARE(3);
        /**
         * Code persisted in bundles. Each constant's code currently matches its ordinal.
         */
        private int code;

        Codec(final int code) {
            this.code = code;
        }

        /**
         * Linear scan over the constants. For example, fromCode(2) returns HARDWARE_PLUS and
         * fromCode(7) returns null, so callers must handle null.
         */
        public static Codec fromCode(final int code) {
            for (int i = 0; i < Codec.values().length; i++) {
                if (Codec.values()[i].code == code) {
                    return Codec.values()[i];
                }
            }

            return null;
        }

        public int getCode() {
            return code;
        }
    }

    public enum AspectRatio {

        BEST_FIT(0, R.string.aspect_ratio_best_fit),
        SURFACE_16_9(1, R.string.aspect_ratio_16_9),
        SURFACE_4_3(2, R.string.aspect_ratio_4_3),
        CROP(3, R.string.aspect_ratio_crop);
        private int code;
        /**
         * String resource id of the name shown to the user, read by getLabel.
         */
        private int labelId;

        AspectRatio(final int code, final int labelId) {
            this.code = code;
            this.labelId = labelId;
        }

        /**
         * Same lookup as Codec.fromCode. fromCode(3) gives CROP, and any code outside 0..3 gives
         * null.
         */
        public static AspectRatio fromCode(final int code) {
            for (int i = 0; i < AspectRatio.values().length; i++) {
                if (AspectRatio.values()[i].code == code) {
                    return AspectRatio.values()[i];
                }
            }

            return null;
        }

        /**
         * Looks the label up through the given context, so it follows that context's resources and
         * locale.
         */
        public String getLabel(final Context context) {
            return context.getString(labelId);
        }

        public int getCode() {
            return code;
        }
    }
}
