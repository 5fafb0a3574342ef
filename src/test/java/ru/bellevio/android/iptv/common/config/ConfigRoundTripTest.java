package ru.bellevio.android.iptv.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import free.load.dimon.tv.R;
import ru.bellevio.android.iptv.common.loader.ConfigImportLoader;
import ru.bellevio.android.iptv.common.loader.ImportResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import app.config.IptvConfig;
import app.config.IptvConfigParser;
import free.load.dimon.tv.AppHost;
import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.ExportConfigFragment;
import ru.bellevio.android.iptv.common.provider.ChannelStore;
import ru.bellevio.android.iptv.common.provider.ProviderContract;
import ru.bellevio.android.iptv.common.tvg.TvgSourceDao;
import ru.bellevio.android.iptv.common.util.AppSettings;

/**
 * The app's data written to a config file the way the export screen does it, then read back and
 * synced after the playlist and the proxy are gone: both return, the proxy is selected in the
 * settings, and the favourite and the EPG source are in the file.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigRoundTripTest {
    private final Context context = AppHost.start();
    private final ContentResolver resolver = context.getContentResolver();

    private int count(Uri uri, String selection, String... args) {
        try (Cursor c = resolver.query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    /** Imports the file through the import loader, as a screen's loader manager starts it. */
    private ImportResult importConfig(FragmentActivity host, Uri file) throws InterruptedException {
        AtomicReference<ImportResult> result = new AtomicReference<>();
        LoaderManager.getInstance(host).initLoader(7, null, new LoaderManager.LoaderCallbacks<Object>() {
            @Override
            public Loader<Object> onCreateLoader(int id, Bundle args) {
                return new ConfigImportLoader(context, file, 1);
            }

            @Override
            public void onLoadFinished(Loader<Object> loader, Object data) {
                result.set((ImportResult) data);
            }

            @Override
            public void onLoaderReset(Loader<Object> loader) {
            }
        });
        for (int i = 0; i < 100 && result.get() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        return result.get();
    }

    @Test
    public void aConfigOfAnUnknownVersionReportsItsError() throws Exception {
        File file = File.createTempFile("iptv_config", ".xml");
        java.nio.file.Files.writeString(file.toPath(), "<IptvConfig version=\"x\"/>");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ImportResult result = importConfig(host, Uri.fromFile(file));
        assertEquals(Boolean.FALSE, result.success);
        assertEquals(List.of(context.getString(R.string.import_message_reexport_configuration)), result.messages);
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

        // The export screen's task, on the file its picker returned.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("proxy_id", proxyId).putBoolean("proxy_use", true).commit();
        File file = File.createTempFile("iptv_config", ".xml");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ExportConfigFragment export = new ExportConfigFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, export).commitNow();
        export.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        for (int i = 0; i < 50 && file.length() == 0; i++) Thread.sleep(100);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();

        IptvConfig config;
        try (InputStream in = new FileInputStream(file)) {
            config = new IptvConfigParser().parse2(in);
        }
        assertEquals("http://tv.example/guide.xml", config.getEpgSources().get(0).getUrl());
        assertTrue(config.getPreferences().stream().anyMatch(p -> "One".equals(p.channelName) && p.favorite == 1));

        resolver.delete(uris.getPlaylistsUri(), null, null);
        resolver.delete(uris.getUdpProxiesUri(), null, null);
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        assertTrue(importConfig(host, Uri.fromFile(file)).success);

        assertEquals(1, count(uris.getPlaylistsUri(), "playlist_url=?", "http://tv.example/p.m3u"));
        assertEquals(1, count(uris.getUdpProxiesUri(), "host=?", "proxy.example"));
        AppSettings settings = AppSettings.get(context);
        assertEquals("proxy.example", settings.getProxyAddress());
        assertEquals(4022, settings.getProxyPort());
        assertTrue(settings.isUseProxy());
        try (Cursor c = resolver.query(uris.getUdpProxiesUri(), new String[]{"_id"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(c.getLong(0), CommonUtils.getProxyId(context));
        }
    }
}
