package app.playlist.m3u;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.charset.BomAwareReader;
import app.loader.ChannelBatcher;
import app.loader.ChannelSink;
import app.loader.Grouped;
import app.names.ChannelNamer;
import app.stream.type.StreamType;
import app.stream.type.StreamUrl;
import app.util.StringUtils;
import app.util.Stoppable;

/**
 * Reads an extended M3U playlist: the #EXTM3U header with its guide urls (url-tvg, x-tvg-url),
 * and for each channel #EXTINF with its tvg and catch-up attributes, #EXTGRP and
 * #EXTVLCOPT:http-user-agent, then the stream url.
 */
public class PlaylistParser {
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    private final ChannelNamer namer;
    private final ChannelBatcher sink;
    private final Stoppable stoppable;

    public PlaylistParser(ChannelNamer namer, ChannelSink sink, Stoppable stoppable) {
        this.namer = namer;
        this.sink = (ChannelBatcher) sink;
        this.stoppable = stoppable;
    }

    public void parse(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new BomAwareReader(in, "UTF-8"));
        String line = reader.readLine();
        while (line != null && line.trim().isEmpty()) line = reader.readLine();
        if (line == null || !line.trim().startsWith("#EXTM3U")) {
            throw new M3uFormatException("No #EXTM3U header");
        }
        final List<String> guideUrls = new ArrayList<>();
        Map<String, String> header = attributes(line);
        for (String key : new String[]{"url-tvg", "x-tvg-url"}) {
            if (!StringUtils.isEmpty(header.get(key))) {
                for (String url : header.get(key).split(",")) guideUrls.add(url.trim());
            }
        }

        int number = 0;
        Map<String, String> info = null;
        String name = null, group = null, userAgent = null;
        while ((line = reader.readLine()) != null) {
            if (stoppable != null && stoppable.isStopped()) throw new CancellationException();
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXTINF:")) {
                int comma = commaAfterAttributes(line);
                if (comma < 0) throw new M3uFormatException("No channel name: " + line);
                info = attributes(line.substring(0, comma));
                name = line.substring(comma + 1).trim();
            } else if (line.startsWith("#EXTGRP:")) {
                group = line.substring(8).trim();
            } else if (line.startsWith("#EXTVLCOPT:http-user-agent=")) {
                userAgent = line.substring(27).trim();
            } else if (!line.startsWith("#")) {
                if (info == null) info = new HashMap<>();
                if (userAgent == null) userAgent = info.get("http-user-agent");
                if (StringUtils.isEmpty(name)) name = line;
                String logo = info.get("tvg-logo");
                if (namer != null) logo = namer.getIconUrl(logo, name);
                Channel channel = new Channel(++number, name, logo, userAgent, info.get("tvg-id"),
                        info.get("tvg-name"), parseInt(info.get("tvg-shift"), 0), line, false, catchup(info));
                String groups = info.containsKey("group-title") ? info.get("group-title") : group;
                if (!StringUtils.isEmpty(groups)) {
                    for (String g : groups.split(";")) {
                        if (!g.trim().isEmpty()) channel.groups.add(g.trim());
                    }
                }
                sink.add(channel);
                info = null;
                name = group = userAgent = null;
            }
        }
        sink.finish(new Grouped() {
            @Override
            public String[] getGroups() {
                return guideUrls.toArray(new String[0]);
            }
        });
    }

    /** The comma before the name: the first one outside quotes. */
    private static int commaAfterAttributes(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') quoted = !quoted;
            else if (c == ',' && !quoted) return i;
        }
        return -1;
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> result = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) result.put(m.group(1).toLowerCase(), m.group(2));
        return result;
    }

    /**
     * catchup (type), catchup-source (template) and catchup-days; a source or days without a
     * known type is left to autodetection, and days not given are -1.
     */
    private static StreamUrl catchup(Map<String, String> info) {
        String label = info.get("catchup");
        String source = info.get("catchup-source");
        String days = info.get("catchup-days");
        if (label == null && source == null && days == null) return null;
        StreamType type = label == null ? null : StreamType.fromLabel(label);
        return new StreamUrl(type == null ? StreamType.AUTODETECT : type, source, parseInt(days, -1));
    }

    private static int parseInt(String s, int defaultValue) {
        try {
            return s == null ? defaultValue : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
