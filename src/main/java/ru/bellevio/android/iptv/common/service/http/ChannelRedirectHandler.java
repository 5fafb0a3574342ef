/*
 * Serves HTTP redirects for channel requests. The third path segment of the request URI is taken
 * as a channel row id, and the row's url column is read through the content provider. The client
 * is then sent a 301 to that url's directory plus the optional fourth segment. Any failure along
 * the way, from parsing to a missing row, ends as a 404.
 */
package ru.bellevio.android.iptv.common.service.http;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.RequestLine;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import ru.bellevio.android.iptv.common.provider.ProviderContract;
import ru.bellevio.android.iptv.common.util.AppHelper;

public class ChannelRedirectHandler implements HttpRequestHandler {

    private static final String TAG = ChannelRedirectHandler.class.getSimpleName();

    private final Context context;

    public ChannelRedirectHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handle(final HttpRequest request, final HttpResponse response, final HttpContext context) {
        final RequestLine requestLine = request.getRequestLine();
        final String uri = requestLine.getUri();
        String redirectLocation = null;
        try {
            // Find channel id from the request
            String[] parts = uri.split("/");
            // Splitting on '/' yields a leading empty string, so a URI such as /channel/42/seg.ts
            // gives four parts: parts[2] is "42" and parts[3] is "seg.ts".
            if (parts.length >= 3) {

                long channelId = Integer.parseInt(parts[2]);
                // Get channel by given id
                final ProviderContract.ProviderUris uris = ProviderContract.getUris();

                Uri channelUri = ContentUris.withAppendedId(uris.getChannelsUri(), channelId);
                Cursor cursor = this.context.getContentResolver().query(channelUri,
                        new String[]{"url"}, null, null, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        String url = cursor.getString(0);
                        // Keeps everything up to and including the last '/', so a stored url
                        // a/b/index.m3u8 becomes a/b/ and then a/b/seg.ts with the example
                        // request. A url with no '/' (n is -1) or with one only at index 0 is kept
                        // whole, and the segment is appended directly.
                        int n = url.lastIndexOf('/');
                        if (n > 0) {
                            url = url.substring(0, n + 1);
                        }
                        if (parts.length > 3) {
                            url += parts[3];
                        }
                        redirectLocation = url;
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        } catch (Throwable e) {
            // Catching Throwable sends a non-numeric id, a null url column or a provider failure
            // down the same 404 path below, because redirectLocation stays null.
            AppHelper.logWarn(TAG, "Can't get target uri for " + uri, e);
        }
        if (redirectLocation == null) {
            AppHelper.logWarn(TAG, "Can't get target uri from request " + requestLine);
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
        } else {
            response.setStatusCode(HttpStatus.SC_MOVED_PERMANENTLY);
            response.addHeader("Location", redirectLocation);
        }
    }
}
