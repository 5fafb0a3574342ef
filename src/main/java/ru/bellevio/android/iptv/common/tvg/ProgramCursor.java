/*
 * An in-memory cursor with a fixed set of program columns; rows must give values in the order of
 * the columns array.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.database.MatrixCursor;

public class ProgramCursor extends MatrixCursor {

    private static final String[] columns = {"_id", "channel_id", "start_time", "end_time", "title",
            "subtitle", "description", "categories", "icon"};

    public ProgramCursor() {
        super(columns);
    }
}
