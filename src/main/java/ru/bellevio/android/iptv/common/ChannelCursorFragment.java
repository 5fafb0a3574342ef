/*
 * Loads the channel rows of the current playlist through a CursorLoader and gives the adapter an
 * array of EPG lookup entries, one per row. onCreateLoader builds the query from the adapter's
 * buildQuery with the playlist id, favorites flag, category and search text. loadInBackground
 * walks the cursor once; onLoadFinished passes the array to setChannels, and onLoaderReset swaps
 * in the empty array. The loader is started in onViewCreated and restarted by refresh under the
 * same id 123, while EPG updates run between onStart and onStop on the adapter that subclasses
 * supply.
 */
package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.selection.SelectionBuilder;
import epg.ChannelData;
import epg.ChannelInfo;
import app.loader.ChannelItem;
import ru.bellevio.android.iptv.common.filter.CategoryFilter;
import ru.bellevio.android.iptv.common.provider.ProviderContract;
import ru.bellevio.android.iptv.common.widget.recycler.ProgramCursorAdapter;

public abstract class ChannelCursorFragment extends ChannelsRecyclerFragment {

    @Deprecated
    public static class ChannelCursor extends CursorWrapper {

        /**
         * Holds one entry per cursor row, indexed by row position; it starts as the shared empty
         * array so a cursor built outside the loader has no entries.
         */
        ChannelInfo items[] = ChannelItem.EMPTY;

        ChannelCursor(Cursor cursor) {
            super(cursor);
        }
    }

    public static class ChannelCursorLoader extends CursorLoader {
        private int tvgIdColumn;
        private int nameColumn;
        private int tvgNameColumn;
        private int tvgShiftColumn;

        public ChannelCursorLoader(@NonNull Context context, @NonNull Uri uri, @Nullable String projection[], @Nullable String selection, @Nullable String selectionArgs[], @Nullable String sortOrder) {
            super(context, uri, projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public ChannelCursor loadInBackground() {
            ChannelCursor channelCursor = null;

            Cursor cursor = super.loadInBackground();
            if (cursor != null) {
                // getColumnIndexOrThrow fails the load with IllegalArgumentException if any of
                // these four columns is missing from the projection.
                tvgIdColumn = cursor.getColumnIndexOrThrow("tvg_id");
                nameColumn = cursor.getColumnIndexOrThrow("name");
                tvgNameColumn = cursor.getColumnIndexOrThrow("tvg_name");
                tvgShiftColumn = cursor.getColumnIndexOrThrow("tvg_shift");
                channelCursor = new ChannelCursor(cursor);
                // The array is sized to the row count, so entry i matches cursor row i; rows
                // skipped below leave their slot null.
                channelCursor.items = new ChannelInfo[cursor.getCount()];
                for (int position = 0; position < cursor.getCount(); position++) {
                    if (cursor.moveToPosition(position)) {
                        String tvgId = null;
                        // tvg_id is read only when the cell is not SQL NULL, while tvg_name comes
                        // straight from getString, which gives null for a NULL cell.
                        if (!cursor.isNull(tvgIdColumn)) {
                            tvgId = cursor.getString(tvgIdColumn);
                        }
                        String tvgName = cursor.getString(tvgNameColumn);
                        // A row gets an entry only if it has some EPG key; for example, a row with
                        // both tvg_id and tvg_name NULL leaves its slot null, so nothing can be
                        // looked up for that channel.
                        if (tvgId != null || tvgName != null) {
                            int timeOffset = cursor.getInt(tvgShiftColumn);
                            String name = cursor.getString(nameColumn);
                            channelCursor.items[cursor.getPosition()] = new ChannelData(name, tvgId, tvgName, timeOffset);
                        }
                    }
                }
            }

            return channelCursor;
        }
    }


    @Override
    protected void refresh() {
        super.refresh();
        // Restarting drops the old result and reruns onCreateLoader, so changed filters or search
        // text take effect; the id must match the one given to initLoader.
        getLoaderManager().restartLoader(123, null, loaderCallbacks);
    }

    private final class ChannelLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        @NonNull
        public final Loader onCreateLoader(int id, Bundle args) {
            CategoryFilter filterSettings = getCategoryFilter();
            SelectionBuilder selectionBuilder = getProgramAdapter().buildQuery(getPlaylistId(), filterSettings.isFavorites(), filterSettings.getCategory(), getSearchQuery(), null);
            // Selection, its arguments and the sort order all come from one builder, so they stay
            // consistent with each other.
            return new ChannelCursorLoader(requireContext(), ProviderContract.getUris().getChannelsUri(), PROJECTION, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), selectionBuilder.getSortOrder());
        }

        public final void onLoadFinished(@NonNull Loader loader, Object result) {
            getProgramAdapter().setChannels(((ChannelCursor) result).items);
        }

        public final void onLoaderReset(@NonNull Loader loader) {
            // Clears the entries when the loaded cursor is released, so the adapter keeps no
            // entries from a finished load.
            getProgramAdapter().setChannels(ChannelItem.EMPTY);
        }
    }

    public abstract ProgramCursorAdapter getProgramAdapter();

    /**
     * Must include the four columns that loadInBackground looks up by name.
     */
    private static final String PROJECTION[] = {
        "_id", "name", "tvg_id", "tvg_name", "tvg_shift"
    };

    private final ChannelLoaderCallbacks loaderCallbacks = new ChannelLoaderCallbacks();

    public void onStart() {
        super.onStart();
        getProgramAdapter().startEpgUpdates();
    }

    public void onStop() {
        // Updates stop before super.onStop, the reverse of the order used in onStart.
        getProgramAdapter().stopEpgUpdates();
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle args) {
        super.onViewCreated(view, args);
        getLoaderManager().initLoader(123, null, loaderCallbacks);
    }
}
