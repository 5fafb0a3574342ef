/*
 * Builds the provider's content URIs from its authority. The static uris field is set by
 * IptvProvider.attachInfo, so getUris returns null before the provider has been attached.
 * PreferenceColumns gives the column layout of the preferences cursor.
 */
package ru.bellevio.android.iptv.common.provider;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class ProviderContract {

    public static ProviderUris getUris() {
        return uris;
    }

    static ProviderUris uris;

    public static class PreferenceColumns implements BaseColumns {

        /**
         * This layout matches the _id, key and value rows that IptvProvider builds for the
         * preferences URI.
         */
        public static final String[] PROJECTION = {"_id", "key", "value"};
    }

    public static class ProviderUris {

        private final Uri baseUri;

        /**
         * Every URI is built from this base, so all of them share the authority passed in here.
         */
        public ProviderUris(String authority) {
            this.baseUri = Uri.parse("content://" + authority);
        }

        public Uri getCategoriesUri() {
            // The fixed segment needs no encoding, so appendEncodedPath gives the same result here
            // as appendPath.
            return baseUri.buildUpon().appendEncodedPath("categories").build();
        }

        public Uri getChannelPreferencesUri() {
            return baseUri.buildUpon()
                    .appendPath("channel_preferences").build();
        }

        public Uri getChannelPreferencesImportExportUri() {
            return baseUri.buildUpon().appendPath("channel_preferences_import_export").build();
        }

        public Uri getChannelsUri() {
            return baseUri.buildUpon().appendPath("channels").build();
        }

        public Uri getPlaylistUri(long id) {
            // Appending the id gives the playlists/# form that the provider matches as a single
            // playlist.
            return ContentUris.withAppendedId(getPlaylistsUri(), id);
        }

        public Uri getPlaylistsUri() {
            return baseUri.buildUpon().appendPath("playlists").build();
        }

        public Uri getUdpProxiesUri() {
            return baseUri.buildUpon().appendPath("udp_proxies").build();
        }

        public Uri getTvgSourcesUri() {
            return baseUri.buildUpon().appendPath("tvg_sources").build();
        }

        public Uri getVideoPreferencesUri() {
            return baseUri.buildUpon().appendPath("video_preferences").build();
        }
    }
}
