/*
 * Finds a channel by its number in one playlist and starts playing it, using a one-shot Loader.
 * start builds a throwaway adapter and a ChannelLoaderCallbacks, then registers them with the
 * activity's LoaderManager under the caller's loaderId. onCreateLoader asks the adapter for a
 * query limited to that channel number. onLoadFinished turns the first matching row into a
 * PlaybackRequest, plays it through the parental-control decorator and hands the request to the
 * callback. On every other outcome the callback gets null, and the finally block destroys the
 * loader.
 */
package ru.bellevio.android.iptv.common.loader;

import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.selection.SelectionBuilder;

import ru.bellevio.android.iptv.common.ChannelPlayer;
import ru.bellevio.android.iptv.common.analytics.EventTracker;
import ru.bellevio.android.iptv.common.filter.CategoryFilter;
import ru.bellevio.android.iptv.common.parent.ParentalControlChannelPlayDecorator;
import ru.bellevio.android.iptv.common.player.playback.PlayCommand;
import ru.bellevio.android.iptv.common.player.playback.PlaybackHelper;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.util.AppSettings;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelListAdapter;

public class ChannelLoaderHelper {

    /**
     * Запускает поиск канала по параметрам.
     *
     * @param owner канал отдаётся этому Activity
     * @param context контекст
     * @param playlistId плейлист, в котором канал ищется
     * @param channelNumber номер искомого канала
     * @param currentCategory фильтр текущей категории
     * @param loaderId индекс, под которым будет сохранён loader.
     * @param callback нужен для получения момента, когда канал был загружен
     */
    public static void start(ChannelPlayer owner,
                             FragmentActivity context,
                             long playlistId,
                             int channelNumber,
                             CategoryFilter currentCategory,
                             int loaderId,
                             Consumer callback) {
        // The adapter is created only to build the loader and the PlayCommand and to hold the
        // cursor; it is never attached to a view here.
        ChannelListAdapter adapter =
                new ChannelListAdapter(context, true,
                        CategoryFilter.all(),
                        false);

        ChannelLoaderCallbacks callbacks = new ChannelLoaderCallbacks(owner,
                context,
                playlistId,
                channelNumber,
                currentCategory,
                adapter,
                loaderId,
                callback);

        LoaderManager loaderManager = context.getSupportLoaderManager();

        // Because onLoadFinished always destroys the loader under this id, a later start with the
        // same loaderId creates and runs a fresh query instead of reusing the old result.
        loaderManager.initLoader(loaderId, null, callbacks);
    }

    /**
     * Holds everything one lookup needs. Both the adapter and the loaderId belong to that single
     * request.
     */
    public static class ChannelLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        public static final int LOADER_ID = 0;

        private final long playlistId;
        private final int channelNumber;
        private final ChannelListAdapter adapter;
        private final ChannelPlayer owner;
        private final FragmentActivity activity;
        private final CategoryFilter filter;
        private final Consumer callback;
        private final int loaderId;

        ChannelLoaderCallbacks(ChannelPlayer owner,
                               FragmentActivity activity,
                               long playlistId,
                               int channelNumber,
                               CategoryFilter filter,
                               ChannelListAdapter adapter,
                               int loaderId,
                               Consumer callback) {

            this.owner = owner;
            this.activity = activity;
            this.playlistId = playlistId;
            this.channelNumber = channelNumber;
            this.filter = filter;
            this.adapter = adapter;
            this.loaderId = loaderId;
            // Falling back to ImportResultConsumer.INSTANCE lets onLoadFinished call accept
            // without a null check.
            this.callback =
                    callback != null ? callback : ImportResultConsumer.INSTANCE;
        }

        @NonNull
        @Override
        public Loader onCreateLoader(int id, Bundle args) {

            // The query itself always uses CategoryFilter.all(), so a channel is found even when
            // it is outside the current category. The caller's filter only shapes the PlayCommand
            // later. The extra clause narrows the rows to number equal to channelNumber, for
            // example number=?; with channelNumber 5 the argument is "5".
            return adapter.createLoader(playlistId, CategoryFilter.all(), null,
                    selectionBuilder -> {
                        SelectionBuilder builder = (SelectionBuilder) selectionBuilder;
                        builder.whereEquals("number=?",
                                String.valueOf(channelNumber));
                    });
        }

        @Override
        public void onLoadFinished(@NonNull Loader loader, Object data) {
            Cursor cursor = (Cursor) data;
            try {
                // If several rows share the number, only the first is used. A null or empty cursor
                // falls through to accept(null).
                if (cursor != null && cursor.moveToFirst()) {
                    // The adapter receives the cursor so that the finally block can close it
                    // through closeCursor.
                    adapter.swapCursor(cursor);

                    // When the "show all categories" setting is on, the caller's category is
                    // ignored and the channel is built as if from the full list.
                    CategoryFilter category = AppSettings.getInstance(activity).isShowAllCategories() ?
                            CategoryFilter.all() :
                            filter;

                    PlayCommand playCommand =
                            adapter.createChannel(category.getCategory(), category.isFavorites(), cursor);

                    PlaybackRequest request = PlaybackHelper.createRequest(activity,
                            activity.getSupportFragmentManager(),
                            playCommand);

                    // A null request from PlaybackHelper counts as a miss and ends in accept(null)
                    // below.
                    if (request != null) {
                        // Play channel.
                        new ParentalControlChannelPlayDecorator(owner).play(request);
                        // Call callback
                        callback.accept(request);
                        // The finally block still runs after this return, so the cursor is closed
                        // and the loader destroyed on success too.
                        return;
                    }
                }

                callback.accept(null);
            } catch (Exception e) {
                // Any failure is reported to the callback as null before it is tracked. The caller
                // always hears back exactly once.
                callback.accept(null);
                EventTracker.getInstance().trackError(e);
            } finally {
                adapter.closeCursor(null);
                activity.getSupportLoaderManager().destroyLoader(loaderId);
            }

        }

        @Override
        public void onLoaderReset(@NonNull Loader loader) {
            adapter.closeCursor(null);
        }
    }
}
