/*
 * Shows channels as a vertical list with dividers, using the cursor loading in
 * ChannelCursorFragment. The ChannelListAdapter is built in onCreate and returned by both
 * getProgramAdapter and getAdapter; taps on items go to onChannelClick with their position. EPG
 * updates follow the fragment's visibility: besides the start and stop done in the parent, hiding
 * the fragment stops them and showing it starts them again.
 */
package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.bellevio.android.iptv.common.util.AppSettings;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelCursorAdapter;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelListAdapter;
import ru.bellevio.android.iptv.common.widget.recycler.DividerItemDecoration;
import ru.bellevio.android.iptv.common.widget.recycler.ImprovedLinearLayoutManager;

public class ListChannelsFragment extends ChannelCursorFragment {
    private ChannelListAdapter adapter;

    @Override
    public AppSettings.ViewMode getViewMode() {
        return AppSettings.ViewMode.List;
    }

    protected ChannelListAdapter createAdapter() {
        ChannelListAdapter listAdapter = new ChannelListAdapter(
                getActivity(), getChannelsActivity().isChannelNumbersShown(),
                getCategoryFilter(), true);

        listAdapter.setListener(new ChannelCursorAdapter.ItemActionListener() {
            @Override
            public void onItemAction(int position, View view) {
                ListChannelsFragment.this.onChannelClick(position);
            }

            @Override
            public boolean onCursorAction(Cursor cursor, View view) {
                // Returning false leaves cursor actions unhandled here.
                return false;
            }
        });
        return listAdapter;
    }

    @Override
    public ChannelListAdapter getProgramAdapter() {
        return adapter;
    }

    @Override
    protected void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setHasFixedSize(true);
        final Context context = requireContext();
        recyclerView.setLayoutManager(new ImprovedLinearLayoutManager(context));
        // Dividers are drawn between rows in vertical orientation, matching the linear layout
        // manager.
        recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the parent's loader and onStart call getProgramAdapter, which returns
        // this field.
        adapter = createAdapter();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            adapter.stopEpgUpdates();
        } else {
            adapter.startEpgUpdates();
        }
    }

    @Override
    public ChannelCursorAdapter getAdapter() {
        // Returns the same object as getProgramAdapter, so both calls reach one adapter.
        return getProgramAdapter();
    }
}
