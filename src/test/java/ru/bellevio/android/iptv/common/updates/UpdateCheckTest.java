package ru.bellevio.android.iptv.common.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import free.load.dimon.tv.AppHost;

/**
 * The update check against the update server over TLS (its host points at this machine in the
 * tests' hosts file): a newer version code downloads the package, an older one downloads nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private final Context context = AppHost.start();
    /**
     * Written by the server's handler threads and read by the test thread, hence a concurrent
     * list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Version code put into the served config; volatile because the handler thread reads what the
     * test thread sets.
     */
    private volatile int offered;

    private void check() throws InterruptedException {
        // Clearing the preferences makes config_last_modified absent again, so the wait loop below
        // ends only once this check has written it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        UpdateManager.checkForUpdates(context);
        Intent started = shadowOf((Application) context).getNextStartedService();
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
        // The started service's intent is run through create and startCommand here, since
        // Robolectric does not run a started service by itself.
        Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);
        // Polls at most 100 times, 100 ms apart, which is about 10 seconds; a timeout does not
        // fail here, the assertions that follow do.
        for (int i = 0; i < 100 && PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("config_last_modified", -1) == -1; i++) {
            Thread.sleep(100);
        }
        // Leaves time for a package request that follows the config to reach the server.
        Thread.sleep(500);
    }

    @Test
    public void aNewerVersionIsDownloadedAndAnOlderOneIsNot() throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(AppHost.tls()));
        server.createContext("/update/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            String pkg = context.getPackageName();
            // For offered 2 the config lines are <pkg>.enabled=true, <pkg>.version_code=2 and
            // <pkg>.apk_url=app.apk; the relative apk_url is why the expected download path is
            // /update/app.apk.
            byte[] body = exchange.getRequestURI().getPath().endsWith("config.txt")
                    ? (pkg + ".enabled=true\n" + pkg + ".version_code=" + offered + "\n" + pkg + ".apk_url=app.apk\n")
                    .getBytes(StandardCharsets.UTF_8)
                    : new byte[]{'P', 'K'};
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            offered = 2;
            check();
            assertTrue(requests.toString(), requests.contains("/update/app.apk"));

            requests.clear();
            // Also removes a stored config file from the app's files, so the second check does not
            // start from one.
            context.getFileStreamPath("config").delete();
            offered = 1;
            check();
            // With 1 offered, only the config may be fetched: the list must equal exactly that one
            // path.
            assertEquals(List.of("/update/config.txt"), requests);
        } finally {
            server.stop(0);
        }
    }
}
