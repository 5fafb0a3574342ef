/*
 * Wraps the Cast framework in one app-wide instance that tracks whether a cast session is
 * connected, loads playback requests onto the receiver and recovers which request is playing
 * there. The constructor decides once whether casting is available and hooks a composite session
 * listener that updates the connected flag before passing each event on to listeners added through
 * addListener. startCasting builds metadata, a MIME type and custom data for a request, caches
 * that data in lastMediaInfo keyed by the stream URL, registers a one-shot status callback that
 * dispatches player events, and loads the media with a result callback. parseStartInfo reads the
 * custom data back and falls back to the cache when the receiver returns none.
 */
package ru.bellevio.android.iptv.common.chromecast;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.lifecycle.LifecycleObserver;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bellevio.android.iptv.common.analytics.EventTracker;
import ru.bellevio.android.iptv.common.catchup.CatchupHelper;
import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.icons.IconUrlResolver;
import ru.bellevio.android.iptv.common.player.PlayerStartParams;
import ru.bellevio.android.iptv.common.player.launch.PlayerLauncher;
import ru.bellevio.android.iptv.common.player.playback.PlayCommand;
import ru.bellevio.android.iptv.common.player.playback.PlaybackHelper;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.player.playback.VideoSettings;

import ru.bellevio.android.iptv.common.player.state.PlayerEvent;
import ru.bellevio.android.iptv.common.player.state.PlayerStateDispatcher;
import ru.bellevio.android.iptv.common.util.AppHelper;

/**
 * Singleton-like chromecast, not using for Android TV.
 */
public class ChromecastService implements LifecycleObserver {
    /**
     * Receives the outcome of a load started by startCasting: onStarted on a successful status,
     * onFailed with the device on any other status except the one ignored code.
     */
    public interface PlaybackCallback {
        void onStarted(PlaybackRequest command, RemoteMediaClient mediaClient);
        void onFailed(PlaybackRequest command, CastDevice device);
    }

    /**
     * No-op callback for callers of startCasting that do not need the load result.
     */
    public static PlaybackCallback emptyCallback = new PlaybackCallback() {
        @Override
        public void onStarted(PlaybackRequest command, RemoteMediaClient mediaClient) {}

        @Override
        public void onFailed(PlaybackRequest command, CastDevice device) {}
    };

    /**
     * Maps file extensions to MIME types. LinkedHashMap keeps insertion order, which startCasting
     * relies on: it takes the first key found anywhere in the URL, so earlier entries win when
     * several occur.
     */
    private static final Map mimeTypes = new LinkedHashMap();
    static {
        mimeTypes.put(".htm", "text/html");
        mimeTypes.put(".html", "text/html");
        mimeTypes.put(".txt", "text/plain");
        mimeTypes.put(".xml", "text/xml");
        mimeTypes.put(".dtd", "text/dtd");
        mimeTypes.put(".css", "text/css");
        mimeTypes.put(".gif", "image/gif");
        mimeTypes.put(".jpe", "image/jpeg");
        mimeTypes.put(".jpg", "image/jpeg");
        mimeTypes.put(".jpeg", "image/jpeg");
        mimeTypes.put(".png", "image/png");
        mimeTypes.put(".pct", "image/x-pict");
        mimeTypes.put(".mpjpeg", "multipart/x-mixed-replace; boundary=7b3cc56e5f51db803f790dad720ed50a");
        mimeTypes.put(".avi", "video/avi");
        mimeTypes.put(".asf", "video/x-ms-asf");
        mimeTypes.put(".m1a", "audio/mpeg");
        mimeTypes.put(".m2a", "audio/mpeg");
        mimeTypes.put(".m1v", "video/mpeg");
        mimeTypes.put(".m2v", "video/mpeg");
        mimeTypes.put(".mp2", "audio/mpeg");
        mimeTypes.put(".mp3", "audio/mpeg");
        mimeTypes.put(".mpa", "audio/mpeg");
        mimeTypes.put(".mpg", "video/mpeg");
        mimeTypes.put(".mpeg", "video/mpeg");
        mimeTypes.put(".mpe", "video/mpeg");
        mimeTypes.put(".mov", "video/quicktime");
        mimeTypes.put(".moov", "video/quicktime");
        mimeTypes.put(".oga", "audio/ogg");
        mimeTypes.put(".ogg", "application/ogg");
        mimeTypes.put(".ogm", "application/ogg");
        mimeTypes.put(".ogv", "video/ogg");
        mimeTypes.put(".ogx", "application/ogg");
        mimeTypes.put(".opus", "audio/ogg; codecs=opus");
        mimeTypes.put(".spx", "audio/ogg");
        mimeTypes.put(".wav", "audio/wav");
        mimeTypes.put(".wma", "audio/x-ms-wma");
        mimeTypes.put(".wmv", "video/x-ms-wmv");
        mimeTypes.put(".webm", "video/webm");
    }

    /**
     * Created lazily by getInstance; it keeps only the application context, so the Context passed
     * to the first call is used for device checks but not held.
     */
    private static ChromecastService instance;

    /**
     * Synchronized so concurrent first calls still create a single instance; only the first
     * caller's context decides availability, and contexts passed later are ignored.
     */
    public static synchronized ChromecastService getInstance(Context context) {
        if (instance == null) {
            instance = new ChromecastService(context);
        }

        return instance;
    }

    private final Context appContext;
    /**
     * Mirrors session state from sessionListener; it becomes true already while a session is
     * starting or resuming, and false on ending, end, suspension or failure.
     */
    private boolean connected;
    /**
     * Fixed in the constructor; when false, every Cast-dependent method returns null or does
     * nothing.
     */
    private boolean castAvailable;
    /**
     * Pair of content id (the stream URL) and the custom data sent or last seen for it;
     * parseStartInfo uses it when the receiver reports media without custom data.
     */
    private Pair lastMediaInfo;

    /**
     * One-shot status listener registered just before a load: on the first status update it emits
     * player events, unregisters itself and then runs the optional start callback.
     */
    private static class MediaClientCallback extends RemoteMediaClient.Callback {
        private final PlaybackRequest request;
        private final StartInfo startInfo;
        private final PlayerStateDispatcher stateDispatcher;
        private final RemoteMediaClient mediaClient;
        private final Runnable callback;

        MediaClientCallback(PlaybackRequest request, StartInfo startInfo,
                            PlayerStateDispatcher stateDispatcher, RemoteMediaClient mediaClient,
                            @Nullable Runnable callback) {
            this.request = request;
            this.startInfo = startInfo;
            this.stateDispatcher = stateDispatcher;
            this.mediaClient = mediaClient;
            this.callback = callback;
        }

        @Override
        public void onStatusUpdated() {
            // startInfo describes what the receiver played before this load; a request not
            // equivalent to it means the media switched, so MediaChanged goes out ahead of the
            // opening events.
            if (!request.equivalentTo(startInfo.source)) {
                stateDispatcher.dispatch(PlayerEvent.MediaChanged);
            }

            stateDispatcher.dispatch(PlayerEvent.Opening);
            stateDispatcher.dispatch(PlayerEvent.SeekableChanged);
            stateDispatcher.dispatch(PlayerEvent.LengthChanged);

            // Unregistering here keeps later status updates from replaying the event sequence; the
            // callback runs afterwards, with this listener already removed.
            mediaClient.unregisterCallback(this);
            if (callback != null) {
                callback.run();
            }
        }
    };

    /**
     * Turns the load result into PlaybackCallback calls; the result is cast to MediaChannelResult,
     * the type that RemoteMediaClient.load delivers.
     */
    private static class LoadResultCallback implements ResultCallback {
        private final PlaybackCallback callback;
        private final PlaybackRequest request;
        private final RemoteMediaClient mediaClient;
        private final CastDevice device;

        LoadResultCallback(PlaybackCallback callback, PlaybackRequest request,
                           RemoteMediaClient mediaClient, CastDevice device) {
            this.callback = callback;
            this.request = request;
            this.mediaClient = mediaClient;
            this.device = device;
        }

        @Override
        public void onResult(@NonNull Result result) {
            Status status = ((RemoteMediaClient.MediaChannelResult) result).getStatus();
            int statusCode = status.getStatusCode();
            // Status code 2103 is ignored
            if (statusCode == 2103) {
                // For this code the caller receives neither onStarted nor onFailed.
                return;
            }

            if (status.isSuccess()) {
                callback.onStarted(request, mediaClient);
            } else {
                callback.onFailed(request, device);
            }
        }
    }

    /**
     * Each override sets connected before calling the CompositeCastListener base, so code reached
     * from that call already sees the new state through isConnected.
     */
    private final CompositeCastListener sessionListener = new CompositeCastListener() {
        @Override
        public void onSessionStarted(Session session, String sessionId) {
            setConnected(true);
            super.onSessionStarted(session, sessionId);
        }

        @Override
        public void onSessionStartFailed(Session session, int code) {
            setConnected(false);
            super.onSessionStartFailed(session, code);
        }

        @Override
        public void onSessionResuming(Session session, String sessionId) {
            setConnected(true);
            super.onSessionResuming(session, sessionId);
        }

        @Override
        public void onSessionResumeFailed(Session session, int code) {
            setConnected(false);
            super.onSessionResumeFailed(session, code);
        }

        @Override
        public void onSessionEnded(Session session, int code) {
            setConnected(false);
            super.onSessionEnded(session, code);
        }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
            setConnected(true);
            super.onSessionResumed(session, wasSuspended);
        }

        @Override
        public void onSessionSuspended(Session session, int code) {
            setConnected(false);
            super.onSessionSuspended(session, code);
        }

        @Override
        public void onSessionStarting(Session session) {
            // A starting session already counts as connected, so openPlayerIfConnected opens the
            // player before the session has finished starting.
            setConnected(true);
            super.onSessionStarting(session);
        }

        @Override
        public void onSessionEnding(Session session) {
            // An ending session counts as disconnected at once, before onSessionEnded arrives.
            setConnected(false);
            super.onSessionEnding(session);
        }
    };

    /** Keeps result of parsing last playing MediaInfo custom data. */
    public static class StartInfo {
        /** Preferred codec */
        public VideoSettings.Codec codec;
        /** Media source */
        public PlaybackRequest source;
    }

    /**
     * Decides once whether casting can be used and, if so, registers sessionListener. An exception
     * from CastContext.getSharedInstance is tracked and leaves casting unavailable instead of
     * failing construction.
     */
    private ChromecastService(Context context) {
        appContext = context.getApplicationContext();

        CastContext castContext = null;
        // Cast is not used on television devices, and is used only when the Google services check
        // succeeds.
        boolean googleAvailable = !AppHelper.isTelevision(context) &&
                com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context, com.google.android.gms.common.GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE)
                == com.google.android.gms.common.ConnectionResult.SUCCESS;
        if (googleAvailable) {
            try {
                castContext = CastContext.getSharedInstance(context);
            } catch (Exception e) {
                EventTracker.getInstance().trackError(e);
            }
        }
        castAvailable = castContext != null;

        if (castAvailable) {
            SessionManager sessionManager = castContext.getSessionManager();
            if (sessionManager != null) {
                sessionManager.addSessionManagerListener(sessionListener, Session.class);
                // A session connected before this instance existed produces no start events here,
                // so starting and started are replayed to set connected to true.
                Session currentSession = sessionManager.getCurrentCastSession();
                if (currentSession != null && currentSession.isConnected()) {
                    sessionListener.onSessionStarting(currentSession);
                    sessionListener.onSessionStarted(currentSession, currentSession.getSessionId());
                }
            }
        }
    }

    /**
     * Encodes the request into the JSON sent as MediaInfo custom data: database URL, channel
     * number as a string, catchup options and codec; parseStartInfo reads the same keys back. A
     * JSON error is tracked and the partly filled object is still returned, never null.
     */
    public @NonNull JSONObject buildCustomData(PlaybackRequest request) {
        PlayCommand cmd = request.getCommand();

        JSONObject json = new JSONObject();
        try {
            json.put("iptv_url", cmd.getDbUrl());
            json.put("iptv_key", String.valueOf(cmd.getNumber()));
            CatchupOptions catchupOptions = cmd.getCatchupOptions();
            // In org.json, putting null removes the key, so a request without catchup options
            // sends no iptv_catchup entry and parseStartInfo then leaves catchup options unset.
            json.put("iptv_catchup", catchupOptions != null ? catchupOptions.toJson() : null);
            json.put("iptv_codec", cmd.getVideoOptions().getCodec(true));
        } catch (JSONException e) {
            EventTracker.getInstance().trackError("Custom data error for " + request, e);
        }

        return json;
    }

    /**
     * Does nothing when casting is unavailable or no session is connected.
     */
    public void setMuted(boolean isMuted) {
        if (!castAvailable) return;
        RemoteMediaClient client = getRemoteMediaClient();
        if (client != null) client.setStreamMute(isMuted);
    }

    /**
     * @return chromecast device name or null if not connected
     */
    public String getDeviceName() {
        String result = null;
        CastSession session = getCastSession();
        if (session != null) {
            CastDevice device = session.getCastDevice();
            if (device != null) {
                result = device.getFriendlyName();
            }
        }

        return result;
    }

    /**
     * Returns the current cast session only while it is connected; a session that exists but is
     * not connected is reported as null, the same as having none.
     */
    public CastSession getCastSession() {
        if (!castAvailable) {
            return null;
        }

        CastContext castContext = CastContext.getSharedInstance(appContext);
        SessionManager sessionManager = castContext.getSessionManager();
        if (sessionManager == null) return null;

        CastSession currentSession = sessionManager.getCurrentCastSession();
        if (currentSession == null || !currentSession.isConnected()) {
            currentSession = null;
        }

        return currentSession;
    }

    /** RemoteMediaClient (aka RMC) to send commands on device */
    public @Nullable RemoteMediaClient getRemoteMediaClient() {
        CastSession castSession = getCastSession();
        return castSession != null ? castSession.getRemoteMediaClient() : null;
    }

    public boolean isCastAvailable() {
        return castAvailable;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Reads what the receiver is playing now; with no connected session it returns an empty
     * StartInfo whose source and codec are null.
     */
    public StartInfo resolveStartInfo(PlaybackRequest currentRequest) {
        RemoteMediaClient mediaClient = getInstance(appContext).getRemoteMediaClient();
        return mediaClient != null ?
                parseStartInfo(currentRequest, mediaClient.getMediaInfo()) :
                new StartInfo();

    }

    /**
     * Rebuilds a StartInfo from the receiver's MediaInfo. If the started URL equals the given
     * request's database URL, that request is reused as is; otherwise a request is restored from
     * the stored key, URL and content id, with catchup options copied from the custom data when
     * present.
     */
    public StartInfo parseStartInfo(PlaybackRequest request, MediaInfo started) {
        StartInfo result = new StartInfo();
        if (started == null) {
            return result;
        }

        JSONObject json = started.getCustomData();
        if (json == null) {
            // Fall back to the cached custom data of the same media.
            if (lastMediaInfo != null && ((String)lastMediaInfo.first).equals(started.getContentId())) {
                json = (JSONObject)lastMediaInfo.second;
                if (json == null) {
                    return result;
                }
            } else {
                return result;
            }
        } else {
            // Fresh custom data replaces the cache, so a later status without custom data for the
            // same content id still resolves.
            lastMediaInfo = new Pair(started.getContentId(), json);
        }

        // A missing iptv_url or iptv_key makes getString throw, and the outer catch returns the
        // result with source and codec unset.
        try {
            String startedUrl = json.getString("iptv_url");
            String startedKey = json.getString("iptv_key");
            if (startedUrl == null || startedKey == null) {
                return result;
            }

            // Match the URL only, not the whole command.
            if (request == null || !startedUrl.equals(request.getCommand().getDbUrl())) {
                // With a null request, as startCasting passes, this branch always restores from
                // the receiver's data; if restore returns null, source stays null.
                request = PlaybackHelper.restore(
                        appContext,
                        startedKey,
                        startedUrl,
                        Uri.parse(started.getContentId()));

                if (request != null) {
                    try {
                        JSONObject catchupData = json.getJSONObject("iptv_catchup");
                        request.getCommand().setCatchupOptions(CatchupOptions.fromJson(catchupData));
                    } catch (JSONException ignored) {}
                }
            }
            result.source = request;

            try {
                // A missing key makes getString throw and an unknown name makes valueOf throw;
                // both cases give AUTO.
                result.codec = VideoSettings.Codec.valueOf(json.getString("iptv_codec"));
            } catch(Exception ignored) {
                result.codec = VideoSettings.Codec.AUTO;
            }
        } catch (JSONException ignored) {}
        return result;
    }

    public void setConnected(boolean isConnected) {
        this.connected = isConnected;
    }

    /**
     * Opens the player only while connected is true, which includes sessions still starting, and
     * reports whether it did.
     */
    public boolean openPlayerIfConnected(Activity activity, PlaybackRequest item) {
        if (connected) {
            PlayerLauncher.open(activity, item);
            return true;
        }
        return false;
    }

    /**
     * Puts stream on chromecast.
     * @param context to use.
     * @param request to start.
     * @param startParams parameters to start media with. Can be null.
     * @param callback to call on success or fail.
     * @param stateDispatcher to use to track chromecast state.
     */
    public void startCasting(Context context, PlaybackRequest request,
                             PlayerStartParams startParams,
                             PlaybackCallback callback,
                             PlayerStateDispatcher stateDispatcher) {
        // Returns silently, without calling the callback, when the request is null, no session is
        // connected or the session has no RemoteMediaClient.
        if (request == null) return;
        ChromecastService chromecastService = ChromecastService.getInstance(context);
        CastSession castSession = chromecastService.getCastSession();
        if (castSession == null) return;

        RemoteMediaClient mediaClient = castSession.getRemoteMediaClient();
        if (mediaClient == null) {
            Log.w("ChromecastService", "start(): null RemoteMediaClient");
            return;
        }

        // The request is replaced by CatchupHelper's result, so every later step, including the
        // start position and the cache key, uses the adjusted request.
        request = CatchupHelper.applyStartPosition(request, startParams, true);

        CastDevice selectedDevice = castSession.getCastDevice();

        // Create media metadata
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
        PlayCommand cmd = request.getCommand();
        String title = AppHelper.formatChannelName(context, cmd);
        metadata.putString(MediaMetadata.KEY_TITLE, title);
        try {
            String logo = cmd.getLogo();
            if (logo != null) {
                logo = IconUrlResolver.getInstance(context).buildIconUrl(logo, 480);
                // The icon URL is requested from IconUrlResolver with 480 and URL-decoded before
                // parsing, with image width and height left as 0. A URISyntaxException from
                // building it is tracked and the metadata simply has no image.
                metadata.addImage(new WebImage(Uri.parse(URLDecoder.decode(logo)), 0, 0));
            }
        } catch (URISyntaxException e) {
            EventTracker.getInstance().trackError(e);
        }

        String urlToPlay = request.getUri().toString();

        // Create media info
        MediaInfo.Builder builder = new MediaInfo.Builder(urlToPlay);
        // The stream type is always live, catchup requests included.
        builder.setStreamType(MediaInfo.STREAM_TYPE_LIVE);

        // Pick MIME type by extension, with a default
        String streamType = "application/octet-stream";
        for (Iterator<Map.Entry<String, String>> it = mimeTypes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            if (urlToPlay.contains(entry.getKey())) {
                streamType = entry.getValue();
                break;
            }
        }
        builder.setContentType(streamType);

        builder.setMetadata(metadata);
        JSONObject customData = buildCustomData(request);
        builder.setCustomData(customData);
        MediaInfo mediaInfo = builder.build();

        // Load media
        MediaLoadOptions.Builder mediaLoadRequestBuilder = new MediaLoadOptions.Builder();
        // When the request has no start position, no play position is set on the load options.
        Long position = request.getStartPosition();
        if (position != null) {
            mediaLoadRequestBuilder.setPlayPosition(position);
        }
        // Autoplay is true unless startParams exists with playWhenReady exactly Boolean.TRUE; null
        // startParams or a null or false flag leave it true.
        boolean autoplay = !(startParams != null && Boolean.TRUE.equals(startParams.playWhenReady));
        mediaLoadRequestBuilder.setAutoplay(autoplay);
        // Captured before loading so it describes what the receiver played until now; passing null
        // makes parseStartInfo restore that source from the receiver's custom data.
        StartInfo startInfo = getInstance(context).resolveStartInfo(null);
        // Registered before load so the status update for this load reaches it; it reacts to
        // whichever status update comes first.
        mediaClient.registerCallback(
                new MediaClientCallback(request, startInfo, stateDispatcher, mediaClient,
                        startParams != null ? startParams.callback : null));

        String loadKey = request.getUri().toString();
        // Set after resolveStartInfo, which may overwrite the cache with the previous media's
        // data, so the cache ends up holding the new stream; the key equals the MediaInfo content
        // id, which lets parseStartInfo match it.
        lastMediaInfo = new Pair(loadKey, mediaInfo.getCustomData());
        mediaClient.load(mediaInfo, mediaLoadRequestBuilder.build())
                .setResultCallback(new LoadResultCallback(callback, request, mediaClient, selectedDevice));
    }

    /**
     * With updateNow, a listener added while a session is connected gets starting and started at
     * once instead of waiting for the next session event; it is then added to sessionListener for
     * later events.
     */
    @MainThread
    public void addListener(SessionManagerListener listener, boolean updateNow) {
        if (!castAvailable) return;
        if (updateNow) {
            CastSession session = getCastSession();
            if (session != null) {
                listener.onSessionStarting(session);
                listener.onSessionStarted(session, session.getSessionId());
            }
        }

        sessionListener.addListener(listener);
    }

    /**
     * Does nothing when casting is unavailable, matching addListener, which registers nothing in
     * that case.
     */
    public void removeListener(SessionManagerListener listener) {
        if (!castAvailable) return;

        sessionListener.removeListener(listener);
    }
}
