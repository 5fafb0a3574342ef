package ru.bellevio.android.iptv.common.player.libvlc;

import android.util.SparseArray;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;

/**
 * Event listener that maps event types to readable names; onEvent builds the name but does not
 * pass it anywhere.
 */
class EventNameLogger implements MediaPlayer.EventListener {

    /**
     * Static and shared, so each new instance puts the same entries again.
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

        MediaPlayer.Event e = (MediaPlayer.Event) event;

        // Frequent events are skipped before any lookup.
        if ((MediaPlayer.Event.TimeChanged == e.type) ||
                (MediaPlayer.Event.PositionChanged == e.type) ||
                (MediaPlayer.Event.Buffering == e.type)) {
            return;
        }

        String name = (String)eventNames.get(e.type);
        if (name == null) {
            name = "unknown (" + e.type + ")";
        }

        switch (e.type) {
            case MediaPlayer.Event.ESSelected:

                // The stream type code is 0 for audio, 1 for video, 2 for text and -1 for unknown;
                // any other value leaves the name unchanged.
                switch(e.getEsChangedType()) {
                    case 0:
                        name += " audio";
                        break;
                    case 1:
                        name += " video";
                        break;
                    case 2:
                        name += " text";
                        break;
                    case -1:
                        name += " unknown";
                }
                break;
        }
    }
}
