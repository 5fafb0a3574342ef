/*
 * Maps a channel id or name to an icon URL. An id that is already a URL, or an absolute path to a
 * readable file, is used directly. Otherwise both are looked up in a name-to-icon map, loaded on
 * first lookup from a local cached copy or, failing that, straight from the network, and kept
 * until clearCache. buildIconUrl turns a bare map value into a density-specific PNG URL on the
 * icon host.
 */
package ru.bellevio.android.iptv.common.icons;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.names.ChannelNameCleaner;
import app.names.ChannelNamer;
import app.names.PresizedMap;
import app.util.Downloader;
import app.util.StringUtils;
import ru.bellevio.android.iptv.common.analytics.EventQueue;
import ru.bellevio.android.iptv.common.util.FileSync;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

/**
 * Channel icon resolver
 */
public class IconUrlResolver implements ChannelNamer {

    private static final String TAG = IconUrlResolver.class.getSimpleName();
    /**
     * Single shared instance; the context from the first call is kept for all later calls.
     */
    private static IconUrlResolver instance;

    private final @NonNull Context context;
    /**
     * Null means not loaded yet; after a failed load it holds an empty map, so lookups return null
     * without retrying until clearCache.
     */
    private @Nullable Map iconMap = null;
    private final Random random = new Random();

    private IconUrlResolver(final @NonNull Context context) {
        this.context = context;
    }

    public static synchronized IconUrlResolver getInstance(final @NonNull  Context context) {
        if (instance == null) {
            instance = new IconUrlResolver(context);
        }

        return instance;
    }

    private static URL getMapUrl() throws MalformedURLException, URISyntaxException {
        URI uri = new URI("https", "icons.example", "/channels/android/map.gz", null);
        return new URL(uri.toASCIIString());
    }

    private static ObjectInputStream openMapStream(InputStream stream) throws IOException {
        // The icon map holds only strings, so no other classes are resolved
        return new ObjectInputStream(new GZIPInputStream(stream)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Checked by class name; any other class, arrays included, ends the read with
                // InvalidClassException.
                if (String.class.getName().equals(desc.getName())) {
                    return super.resolveClass(desc);
                }
                throw new InvalidClassException(desc.getName(), "Unexpected class in icon map");
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException {
                throw new InvalidClassException("Unexpected proxy class in icon map");
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static PresizedMap loadCachedMap(File file) {
        // Read icon map from local file
        PresizedMap result = null;
        FileInputStream fileInputStream = null;
        ObjectInputStream in = null;
        try {
            fileInputStream = new FileInputStream(file);
            in = openMapStream(fileInputStream);
            // Stream layout: an int count, then that many key and value strings read alternately.
            int size = in.readInt();
            result = new PresizedMap(size);
            for (int i = 0; i < size; i++) {
                result.put((String)in.readObject(), (String)in.readObject());
            }
        } catch (Throwable e) {
            Log.w(TAG, "Failed to load icon map from " + file, e);
            result = null;
            file.delete();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing
                }
            }

            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }

        return result;
    }

    /**
     * Reads the same layout as the cached file, but errors propagate to the caller and nothing is
     * written to disk.
     */
    @SuppressWarnings("unchecked")
    private static PresizedMap loadMapFromNetwork(URL url) throws IOException, ClassNotFoundException {
        BufferedInputStream inputStream = null;
        ObjectInputStream in = null;
        try {
            inputStream = Downloader.openStream(url);
            in = openMapStream(inputStream);
            int size = in.readInt();
            PresizedMap result = new PresizedMap(size);
            for (int i = 0; i < size; i++) {
                result.put((String)in.readObject(), (String)in.readObject());
            }

            return result;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // nothing
                }
            }
        }
    }

    private @Nullable String findIconUrl(final @Nullable String channelName) {
        if (StringUtils.isBlank(channelName)) {
            return null;
        }

        if (this.iconMap == null) {
            Map map = null;
            try {
                URL url = getMapUrl();
                // A null or missing file leaves map null, so the network copy is tried next.
                File file = new FileSync(new File(context.getCacheDir(), "map"),
                        url, this.context, "iconmap").getFile();

                map = file != null && file.exists() ? loadCachedMap(file) : null;
            } catch (Throwable e) {
                Log.w(TAG, "Failed to read icons map", e);
            }

            if (map == null) {
                // Fall back to the network copy
                try {
                    URL url = getMapUrl();
                    map = loadMapFromNetwork(url);
                } catch (Throwable e) {
                    Log.w(TAG, "Failed to read icons map from network", e);
                    map = Collections.emptyMap();
                }
            }

            this.iconMap = map;
        }

        Map map = this.iconMap;
        // Lookup order: the normalized full name, then the normalized name with a trailing ' +N'
        // or ' -N' removed, then the last name tried with channel suffixes stripped.
        final String trimmedName = StringUtils.trim(channelName);
        String name = ChannelNameCleaner.normalizeName(trimmedName);
        String url = (String)map.get(name);

        if (url == null) {
            // Scans backwards over trailing digits. For example, 'Channel +2' sees '2', then '+'
            // preceded by a space, which gives the base 'Channel'. 'Channel 2' has no sign, and
            // '+2' is too short to enter the loop, so neither yields a base. The first two
            // characters are never examined.
            char c;
            String baseName = null;
            int start;
            boolean hasDigits = false;

            // Strip a trailing " +N" / " -N" suffix from the name
            for (start = trimmedName.length() - 1; start > 1; start--) {
                c = trimmedName.charAt(start);

                if (Character.isDigit(c)) {
                    hasDigits = true;
                } else {
                    // At least one digit must follow the sign, so 'News +' keeps its full name.
                    if (hasDigits && (c == '+' || c == '-') && trimmedName.charAt(start - 1) == ' ') {
                        baseName = trimmedName.substring(0, start - 1);
                    }

                    break;
                }
            }

            if (baseName != null) {
                name = ChannelNameCleaner.normalizeName(baseName);
                url = (String)map.get(name);
            }
        }

        if (url == null) {
            // name is the normalized base name if one was found, else the normalized full name.
            url = (String)map.get(ChannelNameCleaner.stripChannelSuffixes(name));
        }

        return url;
    }

    public void clearCache() {
        // Cache will be reloaded on the next call to getIconUrl
        this.iconMap = null;
    }

    @Override
    public @Nullable String getIconUrl(final @Nullable String channelId, final @Nullable String channelName) {
        // The id wins at each step: it is tried as a URL, then as a readable absolute file path
        // turned into a file URI, then as a map key. Only after that is the name looked up.
        if (URLUtil.isValidUrl(channelId)) {
            return channelId;
        }

        String url = null;
        if (channelId != null && channelId.startsWith("/")) {
            // Likely custom icon
            File file = new File(channelId);
            if (file.exists() && file.canRead()) {
                url = Uri.fromFile(file).toString();
            }
        }

        if (url == null) {
            url = findIconUrl(channelId);
        }

        if (url == null) {
            url = findIconUrl(channelName);
        }

        // About one miss in a thousand is reported, labelled 'name [id]', or just the name when
        // the id is null.
        if (url == null) {
            String label;
            if (channelId == null) {
                label = channelName;
            } else {
                label = channelName + " [" + channelId + "]";
            }

            if (random.nextInt(1000) == 0) {
                EventQueue.getInstance().enqueueEvent(
                        "Missing icons",
                        Locale.getDefault().toString(),
                        label,
                        0);
            }
        }

        return url;
    }

    /**
     * Values that are already valid URLs pass through unchanged; anything else is treated as an
     * icon key on the icon host. A null url returns null.
     */
    public @Nullable String buildIconUrl(String url, int dpi) throws URISyntaxException {
        String result = null;
        if (url != null) {
            if (URLUtil.isValidUrl(url)) {
                result = url;
            } else {
                switch (dpi) {
                    case DisplayMetrics.DENSITY_LOW:
                    case DisplayMetrics.DENSITY_MEDIUM:
                    case DisplayMetrics.DENSITY_HIGH:
                    case DisplayMetrics.DENSITY_XHIGH:
                    case DisplayMetrics.DENSITY_XXHIGH:
                        break;
                    // Any density other than the five listed, such as 560 or 640, becomes 480
                    // (DENSITY_XXHIGH), giving the path /channels/android/480/ followed by the key
                    // and .png.
                    default:
                        dpi = DisplayMetrics.DENSITY_XXHIGH;
                }

                // The multi-argument URI constructor quotes illegal characters in the key, and
                // toASCIIString encodes non-ASCII ones.
                URI uri = new URI("http", "icons.example", "/channels/android/" + dpi + "/" + url +  ".png", null);

                result = uri.toASCIIString();
            }
        }

        return result;
    }
}
