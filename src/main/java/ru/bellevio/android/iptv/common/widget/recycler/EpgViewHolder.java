/*
 * Extends the channel holder with the title and progress of the program now airing, taken from a
 * per-channel program tracker. bindProgram fills or hides these views and then calls
 * onBindProgram, the hook subclasses override to update their own views.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import free.load.dimon.tv.R;

import epg.Program;

import ru.bellevio.android.iptv.common.tvg.ChannelProgramTracker;
import ru.bellevio.android.iptv.common.util.ViewUtils;

public class EpgViewHolder extends ChannelViewHolder {
    private final TextView descriptionView;
    final ProgressBar progressBar;

    public EpgViewHolder(View itemView, Drawable placeholder, ChannelCursorAdapter.ItemActionListener listener) {
        super(itemView, placeholder, listener);
        descriptionView = itemView.findViewById(R.id.description);
        progressBar = itemView.findViewById(R.id.progress);
        ViewUtils.tintProgressBar(progressBar);
        // Progress is read against a scale of 0 to 1000, so a value of 500 draws the bar half
        // full.
        progressBar.setMax(1000);
    }

    protected TextView getDescriptionView() {
        return descriptionView;
    }

    /**
     * Called at the end of every bindProgram, even when the program views are hidden, so program
     * may be null here.
     */
    protected void onBindProgram(@Nullable ChannelProgramTracker program, Cursor cursor) {
    }


    final void bindProgram(ChannelProgramTracker program, Cursor cursor) {

        Program p;
        if (program == null || (p = program.getCurrentProgram()) == null) {
            progressBar.setVisibility(View.GONE);
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(p.getTitle());

            // The tracker is advanced to the current time before progress is read, so a row
            // rebound later shows the elapsed time as of now.
            program.onTimeChanged(System.currentTimeMillis());

            progressBar.setProgress(program.getProgress());
            progressBar.setVisibility(View.VISIBLE);
        }

        onBindProgram(program, cursor);
    }
}
