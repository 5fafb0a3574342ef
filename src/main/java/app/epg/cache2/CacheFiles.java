/*
 * Maps cache records to files named by record id in a "tvg" folder under the external cache
 * directory, or to null when that directory is unavailable.
 */
package app.epg.cache2;

import android.content.Context;

import java.io.File;

public class CacheFiles {

    private final File cacheDir;

    public CacheFiles(Context context) {
        this.cacheDir = createCacheDir(context);
    }

    public static File createCacheDir(Context context) {
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir == null)
            return null;
        File dir = new File(externalCacheDir, "tvg");
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public File fileFor(CacheRecord cr) {
        if (cacheDir == null)
            return null;
        // Record id 42 gives tvg/42.
        return new File(cacheDir, String.valueOf(cr.getRecordId()));
    }
}
