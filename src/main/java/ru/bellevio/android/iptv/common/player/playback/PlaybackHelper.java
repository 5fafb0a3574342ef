/*
 * Builds and adjusts PlaybackRequest objects for PlayCommand instances. createRequest first takes
 * the catchup or live url from the command and gives bare UDP addresses a default port. When the
 * settings ask for it, UDP and RTP are routed through an HTTP proxy. Finally applyHeadersFromUrl
 * moves pipe-separated User-Agent and Referer values out of the url into the command. restore
 * rebuilds a request from the channels content provider, and the other helpers copy requests or
 * classify them by scheme and channel name.
 */
package ru.bellevio.android.iptv.common.player.playback;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.internal.Objects;

import app.selection.SelectionBuilder;
import app.util.StringUtils;

import java.util.Arrays;
import java.util.List;

import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.dialog.ProxySettingsDialogFragment;
import ru.bellevio.android.iptv.common.analytics.EventTracker;
import ru.bellevio.android.iptv.common.filter.CategoryFilter;
import ru.bellevio.android.iptv.common.provider.ProviderContract;
import ru.bellevio.android.iptv.common.util.AppSettings;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelListAdapter;

public class PlaybackHelper {

    /**
     * Lower-case fragments matched against the lower-cased channel name in isLaLiga.
     */
    private final static List<String> laLigaNames = Arrays.asList("la liga", "laliga");

    private static final String TAG = PlaybackHelper.class.getSimpleName();

    public final static int defaultValue = 0;

    @Nullable
    public static PlaybackRequest createRequest(Context context, FragmentManager fm, PlayCommand command) {

        boolean connected = ChromecastService.getInstance(context).isConnected();

        String url = command.getCatchupUrl(connected);
        Uri uri = null;
        if (url != null) {
            uri = Uri.parse(url);
            String uriScheme = uri.getScheme();
            if (uriScheme != null) {
                // Automatically convert <udp://0.0.0.0> to <udp://0.0.0.0:1234>
                if ("udp".equalsIgnoreCase(uriScheme) && uri.getPort() == -1)
                    uri = uri.buildUpon().encodedAuthority(uri.getEncodedAuthority() + ":1234")
                            .build();

                final AppSettings settings = AppSettings.getInstance(context);
                if (settings.isUseProxy() && isUdpOrRtp(uriScheme)) {
                    final String host = settings.getProxyAddress();
                    final int port = settings.getProxyPort();

                    // A missing proxy host, or an unset port while a FragmentManager is available,
                    // opens the proxy settings dialog and drops the uri, so the method returns
                    // null.
                    if (host == null || (port == -1 && fm != null)) {
                        CommonUtils.showDialogWithTag(fm,
                                new ProxySettingsDialogFragment(), true, null);
                        uri = null;
                    } else {
                        final Uri.Builder builder = new Uri.Builder();
                        builder.scheme("http");
                        builder.encodedAuthority(host + ":" + port);
                        if (settings.getProxyType() == 0)
                            builder.appendPath("udp");
                        else
                            builder.appendPath(uriScheme);
                        // An rtp source without a port keeps -1 here, because only udp gets the
                        // 1234 default.
                        builder.appendEncodedPath(uri.getHost() + ":" + uri.getPort());
                        uri = builder.build();
                    }
                }
            }
        }

        // Header extraction runs on the final uri, after port and proxy rewriting.
        return applyHeadersFromUrl(uri != null ? new PlaybackRequest(uri, command) : null);
    }

    /** A request for the same stream and channel, with its own start position. */
    public static PlaybackRequest copyOf(PlaybackRequest request) {
        // The copy shares the same PlayCommand object, so setCatchupOptions on one affects both.
        PlaybackRequest copy = new PlaybackRequest(request.getUri(), request.getCommand());
        Long start = request.getStartPosition();
        if (start != null) copy.setStartPosition(start);
        return copy;
    }

    public static boolean isLaLiga(PlaybackRequest request) {
        // Judged by the stored dbUrl: udp and rtp channels are never treated as LaLiga, whatever
        // their name.
        final String scheme = Uri.parse(request.getCommand().getDbUrl()).getScheme();
        if (isUdpOrRtp(scheme))
            return false;

        String name = request.getCommand().getName().toLowerCase();
        for (String s: laLigaNames) {
            if (name.contains(s))
                return true;
        }

        return false;
    }

    public static boolean isUdpOrRtp(String scheme) {
        return "udp".equalsIgnoreCase(scheme) || "rtp".equalsIgnoreCase(scheme);
    }

    /**
     * Returns null for null input, and the request unchanged when no header is found or parsing
     * throws; a failure is reported to the event tracker.
     */
    public static PlaybackRequest applyHeadersFromUrl(PlaybackRequest request) {
        if (request == null) return null;
        Uri uri = request.getUri();
        if (uri == null) return request;

        try {
            String uriString = uri.toString();
            PlayCommand command = request.getCommand();
            String userAgent = null;
            String referer = null;

            // in format like "|User-Agent=Chrome|Referer=site.example"
            final String[] urlSplitted = uriString.split("\\|");
            for (int i = 1; i < urlSplitted.length; i++) {
                String header = urlSplitted[i];
                int eq = header.indexOf('=');
                if (eq == -1) {
                    continue;
                }
                String key = header.substring(0, eq).trim();
                String value = header.substring(eq + 1).trim();
                if (StringUtils.isEmpty(value)) {
                    continue;
                }
                if (key.equalsIgnoreCase("user-agent")) {
                    uriString = uriString.replace("|" + header, "");
                    userAgent = value;
                }
                if (key.equalsIgnoreCase("referer")) {
                    uriString = uriString.replace("|" + header, "");
                    referer = value;
                }
            }

            // Only when a header was found is a new command built. It copies every field except
            // the url, which becomes the stripped string, and the headers found; the new request
            // carries no start position.
            if (userAgent != null || referer != null) {
                uri = Uri.parse(uriString);
                command = new PlayCommand(command.getPlaylistId(), command.getChannelId(), command.getDbUrl(),
                        uriString, command.getCategory(), command.isFavorites(), command.getName(), command.getNumber(), command.getPosition(),
                        command.getTvgId(), command.getTvgName(), command.getTimeOffset(), command.getLogo(),
                        userAgent != null ? userAgent : command.getUserAgent(),
                        referer != null ? referer : command.getHttpRefererAgent(),
                        command.isParentalControl(),
                        command.getVideoOptions(), command.getCatchupSettings(), command.getCatchupOptions());
                request = new PlaybackRequest(uri, command);
            }
        }
        catch (Exception e) {
            EventTracker.getInstance().trackError("Error parsing user-agent from url " + uri, e);
        }
        return request;
    }

    /**
     * Finds channels whose stored url equals dbUrl, in number order, and returns a request for the
     * first whose number, as a string, equals channelNumber. It returns null if none matches or
     * the query fails, and the cursor is closed in every case.
     */
    public static PlaybackRequest restore(Context context, String channelNumber, String dbUrl, Uri uri) {
        Cursor cursor = null;
        try {
            final SelectionBuilder builder = new SelectionBuilder();
            builder.whereEquals("channels.url=?", dbUrl);
            cursor = context.getContentResolver().query(ProviderContract.getUris().getChannelsUri(), null,
                    builder.getSelection(), builder.getSelectionArgs(), AppSettings.SortMode.Number.getSortOrder());

            if (cursor == null || cursor.getCount() == 0)
                return null;

            ChannelListAdapter adapter = new ChannelListAdapter(context, true, CategoryFilter.all(), false);
            adapter.swapCursor(cursor);

            for (int i = 0; i < adapter.getItemCount(); i++) {
                final PlayCommand command = adapter.createChannel(null, false, adapter.getItem(i));
                if (Objects.equal(String.valueOf(command.getNumber()), channelNumber))
                    return new PlaybackRequest(uri, command);
            }
        } catch (Exception e) {
            Log.w(TAG, "Can't restore play command [" + dbUrl + "]", e);
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }
}
