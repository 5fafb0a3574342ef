package ru.bellevio.android.iptv.common;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import ru.bellevio.android.iptv.common.filter.CategoryFilter;
import ru.bellevio.android.iptv.common.parent.ParentalControlChannelPlayDecorator;
import ru.bellevio.android.iptv.common.util.AppSettings;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelCursorAdapter;
import ru.bellevio.android.iptv.common.widget.recycler.ImprovedRecyclerView;

/**
 * The channels of the activity's playlist and filter in a list of the fragment's view mode.
 */
public abstract class ChannelsRecyclerFragment extends Fragment {
    private static final int CHANNELS_LOADER = 1;

    public abstract AppSettings.ViewMode getViewMode();

    protected abstract void setupRecyclerView(RecyclerView recyclerView);

    public abstract ChannelCursorAdapter getAdapter();

    public AbstractChannelsActivity getChannelsActivity() {
        return (AbstractChannelsActivity) requireActivity();
    }

    public CategoryFilter getCategoryFilter() {
        return getChannelsActivity().getCategoryFilter();
    }

    public long getPlaylistId() {
        return getChannelsActivity().getPlaylistId();
    }

    public String getSearchQuery() {
        return null;
    }

    /** The list row's more button: the channel's schedule. */
    public void onChannelClick(int position) {
        Cursor cursor = getAdapter().getItem(position);
        if (cursor == null) return;
        new ParentalControlChannelPlayDecorator(getChannelsActivity()).requestTvg(getAdapter().getItemId(position),
                position, cursor.getString(cursor.getColumnIndexOrThrow("tvg_id")), false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = new ImprovedRecyclerView(inflater.getContext());
        setupRecyclerView(recyclerView);
        getAdapter().setNameListener(getChannelsActivity().getNameListener());
        getAdapter().setItemActionListener(new ChannelCursorAdapter.ItemActionListener() {
            @Override
            public void onItemAction(int position, View anchor) {
                getChannelsActivity().playChannel(getAdapter(), position);
            }

            @Override
            public boolean onCursorAction(Cursor cursor, View anchor) {
                return false;
            }
        });
        recyclerView.setAdapter(getAdapter());
        return recyclerView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LoaderManager.getInstance(this).initLoader(CHANNELS_LOADER, null, channelsCallbacks);
    }

    /** Reads the channels again. */
    protected void refresh() {
        LoaderManager.getInstance(this).restartLoader(CHANNELS_LOADER, null, channelsCallbacks);
    }

    private final LoaderManager.LoaderCallbacks<Cursor> channelsCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
            return getAdapter().createLoader(getPlaylistId(), getCategoryFilter(), getSearchQuery(), null);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
            getAdapter().swapCursor(data);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            getAdapter().swapCursor(null);
        }
    };
}
