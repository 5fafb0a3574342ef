/*
 * Base for icon drawables: draw() skips empty bounds and otherwise passes one anti-aliased,
 * center-aligned Paint, shared by every instance, to the subclass's drawIcon, which sets the color
 * and alpha it needs on that paint.
 */
package ru.bellevio.android.iptv.common.icons;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public abstract class BaseIconDrawable extends Drawable {

    private final static RectF scratchRect = new RectF();
    private final static Paint defaultPaint = new Paint();

    static {
        defaultPaint.setTextAlign(Paint.Align.CENTER);
        defaultPaint.setAntiAlias(true);
    }

    /**
     * Only stored here; subclasses read it through getAlpha and apply it to the shared paint
     * themselves.
     */
    private int alpha = 255;

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // do nothing
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public int getAlpha() {
        return this.alpha;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (!bounds.isEmpty()) {
            drawIcon(canvas, bounds, defaultPaint);
        }
    }

    protected static void drawRoundedBackground(Canvas canvas, Rect bounds, Paint paint) {
        RectF rect = scratchRect;
        rect.set(bounds);
        // Corner radius is one sixteenth of the width, so 96 px wide gives 6 px corners; the
        // static scratch rect is reused on every call instead of allocating one.
        float radius = rect.width() / 16;
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    protected abstract void drawIcon(Canvas canvas, Rect bounds, Paint paint);
}
