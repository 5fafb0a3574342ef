/*
 * Picasso Downloader that serves images from the disk ImageCache first. Otherwise it fetches them
 * over HTTP, decodes them and stores each bitmap that decodes back into the cache. The second
 * argument of Response is true only for cache hits.
 */
package ru.bellevio.android.iptv.common.icons;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.annotation.NonNull;

import app.util.Downloader;


import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader implements com.squareup.picasso.Downloader {
    private final ImageCache cache;

    public ImageDownloader(File cacheDir) {
        this.cache = new ImageCache(cacheDir);
    }

    @Override
    public com.squareup.picasso.Downloader.Response load(@NonNull Uri uri, int networkPolicy) throws IOException {
        String url = uri.toString();

        Bitmap bitmap = cache.getBitmap(url);
        if (bitmap != null) {
            return new com.squareup.picasso.Downloader.Response(bitmap, true);
        }

        // Opening the connection is left to Downloader.openConnection. Any status of 300 or above,
        // redirects included, disconnects and throws ResponseException with the code and the
        // message, for example "404 Not Found"; networkPolicy is used only here.
        HttpURLConnection connection = (HttpURLConnection)Downloader.openConnection(new URL(uri.toString()));

        int responseCode = connection.getResponseCode();
        if (responseCode >= 300) {
            connection.disconnect();
            throw new com.squareup.picasso.Downloader.ResponseException(
                    responseCode + " " + connection.getResponseMessage(), networkPolicy, responseCode);
        }
        BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }

        // A body that fails to decode is not cached, but the null bitmap is still returned in the
        // Response.
        if (bitmap != null) {
            cache.putBitmap(url, bitmap);
        }

        return new com.squareup.picasso.Downloader.Response(bitmap, false);
    }

    /**
     * Does nothing, because no cache handle or connection is kept open between loads.
     */
    @Override
    public void shutdown() {
    }
}
