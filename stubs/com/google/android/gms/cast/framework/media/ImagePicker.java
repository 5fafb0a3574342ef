/* Stand-in for Google's Cast SDK (not served by any registry here): picks a media's image for a use. */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

public abstract class ImagePicker {
    public WebImage onPickImage(MediaMetadata mediaMetadata, ImageHints hints) {
        // This always returns null here, while the SDK's default picks the metadata's first image.
        return null;
    }
}
