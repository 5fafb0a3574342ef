/*
 * Creates an Android Handler on a given looper with an optional callback; DEFAULT builds a plain
 * Handler, and another factory can be passed in its place.
 */
package ru.bellevio.android.iptv.common.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface HandlerFactory
{
    Handler createHandler(@NonNull Looper looper, @Nullable Handler.Callback callback);

    HandlerFactory DEFAULT = new HandlerFactory()
    {
        @Override
        public Handler createHandler(@NonNull Looper looper, Handler.Callback callback)
        {
            return new Handler(looper, callback);
        }
    };
}
