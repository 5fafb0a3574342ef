/*
 * Finds the Chromecast device chosen in the cast framework among the renderers VLC discovers, so
 * VLC can cast to it. Discovery starts once, on a background handler, when the network comes up or
 * a lookup needs it; renderer events fill a shared list. connectToDevice waits for discovery,
 * matches the device name and stores the match in a holder that getConnectedRenderer reads with a
 * timeout. A session disconnect or network loss clears the holder, and network loss also stops the
 * discoverers and releases the renderers so discovery can run again.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.MainThread;
import androidx.core.util.Consumer;

import com.google.android.gms.cast.framework.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.RendererDiscoverer;
import org.videolan.libvlc.RendererItem;

import ru.bellevio.android.iptv.common.analytics.EventTracker;
import ru.bellevio.android.iptv.common.chromecast.BaseCastListener;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.util.AppSettings;
import ru.bellevio.android.iptv.common.util.InetReceiver;
import app.future.FutureValue;

/**
 * Connector between Chromecast and vlc to discover Chromecast devices.
 */

public class ChromecastVlcConnector {
    public static final int NONE = 0;
    private static ChromecastVlcConnector instance;
    /**
     * Every discoverer created by a run, kept so that a network loss can stop them all.
     */
    private final List<RendererDiscoverer> discoverers = new ArrayList<>();
    /**
     * Runs connectToDevice calls one at a time off the caller's thread, since each can block for
     * up to 15 seconds.
     */
    private final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Renderers reported by VLC, added and removed by renderer events and searched by
     * connectToDevice.
     */
    private final List<RendererItem> renderers = new ArrayList<>();
    /**
     * Holds the matched renderer for getConnectedRenderer; it is set to null on session disconnect
     * or network loss.
     */
    private final FutureValue sessionHolder = new FutureValue(null);
    private final Context appContext;
    private final RendererDiscoverer.EventListener rendererListener;
    /**
     * Count of discoverer tasks still running; while it is above zero, getConnectedRenderer waits
     * up to a minute instead of using a zero timeout.
     */
    private final AtomicInteger pendingDiscoverers = new AtomicInteger();
    private final Handler handler;
    /**
     * Created anew by each discovery run and shut down once its tasks are submitted;
     * connectToDevice waits for its termination.
     */
    private ExecutorService discoveryExecutor;
    /**
     * True from a discovery request until a network loss, so repeated requests start discovery
     * only once.
     */
    private volatile boolean started;

    /**
     * Initialize ChromecastVlcConnector singleton instance.
     *
     * @param context application context
     */
    @MainThread
    private ChromecastVlcConnector(Context context) {
        appContext = context.getApplicationContext();
        // Discovery and teardown run on the playback service's background looper; the callback
        // handles no messages, so only posted runnables do any work.
        handler = new Handler(PlaybackService.getBackgroundLooper(), EmptyMessageCallback.INSTANCE);
        rendererListener = event -> onRendererEvent(event);

        InetReceiver.register(context, networkState -> onNetworkChanged((Boolean) networkState));

        ChromecastService castService = ChromecastService.getInstance(context);
        castService.addListener(new BaseCastListener() {
            @Override
            protected void onSessionConnected(Session session) {
                checkConnection(CastDeviceErrorConsumer.INSTANCE);
            }

            @Override
            protected void onSessionDisconnected() {
                cancelPending(ChromecastVlcConnector.this);
            }
        }, true);
    }

    static void cancelPending(ChromecastVlcConnector connector) {
        connector.sessionHolder.setValue(null);
    }

    /**
     * Returns {@link ChromecastVlcConnector} instance.
     *
     * @return {@link ChromecastVlcConnector} instance.
     */
    public synchronized static ChromecastVlcConnector getInstance() {
        if (instance != null) {
            return instance;
        } else {
            throw new NullPointerException("ChromecastConnector should be initialized");
        }
    }

    @MainThread
    public synchronized static void init(Context context) {
        instance = new ChromecastVlcConnector(context);
    }

    private synchronized void requestDiscovery() {
        if (started)
            return;
        started = true;
        handler.post(this::discoverRenderers);
    }

    public void checkConnection(Consumer<Boolean> onResult) {
        // A renderer is already matched, so success is reported without searching again.
        if (sessionHolder.getValue() != null) {
            onResult.accept(true);
            return;
        }

        if (AppSettings.getInstance(appContext).isChromecastEnabled()) {
            String deviceName = ChromecastService.getInstance(appContext).getDeviceName();
            if (deviceName != null) {
                sessionHolder.restart();
                // The lookup runs on the single executor thread, so onResult is called from that
                // thread rather than the caller's.
                singleThreadExecutor.submit(() -> connectToDevice(onResult, deviceName));
                return;
            }
        }

        // Reached when casting is disabled in settings or no device name is known, and failure is
        // reported at once.
        onResult.accept(false);
    }

    public RendererItem getConnectedRenderer() {
        if (!ChromecastService.getInstance(appContext).isConnected())
            return null;

        try {
            // Waits up to one minute while discoverers are still running, otherwise uses a zero
            // timeout; a timeout or any other failure returns null.
            return (RendererItem) sessionHolder.get(pendingDiscoverers.get() > 0 ? 1 : 0,
                    TimeUnit.MINUTES);
        } catch (Exception e) {
            EventTracker.getInstance().getClass();
            return null;
        }
    }

    public void connectToDevice(Consumer<Boolean> onResult, String currentDevice) {
        requestDiscovery();

        // Waits up to 15 seconds for all discoverer tasks to finish, so the renderer list is as
        // complete as it will get.
        if (!discoveryExecutor.isTerminated()) {
            try {
                discoveryExecutor.awaitTermination(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                EventTracker.getInstance().getClass();
            }
        }

        boolean found = false;
        for (RendererItem item : renderers) {
            // The match ignores case and accepts either the renderer's display name or its name.
            if (item.displayName.equalsIgnoreCase(currentDevice)
                    || item.name.equalsIgnoreCase(currentDevice)) {
                sessionHolder.setValue(item);
                found = true;
                break;
            }
        }

        if (!found) {
            Bundle bundle = new Bundle();
            bundle.putString("device_name", currentDevice);

            // Names are paired per renderer, with the display name in an even slot and the name in
            // the next odd slot; two renderers give four entries.
            String[] names = new String[renderers.size() * 2];
            for (int i = 0; i < renderers.size(); ++i) {
                RendererItem item = renderers.get(i);
                names[i * 2] = item.displayName;
                names[i * 2 + 1] = item.name;
            }

            bundle.putStringArray("vlc_device_names", names);

            EventTracker.getInstance().trackEventWithData("error_vlc_cc_find", bundle);
        }

        onResult.accept(found);
    }

    public void onRendererEvent(RendererDiscoverer.Event event) {
        RendererItem item = event.getItem();
        // Added renderers join the list, and deleted ones leave it and are released; other event
        // types are ignored.
        switch (event.type) {
            case RendererDiscoverer.Event.ItemAdded:
                renderers.add(item);
                break;
            case RendererDiscoverer.Event.ItemDeleted:
                renderers.remove(item);
                item.release();
        }
    }

    public void onNetworkChanged(Boolean networkAvailable) {
        if (networkAvailable)
            requestDiscovery();
        else {
            // Only a started discovery is torn down, and clearing started lets the next network-up
            // begin a new run.
            synchronized (this) {
                if (!started)
                    return;
                started = false;
                handler.post(() -> {
                    for (RendererDiscoverer discoverer : this.discoverers)
                        discoverer.stop();
                    discoverers.clear();
                    for (RendererItem item : this.renderers)
                        item.release();
                    this.renderers.clear();
                    sessionHolder.setValue(null);
                });
            }
        }
    }

    public void discoverRenderers() {
        LibVLC vlc = LibVlcHolder.getInstance(appContext);

        RendererDiscoverer.Description[] descriptions = RendererDiscoverer.list(vlc);

        // One thread per discoverer description, so all discoverers start in parallel.
        discoveryExecutor = Executors.newFixedThreadPool(descriptions.length);
        pendingDiscoverers.set(0);

        for (RendererDiscoverer.Description description : descriptions) {
            pendingDiscoverers.incrementAndGet();

            RendererDiscoverer discoverer = new RendererDiscoverer(vlc, description.name);
            discoverers.add(discoverer);

            discoveryExecutor.submit(() -> {
                discoverer.setEventListener(rendererListener);
                try {
                    // Tries start up to 5 times, 10 seconds apart; for example, four failures
                    // followed by a success take about 40 seconds.
                    int count = 5;
                    while (count-- > 0) {
                        if (discoverer.start())
                            break;

                        Thread.sleep(10000);
                    }

                    // Keeps the task, and with it the pending count, alive for 10 more seconds
                    // while renderers are reported.
                    Thread.sleep(10000);
                } catch (Exception e) {
                    // Ignore it
                } finally {
                    // Decremented in finally so the count drops even when start or sleep throws.
                    pendingDiscoverers.decrementAndGet();
                }
            });
        }

        // Shutdown lets submitted tasks finish and allows awaitTermination in connectToDevice to
        // return before its timeout.
        discoveryExecutor.shutdown();
    }
}
