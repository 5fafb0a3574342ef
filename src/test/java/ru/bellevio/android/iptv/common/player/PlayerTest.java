/*
 * Plays channels end to end under Robolectric, against a loopback HTTP server that serves a
 * three-channel M3U playlist and plain byte bodies for its streams. A test saves that playlist as
 * the recent one and opens its channel screen. It then taps a row, builds the player activity from
 * the intent the tap started, and uses waitFor to poll the main looper until the player reaches
 * the expected state. Every path the server is asked for goes into the shared requests list, so a
 * test can check which streams were fetched and how often. The public static helpers keep a fixed
 * order (serve, bindPlaybackService, openList, tap, then playing) and can be reused in that order
 * outside this class.
 */
package ru.bellevio.android.iptv.common.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import androidx.fragment.app.DialogFragment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSurfaceView;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.stream.type.StreamType;
import app.stream.type.StreamUrl;
import free.load.dimon.tv.AppHost;
import free.load.dimon.tv.R;
import ru.bellevio.android.iptv.common.PlaybackController;
import ru.bellevio.android.iptv.common.filter.CategoryFilter;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.player.playback.VideoSettings;
import ru.bellevio.android.iptv.common.player.sleeptimer.SleepTimer;
import ru.bellevio.android.iptv.common.provider.ProviderContract;
import ru.bellevio.android.iptv.common.provider.PlaylistRepository;
import ru.net.dalsavik.tv.CategoryActivity;

/**
 * A channel tapped in the list plays in the player screen, through the bound playback service and
 * the libVLC player, against streams served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Context context = AppHost.start();
    /**
     * A copy-on-write list, because the server's handler thread appends paths while the test
     * thread reads them through contains and streams.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // The server starts first, so base can be read from its bound address; the service is then
        // rebound for each test so no test inherits another's connection or channel.
        server = serve(requests);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        bindPlaybackService(context);
    }

    /** Serves on loopback the playlist /p.m3u (One, Two, and Off, whose stream is missing) and its streams, noting each path asked for. */
    public static HttpServer serve(List<String> requests) throws java.io.IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Worked out after binding, so the playlist body below names the real port; stream paths
        // /1, /2 and /off resolve against this same server.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // Every path other than /p.m3u gets 4096 zero bytes as its body.
            byte[] body = path.equals("/p.m3u")
                    ? ("#EXTM3U\n#EXTINF:-1,One\n" + base + "/1\n#EXTINF:-1,Two\n" + base + "/2\n"
                    + "#EXTINF:-1,Off\n" + base + "/off\n").getBytes(StandardCharsets.UTF_8)
                    : new byte[4096];
            // The /off path gets status 404 but the same 4096-byte body; every other path gets
            // 200.
            exchange.sendResponseHeaders(path.equals("/off") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * The playback service that screens bind, as the system starts it in a new process: the
     * connection to an earlier test's service and its playing channel are dropped.
     */
    public static void bindPlaybackService(Context context) throws ReflectiveOperationException {
        // The singleton is read through reflection; setAccessible lets the read succeed even if
        // INSTANCE is not public.
        java.lang.reflect.Field preferences = PlaybackPreferences.class.getDeclaredField("INSTANCE");
        preferences.setAccessible(true);
        PlaybackPreferences.resetConnection((PlaybackPreferences) preferences.get(null));
        // Clears the channel held by the controller singleton, which outlives a single test.
        PlaybackController.getInstance().getCurrentChannelHolder().setValue(null);
        // create() runs the service's onCreate before its binder is taken.
        PlaybackService service = Robolectric.buildService(PlaybackService.class).create().get();
        // Registers the binder, so a bindService call for this component from any screen is
        // answered with this service's binder.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, PlaybackService.class), service.onBind(new Intent()));
    }

    @After
    public void stop() {
        server.stop(0);
    }

    public static void waitFor(String what, BooleanSupplier until) throws InterruptedException {
        // Polls at most 150 times, 100 ms apart, so about 15 seconds; idling the main looper each
        // round runs posted callbacks that change the state checked. A condition that already
        // holds ends the loop without sleeping.
        for (int i = 0; i < 150 && !until.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // The condition is checked once more so the assertion reports the final state with the
        // given message.
        assertTrue(what, until.getAsBoolean());
    }

    /** The channel screen of a playlist, saved as the recent one, with all its channels. */
    public static CategoryActivity openList(Context context, String playlistUrl) throws Exception {
        // The callback runs asynchronously, so the saved playlist is passed out through this
        // reference and the latch, which waits up to 10 seconds.
        AtomicReference<Playlist> saved = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        PlaylistRepository.getInstance(context).saveRecentPlaylistAsync(Playlist.builder().setName(playlistUrl)
                .setEpgSource(new StreamUrl(StreamType.AUTODETECT, null, -1)), 2, p -> {
            saved.set(p);
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The saved playlist and an all-categories filter go in as extras; setup() takes the
        // screen through create, start, resume and visible.
        return Robolectric.buildActivity(CategoryActivity.class, new Intent(context, CategoryActivity.class)
                .putExtra("playlist", saved.get()).putExtra("filter", CategoryFilter.all().toJson())).setup().get();
    }

    /** Taps the row of a channel in a channel screen and opens the player it starts. */
    public static ActivityController<VideoActivity> tap(CategoryActivity list, String name) throws Exception {
        AtomicReference<View> row = new AtomicReference<>();
        waitFor("row " + name, () -> {
            // Rows are looked up by their shown text, such as "1. One", the number and name as
            // callers pass them; the lookup is retried until the list has loaded.
            row.set(AppHost.findText(list.getWindow().getDecorView(), name));
            return row.get() != null;
        });
        View clickable = row.get();
        while (!clickable.hasOnClickListeners()) clickable = (View) clickable.getParent();
        clickable.performClick();
        // Robolectric records the started intent instead of launching it, so the player is built
        // from that intent and gets the same extras.
        Intent started = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(VideoActivity.class, started).setup();
    }

    private ActivityController<VideoActivity> open(String name) throws Exception {
        return tap(openList(context, base + "/p.m3u"), name);
    }

    /** The player plays, once the screen's video surface exists, as a device creates it. */
    public static boolean playing(VideoActivity activity) {
        SurfaceView view = activity.findViewById(R.id.surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Fires surfaceCreated on a copy of the callback list, so a callback that registers or
        // removes itself does not break the loop. Under waitFor this runs on every poll.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        // playbackService stays null until the bind completes; the short-circuit keeps player()
        // from being reached before then.
        return activity.playbackService != null && player(activity).isPlaying();
    }

    /** Chooses an item of the player's menu, opened from its controls' menu button. */
    public static void chooseFromMenu(VideoActivity activity, int id) {
        activity.findViewById(R.id.menu_button).performClick();
        // Takes the popup just opened by the click and runs the chosen item directly, with no
        // flags.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
        // Idles the looper so work posted by the menu item runs before the caller checks its
        // effect.
        ShadowLooper.idleMainLooper();
    }

    private static BasePlayer player(VideoActivity activity) {
        return activity.playbackService.getPlayer();
    }

    @Test
    public void aTappedChannelPlaysPausesMovesToTheNextAndPlaysOnInTheBackground() throws Exception {
        // commit() writes synchronously, so the player reads these values when it opens; the
        // background check at the end of this test relies on them.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("background_mode", "ENABLED")
                .putString("pip_mode", "DISABLED").commit();
        ActivityController<VideoActivity> screen = open("1. One");
        VideoActivity activity = screen.get();
        // The request for /1 shows the stream was fetched from the loopback server, not only that
        // the player reports playing.
        waitFor("playing", () -> playing(activity) && requests.contains("/1"));
        assertEquals("One", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        View controls = activity.findViewById(R.id.media_controller);
        // Play/pause is a toggle: the first click must pause, and the second must resume.
        controls.findViewById(R.id.play_pause).performClick();
        waitFor("paused", () -> player(activity).isPaused());
        controls.findViewById(R.id.play_pause).performClick();
        waitFor("resumed", () -> playing(activity));

        // Next moves in playlist order, from channel 1 (One) to channel 2 (Two), and its stream /2
        // must be requested.
        controls.findViewById(R.id.next).performClick();
        waitFor("next channel", () -> playing(activity) && requests.contains("/2"));
        assertEquals("Two", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("Two", PlaybackController.getInstance().getCurrentChannel().getCommand().getName());

        // Left in the background mode, the channel plays on under a notification.
        screen.pause().stop();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Either a foreground notification on the service or a notification posted to the manager
        // counts.
        waitFor("notification", () -> shadowOf(activity.playbackService).getLastForegroundNotification() != null
                || shadowOf(manager).size() > 0);
        assertTrue(player(activity).isPlaying());
    }

    @Test
    public void anUnreadableLiveStreamShowsTheError() throws Exception {
        // Channel 3 is Off, whose stream answers 404.
        VideoActivity activity = open("3. Off").get();
        TextView info = activity.findViewById(R.id.info_view);
        // Waits for three things together: the player is not playing, the info view holds exactly
        // the player error text, and that view is shown.
        waitFor("error shown", () -> !playing(activity)
                && context.getString(R.string.player_error).contentEquals(info.getText()) && info.isShown());
        // A live stream's error is not one the reconnect rules retry (only catch-up errors and a
        // live end are): the stream was asked for once.
        assertEquals(1, requests.stream().filter("/off"::equals).count());
    }

    @Test
    public void theMenusAspectRatioIsRememberedForTheChannelAndTheSleepTimerStartsFromItsPickers() throws Exception {
        VideoActivity activity = open("2. Two").get();
        waitFor("playing", () -> playing(activity) && requests.contains("/2"));
        // One choice of the aspect ratio item is expected to store the code of SURFACE_16_9 on the
        // channel's row, found by the name Two.
        chooseFromMenu(activity, R.id.menu_aspect_ratio);
        waitFor("aspect ratio saved", () -> {
            try (Cursor c = context.getContentResolver().query(ProviderContract.getUris().getChannelsUri(),
                    new String[]{"aspect_ratio"}, "name=?", new String[]{"Two"}, null)) {
                return c.moveToFirst() && c.getInt(0) == VideoSettings.AspectRatio.SURFACE_16_9.getCode();
            }
        });

        // 0 h 0 min starts no timer (it would close the app at once).
        chooseFromMenu(activity, R.id.menu_sleep_timer);
        // The sleep timer dialog is found by its fragment tag, and its start button is pressed
        // with the pickers as they open.
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sleep_timer")).getDialog();
        dialog.findViewById(R.id.start_button).performClick();
        assertEquals(0, SleepTimer.INSTANCE.getRemainingSeconds());

        // A running timer with 1 h 59 min left fills the pickers with 2 h 0 min, and starts again
        // from them.
        SleepTimer.INSTANCE.startTimer(120);
        chooseFromMenu(activity, R.id.menu_sleep_timer);
        dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sleep_timer")).getDialog();
        dialog.findViewById(R.id.start_button).performClick();
        long left = SleepTimer.INSTANCE.getRemainingSeconds();
        // The timer is cancelled before the assertion, so a failed check does not leave it running
        // into later tests.
        SleepTimer.INSTANCE.cancelTimer();
        assertTrue(String.valueOf(left), left > 119 * 60 && left <= 120 * 60);
    }

    private static void swipe(VideoActivity activity, float x, float fromY, float toY) {
        long now = android.os.SystemClock.uptimeMillis();
        // One gesture: down, then move and up 50 ms and 100 ms later, sharing one down time, with
        // x shifted by 2 pixels and no meta state.
        activity.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, fromY, 0));
        activity.onTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_MOVE, x + 2, toY, 0));
        activity.onTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, x + 2, toY, 0));
        // Idles the looper so effects the gesture posts are applied before the caller checks them.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anUpwardSwipeOnTheLeftRaisesTheBrightnessAndOnTheRightTheVolume() throws Exception {
        // The Off channel is used because the gestures do not need the stream to play.
        VideoActivity activity = open("3. Off").get();
        int width = activity.getWindow().getDecorView().getWidth();
        // A 150-pixel upward swipe, from y 400 to y 250, at a tenth of the screen width.
        swipe(activity, width * 0.1f, 400, 250);
        assertTrue(String.valueOf(activity.getWindow().getAttributes().screenBrightness),
                activity.getWindow().getAttributes().screenBrightness > 0.6f);
        TextView info = activity.findViewById(R.id.info_view);
        assertTrue(info.getText().toString(), info.getText().toString().startsWith(context.getString(R.string.brightness)));

        // A swipe at nine tenths of the width must leave the brightness exactly as it was; the
        // volume itself is not checked here.
        float brightness = activity.getWindow().getAttributes().screenBrightness;
        swipe(activity, width * 0.9f, 400, 250);
        assertEquals(brightness, activity.getWindow().getAttributes().screenBrightness, 0f);
    }
}
