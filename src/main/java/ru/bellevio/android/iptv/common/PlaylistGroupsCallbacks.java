/*
 * Loader callbacks that turn a playlist's category rows into the list of filter groups shown to
 * the user. The loader queries title, parental_control and channels_count for rows whose
 * playlist_id equals getPlaylistId. onLoadFinished builds FilterState entries from them and hands
 * the list to onGroupsLoaded, and a reset calls onGroupsReset. Subclasses supply the context, the
 * playlist id and both handlers.
 */
package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.bellevio.android.iptv.common.filter.CategoryFilter;
import ru.bellevio.android.iptv.common.filter.FilterState;
import ru.bellevio.android.iptv.common.parent.ParentalControlSettings;
import ru.bellevio.android.iptv.common.provider.ProviderContract;
import ru.bellevio.android.iptv.common.util.AppSettings;

public abstract class PlaylistGroupsCallbacks implements LoaderManager.LoaderCallbacks {

    /**
     * When set, favorites and all are placed ahead of the categories, both unlocked and with count
     * -1.
     */
    private final boolean showSpecialGroups;

    @Override
    @NonNull
    public final Loader onCreateLoader(int id, @Nullable Bundle args) {
        return new CursorLoader(getContext(), ProviderContract.getUris().getCategoriesUri(), new String[]{"title", "parental_control", "channels_count"}, "playlist_id=?", new String[]{String.valueOf(getPlaylistId())}, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader loader, Object data) {
        final Cursor cursor = (Cursor) data;
        final List groups;
        // A null or empty cursor yields an empty list, without the special groups even when they
        // are enabled.
        if (cursor != null && cursor.getCount() != 0) {
            final Context context = getContext();
            // Locked categories are hidden only if the hide setting is on and the parental control
            // settings report expired.
            final boolean hideLockedCategories =
                    AppSettings.get(context).isHideLockedEnabled()
                            && ParentalControlSettings.viewSettings(context).isExpired();
            final int categoryIndex = cursor.getColumnIndex("title");
            final int countIndex = cursor.getColumnIndex("channels_count");
            final int lockedIndex = cursor.getColumnIndex("parental_control");

            groups = new ArrayList();

            if (showSpecialGroups) {
                groups.add(new FilterState(CategoryFilter.favorites(), false, -1));
                groups.add(new FilterState(CategoryFilter.all(), false, -1));
            }

            // Starting at -1 makes the loop visit every row from the first, whatever position the
            // cursor was left at.
            for (cursor.moveToPosition(-1); cursor.moveToNext();) {
                final String category = cursor.getString(categoryIndex);
                // Rows with a null title are skipped.
                if (category != null) {
                    final int channelCount = cursor.getInt(countIndex);
                    final boolean locked = cursor.getInt(lockedIndex) != 0;

                    // With hiding active, a row with parental_control 1 is dropped and one with 0
                    // is kept; with hiding off both are kept and the first is marked locked.
                    if (!locked || !hideLockedCategories) {
                        groups.add(new FilterState(CategoryFilter.ofCategory(category), locked, channelCount));
                    }
                }
            }
        } else {
            groups = Collections.emptyList();
        }
        // In the empty case this is the immutable Collections.emptyList, so receivers must not add
        // to it.
        this.onGroupsLoaded(groups);
    }

    protected PlaylistGroupsCallbacks(boolean showSpecialGroups) {
        this.showSpecialGroups = showSpecialGroups;
    }

    protected abstract Context getContext();

    protected abstract long getPlaylistId();

    protected abstract void onGroupsLoaded(List groups);

    protected abstract void onGroupsReset();

    @Override
    public final void onLoaderReset(@NonNull Loader loader) {
        this.onGroupsReset();
    }
}
