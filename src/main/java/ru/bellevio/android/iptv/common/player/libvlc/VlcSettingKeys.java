/*
 * Holds the preference keys whose change makes LibVlcHolder release and rebuild LibVLC; the set
 * contains only "network_caching".
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class VlcSettingKeys {

    public final static int VERSION_CODE = 0;

    private static Set restartKeys;

    static {
        restartKeys = new HashSet<>(Arrays.asList(new String[]{"network_caching"}));
    }

    public static Set getRestartKeys() {
        return restartKeys;
    }
}
