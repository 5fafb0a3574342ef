/*
 * Cursor-backed adapter that shows channels as grid tiles with a square icon area sized to the
 * launcher's large icon size. The size is read once in the constructor and handed to each holder
 * it creates. Binding reads the name, logo and lock state from the current cursor row and passes
 * them to the shared channel holder.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import free.load.dimon.tv.R;

import ru.bellevio.android.iptv.common.filter.CategoryFilter;
import ru.bellevio.android.iptv.common.util.ViewUtils;

public class ChannelGridAdapter extends ChannelCursorAdapter {
    private final int largeIconSize;

    public ChannelGridAdapter(Context context, boolean isFavorites, CategoryFilter categoryFilter) {
        super(context, isFavorites, categoryFilter);

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        largeIconSize = am.getLauncherLargeIconSize();
    }

    @NonNull
    @Override
    public ChannelViewHolder createHolder(@NonNull ViewGroup parent) {
        View view = getInflater().inflate(R.layout.item_channel_grid, parent, false);
        ViewUtils.applySelectableBackground(view);

        // Placeholder and action listener come from the base adapter, so taps on grid tiles reach
        // the same listener as the other channel views.
        return new GridItemViewHolder(view, largeIconSize, getPlaceholder(), getItemActionListener());
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        // The cast relies on createHolder, which builds only GridItemViewHolder instances.
        GridItemViewHolder viewHolder = (GridItemViewHolder) holder;

        // The channel name also serves as the key the image loader uses for the logo.
        String id = readName(cursor);
        viewHolder.bind(id, formatName(id, cursor), readLogo(cursor), getImageLoader(), isLockVisible(cursor));
    }

    static final class GridItemViewHolder extends ChannelViewHolder implements View.OnClickListener {
        public GridItemViewHolder(View layout, int largeIconSize, Drawable placeholder, ChannelCursorAdapter.ItemActionListener listener) {
            super(layout, placeholder, listener);
            FrameLayout container = layout.findViewById(R.id.icon_container);
            // Width and height are both the launcher large icon size, so the icon area is square
            // whatever the layout file declares.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    largeIconSize,
                    largeIconSize);
            container.setLayoutParams(params);
        }
    }
}
