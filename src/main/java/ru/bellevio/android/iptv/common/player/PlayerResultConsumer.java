/*
 * Handles the initial playback request given to the video activity. When a request exists, its
 * command's category and parental control flag seed the filter view model, and in every case the
 * callback learns whether a request was present.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.filter.CategoryFilter;
import ru.bellevio.android.iptv.common.filter.FilterState;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;

public final class PlayerResultConsumer implements Consumer<PlaybackRequest> {
    
    public final VideoActivity activity;
    public final Consumer<Boolean> callback;

    public PlayerResultConsumer(VideoActivity activity, Consumer<Boolean> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void accept(@Nullable PlaybackRequest initialRequest) {
        if (initialRequest != null) {
            // A null category is handled by ofNullableCategory rather than rejected here.
            CategoryFilter filter = CategoryFilter.ofNullableCategory(initialRequest.getCommand().getCategory());
            FilterState filterState = new FilterState(filter, initialRequest.getCommand().isParentalControl(), 0);

            activity.viewModels.getFilterViewModel().setFilterState(filterState);
        }

        // The callback also runs for a null request and receives false in that case.
        callback.accept(initialRequest != null);
    }
}
