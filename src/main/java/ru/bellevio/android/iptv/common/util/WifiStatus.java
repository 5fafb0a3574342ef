/*
 * Reports whether Wi-Fi is both switched on and holding an IP address.
 */
package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

@SuppressWarnings("WeakerAccess")
public class WifiStatus {

    private final WifiManager wifiManager;

    public WifiStatus(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isWifiConnected() {
        if (!wifiManager.isWifiEnabled()) {
            return false;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        // An address of 0 means none is assigned, for example when Wi-Fi is on but not joined to a
        // network.
        return info != null && info.getIpAddress() != 0;
    }
}
