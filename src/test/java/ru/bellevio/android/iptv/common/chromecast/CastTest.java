/*
 * Plays channels from the player test's local server and drives a cast session through the shared
 * CastContext, with Play services reported present by the configured shadow. The first test
 * follows one channel to the receiver, pauses it from the local controls and brings it back when
 * the session ends. The second starts the session before playing a stream the receiver cannot
 * take, and expects the libVLC player and an error text. After each test any session is ended and
 * the server stopped.
 */
package ru.bellevio.android.iptv.common.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import free.load.dimon.tv.AppHost;
import free.load.dimon.tv.R;
import ru.bellevio.android.iptv.common.player.PlayerTest;
import ru.bellevio.android.iptv.common.player.VideoActivity;
import ru.net.dalsavik.tv.CategoryActivity;

/**
 * A playing channel moves to the receiver when a cast session starts, is paused there from the
 * player's controls, and comes back to the local player when the session ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common.GooglePlayServicesUtilLight")
public class CastTest {
    private final Context context = AppHost.start();
    /**
     * Filled by the server's threads and read by the waits here, hence the copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        server = PlayerTest.serve(requests);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        PlayerTest.bindPlaybackService(context);
    }

    @After
    public void stop() {
        // The session is ended first so a receiver left playing does not carry into the next test
        // through the shared instance.
        CastContext.getSharedInstance(context).getSessionManager().endCurrentSession(true);
        server.stop(0);
    }

    /**
     * Kept from play so the first test can look for the mini controller on the channel list.
     */
    private CategoryActivity list;

    private VideoActivity play(String name) throws Exception {
        list = PlayerTest.openList(context, base + "/p.m3u");
        return PlayerTest.tap(list, name).get();
    }

    @Test
    public void thePlayingChannelMovesToTheReceiverAndBack() throws Exception {
        VideoActivity player = play("1. One");
        PlayerTest.waitFor("playing here", () -> PlayerTest.playing(player) && requests.contains("/1"));

        SessionManager sessions = CastContext.getSharedInstance(context).getSessionManager();
        sessions.startSession();
        RemoteMediaClient receiver = sessions.getCurrentCastSession().getRemoteMediaClient();
        PlayerTest.waitFor("playing on the receiver", () -> receiver.isPlaying() && player.playbackService.getPlayer().isPlaying());
        assertEquals(base + "/1", receiver.getMediaInfo().getContentId());
        PlayerTest.waitFor("the mini controller over the channels", () -> list.findViewById(R.id.cast_mini_controller_container).isShown());
        // While casting, the local player may report playing only if it is not the libVLC player.
        assertTrue(!(player.playbackService.getPlayer() instanceof ru.bellevio.android.iptv.common.player.libvlc.LibVlcPlayer)
                || !player.playbackService.getPlayer().isPlaying());

        player.findViewById(R.id.media_controller).findViewById(R.id.play_pause).performClick();
        PlayerTest.waitFor("paused on the receiver", () -> receiver.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED);

        // Cleared so the wait below sees a new request for /1 made after the session ends, not the
        // one from the start.
        requests.clear();
        sessions.endCurrentSession(true);
        PlayerTest.waitFor("playing here again", () -> PlayerTest.playing(player) && requests.contains("/1"));
    }

    @Test
    public void aStreamTheReceiverCannotReadGoesToLibVlcsRendererAndReportsTheFailure() throws Exception {
        CastContext.getSharedInstance(context).getSessionManager().startSession();
        VideoActivity player = play("3. Off");
        // The null check is there because the service may not be bound yet when polling starts.
        PlayerTest.waitFor("the libVLC renderer path", () -> player.playbackService != null
                && player.playbackService.getPlayer() instanceof ru.bellevio.android.iptv.common.player.libvlc.LibVlcPlayer);
        android.widget.TextView info = player.findViewById(R.id.info_view);
        PlayerTest.waitFor("the failure shown", () -> context.getString(R.string.player_error).contentEquals(info.getText()));
    }
}
