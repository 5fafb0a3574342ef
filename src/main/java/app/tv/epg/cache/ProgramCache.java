package app.tv.epg.cache;

import android.content.Context;

import androidx.core.util.Pair;

import java.util.Collections;

import app.epg.cache.EpgCache;
import epg.ChannelInfo;
import epg.Program;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.tvg.ChannelProgramTracker;

/**
 * The programme of a channel at a time: the row's tracker has it when it is current, else the guide
 * is asked.
 */
public class ProgramCache {

    public static Program findCurrentProgram(ChannelProgramTracker tracker, Playlist playlist,
                                             ChannelInfo channel, long time, Context context) {
        Program program = tracker != null ? tracker.getCurrentProgram() : null;
        if (program != null && program.getStartTime() <= time && time < program.getEndTime()) {
            return program;
        }
        Pair<Program, Program> programs = EpgCache.getInstance(context)
                .getProgramsAt(Collections.singletonList(channel), time).get(channel);
        return programs != null ? programs.first : null;
    }
}
