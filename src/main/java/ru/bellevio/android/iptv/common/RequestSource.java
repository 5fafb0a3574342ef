package ru.bellevio.android.iptv.common;

/**
 * Why a permission is asked for; its ordinal makes the request codes.
 */
public enum RequestSource {
    Icons
}
