/*
 * Drives a playlist's channel screen through Robolectric, against a plain HTTP server on a free
 * local port that serves whatever text the playlist field holds. open() saves that URL as a recent
 * playlist, waits for the save callback and builds the screen with the saved playlist and a
 * filter. Because the rows arrive from background work, texts() then polls the window's texts
 * until a predicate holds. Tests set preferences, the channel store, the parental PIN or the
 * playlist text before opening. They read results back from started intents, the content provider
 * or the guide cache.
 */
package ru.net.dalsavik.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.core.util.Pair;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import app.epg.cache.EpgCache;
import app.stream.type.StreamType;
import app.stream.type.StreamUrl;
import epg.ChannelData;
import epg.Program;
import free.load.dimon.tv.AppHost;
import free.load.dimon.tv.R;
import ru.bellevio.android.iptv.common.filter.CategoryFilter;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.provider.ProviderContract;
import ru.bellevio.android.iptv.common.util.AppHelper;
import ru.bellevio.android.iptv.common.parent.ParentalControlSettings;
import ru.bellevio.android.iptv.common.player.PlayerTest;
import ru.bellevio.android.iptv.common.player.VideoActivity;
import ru.bellevio.android.iptv.common.provider.ChannelStore;
import ru.bellevio.android.iptv.common.provider.PlaylistRepository;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelListAdapter;

/**
 * A playlist's channel screen: its rows in each view mode, the favourites, a refresh that reads the
 * playlist again, and the message of a load that fails.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelScreensTest {
    private final Context context = AppHost.start();
    private HttpServer server;
    private String base;
    /**
     * Two channels by default, the second with a catchup attribute; volatile since the server
     * thread reads it on each request while tests replace or extend it.
     */
    private volatile String playlist = "#EXTM3U\n#EXTINF:-1,One\nhttp://tv.example/1\n#EXTINF:-1 catchup=\"append\",Two\nhttp://tv.example/2\n";

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p.m3u", exchange -> {
            byte[] body = playlist.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private CategoryActivity open(String url, CategoryFilter filter) throws InterruptedException {
        AtomicReference<Playlist> saved = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // Names the playlist by its URL and leaves the guide source to autodetection. The saved
        // Playlist comes back through a callback on another thread, hence the atomic reference and
        // the latch.
        PlaylistRepository.getInstance(context).saveRecentPlaylistAsync(Playlist.builder().setName(url)
                .setEpgSource(new StreamUrl(StreamType.AUTODETECT, null, -1)), 2, p -> {
            saved.set(p);
            done.countDown();
        });
        // Fails the test if the save does not call back within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        Intent intent = new Intent(context, CategoryActivity.class)
                .putExtra("playlist", saved.get()).putExtra("filter", filter.toJson());
        // setup() runs create, start and resume, so loading starts at once.
        return Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
    }

    private static List<String> texts(CategoryActivity activity, Predicate<List<String>> until) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        // Up to 100 rounds of 100 ms, about 10 seconds; each round runs posted main-thread work,
        // then collects all texts afresh.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            texts.clear();
            AppHost.collectTexts(activity.getWindow().getDecorView(), texts);
            if (until.test(texts)) break;
        }
        // Returns the last collection even when the predicate never held, so the caller's
        // assertion message shows what was on screen.
        return texts;
    }

    @Test
    public void eachViewModeShowsTheRows() throws Exception {
        for (String mode : new String[]{"List", "Grid", "Tile"}) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("tv_mode", mode).commit();
            // Rows are labelled with their position, from 1, and the name, as in "2. Two".
            List<String> texts = texts(open(base + "/p.m3u", CategoryFilter.all()), t -> t.contains("2. Two"));
            assertTrue(mode + " " + texts, texts.containsAll(List.of("1. One", "2. Two")));
        }
    }

    @Test
    public void theThemeSettingGivesTheChannelScreenItsTheme() throws Exception {
        for (String theme : new String[]{"light", "dark"}) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("active_theme", theme).commit();
            android.util.TypedValue light = new android.util.TypedValue();
            // isLightTheme resolves to non-zero data only in a light theme; the assertion compares
            // that with the chosen setting.
            open(base + "/p.m3u", CategoryFilter.all()).getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, light, true);
            assertEquals(theme, theme.equals("light"), light.data != 0);
        }
    }

    @Test
    public void favouritesShowTheMarkedChannel() throws Exception {
        // The favourite is stored by channel name and URL before the screen opens.
        new ChannelStore(context).saveFavorite("Two", "http://tv.example/2", true);
        List<String> texts = texts(open(base + "/p.m3u", CategoryFilter.favorites()), t -> t.contains("2. Two"));
        assertTrue(texts.toString(), texts.contains("2. Two") && !texts.contains("1. One"));
    }

    @Test
    public void aClickedRowPlaysItsChannel() throws Exception {
        CategoryActivity activity = open(base + "/p.m3u", CategoryFilter.all());
        texts(activity, t -> t.contains("2. Two"));
        // The click listener sits on an ancestor of the text view; row() climbs up to it.
        View row = row(activity, "2. Two");
        row.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        // The channel's URL travels as the intent's data.
        assertEquals("http://tv.example/2", started.getDataString());
    }

    @Test
    public void aLockedChannelAsksForThePinBeforeItPlays() throws Exception {
        // Sets the PIN to 1111, turns parental control on and locks Two by name, all before the
        // screen loads.
        ParentalControlSettings.viewSettings(context).setValue(context, "1111");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("parental_control", true).commit();
        new ChannelStore(context).saveParentalControl(true, "Two");
        CategoryActivity activity = open(base + "/p.m3u", CategoryFilter.all());
        texts(activity, t -> t.contains("2. Two"));
        View row = row(activity, "2. Two");

        row.performClick();
        ShadowLooper.idleMainLooper();
        // No activity may start until a PIN is given.
        assertNull("the PIN is asked first", shadowOf(activity).getNextStartedActivity());
        AppHost.enterPin("0000");
        assertNull("a wrong PIN plays nothing", shadowOf(activity).getNextStartedActivity());

        // After the wrong PIN the row must be clicked again to get a new prompt.
        row.performClick();
        ShadowLooper.idleMainLooper();
        AppHost.enterPin("1111");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://tv.example/2", started.getDataString());
    }

    @Test
    public void aPickedImageBecomesTheChannelsIconAndAPickedFileOpensInThePlayer() throws Exception {
        CategoryActivity activity = open(base + "/p.m3u", CategoryFilter.all());
        texts(activity, t -> t.contains("2. Two"));
        // A four-byte file, so the stored copy's length can be checked against it below.
        File image = File.createTempFile("icon", ".png");
        java.nio.file.Files.write(image.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});

        chooseForRow(activity, "2. Two", R.id.menu_channel_icon);
        // The icon menu item starts a picker; its intent is answered with the temp file as a
        // successful result.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        String logo = null;
        // Polls up to 50 times, 100 ms apart, for the provider to hold a logo for Two.
        for (int i = 0; i < 50 && logo == null; i++) {
            Thread.sleep(100);
            try (Cursor c = context.getContentResolver().query(ProviderContract.getUris().getChannelPreferencesUri(),
                    new String[]{"logo_uri"}, "channel_name=?", new String[]{"Two"}, null)) {
                if (c.moveToFirst()) logo = c.getString(0);
            }
        }
        assertTrue(String.valueOf(logo), logo != null && logo.endsWith("_2"));
        // The stored logo names a different file of the same four bytes as the picked image.
        assertEquals(4, new File(Uri.parse(logo).getPath()).length());

        // A local file chosen to play opens in the player.
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT), 101);
        // The test answers the intent it just sent; request code 101 is handled as a file to play.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image)));
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), played.getComponent().getClassName());
        assertEquals(Uri.fromFile(image), played.getData());
    }

    @Test
    public void aPickedGuideFileBecomesAnEpgSourceAndIsImported() throws Exception {
        CategoryActivity activity = open(base + "/p.m3u", CategoryFilter.all());
        texts(activity, t -> t.contains("2. Two"));
        File guide = File.createTempFile("guide", ".xml");
        java.text.SimpleDateFormat xmltv = new java.text.SimpleDateFormat("yyyyMMddHHmmss Z");
        long now = System.currentTimeMillis();
        // One programme from ten minutes before now to ten minutes after (600000 ms each way), so
        // the cache asked at the current time should return it.
        java.nio.file.Files.writeString(guide.toPath(), "<tv><channel id=\"two\"><display-name>Two</display-name></channel>"
                + "<programme start=\"" + xmltv.format(new java.util.Date(now - 600000)) + "\" stop=\""
                + xmltv.format(new java.util.Date(now + 600000)) + "\" channel=\"two\"><title>Now on Two</title></programme></tv>");

        // Request code 102 is handled as a guide file, which becomes a guide source and is
        // imported in the background.
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT), 102);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(guide)));
        ChannelData two = new ChannelData("Two", "two", null, 0);
        Pair<Program, Program> programs = null;
        // Up to 100 rounds of 200 ms, about 20 seconds, until the cache returns a programme pair
        // for Two at this moment.
        for (int i = 0; i < 100 && programs == null; i++) {
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();
            programs = EpgCache.getInstance(context).getProgramsAt(List.of(two), System.currentTimeMillis()).get(two);
        }
        // The only imported programme must come back as the first of the pair.
        assertEquals("Now on Two", programs.first.getTitle());
    }

    @Test
    public void fileIconsMoveIntoTheAppsStorageOnceStorageMayBeRead() throws Exception {
        File icon = File.createTempFile("one", ".png");
        java.nio.file.Files.write(icon.toPath(), new byte[]{1, 2, 3});
        // The channel's logo is a file URI outside the app's storage.
        playlist = "#EXTM3U\n#EXTINF:-1 tvg-logo=\"" + Uri.fromFile(icon) + "\",One\nhttp://tv.example/1\n";
        // The move is expected only once storage may be read, so the permission is granted before
        // the screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CategoryActivity activity = open(base + "/p.m3u", CategoryFilter.all());
        texts(activity, t -> t.contains("1. One"));
        String logo = null;
        // Keeps polling while the logo is missing or still the original URI, for up to 50 rounds
        // of 100 ms.
        for (int i = 0; i < 50 && (logo == null || logo.equals(Uri.fromFile(icon).toString())); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            try (Cursor c = context.getContentResolver().query(ProviderContract.getUris().getChannelsUri(),
                    new String[]{"logo"}, "name=?", new String[]{"One"}, null)) {
                logo = c.moveToFirst() ? c.getString(0) : null;
            }
        }
        assertTrue(String.valueOf(logo), logo != null && AppHelper.isInChannelIconsDir(context, logo));
        // Three bytes, the same length as the source icon.
        assertEquals(3, new File(Uri.parse(logo).getPath()).length());
    }

    @Test
    public void aCategoryLockedInTheParentalSettingsIsHiddenWithHideLockedOn() throws Exception {
        // Two channels in separate groups, News and Films.
        playlist = "#EXTM3U\n#EXTINF:-1 group-title=\"News\",One\nhttp://tv.example/1\n"
                + "#EXTINF:-1 group-title=\"Films\",Two\nhttp://tv.example/2\n";
        ParentalControlSettings.viewSettings(context).setValue(context, "1111");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("parental_control", true)
                .putBoolean("hide_parental_lock_channels", true).commit();
        // Opening once and waiting for the rows loads the playlist before the parental settings
        // are shown.
        texts(open(base + "/p.m3u", CategoryFilter.all()), t -> t.contains("2. Two"));

        android.preference.PreferenceActivity settings = Robolectric.buildActivity(
                ru.bellevio.android.iptv.common.preference.ParentControlPreferenceActivity.class).setup().get();
        android.preference.Preference categories = settings.findPreference("parental_control_locked_categories");
        // Clicks the list position equal to the preference's order, which opens its dialog.
        settings.getListView().performItemClick(null, categories.getOrder(), 0);
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView list = dialog.getListView();
        // The dialog's items are cursor rows; only the row titled News is clicked.
        for (int i = 0; i < list.getCount(); i++) {
            Cursor category = (Cursor) list.getItemAtPosition(i);
            if ("News".equals(category.getString(category.getColumnIndexOrThrow("title")))) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        // Gives the choice time to be saved before the screen opens again.
        Thread.sleep(500);

        List<String> shown = texts(open(base + "/p.m3u", CategoryFilter.all()), t -> t.contains("2. Two"));
        // With hiding on, One from the locked News group is left out and Two from Films stays.
        assertTrue(shown.toString(), shown.contains("2. Two") && !shown.contains("1. One"));
    }

    @Test
    public void aRowsMoreButtonOpensTheSchedule() throws Exception {
        CategoryActivity activity = open(base + "/p.m3u", CategoryFilter.all());
        texts(activity, t -> t.contains("2. Two"));
        View row = AppHost.findText(activity.getWindow().getDecorView(), "2. Two");
        while (!(row.getTag() instanceof ChannelListAdapter.ListItemViewHolder)) row = (View) row.getParent();
        // The row's view holder is the tag of an ancestor of the name's text; performMoreClick
        // reports whether the click was handled.
        assertTrue(((ChannelListAdapter.ListItemViewHolder) row.getTag()).performMoreClick());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScheduleActivity.class.getName(), started.getComponent().getClassName());
    }

    private static View row(CategoryActivity activity, String name) {
        // Climbs from the text view to the nearest ancestor with a click listener; the name must
        // be on screen.
        View row = AppHost.findText(activity.getWindow().getDecorView(), name);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        return row;
    }

    /** Long-presses a channel's row and chooses an item of the menu that it opens. */
    private static void chooseForRow(CategoryActivity activity, String name, int id) {
        // The long press must be handled and opens a popup menu, whose item is then run directly.
        assertTrue(row(activity, name).performLongClick());
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
        // Runs the work that the menu action posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void markingAFavouriteShowsItInTheFavourites() throws Exception {
        CategoryActivity activity = open(base + "/p.m3u", CategoryFilter.all());
        texts(activity, t -> t.contains("1. One"));
        // The first press marks One as a favourite.
        chooseForRow(activity, "1. One", R.id.menu_favorite);
        CategoryActivity favourites = open(base + "/p.m3u", CategoryFilter.favorites());
        List<String> texts = texts(favourites, t -> t.contains("1. One"));
        assertTrue(texts.toString(), texts.contains("1. One") && !texts.contains("2. Two"));

        // Pressing it again on the favourites screen unmarks One, and that screen must drop the
        // row.
        chooseForRow(favourites, "1. One", R.id.menu_favorite);
        texts = texts(favourites, t -> !t.contains("1. One"));
        assertTrue(texts.toString(), !texts.contains("1. One"));
    }

    /**
     * True only when the provider has a row for the name with a non-zero parental_control flag; a
     * missing row gives false.
     */
    private Boolean locked(String name) {
        try (Cursor c = context.getContentResolver().query(ProviderContract.getUris().getChannelsUri(),
                new String[]{"parental_control"}, "name=?", new String[]{name}, null)) {
            return c.moveToFirst() && c.getInt(0) != 0;
        }
    }

    @Test
    public void aChannelLockedFromItsRowAsksForThePinAndOnlyTheRightPinUnlocksIt() throws Exception {
        // Sets the PIN 1111 but locks nothing beforehand; the lock comes from the row's menu.
        ParentalControlSettings.viewSettings(context).setValue(context, "1111");
        CategoryActivity activity = open(base + "/p.m3u", CategoryFilter.all());
        texts(activity, t -> t.contains("2. Two"));
        chooseForRow(activity, "2. Two", R.id.menu_channel_lock);
        // Waits until the lock icon inside the row is shown.
        PlayerTest.waitFor("the row shows the lock", () -> row(activity, "2. Two").findViewById(R.id.lock_icon).isShown());
        row(activity, "2. Two").performClick();
        ShadowLooper.idleMainLooper();
        assertNull("the PIN is asked before it plays", shadowOf(activity).getNextStartedActivity());
        // A wrong PIN closes the prompt without playing.
        AppHost.enterPin("0000");

        // Choosing lock again on a locked row asks for the PIN before it unlocks.
        chooseForRow(activity, "2. Two", R.id.menu_channel_lock);
        AppHost.enterPin("0000");
        // There is no change to wait for here, so a fixed pause lets any write land before the
        // flag is read.
        Thread.sleep(500);
        assertTrue("a wrong PIN keeps the lock", locked("Two"));
        chooseForRow(activity, "2. Two", R.id.menu_channel_lock);
        AppHost.enterPin("1111");
        // The right PIN clears the flag; waitFor polls until it does.
        PlayerTest.waitFor("unlocked", () -> !locked("Two"));
    }

    @Test
    public void refreshReadsThePlaylistAgain() throws Exception {
        CategoryActivity activity = open(base + "/p.m3u", CategoryFilter.all());
        texts(activity, t -> t.contains("2. Two"));
        // The server returns the longer text on its next request; the screen is not reopened.
        playlist += "#EXTINF:-1,Three\nhttp://tv.example/3\n";
        activity.reloadPlaylist();
        assertTrue(texts(activity, t -> t.contains("3. Three")).contains("3. Three"));
    }

    @Test
    public void aFailedLoadShowsItsMessage() throws Exception {
        // Stopping the server before opening makes the load fail with a connection error.
        server.stop(0);
        // The screen shows the failure title and its reason joined by a colon and a line break.
        String message = context.getString(R.string.failed_to_load_channels) + ":\n"
                + context.getString(R.string.server_connection_error);
        assertTrue(texts(open(base + "/p.m3u", CategoryFilter.all()), t -> t.contains(message)).contains(message));
    }
}
