/*
 * Turns libVLC media player events into readable names. Each construction fills the static name
 * table shared by all instances, and PlayerEventHandler's static block depends on that. onEvent
 * drops the frequent time, position and buffering events, then looks up the event's name. For a
 * selected elementary stream it also appends the stream type.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import android.util.SparseArray;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

class EventNameLogger implements MediaPlayer.EventListener {

    /**
     * Keyed by libVLC event type. Because the table is static, every constructor call writes to
     * the same table, and repeated puts overwrite identical entries.
     */
    private static SparseArray eventNames = new SparseArray<>();

    EventNameLogger() {

        eventNames.put(MediaPlayer.Event.MediaChanged, "MediaChanged");
        eventNames.put(MediaPlayer.Event.Opening, "Opening");
        eventNames.put(MediaPlayer.Event.Buffering, "Buffering");
        eventNames.put(MediaPlayer.Event.Playing, "Playing");
        eventNames.put(MediaPlayer.Event.Paused, "Paused");
        eventNames.put(MediaPlayer.Event.Stopped, "Stopped");
        eventNames.put(MediaPlayer.Event.EndReached, "EndReached");
        eventNames.put(MediaPlayer.Event.EncounteredError, "EncounteredError");
        eventNames.put(MediaPlayer.Event.TimeChanged, "TimeChanged");
        eventNames.put(MediaPlayer.Event.PositionChanged, "PositionChanged");
        eventNames.put(MediaPlayer.Event.SeekableChanged, "SeekableChanged");
        eventNames.put(MediaPlayer.Event.PausableChanged, "PausableChanged");
        eventNames.put(MediaPlayer.Event.LengthChanged, "LengthChanged");
        eventNames.put(MediaPlayer.Event.Vout, "Vout");
        eventNames.put(MediaPlayer.Event.ESAdded, "ESAdded");
        eventNames.put(MediaPlayer.Event.ESDeleted, "ESDeleted");
        eventNames.put(MediaPlayer.Event.ESSelected, "ESSelected");
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        // These three fire repeatedly during playback and are dropped before any lookup.
        if ((MediaPlayer.Event.TimeChanged == event.type) ||
                (MediaPlayer.Event.PositionChanged == event.type) ||
                (MediaPlayer.Event.Buffering == event.type)) {
            return;
        }

        String name = (String)eventNames.get(event.type);
        // Types missing from the table get a fallback name, e.g. an unmapped type 999 becomes
        // "unknown (999)".
        if (name == null) {
            name = "unknown (" + event.type + ")";
        }

        switch (event.type) {
            // For ESSelected the stream type is appended, e.g. an audio selection reads
            // "ESSelected audio".
            case MediaPlayer.Event.ESSelected:

                // Any other stream type leaves the name unchanged.
                switch(event.getEsChangedType()) {
                    case IMedia.Track.Type.Audio:
                        name += " audio";
                        break;
                    case IMedia.Track.Type.Video:
                        name += " video";
                        break;
                    case IMedia.Track.Type.Text:
                        name += " text";
                        break;
                    case IMedia.Track.Type.Unknown:
                        name += " unknown";
                }
                break;
        }
    }
}
