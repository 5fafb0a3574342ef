/*
 * Shows channels as tiles with their current program, built on ProgramCursorAdapter. Each holder
 * inflates the tile layout and grows its height once, to fit the description and any title taller
 * than the icon. Binding passes the name, numbered name, logo and lock state to the holder, then
 * the program tracker for the row, and clicks go to an inner clickable view rather than the whole
 * tile.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import free.load.dimon.tv.R;

import ru.bellevio.android.iptv.common.filter.CategoryFilter;
import ru.bellevio.android.iptv.common.tvg.ChannelProgramTracker;
import ru.bellevio.android.iptv.common.util.ViewUtils;

public class ChannelTileAdapter extends ProgramCursorAdapter {

    public ChannelTileAdapter(Context context, boolean favorites, CategoryFilter playlistFilter) {
        super(context, favorites, false, playlistFilter, true);
    }

    @Override
    public ChannelViewHolder createHolder(ViewGroup parent) {
        View view = getInflater().inflate(R.layout.item_channel_tile, parent, false);
        return new TileViewHolder(view, getPlaceholder(), getItemActionListener());
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        TileViewHolder tileHolder = (TileViewHolder) holder;

        String name = readName(cursor);
        // The tracker is looked up by cursor row position, the same row this binding reads.
        ChannelProgramTracker programTracker = getProgram(cursor.getPosition());
        tileHolder.bind(name, formatName(name, cursor), readLogo(cursor), getImageLoader(), isLockVisible(cursor));
        tileHolder.bindProgram(programTracker, cursor);
    }

    /**
     * ChannelCursorAdapter attaches its click and long-click handlers to this view, which also
     * gets the selectable background.
     */
    @Override
    protected View getClickableView(ChannelViewHolder holder) {
        View clickableView = holder.itemView.findViewById(R.id.clickable_view);
        ViewUtils.applySelectableBackground(clickableView);
        return clickableView;
    }

    protected static class TileViewHolder extends EpgViewHolder implements View.OnClickListener {

        TileViewHolder(View view, Drawable placeholderDrawable, ItemActionListener itemActionListener) {
            super(view, placeholderDrawable, itemActionListener);

            View description = getDescriptionView();
            // measure(0, 0) passes UNSPECIFIED specs, giving each view its natural height.
            description.measure(0, 0);
            int descriptionHeight = description.getMeasuredHeight();

            View title = getTitleView();
            title.measure(0, 0);
            int titleHeight = title.getMeasuredHeight();

            ViewGroup iconContainer = view.findViewById(R.id.icon_container);
            RelativeLayout.LayoutParams iconLayoutParams =
                    (RelativeLayout.LayoutParams) iconContainer.getLayoutParams();
            int iconHeight = iconLayoutParams.height + iconLayoutParams.bottomMargin;

            // If the title is taller than the icon block, the excess is added to the description
            // space; for example, a 60 px title beside a 48 px icon with a 4 px bottom margin adds
            // 8 px.
            if (titleHeight > iconHeight) {
                descriptionHeight = descriptionHeight + (titleHeight - iconHeight);
            }

            ViewGroup.LayoutParams params = view.getLayoutParams();
            int padding = view.getPaddingTop() + view.getPaddingBottom();
            // Adds to the height already set in the layout, so that height must be an exact size.
            params.height +=  padding + descriptionHeight;

            view.setLayoutParams(params);
        }

        @Override
        protected void onBindProgram(@Nullable final ChannelProgramTracker program, Cursor cursor) {
            // Both branches set both properties because holders are reused across rows: with the
            // progress bar shown the title is cut to two lines with an ellipsis, otherwise it
            // wraps freely.
            if (progressBar.getVisibility() == View.VISIBLE) {
                getTitleView().setMaxLines(2);
                getTitleView().setEllipsize(TextUtils.TruncateAt.END);
            } else {
                getTitleView().setMaxLines(Integer.MAX_VALUE);
                getTitleView().setEllipsize(null);
            }
        }
    }
}
