package ru.net.dalsavik.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import free.load.dimon.tv.AppHost;

/**
 * The app as it starts: the launcher screen, past its no-Wi-Fi warning, loads the built-in playlist, served from this machine
 * over TLS (tv.example resolves here in the tests), shows its channels and imports their guide.
 * The screen's texts are printed and a screenshot is written to target/start.png; its first
 * channel then plays in the player screen (target/player.png), and its current programme from the
 * archive through the player's guide.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private HttpsServer server;
    /**
     * The server's handler threads add to this list while the test thread reads it, so it is a
     * copy-on-write list. Each entry is the request URI as received, path plus query, such as
     * /sample/news.ts?utc=3600.
     */
    private final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Before
    public void serve() throws Exception {
        // Port 443 is used so that https URLs without a port reach this server. A backlog of 0
        // takes the system default.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(AppHost.tls()));
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            String path = exchange.getRequestURI().getPath();
            // The playlist path maps to playlist.m3u. Any other path loses its /sample/ part, so
            // /sample/guide.xml reads guide.xml. Any other name is looked up under the sample
            // folder as it stands and usually ends in 404.
            String name = path.equals("/playlist/FREE/TV") ? "playlist.m3u" : path.replace("/sample/", "");
            File file = new File("src/test/resources/sample", name);
            // A missing file or a directory gets 404, with -1 meaning no body.
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            // Only the guide is rewritten, so its times follow the clock at the moment of each
            // request, not when the test started.
            if (name.equals("guide.xml")) body = nowInGuide(new String(body, StandardCharsets.UTF_8));
            // The length must be taken after the rewrite, since the replaced times differ in
            // length from their placeholders.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** The guide's times are written relative to the start of the current local hour, in hours. */
    private static byte[] nowInGuide(String guide) {
        // The Z pattern appends the local zone offset, such as +0300, to each time.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z");
        long hour = 3600000L, now = currentHour();
        // Five placeholders are replaced, each by the hour start plus h hours. For h = -1 the key
        // is NOW-1, with the minus taken from h itself. For h = 0 it is NOW+0, and for h = 2 it is
        // NOW+2.
        for (int h = -2; h <= 2; h++) {
            String key = h < 0 ? "NOW" + h : "NOW+" + h;
            guide = guide.replace(key, format.format(new Date(now + h * hour)));
        }
        return guide.getBytes(StandardCharsets.UTF_8);
    }

    /** Local, so that it falls on today's page of the guide in zones a half hour off UTC too. */
    private static long currentHour() {
        java.util.Calendar now = java.util.Calendar.getInstance();
        // Zeroing minute, second and millisecond in the local calendar keeps the hour. A clock at
        // 14:37:12.500 becomes 14:00:00.000.
        for (int field : new int[]{java.util.Calendar.MINUTE, java.util.Calendar.SECOND, java.util.Calendar.MILLISECOND}) now.set(field, 0);
        return now.getTimeInMillis();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once and frees port 443 for the next test's serve.
        server.stop(0);
    }

    @Test
    public void launcherShowsTheSampleChannels() throws Exception {
        AppHost.start();
        ChannelsActivity activity = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        // The host has no Wi-Fi connection: the launcher warns, and Continue closes the warning.
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("NoWifiDialogFragment")).getDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        List<String> texts = new ArrayList<>();
        // The loop polls for up to 30 seconds. Each round sleeps, runs queued main-thread work and
        // rereads every text on screen. It stops once the guide's programme title appears, which
        // comes after the channels.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();
            // Clearing each round leaves only the latest screen's texts, so stale ones cannot
            // satisfy the check.
            texts.clear();
            AppHost.collectTexts(activity.getWindow().getDecorView(), texts);
            if (texts.toString().contains("Morning news")) break;
        }
        // The texts are printed even after a timeout, so a failing assertion below can be read
        // against them.
        System.out.println("Screen: " + texts);
        View root = activity.getWindow().getDecorView();
        // The bitmap is sized to the laid-out decor view and drawn under the class's native
        // graphics mode, so the PNG holds rendered pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Channel rows carry their number, as in 1. News 24. On failure the message shows the
        // whole screen.
        assertTrue(texts.toString(), texts.containsAll(List.of("1. News 24", "2. Films", "3. Cartoons", "Morning news")));

        // A tapped channel plays in the player screen, with its controls (target/player.png).
        ru.bellevio.android.iptv.common.player.PlayerTest.bindPlaybackService(activity);
        // The matched text view may not handle clicks itself, so the test climbs parents until it
        // reaches one with a click listener, which is the row.
        View row = AppHost.findText(root, "1. News 24");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        // Robolectric records the intent that the click started instead of launching it, so the
        // player activity is built from that intent.
        ru.bellevio.android.iptv.common.player.VideoActivity player = Robolectric.buildActivity(
                ru.bellevio.android.iptv.common.player.VideoActivity.class,
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        // Playback gets up to 150 rounds of 100 ms, that is 15 seconds.
        for (int i = 0; i < 150 && !ru.bellevio.android.iptv.common.player.PlayerTest.playing(player); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(player.playbackService.getPlayer().isPlaying());
        View screen = player.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/player.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The player's guide plays the current programme from its start, from the archive.
        ru.bellevio.android.iptv.common.player.PlayerTest.chooseFromMenu(player, free.load.dimon.tv.R.id.menu_schedule);
        View programme = null;
        // The guide panel gets up to 100 rounds of 100 ms to show the programme.
        for (int i = 0; i < 100 && programme == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            programme = AppHost.findText(player.getWindow().getDecorView(), "Morning news");
        }
        while (!programme.hasOnClickListeners()) programme = (View) programme.getParent();
        // The click opens a details dialog as a child fragment of the schedule panel, not of the
        // activity.
        programme.performClick();
        ShadowLooper.idleMainLooper();
        androidx.fragment.app.DialogFragment details = null;
        // The last DialogFragment among the panel's children is kept. If none was shown, details
        // stays null and the next step throws NullPointerException.
        for (androidx.fragment.app.Fragment f : player.getSupportFragmentManager().findFragmentById(
                free.load.dimon.tv.R.id.schedule_panel).getChildFragmentManager().getFragments()) {
            if (f instanceof androidx.fragment.app.DialogFragment) details = (androidx.fragment.app.DialogFragment) f;
        }
        details.getDialog().findViewById(free.load.dimon.tv.R.id.schedule_play).performClick();
        // The expected request is the start of the current hour in seconds: currentHour() in
        // milliseconds divided by 1000. For example, 3600000 ms would give utc=3600.
        String archive = "/sample/news.ts?utc=" + currentHour() / 1000;
        for (int i = 0; i < 100 && !requests.contains(archive); i++) {
            ru.bellevio.android.iptv.common.player.PlayerTest.playing(player);
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // The message lists every recorded request, so a wrong utc value is visible.
        assertTrue(requests.toString(), requests.contains(archive));

        // The navigation lists Favourites, All and the categories; a category opens its screen.
        android.view.Menu menu = ((com.google.android.material.navigation.NavigationView)
                activity.findViewById(free.load.dimon.tv.R.id.navigation)).getMenu();
        List<String> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) groups.add(menu.getItem(i).getTitle().toString());
        assertEquals(List.of("Favourites", "All channels", "News", "Films", "Kids"), groups);
        // This runs the item with id 3 as if it were chosen. The intent it starts is read back
        // from the shadow instead of being launched.
        menu.performIdentifierAction(3, 0);
        android.content.Intent opened = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), opened.getComponent().getClassName());
        // The filter extra is JSON, parsed back with CategoryFilter.fromJson to read its category.
        assertEquals("Films", ru.bellevio.android.iptv.common.filter.CategoryFilter
                .fromJson(opened.getStringExtra("filter")).getCategory());
    }
}
