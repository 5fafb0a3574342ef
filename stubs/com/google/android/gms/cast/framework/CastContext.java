/* Stand-in for Google's Cast SDK (not served by any registry here): the process-wide entry, set up from the OptionsProvider named in the manifest. */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class CastContext {
    private static CastContext instance;

    private final CastOptions options;
    private final SessionManager sessionManager = new SessionManager();

    private CastContext(CastOptions options) {
        this.options = options;
    }

    /**
     * Any thread may call this, as it is only synchronized, whereas the Cast SDK's
     * getSharedInstance throws IllegalStateException when not called on the main thread.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle meta = info.metaData;
                String name = meta == null ? null
                        : meta.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
                if (name == null) throw new IllegalStateException("No OptionsProvider in the manifest");
                OptionsProvider provider = (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
                instance = new CastContext(provider.getCastOptions(context.getApplicationContext()));
            } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public SessionManager getSessionManager() { return sessionManager; }

    public CastOptions getCastOptions() { return options; }
}
