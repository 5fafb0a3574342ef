/*
 * Holds one shared integer constant, zero, named DEFAULT_VALUE.
 */
package ru.bellevio.android.iptv.common.player.ui;

public class ViewConstants {
    public static final int DEFAULT_VALUE = 0;
}
