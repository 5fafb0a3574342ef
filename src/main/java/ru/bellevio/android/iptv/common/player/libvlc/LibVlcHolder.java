/*
 * Keeps one process-wide LibVLC instance, built lazily from the default shared preferences.
 * getInstance creates it on first use and stores the application context for later rebuilds. It
 * also registers a preference listener that releases and rebuilds the instance when a key from
 * VlcSettingKeys.getRestartKeys changes. Every access goes through the class lock, the listener
 * included, so a rebuild cannot interleave with withLibVlc or release.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import java.util.ArrayList;

import org.videolan.libvlc.Dialog;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.util.VLCUtil;
import org.videolan.libvlc.util.VLCUtil.MachineSpecs;

public class LibVlcHolder {

    @Nullable
    private static LibVLC libVlc;
    /**
     * Captured by getInstance and read by createLibVlc, so getInstance must run before any
     * rebuild.
     */
    private static Context appContext;

    private static void createLibVlc() {

        final Context context = appContext;
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<String> args = new ArrayList<>();

        //noinspection ConstantConditions,PointlessBooleanExpression
        args.add(pref.getBoolean(
                "enable_time_stretching_audio", Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                ? "--audio-time-stretch" : "--no-audio-time-stretch");

        args.add("--avcodec-skiploopfilter");
        // Loop-filter skip level. A negative preference picks a CPU-based default, values above 4
        // become 3, and an unparsable value leaves -1. With no machine specs, a negative value
        // passes through unchanged. E.g. the default "-1" on a 4-core 1500 MHz device gives 1, and
        // an ARMv6-only or MIPS device gives 4.
        int opt = -1;
        try {
            final int skiploopfilter = Integer.parseInt(pref.getString("deblocking", "-1"));
            opt = skiploopfilter;
            if (skiploopfilter < 0) {
                /* Set some reasonable defaults for the skiploopfilter option (mainly CPU-related) */
                MachineSpecs m = VLCUtil.getMachineSpecs();
                if (m != null) {
                    if ((m.hasArmV6 && !m.hasArmV7) || m.hasMips)
                        opt = 4;
                    else if (m.frequency >= 1200 && m.processors > 2)
                        opt = 1;
                    else if (m.bogoMIPS >= 1200 && m.processors > 2) {
                        opt = 1;
                    } else
                        opt = 3;
                }
            } else if (skiploopfilter > 4) {
                opt = 3;
            }
        } catch (NumberFormatException ignored) {
        }
        args.add("" + opt);

        final boolean frameSkip = pref.getBoolean("enable_frame_skip", false);
        args.add("--avcodec-skip-frame");
        args.add(frameSkip ? "2" : "0");
        args.add("--avcodec-skip-idct");
        args.add(frameSkip ? "2" : "0");
        args.add("--subsdec-encoding");
        args.add(pref.getString("subtitle_text_encoding", ""));

        args.add("--stats");

            // Caching is clamped to 0..60000 ms and only passed when positive. So "90000" becomes
            // 60000, while "0", an empty string or a non-number add no option.
            String networkCaching = pref.getString("network_caching", "0");
            try {
                if (networkCaching.length() > 0) {
                    int value = Integer.parseInt(networkCaching);
                    if (value > 60000) value = 60000;
                    else if (value < 0) value = 0;
                    if (value > 0) {
                        args.add("--network-caching=" + value);
                    }
                }
            } catch (NumberFormatException nfe) {
            }

        String chroma = pref.getString("chroma_format", "RV16");
        if (chroma.equals("YV12")) chroma = "";
        args.add("--android-display-chroma");
        args.add(chroma);

        args.add("--audio-resampler");
        MachineSpecs m = VLCUtil.getMachineSpecs();
        // Devices reported as single-core get the "ugly" resampler; unknown specs or two or more
        // cores get soxr.
        if (m != null && m.processors < 2) args.add("ugly");
        else args.add("soxr");

        // Before Lollipop no session id is generated, and 0 is passed.
        int sessionId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .generateAudioSessionId() : 0;
        args.add("--audiotrack-session-id=" + sessionId);

        // Only 1 or 0 add a --vout option; the default -1 or any other number adds none.
        final int openGl = Integer.parseInt(pref.getString("opengl", "-1"));
        if (openGl == 1)
            args.add("--vout=gles2,none");
        else if (openGl == 0)
            args.add("--vout=android_display,none");

        if (pref.getBoolean("enable_verbose_mode", true))
            args.add("-vv");
        else
            args.add("-v");

        args.add(pref.getBoolean("casting_passthrough", false)
                ? "--sout-chromecast-audio-passthrough" : "--no-sout-chromecast-audio-passthrough");
        args.add("--sout-chromecast-conversion-quality=" + pref.getString("chromecast_transcoding_quality", "2"));
        args.add("--sout-keep");
        libVlc = new LibVLC(context, args);
    }

    public synchronized static LibVLC getInstance(Context context) {
        if (libVlc == null) {
            //noinspection ConstantConditions
            appContext = context.getApplicationContext();
            createLibVlc();

            // Edits to a restart key, e.g. network_caching, rebuild the instance under the class
            // lock. Other keys only take effect the next time the instance is created.
            PreferenceManager.getDefaultSharedPreferences(context)
                .registerOnSharedPreferenceChangeListener((preferences, key) -> {if (VlcSettingKeys.getRestartKeys().contains(key)) {
                                synchronized (LibVlcHolder.class) {
                                    // Recreate LibVlc.
                                    release();
                                    createLibVlc();
                                }
                            }});
        }

        return libVlc;
    }

    /**
     * Runs the consumer while holding the class lock, so the instance cannot be released mid-call.
     * Does nothing when no instance exists.
     */
    public synchronized static void withLibVlc(@NonNull Consumer<LibVLC> consumer) {
        if (libVlc != null) {
            consumer.accept(libVlc);
        }
    }

    public synchronized static void release() {
        if (libVlc != null) {
            // Dialog callbacks are detached before release. The field is then nulled, so the next
            // getInstance builds a fresh instance.
            Dialog.setCallbacks(libVlc, null);
            libVlc.release();
            libVlc = null;
        }
    }
}
