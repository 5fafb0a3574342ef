/*
 * Picasso transformation that pads a bitmap to a square and clips it to the same rounded square
 * used by the drawn icons. It recycles the source, as Picasso requires when a new bitmap is
 * returned.
 */
package ru.bellevio.android.iptv.common.icons;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.squareup.picasso.Transformation;

public class RoundRectTransform implements Transformation {

    private static final Paint maskPaint;
    public static RoundRectTransform instance = new RoundRectTransform();
    private RoundRectTransform() {
    }

    static {
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setColor(Color.WHITE);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        // The square takes the longer side: a 200 by 100 source lands in 200 by 200 at y = 50,
        // leaving the padding transparent.
        int size = (width > height) ? width : height;

        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);

        Paint paint = new Paint();

        Rect rect = new Rect(0, 0, size, size);

        int x = (size - source.getWidth()) / 2;
        int y = (size - source.getHeight()) / 2;
        Rect targetRect = new Rect(x, y, source.getWidth() + x, source.getHeight() + y);

        BaseIconDrawable.drawRoundedBackground(canvas, rect, maskPaint);
        // SRC_ATOP keeps only the source pixels that fall on the white rounded mask, so the
        // corners stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(source, null, targetRect, paint);

        source.recycle();

        return result;
    }

    @Override
    public String key() {
        return "roundrect";
    }
}
