/* Stand-in for Google's Cast SDK (not served by any registry here): builds the CastOptions that CastContext reads. */
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List getAdditionalSessionProviders(Context context);
}
