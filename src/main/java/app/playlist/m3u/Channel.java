package app.playlist.m3u;

import java.util.ArrayList;
import java.util.List;

import app.loader.ChannelItem;
import app.stream.type.StreamUrl;
import epg.ChannelData;

/**
 * A channel of an M3U playlist; getTitle is its HTTP user agent and getCategory its catch-up
 * settings, as ChannelItem has them.
 */
public class Channel extends ChannelData implements ChannelItem {
    private final int number;
    private final String logo;
    private final String userAgent;
    private final String url;
    private final boolean parentalControl;
    private final StreamUrl catchup;
    public final List<String> groups = new ArrayList<>();

    public Channel(int number, String name, String logo, String userAgent, String tvgId, String tvgName,
                   int tvgShift, String url, boolean parentalControl, StreamUrl catchup) {
        super(name, tvgId, tvgName, tvgShift);
        this.number = number;
        this.logo = logo;
        this.userAgent = userAgent;
        this.url = url;
        this.parentalControl = parentalControl;
        this.catchup = catchup;
    }

    @Override
    public String getTitle() { return userAgent; }

    @Override
    public String getUri() { return url; }

    @Override
    public String getIcon() { return logo; }

    @Override
    public StreamUrl getCatchup() { return catchup; }

    @Override
    public String[] getGroups() { return groups.toArray(new String[0]); }

    @Override
    public int getPosition() { return number; }
}
