/*
 * Holds one channel row or tile and fills its title, logo and lock indicator from values the
 * adapter reads out of the cursor. Taps are reported to the adapter's action listener together
 * with the holder's current adapter position.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import free.load.dimon.tv.R;

import ru.bellevio.android.iptv.common.icons.ImageLoader;

public class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final ImageView iconView;
    private final ImageView lockIconView;
    private final TextView titleView;
    private final ChannelCursorAdapter.ItemActionListener listener;

    public ChannelViewHolder(View itemView, Drawable placeholder, ChannelCursorAdapter.ItemActionListener listener) {
        super(itemView);

        iconView = itemView.findViewById(R.id.channel_icon);
        lockIconView = itemView.findViewById(R.id.lock_icon);
        lockIconView.setImageDrawable(placeholder);

        titleView = itemView.findViewById(androidx.work.R.id.title);
        this.listener = listener;
    }

    protected TextView getTitleView() {
        return titleView;
    }

    public void bind(String id, String name, String logo, ImageLoader imageLoader,
                     boolean isPlaylistLocked) {
        titleView.setText(name);
        // Logo loading is delegated to the shared loader, keyed by the id passed in rather than
        // the displayed name.
        imageLoader.load(id, logo, iconView);

        lockIconView.setVisibility(isPlaylistLocked ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        int position = getAdapterPosition();
        // A negative position means the holder is no longer bound, so the tap is ignored.
        if (position >= 0) {
            listener.onItemAction(position, view);
        }
    }
}
