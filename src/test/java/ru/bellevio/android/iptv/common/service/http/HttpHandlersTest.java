package ru.bellevio.android.iptv.common.service.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.HttpHost;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import free.load.dimon.tv.AppHost;
import ru.bellevio.android.iptv.common.provider.IptvProvider;
import ru.bellevio.android.iptv.common.provider.ProviderContract;

/**
 * The local HTTP handlers in httpcore's own server on loopback: a channel's redirect to its
 * stream's folder, and a live body relayed across the upstream's reconnects.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpHandlersTest {
    private final Context context = AppHost.start();

    /**
     * Stores a playlist through the resolver and one channel straight into the database, returning
     * the channel's row id, which the redirect path carries.
     */
    private long channel(String url) throws Exception {
        ContentValues playlist = new ContentValues();
        playlist.put("playlist_url", "http://tv.example/p.m3u");
        playlist.put("playlist_access_time", 1L);
        long playlistId = ContentUris.parseId(context.getContentResolver().insert(ProviderContract.getUris().getPlaylistsUri(), playlist));
        try (ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(ProviderContract.getUris().getChannelsUri())) {
            SQLiteDatabase db = ((IptvProvider) client.getLocalContentProvider()).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("playlist_id", playlistId);
            values.put("url", url);
            values.put("number", 1);
            values.put("name", "One");
            values.put("tvg_shift", 0);
            return db.insertOrThrow("channels", null, values);
        }
    }

    @Test
    public void theRedirectGoesToTheStoredChannelsFolderAndAnUnknownIdIsNotFound() throws Exception {
        // Worked example: the stored URL ends in index.m3u8, and a request for
        // /channel/<id>/seg-1.ts must redirect to the same folder with seg-1.ts in place of
        // index.m3u8.
        long id = channel("http://tv.example/live/one/index.m3u8");
        org.apache.http.impl.bootstrap.HttpServer server = ServerBootstrap.bootstrap()
                .setLocalAddress(InetAddress.getLoopbackAddress()).setListenerPort(0)
                .registerHandler("/channel/*", new ChannelRedirectHandler(context)).create();
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getLocalPort() + "/channel/";
            HttpURLConnection found = (HttpURLConnection) new URL(base + id + "/seg-1.ts").openConnection();
            // Redirects are not followed, so the 301 and its Location header are seen here instead
            // of a request to tv.example.
            found.setInstanceFollowRedirects(false);
            assertEquals(301, found.getResponseCode());
            assertEquals("http://tv.example/live/one/seg-1.ts", found.getHeaderField("Location"));

            // An id 100 past the stored one, for which no channel row exists.
            HttpURLConnection unknown = (HttpURLConnection) new URL(base + (id + 100) + "/seg-1.ts").openConnection();
            unknown.setInstanceFollowRedirects(false);
            assertEquals(404, unknown.getResponseCode());
            assertNull(unknown.getHeaderField("Location"));
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void aLiveBodyIsRelayedAcrossTheUpstreamsReconnects() throws Exception {
        // Counts upstream requests, so each answer can tell whether it is the first, second or
        // third.
        AtomicInteger served = new AtomicInteger();
        HttpServer upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/live", exchange -> {
            // Two parts of the live stream, then nothing more.
            boolean more = served.incrementAndGet() <= 2;
            // Length 0 sends the body chunked, so its size need not be known in advance; -1 sends
            // the 404 with no body at all.
            exchange.sendResponseHeaders(more ? 200 : 404, more ? 0 : -1);
            if (more) exchange.getResponseBody().write(("part" + served.get() + ";").getBytes());
            exchange.close();
        });
        upstream.start();
        org.apache.http.impl.bootstrap.HttpServer relay = ServerBootstrap.bootstrap()
                .setLocalAddress(InetAddress.getLoopbackAddress()).setListenerPort(0)
                .registerHandler("/relay", (request, response, httpContext) -> {
                    HttpHost host = new HttpHost("127.0.0.1", upstream.getAddress().getPort());
                    // The first upstream request is opened here and counts as served 1, so it
                    // yields "part1;".
                    InputStream first = new URL(host.toURI() + "/live").openStream();
                    // The request that is repeated on a reconnect; a BasicHttpRequest has no host
                    // of its own, so the Host header is set by hand.
                    BasicHttpRequest again = new BasicHttpRequest("GET", "/live");
                    again.addHeader("Host", host.toHostString());
                    response.setEntity(new ReconnectingHttpEntity(host, again,
                            new BasicHttpContext(), null, first, -1, true));
                }).create();
        relay.start();
        try (InputStream in = new URL("http://127.0.0.1:" + relay.getLocalPort() + "/relay").openStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // transferTo reads to the end of the body. "part1;part2;" shows the second part came
            // from a reconnect, and that the 404 on the third request ended the body.
            in.transferTo(body);
            assertEquals("part1;part2;", body.toString());
        } finally {
            // The relay stops first, then the upstream, and both stop even when the assertion
            // fails.
            relay.stop();
            upstream.stop(0);
        }
    }
}
