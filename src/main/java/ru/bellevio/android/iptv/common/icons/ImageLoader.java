/*
 * Loads channel icons into ImageViews through one shared Picasso instance, whose downloader is the
 * disk-caching ImageDownloader over the app's icons directory. load measures the target view from
 * its layout params and asks IconUrlResolver for a URL sized from that measurement. A
 * LetterIconDrawable built from the channel name serves as the placeholder, or as the final image
 * when no URL can be built. That drawable is kept in the view's tag and reused on later loads.
 */
package ru.bellevio.android.iptv.common.icons;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

import ru.bellevio.android.iptv.common.util.AppHelper;

public class ImageLoader {
    private static ImageLoader instance;

    private final IconUrlResolver iconUrlResolver;
    private final Picasso picasso;
    private static Picasso picassoInstance;

    /**
     * Keeps the application context rather than the caller's context, so the singleton does not
     * hold on to an Activity.
     */
    public static synchronized ImageLoader getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new ImageLoader(context.getApplicationContext());
        }

        return instance;
    }

    @NonNull
    public static Picasso getPicasso(@NonNull Context context) {
        // Built lazily on first use and then shared by every caller, including the ImageLoader
        // singleton.
        if (picassoInstance == null) {
            context = context.getApplicationContext();
            Picasso.Builder builder = new Picasso.Builder(context);
            File iconsDir = AppHelper.getIconsDir(context);
            builder.downloader(new ImageDownloader(iconsDir));
            picassoInstance = builder.build();
        }
        return picassoInstance;
    }

    private ImageLoader(@NonNull Context context) {
        iconUrlResolver = IconUrlResolver.getInstance(context);
        picasso = getPicasso(context);
    }

    /**
     * Takes the declared layout height, walking up to the parent while it is MATCH_PARENT, and
     * subtracts this view's vertical padding; for example, height 60 with padding 6 and 6 gives
     * 48. WRAP_CONTENT is a negative constant, so it yields a value at or below zero.
     */
    private int usableHeight(View view) {
        int padding = view.getPaddingTop() + view.getPaddingBottom();
        int height = view.getLayoutParams().height;
        if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
            ViewParent parent = view.getParent();
            if (parent instanceof View) {
                height = usableHeight((View) parent);
            }
        }

        return height - padding;
    }

    /**
     * Same as usableHeight, but for width and horizontal padding.
     */
    private int usableWidth(View view) {
        int padding = view.getPaddingLeft() + view.getPaddingRight();
        int width = view.getLayoutParams().width;
        if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
            ViewParent parent = view.getParent();
            if (parent instanceof View) {
                width = usableWidth((View) parent);
            }
        }

        return width - padding;
    }

    public void load(@NonNull String channelName, @NonNull String imageUrl, @NonNull ImageView imageView) {
        // Takes the larger of the two usable sizes. A value at or below zero, for example from
        // WRAP_CONTENT on both axes, throws instead of requesting an icon.
        int maxSize = Math.max(usableHeight(imageView), usableWidth(imageView));
        if (maxSize <= 0) {
            throw new IllegalArgumentException("Can't calculate required icon size");
        }

        // scaled size requested from the icon url resolver
        maxSize = maxSize * 160 / 48;

        // The size above is scaled in int arithmetic with the multiply before the divide, so 48
        // becomes 160 and 30 becomes 100. Any exception from buildIconUrl leaves icon null and
        // falls back to the letter icon.
        String icon;
        try {
            icon = iconUrlResolver.buildIconUrl(imageUrl, maxSize);
        } catch (Exception e) {
            icon = null;
        }

        // The tag must be null or a LetterIconDrawable, or the cast throws. An existing drawable
        // is relabeled rather than replaced.
        LetterIconDrawable defaultDrawable = (LetterIconDrawable) imageView.getTag();
        if (defaultDrawable == null) {
            defaultDrawable = new LetterIconDrawable(channelName);
            imageView.setTag(defaultDrawable);
        } else {
            defaultDrawable.setLabel(channelName);
        }

        if (icon != null) {
            RequestCreator requestCreator = picasso.load(icon);
            requestCreator.placeholder(defaultDrawable);
            requestCreator.fit();
            requestCreator.centerInside();

            // Icons whose URL starts with this fixed prefix are shown without the rounded-corner
            // transform.
            if (!icon.startsWith("http://pl.ottg.tv:80/")) {
                requestCreator.transform(RoundRectTransform.instance);
            }
            requestCreator.into(imageView, null);
        } else {
            // Cancelling first stops an earlier request for this view from replacing the letter
            // icon when it completes.
            picasso.cancelRequest(imageView);
            imageView.setImageDrawable(defaultDrawable);
        }
    }
}
