/*
 * Draws a locked-channel icon: a gray rounded square at alpha 210 with a white lock image at its
 * intrinsic size centered on it.
 */
package ru.bellevio.android.iptv.common.icons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import free.load.dimon.tv.R;

public class LockIconDrawable extends BaseIconDrawable {

    private final Drawable lockDrawable;

    public LockIconDrawable(Context context) {
        lockDrawable = ContextCompat.getDrawable(context,R.drawable.ic_lock_white_36dp);
        setAlpha(210);
        lockDrawable.setAlpha(210);
    }

    @Override
    protected void drawIcon(Canvas canvas, Rect bounds, Paint paint) {
        paint.setColor(Color.GRAY);
        paint.setAlpha(getAlpha());
        drawRoundedBackground(canvas, bounds, paint);
        // The lock uses the bounds computed in setBounds, so its position changes only when bounds
        // are set through that method.
        lockDrawable.draw(canvas);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);

        // Offsets come from the bounds' width and height; 100 wide with a 36 px lock gives x = 32.
        int x = (right - left - lockDrawable.getIntrinsicWidth()) / 2;
        int y = (bottom - top - lockDrawable.getIntrinsicHeight()) / 2;
        lockDrawable.setBounds(x, y, x + lockDrawable.getIntrinsicWidth(), y + lockDrawable.getIntrinsicHeight());
    }
}
