package ru.bellevio.android.iptv.common.tvg;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class TvgViewModel extends ViewModel {

    public static class ProgramInfo {

        public int channelIndex;
        public String title;
        public long playlistId;
        public long channelId;
    }

    /**
     * Null value means nothing loaded yet; hasData depends on that.
     */
    public MutableLiveData liveData = new MutableLiveData();

    /**
     * The start of the selected day of the schedule; -1 means no day selected.
     */
    public long selectedDayStart = -1;

    public boolean hasData() {
        return liveData.getValue() != null;
    }
}
