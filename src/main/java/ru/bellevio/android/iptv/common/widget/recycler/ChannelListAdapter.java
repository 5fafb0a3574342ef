/*
 * Cursor-backed adapter that shows channels as list rows with the current program and a more
 * button. Each row is bound in two steps: first the channel fields, then the program data from the
 * adapter's tracker for that cursor position. The program step decides whether the more button
 * shows. Taps on the more button go to the listener set through setListener, which is separate
 * from the base adapter's item listener and also decides the button's selected state.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import free.load.dimon.tv.R;

import ru.bellevio.android.iptv.common.catchup.CatchupHelper;

import ru.bellevio.android.iptv.common.filter.CategoryFilter;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.PlaybackController;
import ru.bellevio.android.iptv.common.tvg.ChannelProgramTracker;
import ru.bellevio.android.iptv.common.util.ViewUtils;

public class ChannelListAdapter extends ProgramCursorAdapter {

    /**
     * Receives more-button taps and supplies the button's selected state during binding; while it
     * is null the button stays hidden and unselected.
     */
    private ItemActionListener listener;

    public ChannelListAdapter(Context context, boolean isFavorites, CategoryFilter categoryFilter, boolean isRecent) {
        super(context, isFavorites, false, categoryFilter, isRecent);
    }

    public class ListItemViewHolder extends EpgViewHolder implements View.OnClickListener {
        private final ImageView moreButton;

        ListItemViewHolder(View layout, Drawable placeholder, ItemActionListener listener) {
            super(layout, placeholder, listener);
            moreButton = layout.findViewById(R.id.more_button);
            moreButton.setImageDrawable(ViewUtils.wrapAndTint(moreButton.getDrawable(), moreButton.getContext()));
            moreButton.setOnClickListener(this);
            ViewUtils.applySelectableBackground(layout);
            ViewUtils.applySelectableBackground(moreButton);
            // Lets code that only holds the row view fetch its holder, for example to call
            // performMoreClick or setItemSelected.
            layout.setTag(this);
        }

        @Override
        protected void onBindProgram(@Nullable ChannelProgramTracker program, Cursor cursor) {
            moreButton.setVisibility(shouldShowMoreButton(ChannelListAdapter.this, program, cursor) ?
                    View.VISIBLE : View.GONE);
        }

        /**
         * Returns false without clicking when the button or an ancestor is hidden, so a key
         * handler can fall back to other handling.
         */
        public boolean performMoreClick() {
            return moreButton.isShown() && moreButton.performClick();

        }

        /**
         * Selecting the row view passes the state down to its children, so the button's own state
         * is saved first and restored afterwards. Without this, selecting a row would also select
         * its more button.
         */
        public void setItemSelected(boolean selected) {
            boolean morePressed = moreButton.isSelected();
            itemView.setSelected(selected);
            moreButton.setSelected(morePressed);
        }

        @Override public void onClick(View view) {

            // A negative adapter position means the holder has no bound position, and the tap is
            // dropped.
            int position = getAdapterPosition();
            if (position >= 0) {
                // More-button taps go to the adapter's listener when one is set. All other taps,
                // and more-button taps with no listener, fall through to the base holder's
                // listener.
                if (view == moreButton && ChannelListAdapter.this.listener != null) {
                    ChannelListAdapter.this.listener.onItemAction(position, view);
                } else {
                    super.onClick(view);
                }
            }
        }
    }

    static boolean shouldShowMoreButton(
            ChannelListAdapter adapter, ChannelProgramTracker program, Cursor cursor) {
        Playlist playlist = PlaybackController.getInstance().getPlaylist();
        // The button shows only when there is a listener and a loaded playlist. It also needs
        // either guide data for the channel or a catch-up value that resolves to settings for that
        // playlist.
        return adapter.listener != null && playlist != null && (
                (program != null && !program.hasNoPrograms())
                || CatchupHelper.resolveCatchupSettings(playlist,
                ChannelCursorAdapter.readCatchup(cursor)) != null);
    }

    @NonNull
    @Override public ChannelViewHolder createHolder(@NonNull ViewGroup parent) {
        LayoutInflater inflater = getInflater();
        View view = inflater.inflate(R.layout.item_channel_list, parent, false);
        return new ListItemViewHolder(view, getPlaceholder(), getItemActionListener());
    }

    public void bindListItem(ListItemViewHolder itemHolder, Cursor cursor) {
        String name = readName(cursor);
        ChannelProgramTracker program = getProgram(cursor.getPosition());

        // Order matters: bindProgram runs after the base bind and ends in onBindProgram, which
        // sets the more button's visibility.
        itemHolder.bind(name, formatName(name, cursor), readLogo(cursor),
                getImageLoader(), isLockVisible(cursor));
        itemHolder.bindProgram(program, cursor);
        // The listener decides the button's selected state for this row; without a listener the
        // state is cleared.
        itemHolder.moreButton.setSelected(listener != null && listener.onCursorAction(cursor, itemHolder.moreButton));
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindListItem((ListItemViewHolder) holder, cursor);
    }

    /**
     * Fixed at 3 regardless of data or screen size.
     */
    public int getColumnCount() {
        return 3;
    }
}
