/*
 * Supplies the Cast framework's configuration: a media notification with play/pause toggle and
 * stop-casting actions, the receiver application to launch, and a picker that chooses artwork from
 * media metadata. The application's channels activity serves as both the notification's target and
 * the expanded controller.
 */
package ru.bellevio.android.iptv.common.chromecast;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;

import free.load.dimon.tv.R;

import java.util.Arrays;
import java.util.List;

import ru.bellevio.android.iptv.common.IptvApplication;

public class CastOptionsProvider implements OptionsProvider {

    @Override
    public List getAdditionalSessionProviders(Context context) {
        // Returning null registers no session providers besides the Cast one.
        return null;
    }

    @Override
    public CastOptions getCastOptions(Context appContext) {
        // Requires the application object to be an IptvApplication; any other application class
        // makes this cast throw.
        String activityClassName = ((IptvApplication) appContext.getApplicationContext())
                .getChannelsActivityClass().getName();

        NotificationOptions.Builder builder = new NotificationOptions.Builder();
        // Indices 0 and 1 put both actions into the compact notification view.
        builder.setActions(Arrays.asList(MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
                MediaIntentReceiver.ACTION_STOP_CASTING), new int[]{0, 1});
        builder.setTargetActivityClassName(activityClassName);
        builder.setSmallIconDrawableResId(R.drawable.cast_ic_notification_pause);

        NotificationOptions notificationOptions = builder.build();
        CastMediaOptions.Builder mediaBuilder = new CastMediaOptions.Builder();
        mediaBuilder.setImagePicker(new CastImagePicker());
        mediaBuilder.setNotificationOptions(notificationOptions);
        mediaBuilder.setExpandedControllerActivityClassName(activityClassName);
        CastMediaOptions mediaOptions = mediaBuilder.build();

        CastOptions.Builder optionsBuilder = new CastOptions.Builder();
        // Receiver application id that the framework launches on the device when a session starts.
        optionsBuilder.setReceiverApplicationId("CC1AD845");
        optionsBuilder.setCastMediaOptions(mediaOptions);

        return optionsBuilder.build();
    }

    /**
     * Chooses which metadata image the framework displays for a given hint.
     */
    private static class CastImagePicker extends ImagePicker {
        @Override
        public WebImage onPickImage(MediaMetadata mediaMetadata, @NonNull ImageHints imageHints) {
            // Without metadata or images it returns null. Example: two images with a hint type of
            // 1 give the second image.
            if (mediaMetadata != null && mediaMetadata.hasImages()) {
                List<WebImage> list = mediaMetadata.getImages();
                // Hint type 0 or a single image takes the first image, otherwise the second one.
                return list.size() == 1 || imageHints.getType() == 0 ?
                        list.get(0) : list.get(1);
            }
            return null;
        }
    }

}
