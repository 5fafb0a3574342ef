/*
 * Draws a placeholder channel icon: a white rounded square, then a circle in a color the palette
 * picks from the label. When the label isn't blank, its first letter or digit is drawn on top in
 * uppercase white. setLabel lets an instance be reused for another channel.
 */
package ru.bellevio.android.iptv.common.icons;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import app.util.StringUtils;

public class LetterIconDrawable extends BaseIconDrawable {

    private static final Rect textBounds = new Rect();

    private static final char[] letterBuffer = new char[1];

    private String label;

    public LetterIconDrawable(String label) {
        this.label = label;
    }

    @Override
    protected void drawIcon(Canvas canvas, Rect bounds, Paint paint) {
        paint.setColor(Color.WHITE);
        paint.setAlpha(getAlpha());
        drawRoundedBackground(canvas, bounds, paint);

        String label = this.label;
        paint.setColor(CategoryPalette.DEFAULT.getColor(label));
        paint.setAlpha(getAlpha());
        // The radius is 40% of the shorter side, so 100 by 80 bounds give 32; the text size is
        // 0.67 of the diameter, about 42.9.
        float radius = Math.min(bounds.width(), bounds.height()) * 0.4f;
        canvas.drawCircle(
                bounds.centerX(),
                bounds.centerY(),
                radius,
                paint);

        if (!StringUtils.isBlank(this.label)) {
            char[] letters = letterBuffer;
            char first = 0;

            String text = this.label;
            // Iterate label and find the first char to show
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (Character.isLetterOrDigit(c)) {
                    first = c;
                    break;
                }
            }

            // With no letter or digit, such as '***', the first character is used; the label is
            // not blank, so index 0 exists.
            if (first == 0) {
                first = text.charAt(0);
            }

            letters[0] = Character.toUpperCase(first);
            paint.setTextSize(radius * .67f * 2);

            paint.getTextBounds(letters, 0, 1, textBounds);

            paint.setColor(Color.WHITE);
            paint.setAlpha(getAlpha());

            int centerX = bounds.centerX();
            int centerY = bounds.centerY();

            // Horizontal centering comes from the CENTER alignment set in the base class; the
            // baseline drops by half the glyph height to center it vertically.
            canvas.drawText(letters, 0, 1, centerX, centerY + textBounds.height() / 2,
                    paint);
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
