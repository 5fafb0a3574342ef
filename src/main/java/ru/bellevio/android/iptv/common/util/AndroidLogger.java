/*
 * Adapts the shared Logger to Android logging. install makes this the Logger instance, and both
 * info and error messages are written at warning level.
 */
package ru.bellevio.android.iptv.common.util;

import android.util.Log;

import app.util.Logger;

public class AndroidLogger extends Logger {

    private AndroidLogger() {}

    public static void install() {
        Logger.setInstance(new AndroidLogger());
    }

    @Override
    public void logInfo(String tag, String message) {
        Log.w(tag, message);
    }

    @Override
    public void logError(String tag, String message, Throwable exception) {
        Log.w(tag, message, exception);
    }
}
