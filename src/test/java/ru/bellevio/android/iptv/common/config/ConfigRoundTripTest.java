/*
 * Drives the settings screen to the export screen, then exports and imports config files through
 * its buttons, answering each file picker with a result that points at a temp file. Imports poll
 * for the toast that reports the outcome, and exports are checked by the file's length and parsed
 * content. One test queues the export task so the screen can be rebuilt before it runs.
 */
package ru.bellevio.android.iptv.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.config.IptvConfig;
import app.config.IptvConfigParser;
import free.load.dimon.tv.AppHost;
import free.load.dimon.tv.R;
import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.provider.ChannelStore;
import ru.bellevio.android.iptv.common.provider.ProviderContract;
import ru.bellevio.android.iptv.common.tvg.TvgSourceDao;
import ru.bellevio.android.iptv.common.util.AppSettings;
import ru.net.dalsavik.tv.ExportConfigActivity;
import ru.net.dalsavik.tv.SettingsActivity;

/**
 * The app's data written to a config file from the export screen that the settings open, then
 * imported through its Import dialog after the playlist, the proxy, the EPG source and the
 * favourite are gone: all return, and the proxy is selected in the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigRoundTripTest {
    private final Context context = AppHost.start();
    private final ContentResolver resolver = context.getContentResolver();

    private int count(Uri uri, String selection, String... args) {
        try (Cursor c = resolver.query(uri, null, selection, args, null)) {
            // Counts the matching rows; all columns are requested because only the count is read.
            return c.getCount();
        }
    }

    /** The export screen, opened from its entry in the settings. */
    private ExportConfigActivity exportScreen() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The preference's order is used as its list position, so the click reaches the export
        // entry only while the two agree.
        settings.getListView().performItemClick(null, settings.findPreference("export_config").getOrder(), 0);
        // The intent the settings started is replayed into a built ExportConfigActivity, as if the
        // system had launched it.
        return Robolectric.buildActivity(ExportConfigActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    /** Imports the file through the export screen's Import button and the import dialog's picker. */
    private String importConfig(ExportConfigActivity screen, File file) throws InterruptedException {
        screen.findViewById(R.id.import_button).performClick();
        // Idled so the import dialog is on screen before it is looked up.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        AppHost.findText(dialog.getWindow().getDecorView(), context.getString(R.string.select_file)).performClick();
        // Answers the picker the dialog started with the temp file's URI.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        // Polls up to 100 times 100 ms, about 10 seconds, for the toast the import ends with; with
        // none, null is returned and the caller's comparison fails.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aConfigOfAnUnknownVersionReportsItsError() throws Exception {
        File file = File.createTempFile("iptv_config", ".xml");
        // A version the parser does not know must give the re-export message rather than an
        // import.
        java.nio.file.Files.writeString(file.toPath(), "<IptvConfig version=\"x\"/>");
        assertEquals(context.getString(R.string.import_message_reexport_configuration), importConfig(exportScreen(), file));
    }

    @Test
    public void anExportGoesOnWhenItsScreenIsRebuilt() throws Exception {
        File file = File.createTempFile("iptv_config", ".xml");
        List<Runnable> exports = new ArrayList<>();
        // Background tasks are queued instead of run, so the export cannot finish before the
        // screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(exports::add);
        ExportConfigActivity screen = exportScreen();
        screen.findViewById(R.id.export_button).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        // The screen turns before the export is written.
        screen.recreate();
        // The queued export runs only now, after the rebuild; a non-empty file shows it still
        // wrote.
        exports.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        assertTrue(file.length() > 0);
    }

    @Test
    public void exportedConfigRestoresPlaylistProxyAndSettings() throws Exception {
        ProviderContract.ProviderUris uris = ProviderContract.getUris();
        ContentValues playlist = new ContentValues();
        playlist.put("playlist_url", "http://tv.example/p.m3u");
        playlist.put("playlist_access_time", 5L);
        resolver.insert(uris.getPlaylistsUri(), playlist);
        ContentValues proxy = new ContentValues();
        proxy.put("name", "Home");
        proxy.put("host", "proxy.example");
        proxy.put("port", 4022);
        proxy.put("type", 0);
        long proxyId = ContentUris.parseId(resolver.insert(uris.getUdpProxiesUri(), proxy));
        TvgSourceDao.saveSource(context, "http://tv.example/guide.xml", null, true);
        new ChannelStore(context).saveFavorite("One", "http://tv.example/1", true);

        // The export screen's button, on the file its picker returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("proxy_id", proxyId).putBoolean("proxy_use", true).commit();
        File file = File.createTempFile("iptv_config", ".xml");
        ExportConfigActivity screen = exportScreen();
        screen.findViewById(R.id.export_button).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        // Waits up to 50 times 100 ms for the file to get content, then 200 ms more so a partly
        // written file is not parsed.
        for (int i = 0; i < 50 && file.length() == 0; i++) Thread.sleep(100);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();

        IptvConfig config;
        try (InputStream in = new FileInputStream(file)) {
            config = new IptvConfigParser().parse(in);
        }
        assertEquals("http://tv.example/guide.xml", config.getEpgSources().get(0).getUrl());
        // The favourite is exported as a channel preference with favorite set to 1.
        assertTrue(config.getPreferences().stream().anyMatch(p -> "One".equals(p.channelName) && p.favorite == 1));

        // Removes all that the export covered, preferences included, so each count below is 1 only
        // if the import brought it back.
        resolver.delete(uris.getPlaylistsUri(), null, null);
        resolver.delete(uris.getUdpProxiesUri(), null, null);
        resolver.delete(uris.getTvgSourcesUri(), null, null);
        new ChannelStore(context).saveFavorite("One", "http://tv.example/1", false);
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        assertEquals(context.getString(R.string.import_done), importConfig(screen, file));

        assertEquals(1, count(uris.getPlaylistsUri(), "playlist_url=?", "http://tv.example/p.m3u"));
        assertEquals(1, count(uris.getUdpProxiesUri(), "host=?", "proxy.example"));
        assertEquals(1, count(uris.getTvgSourcesUri(), "url=?", "http://tv.example/guide.xml"));
        assertEquals(1, count(uris.getChannelPreferencesUri(), "channel_name=? AND favorite=1", "One"));
        AppSettings settings = AppSettings.get(context);
        assertEquals("proxy.example", settings.getProxyAddress());
        assertEquals(4022, settings.getProxyPort());
        assertTrue(settings.isUseProxy());
        try (Cursor c = resolver.query(uris.getUdpProxiesUri(), new String[]{"_id"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The proxy row was deleted and reinserted, so its id can differ; the stored proxy id
            // must name the one row now present.
            assertEquals(c.getLong(0), CommonUtils.getProxyId(context));
        }
    }
}
