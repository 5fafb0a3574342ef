package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import free.load.dimon.tv.R;
import ru.bellevio.android.iptv.common.filter.CategoryFilter;
import ru.bellevio.android.iptv.common.parent.ParentalControlChannelPlayDecorator;
import ru.bellevio.android.iptv.common.parent.ParentalControlPinDialog;
import ru.bellevio.android.iptv.common.parent.ParentalControlSettings;
import ru.bellevio.android.iptv.common.parent.PinCodeHelper;
import ru.bellevio.android.iptv.common.provider.ChannelStore;
import ru.bellevio.android.iptv.common.util.ActivityUtils;
import ru.bellevio.android.iptv.common.util.AppSettings;
import ru.bellevio.android.iptv.common.util.TimedPreference;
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

    /** A long-press on a row (unless manual sort takes it) offers its favourite, lock and icon. */
    private final ChannelCursorAdapter.ItemClickListener rowMenu = new ChannelCursorAdapter.ItemClickListener() {
        @Override
        public boolean onItemClick(Object vh, View view) {
            return false;
        }

        @Override
        public boolean onItemLongClick(Object vh) {
            int position = ((RecyclerView.ViewHolder) vh).getAdapterPosition();
            if (position < 0 || getAdapter().getManualSortController() != null) return false;
            PopupMenu menu = new PopupMenu(requireContext(), ((RecyclerView.ViewHolder) vh).itemView);
            menu.inflate(R.menu.channel_menu);
            menu.setOnMenuItemClickListener(item -> onRowMenuItem(item.getItemId(), position));
            menu.show();
            return true;
        }
    };

    private boolean onRowMenuItem(int id, int position) {
        List positions = Collections.singletonList(position);
        Cursor cursor = getAdapter().getItem(position);
        if (cursor == null) return false;
        if (id == R.id.menu_favorite) {
            getAdapter().updateFavorites(positions);
        } else if (id == R.id.menu_channel_lock) {
            // Locking needs no PIN; unlocking while parental control is on does, and with no PIN
            // set one is set first.
            ChannelCursorAdapter.SelectionResult selection = getAdapter().collectNames(positions);
            PinCodeHelper.PinCodeDialogListener listener = new ChannelLockListener(selection);
            TimedPreference settings = ParentalControlSettings.viewSettings(requireContext());
            if (!settings.hasValue() || !selection.selected && settings.isExpired()) {
                getChannelsActivity().getDialogShower().show(
                        ParentalControlPinDialog.create(listener, requireActivity(), !settings.hasValue()));
            } else {
                listener.onConfirmed(requireActivity(), requireContext());
            }
        } else {
            ActivityUtils.instance.pickImage(requireActivity(), getAdapter().getItemId(position),
                    getAdapter().readName(cursor));
        }
        return true;
    }

    /** Saves the lock of the selected channels once the PIN dialog, where asked, confirms it. */
    private static class ChannelLockListener implements PinCodeHelper.PinCodeDialogListener {
        private final ChannelCursorAdapter.SelectionResult selection;

        ChannelLockListener(ChannelCursorAdapter.SelectionResult selection) {
            this.selection = selection;
        }

        @Override
        public void onConfirmed(Object target, Context context) {
            for (Object name : selection.names) {
                new ChannelStore(context).saveParentalControlAsync((String) name, selection.selected);
            }
        }

        @Override
        public void onCancelled(Object target) {
            // do nothing
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /** Not kept: the PIN dialog drops its listener when it is recreated. */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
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
        getAdapter().removeItemListener(rowMenu);
        getAdapter().addItemListener(rowMenu);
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
