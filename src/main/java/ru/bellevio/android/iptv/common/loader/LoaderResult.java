package ru.bellevio.android.iptv.common.loader;

/**
 * What a loader hands to CachedResultLoader.deliverResult: a result, or an error message.
 */
public class LoaderResult {
    private final Object result;
    private final String error;

    public LoaderResult(Object result, String error) {
        this.result = result;
        this.error = error;
    }

    public Object getResult() {
        return result;
    }

    public Object getError() {
        return error;
    }
}
