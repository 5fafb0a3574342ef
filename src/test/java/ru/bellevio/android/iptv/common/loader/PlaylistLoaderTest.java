/*
 * Serves a playlist, an XMLTV guide and a stream from a local HTTP server. Playlists are loaded
 * through the repository and PlaylistLoader, and the tests check the stored channels, the imported
 * guide, the schedule screen, archive playback and the error texts. The handler records every
 * request URI so tests can wait for particular stream requests. The guideServed latch lets a test
 * hold the guide response until it has seen the screen without it. Guide times are computed per
 * request around the current time, so the assertions use relative windows.
 */
package ru.bellevio.android.iptv.common.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.epg.cache.EpgCache;
import app.stream.type.StreamType;
import app.stream.type.StreamUrl;
import epg.ChannelData;
import epg.Program;
import free.load.dimon.tv.AppHost;
import free.load.dimon.tv.R;
import ru.bellevio.android.iptv.common.PlaybackController;
import ru.bellevio.android.iptv.common.player.PlayerTest;
import ru.bellevio.android.iptv.common.player.VideoActivity;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.provider.PlaylistRepository;
import ru.bellevio.android.iptv.common.provider.ProviderContract;
import ru.bellevio.android.tvg.provider.TvgContract;
import ru.net.dalsavik.tv.ScheduleActivity;

/**
 * A playlist saved as a recent one, downloaded from a server on this machine and stored; its TV
 * guide imported in the background and shown by a schedule screen opened before it arrived, whose
 * programme details play the archive; and
 * the messages of the loads that fail.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {
    private final Context context = AppHost.start();
    private HttpServer server;
    private String base;
    /**
     * Starts at zero so the guide is served at once; the schedule test swaps in a latch of one to
     * hold it back.
     */
    private CountDownLatch guideServed = new CountDownLatch(0);
    /**
     * Written by server threads while tests poll it, hence the copy-on-write list.
     */
    private final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Before
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestURI().toString());
        // Truncated to whole seconds, as the XMLTV time format has none smaller: 1234567 ms
        // becomes 1234000, so the stored start is exactly this value minus 600,000.
        long now = System.currentTimeMillis() / 1000 * 1000;
        String body;
        if (path.equals("/p.m3u")) {
            // The playlist names the guide URL and gives One append-style catchup with a utc
            // parameter, which the archive requests in the schedule test must match.
            body = "#EXTM3U url-tvg=\"" + base + "/guide.xml\"\n"
                    + "#EXTINF:-1 tvg-id=\"one\" group-title=\"News\" catchup=\"append\" catchup-days=\"3\" catchup-source=\"utc=${start}\",One\n" + base + "/one.ts\n"
                    + "#EXTINF:-1 group-title=\"Films\",Two\n" + base + "/two.ts\n";
        } else if (path.equals("/guide.xml")) {
            try {
                // Blocks this server thread up to 20 seconds while a test holds the latch; after
                // the timeout the guide is served anyway.
                guideServed.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // One programme from ten minutes before to ten minutes after the request, so it is
            // current while the test reads it.
            body = "<tv><channel id=\"one\"><display-name>One</display-name></channel>"
                    + "<programme start=\"" + xmltv(now - 600000) + "\" stop=\"" + xmltv(now + 600000)
                    + "\" channel=\"one\"><title>Now on One</title><category>Talk</category></programme></tv>";
        } else if (path.equals("/one.ts")) {
            body = "stream";
        } else if (path.equals("/page")) {
            body = "<html><body>Welcome</body></html>";
        } else {
            // Any other path, /missing.m3u included, gets a 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String xmltv(long time) {
        // Formats in the default time zone with its offset, the form the guide's start and stop
        // use.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMddHHmmss Z");
        return format.format(new java.util.Date(time));
    }

    private Playlist save(String url) throws InterruptedException {
        AtomicReference<Playlist> saved = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // The 2 matches the two playlists recentPlaylistsKeepTheLimit expects to remain; the latch
        // turns the async save into a blocking call limited to 10 seconds.
        PlaylistRepository.getInstance(context).saveRecentPlaylistAsync(
                Playlist.builder().setName(url).setEpgSource(new StreamUrl(StreamType.AUTODETECT, null, -1)),
                2, playlist -> {
                    saved.set(playlist);
                    done.countDown();
                });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return saved.get();
    }

    private LoaderResult load(String url) throws InterruptedException {
        PlaylistLoader loader = new PlaylistLoader(context, null, save(url));
        loader.setForceReload(true);
        // loadInBackground is called directly on the test thread, with no loader manager involved.
        return (LoaderResult) loader.loadInBackground();
    }

    @Test
    public void playlistIsStoredAndItsGuideImported() throws Exception {
        Playlist playlist = save(base + "/p.m3u");
        assertEquals(base + "/p.m3u", PlaylistRepository.getInstance(context).getLastPlaylistUrl());
        PlaylistLoader loader = new PlaylistLoader(context, null, playlist);
        LoaderResult result = (LoaderResult) loader.loadInBackground();
        assertNull(result.getError());
        long playlistId = ((PlaylistLoader.LoadResult) result.getResult()).getPlaylistId();

        List<String> rows = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(ProviderContract.getUris().getChannelsUri(),
                new String[]{"number", "name", "category", "url"}, "playlist_id=?",
                new String[]{String.valueOf(playlistId)}, "number")) {
            while (c.moveToNext()) {
                rows.add(c.getInt(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
            }
        }
        // Channels are numbered in playlist order and take their category from group-title.
        assertEquals(List.of("1 One News " + base + "/one.ts", "2 Two Films " + base + "/two.ts"), rows);

        long deadline = System.currentTimeMillis() + 20000;
        Pair<Program, Program> programs = null;
        ChannelData one = new ChannelData("One", "one", null, 0);
        // The guide import runs in the background, so the cache is polled every 200 ms for up to
        // 20 seconds until it has a pair for One.
        while (programs == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(200);
            programs = EpgCache.getInstance(context).getProgramsAt(List.of(one), System.currentTimeMillis()).get(one);
        }
        assertNotNull("guide not imported", programs);
        assertEquals("Now on One", programs.first.getTitle());
    }

    @Test
    public void scheduleShowsTheGuideOnceImportedWithDetailsThatPlayTheArchive() throws Exception {
        guideServed = new CountDownLatch(1);
        Playlist playlist = save(base + "/p.m3u");
        // The channel screen that opens the schedule has made the playlist the current one.
        PlaybackController.getInstance().setPlaylist(playlist);
        PlaylistLoader loader = new PlaylistLoader(context, null, playlist);
        long playlistId = ((PlaylistLoader.LoadResult) ((LoaderResult) loader.loadInBackground()).getResult()).getPlaylistId();
        long channelId;
        try (Cursor c = context.getContentResolver().query(ProviderContract.getUris().getChannelsUri(),
                new String[]{"_id"}, "name=?", new String[]{"One"}, null)) {
            assertTrue(c.moveToFirst());
            channelId = c.getLong(0);
        }
        Intent intent = new Intent(context, ScheduleActivity.class).putExtra(Intent.EXTRA_TITLE, "one")
                .putExtra("playlist_id", playlistId).putExtra("_id", channelId);
        Activity schedule = Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();
        // Ten tries, about two seconds, with the guide still held back: the schedule must show its
        // empty text.
        assertTrue(texts(schedule, 10).contains(context.getString(R.string.no_schedule)));
        guideServed.countDown();
        // Releases the guide; up to 100 tries of 200 ms wait for the import to reach the open
        // screen.
        assertTrue(texts(schedule, 100).contains("Now on One"));

        // A row opens the programme's details.
        View row = AppHost.findText(schedule.getWindow().getDecorView(), "Now on One");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        // The text view has no listener itself, so the loop above climbed to the ancestor that has
        // one.
        row.performClick();
        ShadowLooper.idleMainLooper();
        // The details dialog can sit in a child fragment manager, hence the recursive search.
        DialogFragment details = dialog(((FragmentActivity) schedule).getSupportFragmentManager());
        List<String> shown = new ArrayList<>();
        AppHost.collectTexts(details.getDialog().getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.containsAll(List.of("Now on One", "Talk")));

        // Its play button opens the player on the archive from the programme's start.
        details.getDialog().findViewById(R.id.schedule_play).performClick();
        Intent started = shadowOf(schedule).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        Program archived = PlaybackRequest.fromIntent(started, context).getCommand().getCatchupOptions().getProgram();
        assertEquals("Now on One", archived.getTitle());
        long ago = System.currentTimeMillis() - archived.getStartTime();
        // The programme started 600,000 ms before the server's truncated time; the upper bound
        // leaves 60,000 ms for time spent in the test.
        assertTrue(String.valueOf(ago), ago >= 600000 && ago < 660000);

        // The player asks for the archive from the programme's start, in the append form.
        PlayerTest.bindPlaybackService(context);
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, started).setup().get();
        // Append catchup adds the playlist's utc parameter with the start in seconds.
        String archive = "/one.ts?utc=" + archived.getStartTime() / 1000;
        // Polls up to 100 times 100 ms until the archive was requested and the player reports
        // playing.
        for (int i = 0; i < 100 && !(requests.contains(archive) && player.playbackService.getPlayer().isPlaying()); i++) {
            PlayerTest.playing(player);
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(requests.toString(), requests.contains(archive));

        // A seek reopens the archive a minute on.
        String later = "/one.ts?utc=" + (archived.getStartTime() / 1000 + 60);
        // A position of 60,000 ms is one minute, so the reopened request's utc is 60 seconds
        // later.
        player.playbackService.setPosition(60000);
        for (int i = 0; i < 100 && !requests.contains(later); i++) {
            PlayerTest.playing(player);
            Thread.sleep(100);
            // Advances the main looper clock by 100 ms each round so tasks posted with a delay
            // come due.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(requests.toString(), requests.contains(later));

        // The player's guide panel lists the channel's programmes.
        PlayerTest.chooseFromMenu(player, R.id.menu_schedule);
        assertTrue(texts(player, 100).contains("Now on One"));
    }

    private static List<String> texts(Activity activity, int tries) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        // Stops once the programme title shows; otherwise it returns the texts of the last try, so
        // callers can check for other texts after the full wait.
        for (int i = 0; i < tries && !texts.contains("Now on One"); i++) {
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();
            texts.clear();
            AppHost.collectTexts(activity.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static DialogFragment dialog(FragmentManager manager) {
        // Depth-first: a fragment's own children are searched before its next sibling, and null
        // means no dialog fragment anywhere.
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof DialogFragment) return (DialogFragment) fragment;
            DialogFragment child = dialog(fragment.getChildFragmentManager());
            if (child != null) return child;
        }
        return null;
    }

    @Test
    public void failedLoadsSayWhy() throws Exception {
        assertEquals(context.getString(R.string.failed_to_load_channels) + ":\n"
                        + context.getString(R.string.file_not_found_on_server, base + "/missing.m3u"),
                load(base + "/missing.m3u").getError());
        assertEquals(context.getString(R.string.failed_to_load_channels) + ":\n"
                        + context.getString(R.string.invalid_file_format),
                load(base + "/page").getError());
        // With the server stopped, the same URL must fail as a connection error rather than as a
        // missing file.
        server.stop(0);
        assertEquals(context.getString(R.string.failed_to_load_channels) + ":\n"
                        + context.getString(R.string.server_connection_error),
                load(base + "/p.m3u").getError());
    }

    @Test
    public void recentPlaylistsKeepTheLimit() throws Exception {
        save("http://tv.example/1.m3u");
        // Short sleeps give the three saves distinct times.
        Thread.sleep(5);
        save("http://tv.example/2.m3u");
        Thread.sleep(5);
        save("http://tv.example/3.m3u");
        List<String> urls = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(ProviderContract.getUris().getPlaylistsUri(),
                new String[]{"playlist_url"}, null, null, "playlist_url")) {
            while (c.moveToNext()) urls.add(c.getString(0));
        }
        // Three saves with a limit of 2 leave the two newest; the list is sorted by URL, not by
        // time.
        assertEquals(List.of("http://tv.example/2.m3u", "http://tv.example/3.m3u"), urls);
        assertEquals("http://tv.example/3.m3u", PlaylistRepository.getInstance(context).getLastPlaylistUrl());
    }
}
