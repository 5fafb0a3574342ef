/*
 * Loader that keeps the last successful result. onStartLoading hands that result back without
 * reloading, and the loading flag blocks a second forceLoad until deliverResult arrives. Errors
 * are passed on but never cached, so the next start retries.
 */
package ru.bellevio.android.iptv.common.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

public abstract class CachedResultLoader extends AsyncTaskLoader {

    private Object cached = null;
    private boolean loading = false;

    public CachedResultLoader(Context context) {
        super(context);
    }

    public abstract void onLoadResult(Object result);

    public abstract void onLoadError(Object error);

    @Override
    public void deliverResult(Object data) {
        // Data must be a LoaderResult; any other type throws ClassCastException here.
        LoaderResult result = (LoaderResult) data;
        loading = false;
        if (result.getError() == null) {
            cached = result.getResult();
            onLoadResult(cached);
        } else {
            onLoadError(result.getError());
        }
    }

    @Override
    protected void onReset() {
        // Both fields are cleared so that a reused loader starts a fresh load.
        loading = false;
        cached = null;
    }

    @Override
    protected void onStartLoading() {
        if (cached != null) {
            onLoadResult(cached);
        } else if (!loading) {
            loading = true;
            forceLoad();
        }
    }
}
