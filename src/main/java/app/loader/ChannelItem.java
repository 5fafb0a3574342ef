/*
 * Describes one channel: title, stream uri, icon, catch-up url, groups and position, on top of
 * ChannelInfo.
 */
package app.loader;

import epg.ChannelInfo;
import app.stream.type.StreamUrl;

public interface ChannelItem extends ChannelInfo {
    ChannelItem[] EMPTY = new ChannelItem[0];

    String getTitle();

    String getUri();

    String getIcon();

    StreamUrl getCatchup();

    String[] getGroups();

    int getPosition();
}
