package ru.bellevio.android.iptv.common.tvg;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class TvgViewModel extends ViewModel {

    public static class ProgramInfo {

        public int channelIndex;
        public String title;
        public long startTime;
        public long endTime;
    }

    /**
     * Null value means nothing loaded yet; hasData depends on that.
     */
    public MutableLiveData liveData = new MutableLiveData();

    /**
     * -1 means no playlist selected.
     */
    public long selectedPlaylistId = -1;

    public boolean hasData() {
        return liveData.getValue() != null;
    }
}
