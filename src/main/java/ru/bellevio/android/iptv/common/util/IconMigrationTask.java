/*
 * Moves channel icons that point at files elsewhere on the device into the app's channel icons
 * directory. Each IconSource supplies a cursor over one table and wraps rows as IconRecords that
 * know their icon URI, a file name and how to write a new URI back. All cursors are read and
 * closed before any copy is made. Each selected file is then copied once through
 * AppHelper.copyChannelIcon and its rows are updated. At the end a preference flag marks the
 * migration as done.
 */
package ru.bellevio.android.iptv.common.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.webkit.URLUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.bellevio.android.iptv.common.analytics.EventTracker;
import ru.bellevio.android.iptv.common.provider.ProviderContract;

/**
 * Migrates icons from file system to internal storage:
 * copies icons from storage to internal storage and updates uri in database.
 *
 */
public class IconMigrationTask extends AsyncTask<Context, Void, Void>
{
    /**
     * Reads channel preference rows with a non-null logo_uri and rewrites that column for a single
     * row matched by its _id.
     */
    private static class LogoUriSource implements IconSource
    {
        @Override
        public Cursor query(final ContentResolver contentResolver)
        {
            return contentResolver.query(ProviderContract.getUris().getChannelPreferencesUri(),
                                         new String [] {"_id", "logo_uri"},
                                         "logo_uri" + " IS NOT NULL",
                                         null,
                                         null);
        }

        @Override
        public IconRecord toRecord(final Cursor c)
        {
            final String logoUri = c.getString(c.getColumnIndex("logo_uri"));
            final long id = c.getLong(c.getColumnIndex("_id"));
            return new IconRecord()
            {
                @Override
                public String getIconUri()
                {
                    return logoUri;
                }

                @Override
                public void updateIconUri(final ContentResolver contentResolver, final Uri uri)
                {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("logo_uri", uri.toString());
                    contentResolver.update(ProviderContract.getUris().getChannelPreferencesUri(), contentValues,
                                           "_id" + "=?", new String[]{String.valueOf(id)});
                }

                @Override
                public String getName()
                {
                    // The "p" prefix keeps names from this source apart from channel-table names:
                    // id 5 gives "p5" here and "5" there.
                    return "p" + id;
                }
            };
        }
    }

    /**
     * Works like LogoUriSource, but for the logo column of the channels table, matched by
     * BaseColumns._ID.
     */
    private static class LogoFieldSource implements IconSource
    {
        @Override
        public Cursor query(final ContentResolver contentResolver)
        {
            return contentResolver.query(ProviderContract.getUris().getChannelsUri(),
                                         new String [] {BaseColumns._ID, "logo"},
                                         "logo" + " IS NOT NULL",
                                         null,
                                         null);
        }

        @Override
        public IconRecord toRecord(final Cursor c)
        {
            final String logo = c.getString(c.getColumnIndex("logo"));
            final long id = c.getLong(c.getColumnIndex(BaseColumns._ID));
            return new IconRecord()
            {
                @Override
                public String getIconUri()
                {
                    return logo;
                }

                @Override
                public void updateIconUri(final ContentResolver contentResolver, final Uri uri)
                {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("logo", uri.toString());
                    contentResolver.update(ProviderContract.getUris().getChannelsUri(), contentValues,
                                           BaseColumns._ID + "=?", new String[]{String.valueOf(id)});
                }

                @Override
                public String getName()
                {
                    return String.valueOf(id);
                }
            };
        }
    }

    interface IconSource
    {
        Cursor query(ContentResolver contentResolver);

        IconRecord toRecord(Cursor c);
    }

    interface IconRecord
    {
        String getIconUri();

        void updateIconUri(ContentResolver contentResolver, Uri uri);

        String getName();
    }

    @Override
    protected Void doInBackground(final Context... contexts)
    {
        Context context = contexts[0];

        // Channel rows are collected before channel preference rows, and the records are processed
        // in that order.
        List<IconSource> iconSources = Arrays.asList(new LogoFieldSource(), new LogoUriSource());
        List<IconRecord> iconRecords = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();

        for (IconSource i : iconSources)
        {
            Cursor c = i.query(contentResolver);
            if (c != null)
            {
                try
                {
                    if (c.getCount() != 0)
                    {
                        for (int p = 0; p < c.getCount(); p++)
                        {
                            // A row that cannot be reached is skipped rather than ending the scan.
                            if (! c.moveToPosition(p))
                                continue;

                            IconRecord iconRecord = i.toRecord(c);
                            String fileUri = iconRecord.getIconUri();
                            // Only file URLs are migrated. Icons already inside the channel icons
                            // directory are left alone, so running the task again does not copy
                            // them a second time.
                            if (URLUtil.isFileUrl(fileUri))
                            {
                                if (!AppHelper.isInChannelIconsDir(context, fileUri))
                                {
                                    iconRecords.add(iconRecord);
                                }
                            }
                        }
                    }
                }
                finally
                {
                    c.close();
                }
            }
        }

        // Maps each source file URL to its copy. A file shared by several rows is copied once,
        // under the name of the first record that used it, and every such row points at that copy.
        Map<String, Uri> fileToUri = new HashMap<>();

        for (IconRecord i: iconRecords)
        {
            String fileUri = i.getIconUri();
            try
            {
                Uri localUri = fileToUri.get(fileUri);
                if (localUri == null)
                {
                    localUri = AppHelper.copyChannelIcon(context, Uri.parse(fileUri), i.getName());
                    fileToUri.put(fileUri, localUri);
                }

                i.updateIconUri(contentResolver, localUri);
            }
            catch (FileNotFoundException ex)
            {
                // Skip file which does not exist or is not accessible anymore.
            }
            catch (IOException ex)
            {
                // Other I/O errors are reported, and the record keeps its old URI.
                EventTracker.getInstance().trackError(ex);
            }
        }

        // Set even when some icons were skipped or failed, so the flag marks a finished run, not
        // that every icon was moved.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("migration_icons_to_internal_stroage", true).apply();

        return null;
    }
}
