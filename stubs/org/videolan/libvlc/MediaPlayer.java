/* Stand-in for libVLC (org.videolan.android:libvlc-all), whose native libraries are Android-only builds:
 * the player. It decodes nothing and draws nothing, but reports what a player reports: play() opens the
 * media's URI (http, https or file) and reports Opening, then Playing and a video output, or
 * EncounteredError when the stream cannot be read; the time advances while playing; pause and stop
 * report Paused and Stopped; setTime moves the time. Events arrive on the main thread. */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A player that decodes and draws nothing: it ignores its libVLC instance, treats a media as
 * playable when its file can be read or its URL yields one byte, and takes the time from the
 * elapsed-realtime clock instead of from decoded frames.
 */
public class MediaPlayer {
    public static class Event extends AbstractVLCEvent {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;
        public static final int SeekableChanged = 0x10d;
        public static final int PausableChanged = 0x10e;
        public static final int LengthChanged = 0x111;
        public static final int Vout = 0x112;
        public static final int ESAdded = 0x114;
        public static final int ESDeleted = 0x115;
        public static final int ESSelected = 0x116;

        private final long arg;

        protected Event(int type) {
            this(type, 0);
        }

        Event(int type, long arg) {
            super(type);
            this.arg = arg;
        }

        public int getVoutCount() {
            return (int) arg;
        }

        public int getEsChangedType() {
            return (int) arg;
        }

        public long getLengthChanged() {
            return arg;
        }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<Event> {
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private IMedia media;
    private EventListener listener;
    private boolean released;
    private boolean playing;
    private boolean opened;
    private long time;
    private long playingSince;
    private int volume = 100;

    public MediaPlayer(ILibVLC libVLC) {
    }

    public synchronized void setMedia(IMedia media) {
        this.media = media;
        opened = false;
        time = 0;
        post(new Event(Event.MediaChanged));
    }

    public synchronized IMedia getMedia() {
        return media;
    }

    public synchronized boolean hasMedia() {
        return media != null;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public synchronized void play() {
        if (media == null || playing) return;
        if (opened) {
            start();
            return;
        }
        final IMedia opening = media;
        post(new Event(Event.Opening));
        new Thread(() -> {
            boolean readable = canRead(opening);
            synchronized (MediaPlayer.this) {
                if (opening != media) return;
                if (readable) {
                    opened = true;
                    start();
                    post(new Event(Event.Vout, 1));
                } else {
                    post(new Event(Event.EncounteredError));
                }
            }
        }, "libvlc-stand-in").start();
    }

    private void start() {
        playing = true;
        playingSince = SystemClock.elapsedRealtime();
        post(new Event(Event.Playing));
    }

    private static boolean canRead(IMedia media) {
        String uri = String.valueOf(media.getUri());
        try {
            if (uri.startsWith("file:")) {
                return new File(media.getUri().getPath()).canRead();
            }
            try (InputStream in = new URL(uri).openStream()) {
                return in.read() != -1;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized void pause() {
        if (!playing) return;
        time = getTime();
        playing = false;
        post(new Event(Event.Paused));
    }

    public synchronized void stop() {
        playing = false;
        opened = false;
        time = 0;
        post(new Event(Event.Stopped));
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized long getTime() {
        return playing ? time + SystemClock.elapsedRealtime() - playingSince : time;
    }

    /**
     * Moves only the clock: nothing is sought, the time is not bounded by any length, and the
     * given value is returned as is.
     */
    public synchronized long setTime(long time) {
        this.time = time;
        playingSince = SystemClock.elapsedRealtime();
        post(new Event(Event.TimeChanged, time));
        return time;
    }

    public int getVolume() {
        return volume;
    }

    public int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    /** The renderer found no tracks in what it did not decode. */
    public TrackDescription[] getAudioTracks() {
        return null;
    }

    public TrackDescription[] getSpuTracks() {
        return null;
    }

    public int getAudioTrack() {
        return -1;
    }

    public int getSpuTrack() {
        return -1;
    }

    public boolean setAudioTrack(int index) {
        return false;
    }

    public boolean setSpuTrack(int index) {
        return false;
    }

    /**
     * Aspect ratio, scale and video-track switching are ignored here, whereas libVLC applies them
     * to its video output.
     */
    public void setAspectRatio(String aspect) {
    }

    public void setScale(float scale) {
    }

    public void setVideoTrackEnabled(boolean enabled) {
    }

    /**
     * The renderer is ignored and 0 is returned, so output never moves to the receiver as it would
     * in libVLC.
     */
    public int setRenderer(RendererItem item) {
        return 0;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public synchronized boolean isReleased() {
        return released;
    }

    public synchronized void release() {
        released = true;
        playing = false;
        listener = null;
    }

    private void post(Event event) {
        handler.post(() -> {
            EventListener l = listener;
            if (l != null) l.onEvent(event);
        });
    }

    /** The views the video would be drawn into. */
    private static class Vout implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private boolean attached;

        @Override public void setVideoView(SurfaceView view) { }

        @Override public void setSubtitlesView(SurfaceView view) { }

        @Override
        public void attachViews(OnNewVideoLayoutListener listener) {
            attached = true;
            for (Callback c : new ArrayList<>(callbacks)) c.onSurfacesCreated(this);
        }

        @Override
        public void detachViews() {
            attached = false;
            for (Callback c : new ArrayList<>(callbacks)) c.onSurfacesDestroyed(this);
        }

        @Override public boolean areViewsAttached() { return attached; }

        @Override public void addCallback(Callback callback) { callbacks.add(callback); }

        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }

        @Override public void setWindowSize(int width, int height) { }
    }
}
