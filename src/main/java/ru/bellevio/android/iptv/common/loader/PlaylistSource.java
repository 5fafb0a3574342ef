/*
 * Holds one source URL together with an optional display URL and the id of the playlist it is
 * attached to. equals and hashCode use only url and playlistId, so two entries that differ only in
 * displayUrl are the same element in the sets kept by TvgContentObserver.
 */
package ru.bellevio.android.iptv.common.loader;

import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.bellevio.android.iptv.common.CommonUtils;

public class PlaylistSource {
    public String url;

    /**
     * Source of the TVG entry; for file and content URLs it equals the url.
     */
    public final String displayUrl;

    /**
     * PlaylistId, if source was attached to the playlist.
     */
    final Long playlistId;

    public PlaylistSource(long id, String url, String displayUrl, Long playlistId) {
        this.url = url;
        this.displayUrl = displayUrl;
        this.playlistId = playlistId;
    }

    public static PlaylistSource of(String url) {
        // File and content URLs keep their own URL as displayUrl; any other URL gets null.
        return URLUtil.isFileUrl(url) || URLUtil.isContentUrl(url) ?
                new PlaylistSource(-1, url, url, null) :
                new PlaylistSource(-1, url, null, null);
    }

    @Override
    public boolean equals(@Nullable Object another) {
        boolean equals = false;

        PlaylistSource o = (PlaylistSource) another;
        equals = url.equals(o.url);
        equals &= CommonUtils.equalsNullable(playlistId, o.playlistId);
        return equals;
    }

    @Override
    public int hashCode() {
        int result = url.hashCode();

        // For example, playlistId 2 adds 26 to the URL's hash code, while a null id adds nothing.
        result += 13 * (playlistId != null ? playlistId : 0);
        return result;
    }

    @NonNull @Override
    public String toString() {
        // Produces url|displayUrl, followed by |playlistId only when an id is set.
        return url + "|" + displayUrl +
                (playlistId != null ? "|" + playlistId : "");
    }
}
