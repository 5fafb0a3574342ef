/* Stand-in for Google's Cast SDK (not served by any registry here): how a load starts. */
package com.google.android.gms.cast;

public class MediaLoadOptions {
    private boolean autoplay = true;
    private long playPosition;

    public boolean getAutoplay() { return autoplay; }

    public long getPlayPosition() { return playPosition; }

    public static class Builder {
        private final MediaLoadOptions options = new MediaLoadOptions();

        public Builder setAutoplay(boolean autoplay) { options.autoplay = autoplay; return this; }

        public Builder setPlayPosition(long position) { options.playPosition = position; return this; }

        public MediaLoadOptions build() { return options; }
    }
}
