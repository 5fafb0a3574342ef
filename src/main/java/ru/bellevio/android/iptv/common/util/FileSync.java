/*
 * Keeps a local copy of a remote file and refreshes it in the background. getFile first promotes a
 * finished download waiting in a ".new" sibling and downloads synchronously when no copy exists.
 * Otherwise, once the last recorded sync is over an hour old and a network is connected, it starts
 * a daemon thread running runSync. runSync downloads into a ".tmp" sibling and renames it to
 * ".new", so refreshed content is returned only by a later getFile call. The lock guards both
 * renames, and the sync time is kept in a private preferences file under the given key.
 */
package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import app.util.Downloader;

/**
 * Handles asynchronous file synchronization.
 *
 */
public class FileSync
{
    private final static String TAG = FileSync.class.getSimpleName();

    private final URL url;
    private final File file;
    private final Context context;
    private final SharedPreferences prefs;
    private final String key;

    private final Object lock = new Object();

    /**
     * Set before the thread starts so later getFile calls skip starting another sync while one is
     * running; the runnable clears it when it finishes.
     */
    private volatile boolean syncing = false;

    static void runSync(FileSync sync)
    {
        File tmp = sync.siblingFile(".tmp");
        File dest = sync.siblingFile(".new");

        // Removes a partial download left by an earlier failed run.
        tmp.delete();

        try
        {
            if (Downloader.downloadIfChanged(tmp, sync.url, sync.file.lastModified()))
            {
                synchronized (sync.lock)
                {
                    dest.delete();
                    tmp.renameTo(dest);
                }
            }

            // Written even when nothing changed, so the next check waits a full hour. A failed
            // download skips this, which lets the next getFile retry.
            sync.prefs.edit().putLong(sync.key, System.currentTimeMillis()).commit();
        }
        catch (IOException ex)
        {
            Log.w(TAG, "File sync failed for '" + sync.url + "'", ex);
            tmp.delete();
        }
    }

    public FileSync(File file, URL url, Context context, String prefsKey)
    {
        this.file = file;
        this.url = url;
        this.context = context;
        this.prefs = context.getSharedPreferences(context.getPackageName() + "_filesync",
                                                  Context.MODE_PRIVATE);
        this.key = prefsKey;
    }

    private File siblingFile(String suffix)
    {
        return new File(file.getParent(), file.getName() + suffix);
    }

    public File getFile()
    {
        File newFile = siblingFile(".new");
        if (newFile.exists())
        {
            synchronized (lock)
            {
                file.delete();
                newFile.renameTo(file);
            }
        }

        if (!file.exists())
        {
            try
            {
                Downloader.downloadIfChanged(file, url, file.lastModified());
                prefs.edit().putLong(key, System.currentTimeMillis()).commit();
                return file;
            }
            catch (IOException ex)
            {
                // Null means no local copy exists and the first download failed.
                return null;
            }
        }

        // 60 * 60 * 1000 = 3,600,000 ms, one hour; with no stored time the default 0 makes this
        // true.
        boolean expired = prefs.getLong(key, 0) + (60 * 60 * 1000) <
                System.currentTimeMillis();

        // do not sync if reload timeout has not expired yet
        if (expired && !syncing)
        {
            // or if no network connectivity
            ConnectivityManager conn = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = conn.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null
                    && activeNetwork.isConnectedOrConnecting();

            if (isConnected)
            {
                syncing = true;
                Thread thread = new Thread(new SyncRunnable(), "FileSyncThread");
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 2);
                thread.start();
            }
        }

        return file;
    }

    private final class SyncRunnable implements Runnable
    {
        @Override
        public void run()
        {
            syncing = true;
            try
            {
                FileSync.runSync(FileSync.this);
            }
            catch (Throwable th)
            {
                Log.w("Syncronization failed", th);
            }
            finally
            {
                syncing = false;
            }
        }
    }
}
