/*
 * Adds EPG data to the channel cursor adapter. When EPG is enabled, a TvgLoader tracks program
 * data per row, and createChannel uses it to attach catchup options for the program airing now.
 * While the adapter is attached to a RecyclerView, a handler message that reschedules itself posts
 * a rebind of the visible rows every 10 seconds, and detaching cancels it. startEpgUpdates and
 * stopEpgUpdates only forward to the loader and do nothing when EPG is disabled.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import epg.ChannelInfo;
import epg.Program;
import app.tv.epg.cache.ProgramCache;
import ru.bellevio.android.iptv.common.PlaybackController;
import ru.bellevio.android.iptv.common.catchup.CatchupHelper;
import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.filter.CategoryFilter;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.player.playback.PlayCommand;
import ru.bellevio.android.iptv.common.tvg.ChannelProgramTracker;
import ru.bellevio.android.iptv.common.tvg.TvgLoader;

public abstract class ProgramCursorAdapter extends ChannelCursorAdapter {

    /**
     * Uses the looper of the thread that constructs the adapter, and carries the periodic 0x405
     * refresh message.
     */
    private final Handler handler;

    /**
     * Null when EPG is disabled; every member except setChannels checks for that.
     */
    private final TvgLoader tvgLoader;

    ProgramCursorAdapter(@NonNull Context context,
                         boolean showChannelNumber,
                         boolean onlyPlaylist,
                         @Nullable CategoryFilter categoryFilter,
                         boolean isEpgEnabled) {

        super(context, showChannelNumber, categoryFilter);

        this.handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message message) {
                // Each 0x405 tick posts a rebind of the visible rows, then queues the next tick 10
                // s later, so a single pending message keeps the cycle going until it is removed.
                if (message.what == 0x405) {
                    if (recyclerView != null) {
                        recyclerView.post(new VisibleRowsRebindRunnable(ProgramCursorAdapter.this, recyclerView));
                    }
                    ProgramCursorAdapter.this.handler.sendEmptyMessageDelayed(0x405, 10_000L);
                }
                return true;
            }
        });

        // Create TvgLoader.
        tvgLoader = isEpgEnabled ?
                TvgLoader.create(context, new PostRebindRunnable(this)) :
                null;
    }

    public ChannelProgramTracker getProgram(int position) {
        // Null when EPG is disabled; otherwise the loader's tracker for that row position.
        return tvgLoader != null ? tvgLoader.getSource(position) : null;
    }

    /**
     * Starts EPG updates for current channels.
     */
    public void startEpgUpdates() {
        if (tvgLoader != null) {
            tvgLoader.start();
        }
    }

    /**
     * Stops EPG update for current channels.
     */
    public void stopEpgUpdates() {
        if (tvgLoader != null) {
            tvgLoader.stop();
        }
    }

    /**
     * Only usable when EPG is enabled; with EPG disabled the loader is null and this call throws.
     */
    public void setChannels(ChannelInfo[] array) {
        tvgLoader.postSources(array);
    }

    @Override
    @NonNull
    public PlayCommand createChannel(String category, boolean isFavorite, @NonNull Cursor cursor) {
        // The base command is returned unchanged unless a playlist is loaded, a current program is
        // found and catchup options can be built.
        PlayCommand command = super.createChannel(category, isFavorite, cursor);

        PlaybackController pc = PlaybackController.getInstance();
        Playlist playlist = pc.getPlaylist();
        if (playlist != null) {
            ChannelProgramTracker tracker = getProgram(cursor.getPosition());
            // One timestamp is used for the program lookup and for both time arguments of
            // createOptions, so all three agree.
            long time = System.currentTimeMillis();

            // Catchup options are only built when a current program is found
            Program program = ProgramCache.findCurrentProgram(tracker, playlist, command, time, context);
            if (program != null) {
                CatchupOptions catchupOptions = CatchupHelper
                        .createOptions(playlist, command, time, time, program);
                if (catchupOptions != null) {
                    // withCatchupOptions returns the command that replaces the base one.
                    command = command.withCatchupOptions(catchupOptions);
                }
            }

        }
        return command;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The first tick comes 10 s after attach; from then on each tick schedules the next.
        handler.sendEmptyMessageDelayed(0x405, 10_000L); // 10 s
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Removing the pending 0x405 message ends the cycle, because the next tick is only queued
        // while a tick is being handled.
        handler.removeMessages(0x405);
        super.onDetachedFromRecyclerView(recyclerView);
    }

}
