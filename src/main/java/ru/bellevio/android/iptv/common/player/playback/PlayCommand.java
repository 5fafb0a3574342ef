/*
 * Describes one channel to play: its playlist and channel ids, stream url, EPG ids, HTTP headers,
 * parental flag, video settings and optional catchup state. It carries that description between
 * Android components as Intent extras. fromIntent rebuilds an instance from the keys fillIntent
 * writes, filling gaps with defaults, and returns null when no url is present. getCatchupUrl
 * combines the live url with the current CatchupOptions to build the address to play for each
 * supported archive scheme. Every field is final except catchupOptions, which setCatchupOptions
 * changes in place, while withCatchupOptions returns a copy; toChannelDescriptor exposes the same
 * data as a ChannelItem.
 */
package ru.bellevio.android.iptv.common.player.playback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.loader.ChannelItem;
import app.stream.type.StreamType;
import app.stream.type.StreamUrl;
import app.util.StringUtils;
import epg.ChannelInfo;
import epg.Program;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import ru.bellevio.android.iptv.common.catchup.CatchupHelper;
import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.util.AppSettings;

public class PlayCommand implements ChannelInfo {

    private final long playlistId;
    private final long channelId;
    private final String dbUrl;
    private final String url;
    private final String title;
    private final String logo;
    private final String category;
    /**
     * Channel number. Together with playlistId it identifies the channel in isSameChannel and in
     * PlaybackRequest.hashCode, and the ChannelItem view reports it as its position.
     */
    private final int number;
    private final String tvgId;
    private final String tvgName;
    /**
     * EPG time shift, reported by getTimeOffset; fromIntent defaults it to 0.
     */
    private final int tvgTimeShift;
    private final String userAgent;
    private final String httpRefererAgent;
    private final boolean parentalControl;
    private final boolean favorites;

    /**
     * The only mutable field. Null means live playback, and setCatchupOptions changes it on an
     * instance that other objects may hold.
     */
    private CatchupOptions catchupOptions;
    private final VideoSettings videoOptions;
    /**
     * Catchup capability of the channel. It is null when the intent had no catchupSettings.type
     * extra, and getCatchupUrl does not read it; it uses catchupOptions instead.
     */
    private final StreamUrl catchupSettings;
    /**
     * Separate from number. fromIntent defaults it to -1, and it is only stored and passed on.
     */
    private final int position;

    /**
     * Formats the Xtream Codes start parameter; the static block sets UTC so the text does not
     * depend on the device time zone.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd:HH-mm");

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Returns null when the url extra is missing; every other extra falls back to a default, such
     * as -1 for ids, number and position, 0 for the EPG shift and false for flags.
     */
    public static PlayCommand fromIntent(Intent intent, Context context) {
        String url = intent.getStringExtra("url");
        if (url == null)
            return null;

        long playlistId = intent.getLongExtra("playlistId", -1);
        long channelId = intent.getLongExtra("channelId", -1);
        String dbUrl = intent.getStringExtra("dbUrl");
        String category = intent.getStringExtra("category");
        boolean favorites = intent.getBooleanExtra("favorites", false);
        String title = intent.getStringExtra("title");
        int number = intent.getIntExtra("number", -1);
        int position = intent.getIntExtra("position", -1);
        String tvgId = intent.getStringExtra("tvgId");
        String tvgName = intent.getStringExtra("tvgName");
        int tvgTimeShift = intent.getIntExtra("tvgTimeShift", 0);
        String logo = intent.getStringExtra("logo");
        String userAgent = intent.getStringExtra("userAgent");
        String httpRefererAgent = intent.getStringExtra("httpRefererAgent");
        boolean parentalControl = intent.getBooleanExtra("parentalControl", false);

        // Without "videoOptions" every video option takes its default.
        Bundle videoOptionsBundle = intent.getBundleExtra("videoOptions");
        if (videoOptionsBundle == null) videoOptionsBundle = Bundle.EMPTY;

        // Without a context the default codec is AUTO, otherwise the app setting; that one default
        // serves both the regular and the Chromecast codec.
        VideoSettings.Codec codec = context != null
                ? AppSettings.getInstance(context).getDefaultCodec()
                : VideoSettings.Codec.AUTO;

        VideoSettings videoOptions = new VideoSettings(
                VideoSettings.Codec.fromCode(videoOptionsBundle.getInt("codec", codec.getCode())),
                VideoSettings.Codec.fromCode(videoOptionsBundle.getInt("chromecast_codec", codec.getCode())),
                VideoSettings.AspectRatio.fromCode(videoOptionsBundle.getInt("aspect_ratio", VideoSettings.AspectRatio.BEST_FIT.getCode())),
                videoOptionsBundle.getInt("scale", 100),
                videoOptionsBundle.getInt("audio_track", -1),
                videoOptionsBundle.getInt("subtitles_track", -1));

        // A type code of -1 marks the absence of catchup settings, so catchupSettings stays null;
        // a missing days extra gives -1.
        int typeCode = intent.getIntExtra("catchupSettings.type", -1);
        StreamUrl catchupSettings = typeCode == -1 ? null : new StreamUrl(StreamType.fromCode(typeCode),
                intent.getStringExtra("catchupSettings.template"),
                intent.getIntExtra("catchupSettings.days", -1));
        Bundle catchupOptionsBundle = intent.getBundleExtra("catchupOptions");
        // A missing bundle means live playback; inside a bundle, absent numbers read as 0 and
        // absent strings as null.
        CatchupOptions catchupOptions = catchupOptionsBundle == null ?
                null : new CatchupOptions(
                StreamType.fromCode(catchupOptionsBundle.getInt("catchupType", 0)),
                catchupOptionsBundle.getInt("catchupDays"),
                catchupOptionsBundle.getString("catchupTemplate"),
                catchupOptionsBundle.getString("catchupPlaylistUrl"),
                catchupOptionsBundle.getLong("catchupNow"),
                catchupOptionsBundle.getLong("catchupPosition"),
                new Program(
                        catchupOptionsBundle.getLong("catchupStart"),
                        catchupOptionsBundle.getLong("catchupEnd"),
                        catchupOptionsBundle.getString("catchupTitle"),
                        catchupOptionsBundle.getLong("catchupProgramId")));
        return new PlayCommand(playlistId,
                channelId,
                dbUrl,
                url,
                category,
                favorites,
                title,
                number,
                position,
                tvgId,
                tvgName,
                tvgTimeShift,
                logo,
                userAgent,
                httpRefererAgent,
                parentalControl,
                videoOptions,
                catchupSettings,
                catchupOptions);
    }

    public PlayCommand(long playlistId, long channelId, String dbUrl, String url, String category,
                       boolean favorites, String title, int number, int position, String tvgId, String tvgName,
                       int tvgTimeShift, String logo, String userAgent, String httpRefererAgent,
                       boolean parentalControl, VideoSettings videoOptions, StreamUrl catchupSettings,
                       CatchupOptions catchupOptions) {
        this.playlistId = playlistId;
        this.channelId = channelId;
        this.dbUrl = dbUrl;
        this.url = url;
        this.category = category;
        this.favorites = favorites;
        this.title = title;
        this.logo = logo;
        this.userAgent = userAgent;
        this.httpRefererAgent = httpRefererAgent;
        this.number = number;
        this.position = position;
        this.tvgId = tvgId;
        this.tvgName = tvgName;
        this.tvgTimeShift = tvgTimeShift;
        this.parentalControl = parentalControl;
        this.videoOptions = videoOptions;
        this.catchupSettings = catchupSettings;
        this.catchupOptions = catchupOptions;
    }

    /**
     * Returns the live url unchanged when hasCatchup is false; otherwise it builds the archive
     * address for the catchup type. Times in catchupOptions are epoch milliseconds, compared with
     * System.currentTimeMillis, and every url parameter is in seconds. chromecastConnected only
     * affects the Flussonic codec choice.
     */
    public String getCatchupUrl(boolean chromecastConnected) {

        if (!hasCatchup())
            return url;

        long position = catchupOptions.getPositionTime();
        long end = catchupOptions.getProgram().getEndTime();
        long now = System.currentTimeMillis();
        // Distance back from now in ms; now 10,000,000 and position 3,600,000 give an ${offset} of
        // 6400 seconds.
        long offset = now - position;
        StreamType catchupType = catchupOptions.getCatchupType();

        switch (catchupType) {
            case APPEND: {
                // Joins with & when the url already has a query, otherwise with ?.
                char divider = url.contains("?") ? '&' : '?';

                String catchupUrl = catchupOptions.getTemplate();
                // An empty template returns a fixed string that is not a stream url, instead of
                // the live url.
                if (StringUtils.isEmpty(catchupUrl))
                    return "intentionally wrong url";

                // Template start=${start}&end=${end} with position 3,600,000 and end 7,200,000
                // yields url + ?start=3600&end=7200 for a url without a query.
                catchupUrl = catchupUrl.replace("${start}", String.valueOf(position / 1000));
                catchupUrl = catchupUrl.replace("${end}", String.valueOf(end / 1000));
                catchupUrl = catchupUrl.replace("${now}", String.valueOf(now / 1000));
                // ${timestamp} and ${now} both take the current time.
                catchupUrl = catchupUrl.replace("${timestamp}", String.valueOf(now / 1000));
                catchupUrl = catchupUrl.replace("${offset}", String.valueOf(offset / 1000));

                return url + divider + catchupUrl;
            }
            case XTREAM_CODES: {
                String start = DATE_FORMAT.format(new Date(position));
                Uri playlistUri = Uri.parse(catchupOptions.getPlaylistUrl());
                List<String> pathSegments = Uri.parse(url).getPathSegments();
                String stream = pathSegments.get(pathSegments.size() - 1);
                String authority = playlistUri.getAuthority();
                // Ensures a slash separates the authority from the streaming path in the format
                // string.
                String host = authority != null && !authority.endsWith("/") ? authority + "/" : authority;
                String username = playlistUri.getQueryParameter("username");
                String password = playlistUri.getQueryParameter("password");
                // duration in minutes, at least one
                long duration = Math.max(Math.round(((double) end - (double) position) / 1000.0 / 60.0), 1L);
                return String.format("%s://%sstreaming/timeshift.php?username=%s&password=%s&stream=%s&start=%s&duration=%d",
                        playlistUri.getScheme(), host, username, password, stream, start, duration);
            }
            case DEFAULT:
            case SHIFT: {
                char divider = url.contains("?") ? '&' : '?';

                // Fixed utc/lutc parameters in seconds; position 3,600,000 and now 10,000,000
                // append utc=3600&lutc=10000.
                String catchupParams = "utc=${start}&lutc=${now}";

                catchupParams = catchupParams.replace("${start}", String.valueOf(position / 1000));
                catchupParams = catchupParams.replace("${now}", String.valueOf(now / 1000));

                return url + divider + catchupParams;
            }
            case FLUSSONIC: {
                // If the live url names neither video.m3u8 nor index.m3u8 but the template does,
                // the template becomes the base. If neither does, the final replace finds nothing
                // and the live url comes back unchanged.
                String baseUrl = url;
                if (!baseUrl.contains("/video.m3u8") && !baseUrl.contains("/index.m3u8")) {
                    String template = catchupOptions.getTemplate();
                    if (template != null && (template.contains("/video.m3u8") || template.contains("/index.m3u8")))
                        baseUrl = template;
                }
                long startSeconds = position / 1000;
                boolean isVideo = baseUrl.contains("/video.m3u8");
                String prefix = isVideo ? "/video-" : "/index-";
                // the archive path replaces the playlist file name
                String archivePath;
                // A finished program asks for a fixed window of at least 1 second; position
                // 3,600,000 and end 7,200,000 give /index-3600-3600.m3u8.
                if (catchupOptions.hasEnded()) {
                    archivePath = prefix + startSeconds + '-' + Math.max((end - position) / 1000, 1L) + ".m3u8";
                } else {
                    // For a program still running, any codec other than HARDWARE or AUTO gets a
                    // .ts stream from the start, e.g. /timeshift_abs-3600.ts. HARDWARE and AUTO
                    // get an HLS playlist from the start to now, e.g. /index-3600-now.m3u8. The
                    // codec chosen depends on the Chromecast flag.
                    VideoSettings.Codec codec = videoOptions.getCodec(chromecastConnected);
                    if (codec != VideoSettings.Codec.HARDWARE && codec != VideoSettings.Codec.AUTO)
                        archivePath = "/timeshift_abs-" + startSeconds + ".ts";
                    else
                        archivePath = prefix + startSeconds + '-' + "now" + ".m3u8";
                }
                return baseUrl.replace(isVideo ? "/video.m3u8" : "/index.m3u8", archivePath);
            }
            case FLUSSONIC_TS: {
                // Swaps the /mpegts path part for the timeshift stream; a url without /mpegts
                // comes back as is.
                return url.replace("/mpegts", "/timeshift_abs-" + position / 1000 + ".ts");
            }
            default:
                // Any other StreamType throws here.
                throw new IllegalStateException("Unsupported catchup type " + catchupType);
        }
    }

    public VideoSettings getVideoOptions() {
        return videoOptions;
    }

    public boolean isParentalControl() {
        return this.parentalControl;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public long getChannelId() {
        return channelId;
    }

    /**
     * Catchup counts only when options exist and do not point at the live edge.
     */
    public boolean hasCatchup() {
        return catchupOptions != null && !catchupOptions.isAtNow();
    }

    public boolean isFavorites() {
        return favorites;
    }

    public String getCategory() {
        return category;
    }

    public String getUserAgent() {
        return userAgent;
    }

    @Override
    public String getTvgId() {
        return tvgId;
    }

    @Override
    public String getTvgName() {
        return tvgName;
    }

    public StreamUrl getCatchupSettings() {
        return catchupSettings;
    }

    @NonNull
    public PlayCommand withCatchupOptions(CatchupOptions options) {
        return new PlayCommand(playlistId, channelId, dbUrl, url, category, favorites, title,
                number, position, tvgId, tvgName, tvgTimeShift, logo, userAgent, httpRefererAgent, parentalControl, videoOptions, catchupSettings, options);
    }

    /**
     * Changes this instance in place, so every PlaybackRequest holding it sees the new options
     * too.
     */
    public void setCatchupOptions(CatchupOptions options) {
        catchupOptions = options;
    }

    /**
     * getPosition returns the channel number rather than position, and getUri returns dbUrl rather
     * than the playable url. getGroups has one entry when a category exists, otherwise none.
     */
    public ChannelItem toChannelDescriptor() {
        return new ChannelItem() {
            @Override
            public String getTitle() {
                return title;
            }

            @Override
            public String getTvgName() {
                return tvgName;
            }

            @Override
            public StreamUrl getCatchup() {
                return catchupSettings;
            }

            @Override
            public String[] getGroups() {
                return PlayCommand.this.getCategory() != null ?
                        new String[]{PlayCommand.this.category} : StringUtils.EMPTY_ARRAY;
            }

            @Override
            public String getTvgId() {
                return tvgId;
            }

            @Override
            public int getPosition() {
                return number;
            }

            @Override
            public int getTimeOffset() {
                return tvgTimeShift;
            }

            @Override
            public String getIcon() {
                return logo;
            }

            @Override
            public String getName() {
                return title;
            }

            @Override
            public String getUri() {
                return dbUrl;
            }
        };
    }

    /**
     * Writes the fields under the keys fromIntent reads, then the video settings bundle and, when
     * present, the catchup settings. The catchupOptions extra is always written, as null when
     * there are none, so a reused intent does not keep stale options.
     */
    public Intent fillIntent(Intent intent) {
        intent.putExtra("playlistId", playlistId);
        intent.putExtra("channelId", channelId);
        intent.putExtra("dbUrl", dbUrl);
        intent.putExtra("url", url);
        intent.putExtra("category", category);
        intent.putExtra("favorites", favorites);
        intent.putExtra("title", title);
        intent.putExtra("number", number);
        intent.putExtra("position", position);
        intent.putExtra("tvgId", tvgId);
        intent.putExtra("tvgName", tvgName);
        intent.putExtra("tvgTimeShift", tvgTimeShift);
        intent.putExtra("logo", logo);
        intent.putExtra("userAgent", userAgent);
        intent.putExtra("httpRefererAgent", httpRefererAgent);
        intent.putExtra("parentalControl", parentalControl);

        Bundle videoOptions = new Bundle();
        this.videoOptions.writeToBundle(videoOptions);
        intent.putExtra("videoOptions", videoOptions);

        if (catchupSettings != null) {
            CatchupHelper.putCatchupExtras(intent, catchupSettings);
        }

        Bundle catchupBundle = null;

        if (catchupOptions != null) {
            catchupBundle = new Bundle();
            catchupOptions.toBundle(catchupBundle);
        }

        intent.putExtra("catchupOptions", catchupBundle);

        return intent;
    }

    public String getDbUrl() {
        return dbUrl;
    }

    /**
     * Compares playlist id and channel number only; url, catchup and settings are ignored.
     */
    public boolean isSameChannel(PlayCommand other) {
        return other != null && playlistId == other.playlistId && number == other.number;
    }

    @Nullable
    public CatchupOptions getCatchupOptions() {
        return catchupOptions;
    }

    @NonNull
    @Override
    public String toString() {
        // Builds a throwaway intent with fillIntent and returns Intent.toString for it.
        Intent intent = new Intent();
        fillIntent(intent);
        return intent.toString();
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public int getTimeOffset() {
        return tvgTimeShift;
    }

    public int getNumber() {
        return number;
    }

    public String getLogo() {
        return logo;
    }

    public int getPosition() {
        return position;
    }

    public String getHttpRefererAgent() {
        return httpRefererAgent;
    }
}
