package app.names;

/**
 * Finds the icon of a channel from its logo value and its name.
 */
public interface ChannelNamer {
    String getIconUrl(String channelId, String channelName);
}
