package xspf;

import java.util.ArrayList;
import java.util.List;

import app.loader.ChannelItem;
import app.loader.Grouped;
import app.util.StringUtils;

/**
 * The tracks of an XSPF playlist as channels; XSPF names no TV guide, so it has no guide urls.
 */
public class XspfPlaylist implements Grouped {
    /**
     * Package-private so that XspfParser can fill it directly.
     */
    final List<ChannelItem> channels = new ArrayList<>();

    public Iterable<ChannelItem> getChannels() {
        return channels;
    }

    @Override
    public String[] getGroups() {
        // Always empty, since XSPF names no guide urls.
        return StringUtils.EMPTY_STRING_ARRAY;
    }
}
