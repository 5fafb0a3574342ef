package ru.bellevio.android.iptv.common.chromecast;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test stand-in: the device has Google Play services, as a phone that casts does. */
@Implements(GooglePlayServicesUtilLight.class)
public class PlayServicesPresent {
    @Implementation
    public static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        // 0 is the success code, returned whatever minimum version is asked for.
        return 0;
    }
}
