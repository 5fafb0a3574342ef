/*
 * Static helpers used across the app: log calls that prefix the current thread's name, copying
 * content from a Uri into channel-icon or cache files, and choosing storage directories that fall
 * back from external to internal storage. It also formats channel names with an optional
 * locale-formatted number, checks the device for television mode, picture-in-picture and screen
 * width, and converts HTML to text. The only shared state is a NumberFormat that formatNumbered
 * creates on first use. copyChannelIcon and copyUriToCache both end in copyUriToFile, and
 * isInChannelIconsDir and clearChannelIcons work on the directory that copyChannelIcon writes to.
 */
package ru.bellevio.android.iptv.common.util;

import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;

import ru.bellevio.android.iptv.common.PlaybackController;
import ru.bellevio.android.iptv.common.icons.ImageLoader;
import ru.bellevio.android.iptv.common.player.playback.PlayCommand;

public class AppHelper
{
    /**
     * Built once with the default locale on the first formatNumbered call and kept, so a later
     * locale change does not alter how numbers are formatted.
     */
    private static NumberFormat numberFormat;

    public static int logDebug(String tag, String message)
    {
        return Log.d(tag, withThreadName(message));
    }

    public static int logDebug(String tag, String message, Throwable throwable)
    {
        return Log.d(tag, withThreadName(message), throwable);
    }

    public static int logWarn(String tag, String message)
    {
        return Log.w(tag, withThreadName(message));
    }

    public static int logWarn(String tag, String message, Throwable throwable)
    {
        return Log.w(tag, withThreadName(message), throwable);
    }

    /**
     * For example, message "start" on thread "main" becomes "[main] start".
     */
    private static String withThreadName(String message)
    {
        StringBuilder result = new StringBuilder();
        result.append("[").append(Thread.currentThread().getName()).append("] ").append(message);

        return result.toString();
    }

    @NonNull
    public static Uri copyChannelIcon(Context context, Uri iconUri, String target)
           throws IOException
    {
        // The name joins the current playlist's id and target, so playlist id 7 and target "p5"
        // give "7_p5", and icons from different playlists do not overwrite each other.
        String fileName = PlaybackController.getInstance().getPlaylist().getId() + "_" + target;
        File channelIconsDir = getChannelIconsDir(context);
        File newFile = new File(channelIconsDir, fileName);
        Uri resultUri = copyUriToFile(context, iconUri, newFile);
        // A later copy can reuse the same file name with new content, so Picasso's cached image
        // for this Uri is dropped.
        ImageLoader.getPicasso(context).invalidate(resultUri);

        return resultUri;
    }

    /**
     * Opens the source through the ContentResolver and throws FileNotFoundException if it returns
     * no stream. It then overwrites target with the bytes read and returns a file Uri for it. Read
     * and write errors propagate after both streams are closed.
     */
    public static Uri copyUriToFile(Context context, Uri iconUri, final File target)
            throws IOException
    {
        ContentResolver contentResolver = context.getContentResolver();
        InputStream input = contentResolver.openInputStream(iconUri);
        if (input == null)
            throw new FileNotFoundException(iconUri.toString());

        OutputStream out = null;
        try
        {
            out = new FileOutputStream(target);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((len = input.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
        }
        finally
        {
            // Close errors are swallowed so they cannot replace an exception already thrown by the
            // copy.
            try
            {
                input.close();
            }
            catch (IOException ex)
            {
            }

            // out is still null if the FileOutputStream could not be created.
            if (out != null) try
            {
                out.close();
            }
            catch (IOException ex)
            {
            }
        }

        return Uri.fromFile(target);
    }

    @NonNull
    public static Uri copyUriToCache(Context context, Uri uri)
            throws IOException
    {
        // getExternalCacheDir returns null when external storage is unavailable, hence the
        // fallback to internal cache.
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir == null)
        {
            externalCacheDir = context.getCacheDir();
        }

        // The subdirectory is named by the hash of the whole Uri string. Files with the same
        // display name from different Uris land in separate directories, while the same Uri reuses
        // its directory and overwrites the earlier copy.
        File uriDir = new File(externalCacheDir, String.valueOf(uri.toString().hashCode()));
        if  (!uriDir.exists())
        {
            uriDir.mkdir();
        }

        String fileName = null;

        ContentResolver contentResolver = context.getContentResolver();

        // Only content Uris are queried for a display name. For others, and when the query finds
        // no row, fileName stays null and the path is used.
        if (URLUtil.isContentUrl(uri.toString()))
        {
            Cursor cursor = contentResolver.query(uri, new String [] {"_display_name"}, null, null, null);
            if (cursor != null)
            {
                try
                {
                    if (cursor.moveToFirst())
                    {
                        fileName = cursor.getString(cursor.getColumnIndex("_display_name"));
                    }
                }
                finally
                {
                    cursor.close();
                }
            }
        }

        // A display name supplied by another app must not lead outside the cache directory
        if (fileName != null)
        {
            // Keeps only the last name element, so a display name "../../x.png" becomes "x.png".
            fileName = new File(fileName).getName();
        }

        if (fileName == null)
        {
            fileName = uri.getPath();
            if (fileName == null)
            {
                fileName = "";
            }
            else
            {
                int pos = fileName.lastIndexOf('/');
                if (pos != -1)
                    fileName = fileName.substring(pos + 1);
            }
        }

        return copyUriToFile(context, uri, new File(uriDir, fileName));
    }

    /**
     * Also removes the older "image" directory by starting a FileDeleter whenever that directory
     * still exists. The icons directory is created if missing, and mkdirs result is not checked.
     */
    public static File getIconsDir(Context context)
    {
        File baseDirectory = context.getExternalCacheDir();

        if (baseDirectory == null)
        {
            baseDirectory = context.getCacheDir();
        }

        File oldDir = new File(baseDirectory, "image");

        if (oldDir.exists())
        {
            FileDeleter deleter = new FileDeleter("deleteOldIconsDir", oldDir);
            deleter.start();
        }

        File iconsDir = new File(baseDirectory, "icons");
        if (!iconsDir.exists())
        {
            iconsDir.mkdirs();
        }

        return iconsDir;
    }

    @NonNull
    private static File getChannelIconsDir(Context context)
    {
        // Channel icons go under files storage rather than cache, so they are kept with the app's
        // data. External files storage comes first and internal storage is the fallback.
        File baseDirectory = context.getExternalFilesDir(null);

        if (baseDirectory == null)
        {
            baseDirectory = context.getFilesDir();
        }

        File iconsDir = new File(baseDirectory, "channel_icons");
        if  (!iconsDir.exists())
        {
            iconsDir.mkdir();
        }

        return iconsDir;
    }

    /**
     * Uses the default locale's grouping, so in an English locale 1234 and "News" give "1,234.
     * News".
     */
    public static String formatNumbered(int number, String name)
    {
        StringBuilder builder = new StringBuilder();
        if (numberFormat == null)
        {
            numberFormat = NumberFormat.getInstance();
        }

        builder.append(numberFormat.format(number)).append(". ").append(name);

        return builder.toString();
    }

    /**
     * The number prefix is added only when the channel-numbers setting is on; otherwise the plain
     * name is returned.
     */
    public static String formatChannelName(Context context, PlayCommand command)
    {
        if (AppSettings.getInstance(context).isChannelNumbersShown())
        {
            return formatNumbered(command.getNumber(), command.getName());
        }

        return command.getName();
    }

    /**
     * Non-file URLs and Uris without a path give false. Otherwise this walks up the path's parents
     * and returns true if any of them equals the channel icons directory, for example
     * ".../channel_icons/7_p5".
     */
    public static boolean isInChannelIconsDir(Context context, String fileUrl)
    {
        if (! URLUtil.isFileUrl(fileUrl))
            return false;

        File channelIconsDir = getChannelIconsDir(context);

        String iconPath = Uri.parse(fileUrl).getPath();
        if (iconPath == null)
            return false;

        File currentDir = new File(iconPath);

        // Starts at the parent, so a path naming the directory itself does not count.
        // getParentFile returns null above the root, which ends the loop.
        do
        {
            currentDir = currentDir.getParentFile();
            if (channelIconsDir.equals(currentDir))
                return true;
        }
        while (currentDir != null);

        return false;
    }

    /**
     * On API 26 or later the system feature decides first. Without it, API 24 or later on a
     * television still counts, so API 25 on a TV gives true and API 25 on a phone gives false.
     */
    public static boolean supportsPictureInPicture(Context context)
    {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.O)
        {
            PackageManager packageManager = context.getPackageManager();
            boolean pip = packageManager != null &&
                          packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);

            if (pip)
                return true;
        }

        return sdk >= 24 && isTelevision(context);
    }

    public static boolean isTelevision(Context context)
    {
        UiModeManager uiMode = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    private static boolean isSmallScreen(Context context)
    {
        // A smallest width of 500dp or less counts as small: a 360dp phone is small, a 600dp
        // tablet is not. The smallest width does not change with rotation.
        return context.getResources().getConfiguration().smallestScreenWidthDp <= 500;
    }

    public static boolean isNotSmallScreen(Context context)
    {
        return !isSmallScreen(context);
    }

    /** The player's channel list shows its progress where the screen leaves room for it. */
    public static boolean shouldShowProgress(final Context context)
    {
        return isNotSmallScreen(context);
    }

    public static boolean isWideScreen(final Context context)
    {
        // screenWidthDp is the current width, so it can change with orientation: a phone at 640dp
        // in landscape counts as wide.
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    /**
     * Deletes only the direct entries of the directory and ignores each delete result. listFiles
     * returns null when the directory cannot be listed, and then nothing is done.
     */
    public static void clearChannelIcons(Context context)
    {
        File dir = getChannelIconsDir(context);
        File[] list = dir.listFiles();
        if (list != null)
        {
            for (File i : list)
                i.delete();
        }
    }

    /**
     * Converts HTML to text; below API 23 links are replaced with {@link DefensiveURLSpan}.
     */
    public static CharSequence fromHtmlCompat(String html)
    {
        if (Build.VERSION.SDK_INT >= 23)
            return Html.fromHtml(html);

        Spanned spanned = Html.fromHtml(html);
        // The Spanned from fromHtml is copied into a SpannableString because Spanned offers no
        // removeSpan or setSpan.
        SpannableString spannableString = new SpannableString(spanned);
        int spannedLength = spannableString.length();

        URLSpan[] spans = spannableString.getSpans(0, spannedLength, URLSpan.class);

        for (URLSpan span : spans)
        {
            int start = spannableString.getSpanStart(span);
            int end = spannableString.getSpanEnd(span);
            // The original range and flags are read before removal so the replacement covers
            // exactly the same text.
            int flags = spannableString.getSpanFlags(span);

            spannableString.removeSpan(span);

            spannableString.setSpan(new DefensiveURLSpan(span.getURL()), start, end, flags);
        }

        return spannableString;
    }
}
