package free.load.dimon.tv;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.loader.ImportService;
import ru.bellevio.android.iptv.common.updates.UpdateConfig;

/**
 * The app in Robolectric as a device starts it: the manifest's content providers are attached
 * when the process starts (Robolectric attaches them only when first asked for), in the process
 * named after the package; the texts that its screens show, and a PIN typed into its PIN dialog.
 */
public final class AppHost {
    /**
     * Only static helpers; no instances.
     */
    private AppHost() { }

    /**
     * TLS for the tests' servers on this machine, whose certificate names the hosts that point here;
     * the app's connections trust it.
     */
    public static SSLContext tls() throws Exception {
        // The keystore is made once and then reused. The same file serves later runs until it is
        // deleted.
        File keystore = new File("target/test-tls.p12");
        if (!keystore.exists()) {
            // Uses keytool from the running JDK. The SAN must name every host the tests connect
            // to, and the passwords must match the ones used to load the store below.
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "tv", "-dname", "CN=tv.example",
                    "-ext", "SAN=dns:tv.example,dns:update-server.example", "-validity", "3650", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", "sample", "-keypass", "sample")
                    .inheritIO().start();
            // A keytool failure stops here instead of failing later at load.
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, "sample".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "sample".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The store also serves as the trust store, so its own self-signed certificate is
        // accepted.
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // This sets the default for every later HttpsURLConnection in the JVM, not only for the
        // returned context.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return tls;
    }

    public static Context start() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric leaves the process name out once the application has meta-data; WorkManager
        // schedules only in the process of that name.
        context.getApplicationInfo().processName = context.getPackageName();
        // A new process: the import service, the update settings and the cast service of an earlier
        // test hold that test's providers, preferences and Play services.
        try {
            // Clears the static "instance" field of each class. A renamed field throws
            // IllegalStateException here.
            java.lang.reflect.Field castService = ChromecastService.class.getDeclaredField("instance");
            castService.setAccessible(true);
            castService.set(null, null);
            java.lang.reflect.Field importService = ImportService.class.getDeclaredField("instance");
            importService.setAccessible(true);
            importService.set(null, null);
            java.lang.reflect.Field updateConfig = UpdateConfig.class.getDeclaredField("instance");
            updateConfig.setAccessible(true);
            updateConfig.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        try {
            for (ProviderInfo provider : context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                // Acquiring and closing each client forces the provider to attach now.
                context.getContentResolver().acquireContentProviderClient(provider.authority).close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return context;
    }

    /** Adds the non-empty texts that a view and its children show. */
    public static void collectTexts(View view, List<String> texts) {
        // isShown also checks the ancestors, so texts inside hidden groups are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The first text view under a view that shows the text, or null. */
    public static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Types a PIN into the PIN dialog on screen (and its repeat, for a new PIN) and confirms it. */
    public static void enterPin(String... pin) {
        // This must be an appcompat AlertDialog; any other dialog throws ClassCastException.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new java.util.ArrayList<>();
        editTexts(dialog.getWindow().getDecorView(), fields);
        // pin[i] goes into the i-th EditText in tree order. More PINs than fields throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < pin.length; i++) fields.get(i).setText(pin[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    private static void editTexts(View view, List<EditText> fields) {
        if (view instanceof EditText) fields.add((EditText) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            editTexts(((ViewGroup) view).getChildAt(i), fields);
        }
    }
}
