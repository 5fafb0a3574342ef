package epg;

/**
 * A channel as the TV guide knows it: its name, tvg-id (getTvgId), tvg-name (getTvgName) and the
 * tvg-shift in hours (getTimeOffset). Implementations serve as map keys, so they compare by value.
 */
public interface ChannelInfo {
    String getName();

    String getTvgId();

    String getTvgName();

    int getTimeOffset();
}
