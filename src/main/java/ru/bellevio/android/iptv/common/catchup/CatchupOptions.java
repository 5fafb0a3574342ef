/*
 * Holds one catchup choice: archive type, days, URL template, source playlist, programme, and two
 * epoch-millisecond times. The times are the playback position and the "now" at which that
 * position was taken. Instances are immutable, and withTimes copies them with new times. A
 * position equal to now means live, which areEquivalent and isAtNow build on. The options travel
 * as a Bundle or as JSON under one shared set of keys, and fromJson rebuilds them from the JSON
 * form.
 */
package ru.bellevio.android.iptv.common.catchup;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.stream.type.StreamType;
import epg.Program;
import ru.bellevio.android.iptv.common.analytics.EventTracker;

public class CatchupOptions {

    public static final int UNSET = 0;
    private final String _template;
    private final StreamType _catchupType;
    private final int _catchupDays;
    private final Program _program;
    private final String _playlistUrl;

    /**
     * Compared with System.currentTimeMillis() in CatchupHelper and printed as a Date, so both
     * times are epoch milliseconds.
     */
    private final long _positionTime;
    private final long _nowTime;

    /**
     * Argument order puts nowTime before positionTime, the reverse of withTimes.
     */
    public CatchupOptions(StreamType catchupType,
                          int catchupDays,
                          String template,
                          String playlistUrl,
                          long nowTime,
                          long positionTime,
                          @NonNull Program program) {
        this._catchupType = catchupType;
        this._catchupDays = catchupDays;
        this._playlistUrl = playlistUrl;
        this._template = template;
        this._nowTime = nowTime;
        this._positionTime = positionTime;
        this._program = program;
    }

    /**
     * Two nulls are equivalent, and one null is not. Otherwise the playlist and programme must
     * match and both sides must agree on being live. Positions are compared only when neither side
     * is live, so options taken live at 1000 and at 2000 are equivalent. A non-null _playlistUrl
     * is required on settings1.
     */
    public static boolean areEquivalent(CatchupOptions settings1, CatchupOptions settings2) {
        if (settings1 == null) {
            return settings2 == null;
        } else if (settings2 == null) { // settings1 != null
            return false;
        }

        if (!settings1._playlistUrl.equals(settings2._playlistUrl)) {
            return false;
        }

        if (!settings1._program.equals(settings2._program)) {
            return false;
        }

        boolean catchup1AtNow = settings1.isAtNow();
        boolean catchup2AtNow = settings2.isAtNow();

        if (catchup1AtNow != catchup2AtNow) {
            return false;
        }

        return catchup1AtNow || settings1._positionTime == settings2._positionTime;
    }

    /**
     * Returns null for null input or when any key is missing or of the wrong type. The programme
     * is rebuilt from its start, end, title and sequence fields.
     */
    public static CatchupOptions fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            return new CatchupOptions(
                    StreamType.fromCode(json.getInt("catchupType")),
                    json.getInt("catchupDays"),
                    json.getString("catchupTemplate"),
                    json.getString("catchupPlaylistUrl"),
                    json.getLong("catchupNow"),
                    json.getLong("catchupPosition"),
                    new Program(json.getLong("catchupStart"),
                            json.getLong("catchupEnd"),
                            json.getString("catchupTitle"),
                            json.getLong("catchupProgramId")));
        } catch (JSONException e) {
            EventTracker.getInstance();
            return null;
        }
    }

    /**
     * Uses the same programme keys that toBundle writes.
     */
    private void putProgramJson(JSONObject json) throws JSONException {
        json.put("catchupStart", _program.getStartTime());
        json.put("catchupEnd", _program.getEndTime());
        json.put("catchupTitle", _program.getTitle());
        json.put("catchupProgramId", _program.getSequence());
    }

    public int getCatchupDays() {
        return _catchupDays;
    }

    public String getTemplate() {
        return _template;
    }

    public StreamType getCatchupType() {
        return _catchupType;
    }

    public String getPlaylistUrl() {
        return _playlistUrl;
    }

    public long getPositionTime() {
        return _positionTime;
    }

    public Program getProgram() {
        return _program;
    }

    /** The programme has ended by the stored now time. */
    public boolean hasEnded() {
        return _nowTime > _program.getEndTime();
    }

    /**
     * True only for FLUSSONIC once the programme has ended by the stored now; the position plays
     * no part.
     */
    public boolean isArchiveAvailable() {
        return _catchupType == StreamType.FLUSSONIC && _nowTime > _program.getEndTime();
    }

    /**
     * For example, with now 5000 a position of 5000 is live and a position of 4999 is not.
     */
    public boolean isAtNow() {
        return _nowTime == _positionTime;
    }

    /**
     * Keeps every other field; parameters are position then now.
     */
    public CatchupOptions withTimes(long positionTime, long nowTime) {
        return new CatchupOptions(_catchupType, _catchupDays, _template, _playlistUrl, nowTime, positionTime, _program);
    }

    /**
     * Fills the given Bundle in place and returns it, using the same keys as toJson.
     */
    public Bundle toBundle(Bundle data) {
        data.putInt("catchupType", _catchupType.getCode());
        data.putInt("catchupDays", _catchupDays);
        data.putString("catchupPlaylistUrl", _playlistUrl);
        data.putString("catchupTemplate", _template);
        data.putLong("catchupNow", _nowTime);
        data.putLong("catchupPosition", _positionTime);
        data.putLong("catchupStart", _program.getStartTime());
        data.putLong("catchupEnd", _program.getEndTime());
        data.putString("catchupTitle", _program.getTitle());
        data.putLong("catchupProgramId", _program.getSequence());

        return data;
    }

    /**
     * Returns null if any put throws.
     */
    public JSONObject toJson() {
        try {
            JSONObject settings = new JSONObject();
            settings.put("catchupType", _catchupType.getCode());
            settings.put("catchupDays", _catchupDays);
            settings.put("catchupPlaylistUrl", _playlistUrl);
            settings.put("catchupTemplate", _template);
            settings.put("catchupNow", _nowTime);
            settings.put("catchupPosition", _positionTime);
            putProgramJson(settings);

            return settings;
        } catch (JSONException e) {
            EventTracker.getInstance();
            return null;
        }
    }

    @Override
    public String toString() {
        // Date.toString renders both times in the device's default time zone.
        return "CatchupOptions{" +
                "_catchupType=" + _catchupType +
                ", _catchupDays=" + _catchupDays +
                ", _playlistUrl='" + _playlistUrl + '\'' +
                ", _catchupTemplate='" + _template + '\'' +
                ", _program=" + _program +
                ", _positionTime=" + new Date(_positionTime).toString() +
                ", _nowTime=" + new Date(_nowTime).toString() +
                '}';
    }
}
