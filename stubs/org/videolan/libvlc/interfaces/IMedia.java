/* Stand-in for libVLC (org.videolan.android:libvlc-all), whose native libraries are Android-only builds: a media and its tracks. */
package org.videolan.libvlc.interfaces;

import android.net.Uri;

/**
 * Carries fewer fields than libVLC's: Track keeps only its type, VideoTrack only size, sample
 * aspect ratio and orientation, and Meta three keys.
 */
public interface IMedia {
    void release();

    Uri getUri();

    void setEventListener(EventListener listener);

    interface Meta {
        int Title = 0;
        int Setting = 9;
        int ArtworkURL = 15;
    }

    class Track {
        public interface Type {
            int Unknown = -1;
            int Audio = 0;
            int Video = 1;
            int Text = 2;
        }

        public final int type;

        public Track(int type) {
            this.type = type;
        }
    }

    class VideoTrack extends Track {
        public final int width;
        public final int height;
        public final int sarNum;
        public final int sarDen;
        public final int orientation;

        public VideoTrack(int width, int height, int sarNum, int sarDen, int orientation) {
            super(Type.Video);
            this.width = width;
            this.height = height;
            this.sarNum = sarNum;
            this.sarDen = sarDen;
            this.orientation = orientation;
        }
    }

    class Event extends AbstractVLCEvent {
        public Event(int type) {
            super(type);
        }
    }

    interface EventListener extends AbstractVLCEvent.Listener<Event> {
    }
}
