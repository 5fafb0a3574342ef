/*
 * Loads one channel row by id on a background thread and turns it into a ChannelWithSource. It
 * pairs a Channel built from the row's columns with the PlayCommand that the adapter creates from
 * the same cursor. deliverResult caches the result so onStartLoading can hand it back without
 * querying again; with nothing cached, onStartLoading forces a load. A missing row, a missing
 * column or any exception yields null, which is logged and delivered unchanged.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.ContentResolverCompat;
import androidx.loader.content.AsyncTaskLoader;

import app.playlist.m3u.Channel;

import ru.bellevio.android.iptv.common.catchup.CatchupHelper;
import ru.bellevio.android.iptv.common.player.playback.PlayCommand;
import ru.bellevio.android.iptv.common.provider.ProviderContract;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelListAdapter;

public class ChannelLoader extends AsyncTaskLoader {
    private static final String TAG = ScheduleFragment.class.getSimpleName();
    private final long channelId;
    /**
     * Builds the PlayCommand in loadInBackground; cleared in onReset.
     */
    private ChannelListAdapter helper;
    /**
     * Last delivered value, handed back by onStartLoading.
     */
    private ChannelWithSource result;

    /**
     * playlistId is not used; only channelId selects the row.
     */
    public ChannelLoader(final Context context, final long playlistId,
                         final long channelId, final ChannelListAdapter helper) {
        super(context);
        this.channelId = channelId;
        this.helper = helper;
    }

    @Override
    public void deliverResult(final Object data) {
        result = (ChannelWithSource) data;
        super.deliverResult(result);
    }

    @Override
    public Object loadInBackground() {
        ChannelWithSource result = null;

        ContentResolver resolver = getContext().getContentResolver();

        final ProviderContract.ProviderUris uris = ProviderContract.getUris();
        Uri uri = ContentUris.withAppendedId(uris.getChannelsUri(), channelId);

        // A null projection returns all columns, which the getColumnIndexOrThrow lookups below
        // rely on.
        Cursor cursor = ContentResolverCompat.query(resolver, uri, null, null, null, null, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                final int number = cursor.getInt(cursor.getColumnIndexOrThrow("number"));
                final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                int columnIndex = cursor.getColumnIndexOrThrow("tvg_id");
                // A NULL tvg_id is passed to Channel as a null tvgId.
                final String tvgId = cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);
                final String tvgName = cursor.getString(cursor.getColumnIndexOrThrow("tvg_name"));
                final int timeshift = cursor.getInt(cursor.getColumnIndexOrThrow("tvg_shift"));
                // createChannel receives this same cursor, still positioned on the first row.
                helper.swapCursor(cursor);

                PlayCommand source = helper.createChannel(null, false, cursor);
                // Logo, database url and parental flag come from the PlayCommand, and catch-up
                // settings are read from the cursor by CatchupHelper.
                final Channel channel = new Channel(number, name, source.getLogo(), null, tvgId, tvgName, timeshift, source.getDbUrl(), source.isParentalControl(), CatchupHelper.readCatchup(cursor));
                result = new ChannelWithSource(channel, source);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (result == null) {
            Log.w(TAG, "Can't get channel by id " + channelId);
        }
        return result;
    }

    @Override
    protected void onReset() {
        helper = null;
    }

    @Override
    protected void onStartLoading() {
        // A cached result is delivered at once; otherwise forceLoad starts loadInBackground.
        if (this.result != null) {
            super.deliverResult(result);
        } else {
            forceLoad();
        }
    }
}
