package epg;

/**
 * A channel as the TV guide knows it: its name, tvg-id (getUri2), tvg-name (getIcon2) and the
 * tvg-shift in hours (getTimeOffset). Implementations serve as map keys, so they compare by value.
 */
public interface ChannelInfo {
    String getName();

    String getUri2();

    String getIcon2();

    int getTimeOffset();
}
