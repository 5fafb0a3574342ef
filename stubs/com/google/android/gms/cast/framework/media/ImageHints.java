/* Stand-in for Google's Cast SDK (not served by any registry here): what an image is picked for. */
package com.google.android.gms.cast.framework.media;

public class ImageHints {
    private final int type;

    public ImageHints(int type) {
        this.type = type;
    }

    public int getType() { return type; }
}
