/*
 * Builds and adjusts catchup (archive playback) settings for playlists and play commands. Catchup
 * parameters come from a "|catchup=..." segment in a playlist builder's name or from cursor
 * columns, and both land in StreamUrl values. resolveCatchupSettings picks between the playlist's
 * settings and the command's settings. It also turns an AUTODETECT type into a concrete type or
 * into nothing, and createOptions wraps the result with times and a programme. Playback requests
 * are rebuilt either for live playback, with the options cleared, or for an archive position;
 * applyStartPosition uses both builders to consume a pending start position.
 */
package ru.bellevio.android.iptv.common.catchup;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.stream.type.StreamType;
import app.stream.type.StreamUrl;
import epg.Program;
import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.PlaybackController;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.player.PlaybackPreferences;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlayerStartParams;
import ru.bellevio.android.iptv.common.player.playback.PlayCommand;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;

/**
 * Holds only static helpers and keeps no state of its own.
 */
public final class CatchupHelper {

    /**
     * Returns null when neither the playlist nor the command yields usable catchup settings. The
     * settings' days are passed as the number of catchup days.
     */
    public static CatchupOptions createOptions(@NonNull Playlist playlist, @NonNull PlayCommand cmd, long fromTime, long nowTime, Program program) {
        // Yields null for an AUTODETECT type unless the playlist name passes
        // CommonUtils.isM3uPlusUrl, so such playlists get no options.
        StreamUrl settings = resolveCatchupSettings(playlist, cmd.getCatchupSettings());
        if (settings == null) {
            return null;
        }
        // The playlist's name fills the options' playlist URL slot and fromTime becomes the
        // position time. When fromTime equals nowTime, the options count as being at now (live).
        return new CatchupOptions(settings.getType(), settings.getDays(),
                settings.getUrl(),
                playlist.getName(), nowTime, fromTime, program);
    }

    /**
     * Only acts while the builder's EPG source type is AUTODETECT. Parsed keys are catchup (type
     * label), catchup-source (URL) and catchup-days, read from the segment between "|catchup=" and
     * the next '|'.
     */
    public static Playlist.Builder applyCatchupFromInfo(Playlist.Builder builder) {
        StreamUrl epgSource = builder.getEpgSource();
        // With no EPG source the name is left untouched as well, so any "|catchup=" text stays in
        // it.
        if (epgSource == null)
            return builder;
        StreamType type = epgSource.getType();
        String name = builder.getName();
        String url = epgSource.getUrl();
        int days = epgSource.getDays();
        if (name != null && epgSource.getType() == StreamType.AUTODETECT) {
            int start = name.indexOf("|catchup=");
            if (start != -1) {
                // Example: for "News|catchup=T catchup-days=3|HD" the segment is "catchup=T
                // catchup-days=3", split on spaces into two key=value tokens.
                String params = name.substring(start + 1);
                int end = params.indexOf("|");
                if (end != -1) {
                    params = params.substring(0, end);
                }
                for (String param : params.split(" ")) {
                    int eq = param.indexOf('=');
                    // Tokens without '=' are skipped and are not stripped from the name.
                    if (eq == -1) {
                        continue;
                    }

                    String key = param.substring(0, eq).trim();
                    String value = param.substring(eq + 1).trim();
                    // A value that throws, such as non-numeric days, is ignored and the earlier
                    // value is kept; the token is still stripped below.
                    try {
                        if (key.equalsIgnoreCase("catchup")) {
                            type = StreamType.fromLabel(value);
                        } else if (key.equalsIgnoreCase("catchup-source")) {
                            url = value;
                        } else if (key.equalsIgnoreCase("catchup-days")) {
                            days = Integer.parseInt(value);
                        }


                    } catch (Exception e) {
                    }
                    // Strip the parsed parameter from the name
                    name = name.replace("|" + param, "");
                    // A token is removed only where it sits directly after a '|', so the second
                    // and later space-separated tokens usually stay in the name.
                    builder.setName(name);
                }
            }
        }
        // When type is null the EPG source is left as it was, so a URL or days parsed alongside it
        // are dropped.
        if (type != null) {
            builder.setEpgSource(new StreamUrl(type, url, days));
        }
        return builder;
    }

    /**
     * Clearing the catchup options first means the command's URL is the live one, built for
     * Chromecast or the local player per the flag.
     */
    public static PlaybackRequest createLiveSource(PlaybackRequest request, boolean chromecastConnected) {
        PlayCommand newCommand = request.getCommand().withCatchupOptions(null);
        return new PlaybackRequest(Uri.parse(newCommand.getCatchupUrl(chromecastConnected)), newCommand);
    }

    /**
     * positionTime is an offset added to the current catchup position. For example, a position of
     * 36000000 ms plus an offset of 1800000 gives 37800000. If the result is later than the clock,
     * live playback is returned instead.
     */
    public static PlaybackRequest createArchiveSource(PlaybackRequest request, CatchupOptions catchup, long positionTime, boolean chromecastConnected) {
        long newPositionTime = catchup.getPositionTime() + positionTime;
        long now = System.currentTimeMillis();
        if (newPositionTime > now)
            return CatchupHelper.createLiveSource(request, chromecastConnected);

        // The clock time becomes the new now time, so the result is at now only when the position
        // lands exactly on it.
        CatchupOptions newCatchup = catchup.withTimes(newPositionTime, now);
        PlayCommand newCommand = request.getCommand().withCatchupOptions(newCatchup);
        return new PlaybackRequest(Uri.parse(newCommand.getCatchupUrl(chromecastConnected)), newCommand);
    }

    @Nullable
    public static StreamUrl resolveCatchupSettings(@NonNull Playlist playlist, @Nullable StreamUrl cmdSettings) {
        // StreamUrl.choose decides which of the playlist's and the command's settings wins; null
        // means neither is usable.
        StreamUrl settings = StreamUrl.choose(playlist.getEpgSource(), cmdSettings);
        if (settings == null) {
            return null;
        }

        // AUTODETECT is resolved to XTREAM_CODES with no template (days kept) for a playlist name
        // that passes isM3uPlusUrl. Otherwise catchup is treated as unavailable.
        if (settings.getType() == StreamType.AUTODETECT) {
            if (CommonUtils.isM3uPlusUrl(playlist.getName())) {
                return new StreamUrl(StreamType.XTREAM_CODES, null, settings.getDays());
            }

            return null;
        }
        return settings;
    }

    /**
     * Reads the cursor's current row. Returns null when catchup_type is SQL NULL or maps to no
     * StreamType, or when any of the three columns is missing, since getColumnIndexOrThrow then
     * throws IllegalArgumentException.
     */
    public static StreamUrl readCatchup(Cursor cursor) {
        try {
            int columnIndex = cursor.getColumnIndexOrThrow("catchup_type");
            if (cursor.isNull(columnIndex)) {
                return null;
            }

            StreamType type = StreamType.fromCode(cursor.getInt(columnIndex));
            if (type == null) {
                return null;
            }
            columnIndex = cursor.getColumnIndexOrThrow("catchup_template");
            String template = cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndexOrThrow("catchup_days");
            int days = cursor.getInt(columnIndex);

            return new StreamUrl(type, template, days);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Same steps as readCatchup, but with caller-chosen column names.
     */
    private static StreamUrl readCatchupFromColumns(Cursor cursor, String columnType, String columnTemplate, String columnDays) {
        try {
            int columnIndex = cursor.getColumnIndexOrThrow(columnType);
            if (cursor.isNull(columnIndex)) {
                return null;
            }

            StreamType type = StreamType.fromCode(cursor.getInt(columnIndex));
            if (type == null) {
                return null;
            }

            columnIndex = cursor.getColumnIndexOrThrow(columnTemplate);
            String template = cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndexOrThrow(columnDays);
            int days = cursor.getInt(columnIndex);

            return new StreamUrl(type, template, days);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Uses the same three column names as readCatchup.
     */
    public static StreamUrl readCatchupFromRow(Cursor cursor) {
        return readCatchupFromColumns(cursor, "catchup_type", "catchup_template", "catchup_days");
    }

    /**
     * Allowed only with a service and current programme info that carries starting catchup
     * options. The options must also either sit in the past, or the live player must be seekable.
     */
    public static boolean isCatchupAllowed(PlaybackService service) {
        if (service == null)
            return false;

        // The cast requires the current TVG value to be a ChannelCurrentProgram; any other type
        // throws ClassCastException.
        ChannelCurrentProgram tvg = (ChannelCurrentProgram) PlaybackController.getInstance().getCurrentTvg().getValue();
        return tvg != null &&
                tvg.getStartingCatchupOptions() != null &&
                (!tvg.getStartingCatchupOptions().isAtNow() || service.getPlayer().isSeekable());
    }

    public static PlaybackRequest applyStartPosition(PlaybackRequest source, PlayerStartParams startParams, boolean chromecastConnected) {
        CatchupOptions catchup = source.getCommand().getCatchupOptions();
        // A start position of -1 means none is pending.
        if (startParams != null && startParams.startPosition != -1) {
            if (catchup != null) {
                // With catchup, the start position is an offset from the catchup position. A new
                // archive or live request is therefore built and handed to the service, and
                // playback starts at 0 within it.
                source = createArchiveSource(source, catchup, startParams.startPosition, chromecastConnected);
                PlaybackService playbackService = PlaybackPreferences.getService();
                if (playbackService != null) {
                    playbackService.selectChannel(source);
                }
                source.setStartPosition(0L);
            } else {
                // Without catchup, the position is applied directly to the unchanged request.
                source.setStartPosition(startParams.startPosition);
            }
            // Setting -1 consumes the pending start so a later call won't apply it again.
            startParams.startPosition = -1;
        } else if (catchup != null && !catchup.isAtNow() && !catchup.isArchiveAvailable()) {
            source.setStartPosition(0L);
        }
        return source;
    }

    /**
     * catchupParams and its type must be non-null, because the type's code is read directly.
     */
    public static void putCatchupExtras(Intent intent, StreamUrl catchupParams) {
        intent.putExtra("catchupSettings.type", catchupParams.getType().getCode());
        intent.putExtra("catchupSettings.template", catchupParams.getUrl());
        intent.putExtra("catchupSettings.days", catchupParams.getDays());
    }

}
