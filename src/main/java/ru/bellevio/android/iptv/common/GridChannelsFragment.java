/*
 * Shows channels in a grid whose column count follows the view width, with the column width taken
 * from the launcher's large icon size; the adapter is created in onCreate from the activity's
 * channel-number setting and the category filter.
 */
package ru.bellevio.android.iptv.common;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import ru.bellevio.android.iptv.common.util.AppSettings;
import ru.bellevio.android.iptv.common.widget.recycler.AutoFitGridLayoutManager;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelCursorAdapter;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelGridAdapter;

public class GridChannelsFragment extends ChannelsRecyclerFragment {
    private ChannelGridAdapter adapter;

    @Override
    public AppSettings.ViewMode getViewMode() {
        return AppSettings.ViewMode.Grid;
    }

    /**
     * Column width is five thirds of the launcher large icon size with integer division; for
     * example, a 48 px icon gives 5 * 48 / 3 = 80 px columns.
     */
    @Override
    protected void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setHasFixedSize(true);
        // Column width is a bit larger than the launcher icon.
        final int columnWidth = 5 * ((ActivityManager) getContext().getSystemService(
                Context.ACTIVITY_SERVICE)).getLauncherLargeIconSize() / 3;

        // Set automatically calculated column count.
        recyclerView.setLayoutManager(
                new AutoFitGridLayoutManager(getContext(), columnWidth));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate, so getAdapter returns null until the fragment has been created.
        adapter = new ChannelGridAdapter(getActivity(),
                getChannelsActivity().isChannelNumbersShown(), getCategoryFilter());
    }

    @Override
    public ChannelCursorAdapter getAdapter() {
        return adapter;
    }
}
