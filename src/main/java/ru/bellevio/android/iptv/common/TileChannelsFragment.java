/*
 * Shows channels as tiles in a grid that fits as many fixed-width columns as the width allows,
 * using the cursor loading and EPG handling of ChannelCursorFragment. The ChannelTileAdapter is
 * created in onCreate and returned by both getProgramAdapter and getAdapter.
 */
package ru.bellevio.android.iptv.common;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import free.load.dimon.tv.R;

import ru.bellevio.android.iptv.common.util.AppSettings;
import ru.bellevio.android.iptv.common.widget.recycler.AutoFitGridLayoutManager;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelCursorAdapter;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelTileAdapter;
import ru.bellevio.android.iptv.common.widget.recycler.ProgramCursorAdapter;

public class TileChannelsFragment extends ChannelCursorFragment {

    private ChannelTileAdapter adapter;

    @Override
    public ProgramCursorAdapter getProgramAdapter() {
        return adapter;
    }
    @Override
    public AppSettings.ViewMode getViewMode() {
        return AppSettings.ViewMode.Tile;
    }

    @Override
    protected void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setHasFixedSize(true);
        final int space = getResources()
                .getDimensionPixelSize(R.dimen.channel_tile_padding);
        // The same padding from channel_tile_padding is applied on all four sides.
        recyclerView.setPadding(space, space, space, space);

        // Column width comes from channel_tile_width, and AutoFitGridLayoutManager derives the
        // column count from it.
        final int columnWidth = getResources()
                .getDimensionPixelSize(R.dimen.channel_tile_width);

        // Set automatically calculated column count.
        recyclerView.setLayoutManager(
                new AutoFitGridLayoutManager(getContext(), columnWidth));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate, so both adapter getters return null until the fragment has been
        // created.
        adapter = new ChannelTileAdapter(getActivity(),
                getChannelsActivity().isChannelNumbersShown(), getCategoryFilter());
    }

    @Override
    public ChannelCursorAdapter getAdapter() {
        return adapter;
    }

}
