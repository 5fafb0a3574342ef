package ru.bellevio.android.iptv.common.icons;

/**
 * A colour for each text: the same text always gets the same colour of the palette.
 */
public class CategoryPalette {
    public static final CategoryPalette DEFAULT = new CategoryPalette(new int[]{
            0xFFE53935, 0xFFD81B60, 0xFF8E24AA, 0xFF5E35B1, 0xFF3949AB, 0xFF1E88E5,
            0xFF00897B, 0xFF43A047, 0xFF7CB342, 0xFFF4511E, 0xFF6D4C41, 0xFF546E7A});

    private final int[] colors;

    public CategoryPalette(int[] colors) {
        this.colors = colors;
    }

    public int getColor(String text) {
        return colors[text == null ? 0 : Math.floorMod(text.hashCode(), colors.length)];
    }
}
