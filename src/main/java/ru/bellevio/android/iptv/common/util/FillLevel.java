/*
 * Three fill states: empty, partly filled and full.
 */
package ru.bellevio.android.iptv.common.util;

public enum FillLevel
{
    EMPTY,
    PARTIALLY,
    FULL
}
