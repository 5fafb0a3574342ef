package free.load.dimon.tv;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.RuntimeEnvironment;

/**
 * The app in Robolectric as a device starts it: the manifest's content providers are attached
 * when the process starts (Robolectric attaches them only when first asked for), in the process
 * named after the package.
 */
public final class AppHost {
    private AppHost() { }

    public static Context start() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric leaves the process name out once the application has meta-data; WorkManager
        // schedules only in the process of that name.
        context.getApplicationInfo().processName = context.getPackageName();
        try {
            for (ProviderInfo provider : context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                context.getContentResolver().acquireContentProviderClient(provider.authority).close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return context;
    }
}
