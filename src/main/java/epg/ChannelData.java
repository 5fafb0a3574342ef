package epg;

import java.util.Objects;

public class ChannelData implements ChannelInfo {
    private final String name;
    private final String tvgId;
    private final String tvgName;
    private final int timeOffset;

    public ChannelData(String name, String tvgId, String tvgName, int timeOffset) {
        this.name = name;
        this.tvgId = tvgId;
        this.tvgName = tvgName;
        this.timeOffset = timeOffset;
    }

    @Override
    public String getName() { return name; }

    @Override
    public String getTvgId() { return tvgId; }

    @Override
    public String getTvgName() { return tvgName; }

    @Override
    public int getTimeOffset() { return timeOffset; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChannelData)) return false;
        ChannelData that = (ChannelData) o;
        return timeOffset == that.timeOffset && Objects.equals(name, that.name)
                && Objects.equals(tvgId, that.tvgId) && Objects.equals(tvgName, that.tvgName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, tvgId, tvgName, timeOffset);
    }
}
