/*
 * Holds what one parse of a configuration document yields: playlists with access times and catchup
 * settings, EPG sources, UDP proxies with one shared on/off flag, channel preferences, and warning
 * keys gathered along the way. IptvConfigParser makes a new instance per parse, fills the lists
 * through the setters and appends a warning each time it skips a bad entry. The lists start as
 * immutable empty lists until a setter replaces them, while warnings starts mutable so addWarning
 * works at once. Setters keep the list reference they are given.
 */
package app.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class IptvConfig {
    private boolean proxyActive;
    /**
     * Smallest non-zero playlist access time as the parser computes it; 0 means no playlist had a
     * positive time.
     */
    private long minAccessTime;
    /**
     * Largest playlist access time; 0 when none was positive, since the parser clamps negative
     * times to 0.
     */
    private long maxAccessTime;
    /**
     * Collections.emptyList is immutable, so adding to a list from a getter throws
     * UnsupportedOperationException until a setter supplies a mutable list.
     */
    private List playlists = Collections.emptyList();
    private List epgSources = Collections.emptyList();
    private List udpProxies = Collections.emptyList();
    private List channelList = Collections.emptyList();
    private List preferences = Collections.emptyList();
    private List warnings = new ArrayList();

    /**
     * Has no members; it appears only as the element type of getChannelList.
     */
    public static class Marker {
    }

    public static class EpgSource {
        private boolean active;
        private String url;

        public EpgSource() {
        }

        public boolean isActive() {
            return active;
        }

        public String getUrl() {
            return url;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * catchupType stays -1 when the parser finds no CatchupType element, and catchupDays then
     * stays 0.
     */
    public static class Playlist2 {
        private String name;
        private String url;
        private long accessTime;
        private int catchupDays;
        private String catchupTemplate;
        private int catchupType = -1;

        public Playlist2() {
        }

        public long getAccessTime() {
            return accessTime;
        }

        public int getCatchupDays() {
            return catchupDays;
        }

        public String getCatchupTemplate() {
            return catchupTemplate;
        }

        public int getCatchupType() {
            return catchupType;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public void setAccessTime(long accessTime) {
            this.accessTime = accessTime;
        }

        public void setCatchupDays(int catchupDays) {
            this.catchupDays = catchupDays;
        }

        public void setCatchupTemplate(String catchupTemplate) {
            this.catchupTemplate = catchupTemplate;
        }

        public void setCatchupType(int type) {
            catchupType = type;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * The parser writes these public fields directly; sortId stays -1 unless a valid SortId is
     * read, and a preference is kept only with a name or url plus favorite > 0, parentalControl >
     * 0 or sortId >= 0.
     */
    public static class Preference2 {
        public String channelName;
        public String channelUrl;
        public int favorite;
        public int parentalControl;
        public int sortId = -1;

        /**
         * Produces e.g. channelName: A channelUrl: null favorite: 1 parentalControl: 0 sortId: -1,
         * with null fields printed as null.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb
                    .append("channelName: ")
                    .append(channelName)
                    .append(" channelUrl: ")
                    .append(channelUrl)
                    .append(" favorite: ")
                    .append(favorite)
                    .append(" parentalControl: ")
                    .append(parentalControl)
                    .append(" sortId: ")
                    .append(sortId);

            return sb.toString();
        }
    }

    /**
     * Port and type default to 0; the parser writes -1 for unparsable values and keeps a proxy
     * only with a non-empty host, port > 0 and type >= 0.
     */
    public static class UdpProxy {
        private boolean active;
        private String name;
        private String host;
        private int port;
        private int type;

        public UdpProxy() {
        }

        public String getHost() {
            return host;
        }

        public boolean isActive() {
            return active;
        }

        public String getName() {
            return name;
        }

        public int getPort() {
            return port;
        }

        public int getType() {
            return type;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public void setType(int type) {
            this.type = type;
        }
    }

    public IptvConfig() {
    }

    /**
     * Appends in arrival order; the same key may appear more than once.
     */
    public void addWarning(String warning) {
        warnings.add(warning);
    }

    public List<Marker> getChannelList() {
        return channelList;
    }

    public long getMaxAccessTime() {
        return maxAccessTime;
    }

    public long getMinAccessTime() {
        return minAccessTime;
    }

    public List<Playlist2> getPlaylists() {
        return playlists;
    }

    public List<Preference2> getPreferences() {
        return preferences;
    }

    public List<UdpProxy> getUdpProxies() {
        return udpProxies;
    }

    public List<EpgSource> getEpgSources() {
        return epgSources;
    }

    public List getWarnings() {
        return warnings;
    }

    public boolean isProxyActive() {
        return proxyActive;
    }

    public void setMaxAccessTime(long time) {
        maxAccessTime = time;
    }

    public void setMinAccessTime(long time) {
        minAccessTime = time;
    }

    public void setPlaylists(List playlists) {
        this.playlists = playlists;
    }

    public void setPreferences(List preferences) {
        this.preferences = preferences;
    }

    /**
     * Takes the pair built by the parser: the key is a Boolean for the shared proxy flag, the
     * value the list of UdpProxy. Any other key or value type gives ClassCastException, and a null
     * key a NullPointerException on unboxing.
     */
    public void setProxyState(Map.Entry entry) {
        proxyActive = ((Boolean) entry.getKey());
        udpProxies = (List)entry.getValue();
    }

    public void setEpgSources(List epgSources) {
        this.epgSources = epgSources;
    }
}
