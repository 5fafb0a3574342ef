/*
 * Stores bitmaps on disk in a DiskLruCache keyed by the MD5 hex digest of the image URL. Each
 * entry holds two values: index 0 is the original URL string and index 1 is the PNG-encoded image.
 * Reads check that the stored URL matches before decoding. Failures on both read and write are
 * swallowed, so callers only ever see a missing bitmap.
 */
package ru.bellevio.android.iptv.common.icons;

import com.jakewharton.disklrucache.DiskLruCache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StatFs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.hex.HexCodec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ImageCache {

    private final DiskLruCache cache;

    public ImageCache(@NonNull File cacheDir) {
        DiskLruCache diskLruCache;
        try {

            // The size budget is 5 MiB by default, or one fiftieth of the volume that holds
            // cacheDir, then clamped to between 5 and 50 MiB. For example, a 1 GiB volume gives
            // 1073741824 / 50 = 21474836 bytes, about 20.5 MiB, which lies inside the range and is
            // kept.
            long bytes = 5 * 1024 * 1024;
            try {
                StatFs stats = new StatFs(cacheDir.getAbsolutePath());
                bytes = (long) stats.getBlockCount() * stats.getBlockSize() / 50;
            } catch (IllegalArgumentException ignored) {
            }

            // Opens with app version 1 and two values per entry. If opening throws IOException,
            // the cache field is null.
            diskLruCache = DiskLruCache.open(cacheDir, 1, 2,
                    Math.max(Math.min(bytes, 50 * 1024 * 1024), 5 * 1024 * 1024));
        } catch (IOException ignored) {
            diskLruCache = null;
        }

        cache = diskLruCache;
    }

    @Nullable
    private static String hashKey(@NonNull String text) {
        try {
            String hashAlgorithm = "MD5";

            // Encodes the digest as hex with false passed to HexCodec.encode. The checked
            // exceptions become AssertionError because every Java platform must provide MD5 and
            // UTF-8.
            return HexCodec.encode(MessageDigest.getInstance(hashAlgorithm).digest(text.getBytes("UTF-8")), false);
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    @Nullable
    public Bitmap getBitmap(@NonNull String url) {
        Bitmap bitmap = null;
        DiskLruCache.Snapshot snapshot = null;
        try {
            String key = hashKey(url);
            snapshot = cache.get(key);
            if (snapshot == null) {
                return null;
            }

            // A stored URL that differs from the requested one counts as a miss, so two URLs that
            // share a digest never return each other's image.
            if (!url.equals(snapshot.getString(0))) {
                return null;
            }

            InputStream in = snapshot.getInputStream(1);
            if (in != null) {
                bitmap = BitmapFactory.decodeStream(new BufferedInputStream(in));
            }
        } catch (Exception e) {
            // treated as a cache miss
        } finally {
            // The snapshot is closed on every path, including the early returns.
            if (snapshot != null) {
                snapshot.close();
            }
        }
        return bitmap;
    }

    public void putBitmap(@NonNull String url, @NonNull Bitmap bitmap) {
        boolean success = false;
        BufferedOutputStream bufferedOutputStream = null;
        DiskLruCache.Editor editor = null;
        try {
            String key = hashKey(url);
            editor = cache.edit(key);
            // edit returns null when the entry is already being edited, and in that case the write
            // is skipped.
            if (editor == null) {
                return;
            }
            // The URL goes into value 0 first. The image then goes into value 1 through a buffered
            // stream, which is closed before commit so all of its bytes are flushed.
            editor.set(0, url);
            OutputStream out = editor.newOutputStream(1);

            try {
                bufferedOutputStream = new BufferedOutputStream(out);
                success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, bufferedOutputStream);
            } finally {
                if (bufferedOutputStream != null) {
                    try {
                        bufferedOutputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            // The edit is committed only when compress reports success. Otherwise it is aborted
            // and the previous entry, if any, remains.
            if (success) {
                editor.commit();
            } else {
                editor.abort();
            }
        } catch (Exception e) {
            // Any exception aborts the open edit; errors from abort itself are ignored.
            if (editor != null) {
                try {
                    editor.abort();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
