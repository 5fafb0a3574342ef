/*
 * Runs a local HTTP server on a free port before each test and checks the downloader against it:
 * redirect chains, user info in the URL sent as Basic auth, a cap on redirects, and conditional
 * downloads. The handler answers any request that carries If-Modified-Since with 304 and /missing
 * with 404. Any other path gets a body that echoes the Authorization header, so each test reads
 * the downloader's behaviour from the status and body it gets back.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DownloaderTest {
    private HttpServer server;
    private String base;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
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
        if (path.startsWith("/hop/")) {
            // Each hop redirects to the next lower number and hop 0 to /file, so /hop/N takes N+1
            // redirects before the body.
            int n = Integer.parseInt(path.substring(5));
            exchange.getResponseHeaders().add("Location", n == 0 ? "/file" : "/hop/" + (n - 1));
            exchange.sendResponseHeaders(302, -1);
        } else if (path.equals("/missing")) {
            exchange.sendResponseHeaders(404, -1);
        } else if (exchange.getRequestHeaders().containsKey("If-Modified-Since")) {
            exchange.sendResponseHeaders(304, -1);
        } else {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] body = ("body " + auth).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Last-Modified", "Sat, 01 Jan 2022 00:00:00 GMT");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    @Test
    public void followsRedirectsAndSendsUserInfoAsBasicAuth() throws IOException {
        // /hop/4 takes five redirects, the most allowed; the echoed header must be the Basic form
        // of the URL's user info, so the credentials survive every hop.
        try (InputStream in = Downloader.openStream(new URL(base.replace("//", "//user:pw@") + "/hop/4"))) {
            assertEquals("body Basic dXNlcjpwdw==", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void refusesMoreThanFiveRedirects() {
        try {
            // /hop/5 needs six redirects, one past the limit, so openStream must throw before it
            // reaches /file.
            Downloader.openStream(new URL(base + "/hop/5")).close();
            fail("redirect loop followed");
        } catch (IOException expected) {
            assertEquals("Illegal URL redirect", expected.getMessage());
        }
    }

    @Test
    public void downloadsOnlyWhenModified() throws IOException {
        File out = File.createTempFile("download", ".txt");
        long modified = Downloader.downloadIfModified(out, new URL(base + "/file"), 0);
        // The result is the Last-Modified header in epoch milliseconds; no credentials were sent,
        // so the body echoes null.
        assertEquals(1640995200000L, modified);
        assertEquals("body null", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        // The stored time goes back as a conditional request, the server answers 304, and the call
        // reports nothing downloaded.
        assertFalse(Downloader.downloadIfChanged(out, new URL(base + "/file"), modified));

        // A failed download leaves the copy that was there.
        try {
            Downloader.downloadIfChanged(out, new URL(base + "/missing"), 0);
            fail("a missing file downloaded");
        } catch (IOException expected) {
        }
        assertEquals("body null", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }
}
