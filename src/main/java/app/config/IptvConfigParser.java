package app.config;

import app.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class IptvConfigParser {
    private Document document;
    private IptvConfig config;
    private long maxAccessTime = 0;
    private long minAccessTime = 0;

    /**
     * Trims leading and trailing whitespace. For example, "  ab " gives start 2 and end 3, so it
     * returns the 2 characters "ab". Text made only of whitespace, or a missing node, returns "".
     */
    private String readText(Node node) {
        if (node == null) return "";
        String text = node.getTextContent();
        // remove leading and trailing whitespace
        int startIndex = 0;
        int endIndex = text.length() - 1;
        char[] chars = text.toCharArray();

        for (char ch : chars) {
            if (ch == ' ' || ch == '\t' || Character.isWhitespace(ch)) {
                ++startIndex;
            } else break;
        }

        if (startIndex != chars.length) {
            // Index 0 is never checked here. It is not whitespace, because the forward scan
            // stopped before the end.
            for (int i = chars.length; --i > 0; ) {
                if (chars[i] == ' ' || chars[i] == '\t' || Character.isWhitespace(chars[i])) {
                    --endIndex;
                } else break;
            }

            if (startIndex > 0 || endIndex < chars.length) {
                int retEndIndex = (endIndex - startIndex) + 1;
                return retEndIndex == 0 ? "" : new String(chars, startIndex, retEndIndex);
            }
            return text;
        } else {
            return "";
        }
    }

    /**
     * Only the exact text "true" counts as active. Any other non-empty value adds a warning and is
     * read as false.
     */
    private boolean readActiveFlag(Node node) {
        NamedNodeMap map = node.getAttributes();
        if (map.getLength() > 0) {
            String sValue = readText(map.getNamedItem("active"));

            if (!StringUtils.isEmpty(sValue)) {

                if (sValue.equals("true")) return true;
                config.addWarning("WARNING_PROXY_WRONG_TRUE_VALUE");
            }
        }
        return false;
    }

    public IptvConfig parse2(InputStream inputStream) throws IOException, ParserConfigurationException, SAXException {
        config = new IptvConfig();
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities
        try {
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
            // the parser does not support these features
        }
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        document = documentBuilder.parse(inputStream);
        // normalize merges adjacent text nodes, so getTextContent sees each value as a single
        // piece.
        document.getDocumentElement().normalize();

        Element root = document.getDocumentElement();

        String rootTag = root.getNodeName();
        if (!rootTag.equals("IptvConfig")) {
            throw new ConfigException("ERROR_WRONG_ROOT_TAG");
        }

        try {
            // A missing version attribute gives "", which fails to parse and is reported as
            // ERROR_UNKNOWN_VERSION. A newer version only adds a warning, and parsing continues.
            int version = Integer.valueOf(document.getDocumentElement().getAttribute("version"));
            if (version > 2) {
                config.addWarning("ERROR_NEWER_CONFIG_VERSION");
            }
        } catch (NumberFormatException e) {
            throw new ConfigException("ERROR_UNKNOWN_VERSION");
        }

        // readPlaylists must run first, because it fills the min and max access-time fields that
        // are copied on the next lines.
        config.setPlaylists(readPlaylists(root));
        config.setMinAccessTime(minAccessTime);
        config.setMaxAccessTime(maxAccessTime);
        config.setEpgSources(readEpgSources(root));
        config.setProxyState(readUdpProxies(root));
        config.setPreferences(readPreferences(root));
        return config;
    }

    private List readPlaylists(Element root) {
        Node playlistNode;
        IptvConfig.Playlist2 playlist;
        List playlists = new ArrayList();

        // getElementsByTagName matches at any depth, so entries from several Playlists sections
        // are merged. Inside a section, only direct Playlist children are read.
        NodeList playlistList = root.getElementsByTagName("Playlists");
        for (int listIndex = 0; listIndex < playlistList.getLength(); ++listIndex) {
            NodeList pl = playlistList.item(listIndex).getChildNodes();
            for (int i = 0; i < pl.getLength(); ++i) {
                playlistNode = pl.item(i);
                if (playlistNode.getNodeName().equals("Playlist")) {
                    playlist = new IptvConfig.Playlist2();
                    NodeList nodeList = playlistNode.getChildNodes();
                    long accessTime;

                    for (int i1 = 0; i1 < nodeList.getLength(); ++i1) {
                        Node node = nodeList.item(i1);
                        String nodeName = node.getNodeName();

                        switch (nodeName) {
                            case "Name":
                                playlist.setName(readText(node));
                                break;
                            case "Url":
                                playlist.setUrl(readText(node));
                                break;
                            case "AccessTime":
                                try {
                                    accessTime = Long.valueOf(readText(node));
                                    // Negative values and values that fail to parse both become 0
                                    // and add a warning.
                                    if (accessTime < 0) {
                                        accessTime = 0;
                                        config.addWarning("WARNING_NEGATIVE_ACCESS_TIME");
                                    }
                                } catch (NumberFormatException e) {
                                    accessTime = 0;
                                    config.addWarning("WARNING_NO_LONG_FORMAT_ACCESS_TIME");
                                }

                                playlist.setAccessTime(accessTime);
                                if (accessTime > maxAccessTime) {
                                    maxAccessTime = accessTime;
                                }
                                // 0 is treated as "no time": it is never the minimum, and a
                                // minimum of 0 means none yet. For example, the times 5, 3, 0, 7
                                // leave min = 3 and max = 7.
                                if (accessTime != 0 && (accessTime < minAccessTime || minAccessTime == 0)) {
                                    minAccessTime = accessTime;
                                }
                                break;
                            case "CatchupType":
                                // These parses are not caught, so a non-numeric catchup value ends
                                // parse2 with NumberFormatException.
                                playlist.setCatchupType(Integer.valueOf(readText(node)));
                                break;
                            case "CatchupDays":
                                playlist.setCatchupDays(Integer.valueOf(readText(node)));
                                break;
                            case "CatchupTemplate":
                                playlist.setCatchupTemplate(readText(node));
                                break;
                        }
                    }
                    // A playlist without a URL is dropped and only reported as a warning.
                    if (!StringUtils.isEmpty(playlist.getUrl())) {
                        playlists.add(playlist);
                    } else {
                        config.addWarning("WARNING_PLAYLIST_WITHOUT_URL");
                    }
                }
            }
        }

        return playlists;
    }

    private List readEpgSources(Element root) {
        IptvConfig.EpgSource epgSource;
        Node node1;
        List epg_sources = new ArrayList();

        NodeList nodeList = root.getElementsByTagName("EpgSources");
        for (int listIndex = 0; listIndex < nodeList.getLength(); ++listIndex) {
            NodeList node = nodeList.item(listIndex).getChildNodes();

            for (int i = 0; i < node.getLength(); ++i) {
                node1 = node.item(i);
                if (node1.getNodeName().equals("EpgSource")) {
                    epgSource = new IptvConfig.EpgSource();
                    // The active flag stays false unless the attribute is exactly "true".
                    NamedNodeMap namedNodeMap1 = node1.getAttributes();
                    if (namedNodeMap1.getLength() > 0) {
                        Node node2 = namedNodeMap1.getNamedItem("active");
                        String sValue = readText(node2);
                        if (!StringUtils.isEmpty(sValue)) {
                            if (sValue.equals("true")) {
                                epgSource.setActive(true);
                            } else {
                                config.addWarning("WARNING_SOURCE_WRONG_TRUE_VALUE");
                            }
                        }
                    }

                    NodeList nodeList1 = node1.getChildNodes();
                    for (int i1 = 0; i1 < nodeList1.getLength(); ++i1) {
                        Node node3 = nodeList1.item(i1);
                        if (node3.getNodeName().equals("Url")) {
                            epgSource.setUrl(readText(node3));
                        }
                    }

                    if (!StringUtils.isEmpty(epgSource.getUrl())) {
                        epg_sources.add(epgSource);
                    } else {
                        config.addWarning("WARNING_SOURCE_WITHOUT_URL");
                    }
                }
            }
        }
        return epg_sources;
    }

    private Map.Entry readUdpProxies(Element element) {
        Node node1;
        IptvConfig.UdpProxy proxy;
        boolean proxyActive = false;
        List udp_proxies = new ArrayList();

        // If any UdpProxies section is active, the proxy state is active. Proxies from all
        // sections are collected into one list.
        NodeList nodeList = element.getElementsByTagName("UdpProxies");
        for (int listIndex = 0; listIndex < nodeList.getLength(); ++listIndex) {
            node1 = nodeList.item(listIndex);
            if (proxyActive || readActiveFlag(node1)) {
                proxyActive = true;
            }

            NodeList children = node1.getChildNodes();
            for (int i = 0; i < children.getLength(); ++i) {
                Node node = children.item(i);
                if (node.getNodeName().equals("UdpProxy")) {
                    proxy = new IptvConfig.UdpProxy();

                    // Each proxy has its own active flag, read separately from the section flag.
                    proxy.setActive(readActiveFlag(node));

                    NodeList childNodes = node.getChildNodes();

                    for (int i2 = 0; i2 < childNodes.getLength(); ++i2) {
                        Node node3 = childNodes.item(i2);
                        String nodeName = node3.getNodeName();

                        switch (nodeName) {
                            case "Name":
                                proxy.setName(readText(node3));
                                break;
                            case "Host":
                                proxy.setHost(readText(node3));
                                break;
                            case "Port":
                                try {
                                    proxy.setPort(Integer.valueOf(readText(node3)));
                                } catch (NumberFormatException e) {
                                    // -1 fails the check below, so a proxy with an unreadable port
                                    // or type is dropped.
                                    proxy.setPort(-1);
                                    config.addWarning("WARNING_NO_INT_FORMAT_PROXY_PORT");
                                }
                                break;
                            case "Type":
                                try {
                                    proxy.setType(Integer.valueOf(readText(node3)));
                                } catch (NumberFormatException e) {
                                    proxy.setType(-1);
                                    config.addWarning("WARNING_NO_INT_FORMAT_PROXY_TYPE");
                                }
                                break;
                        }
                    }

                    // Requires a host, port > 0 and type >= 0. A Port of 0 is rejected as well.
                    if (!StringUtils.isEmpty(proxy.getHost()) && proxy.getPort() > 0 && proxy.getType() >= 0) {
                        udp_proxies.add(proxy);
                    } else {
                        config.addWarning("WARNING_PROXY_WITHOUT_HOST_PORT_TYPE");
                    }
                }
            }
        }

        // The flag and the list are returned together so that setProxyState can store both.
        return new AbstractMap.SimpleImmutableEntry(Boolean.valueOf(proxyActive), udp_proxies);
    }

    private List readPreferences(Element root) {
        Node childNode;
        IptvConfig.Preference2 preference;
        List preferences = new ArrayList();

        NodeList nodeList = root.getElementsByTagName("Preferences");
        for (int listIndex = 0; listIndex < nodeList.getLength(); ++listIndex) {
            NodeList childNodes = nodeList.item(listIndex).getChildNodes();
            for (int i = 0; i < childNodes.getLength(); ++i) {
                childNode = childNodes.item(i);

                if (childNode.getNodeName().equals("Preference")) {
                    preference = new IptvConfig.Preference2();

                    NodeList subChildNodes = childNode.getChildNodes();

                    for (int j = 0; j < subChildNodes.getLength(); ++j) {
                        Node subChildNode = subChildNodes.item(j);
                        String nodeName = subChildNode.getNodeName();

                        switch (nodeName) {
                            case "ChannelName":
                                preference.channelName = readText(subChildNode);
                                break;
                            case "ChannelUrl":
                                preference.channelUrl = readText(subChildNode);
                                break;
                            case "Favorite":
                                try {
                                    preference.favorite = Integer.parseInt(readText(subChildNode));
                                } catch (NumberFormatException e) {
                                    // A preference value that fails to parse keeps its default (0,
                                    // or -1 for sortId) and adds a warning.
                                    config.addWarning("IMPORT_WARNING_NO_INT_FORMAT_PREFERENCE_FAVORITE");
                                }
                                break;
                            case "ParentalControl":
                                try {
                                    preference.parentalControl = Integer.parseInt(readText(subChildNode));
                                } catch (NumberFormatException e) {
                                    config.addWarning("IMPORT_WARNING_NO_INT_FORMAT_PREFERENCE_PARENTAL_CONTROL");
                                }
                                break;
                            case "SortId":
                                try {
                                    preference.sortId = Integer.parseInt(readText(subChildNode));
                                } catch (NumberFormatException e) {
                                    config.addWarning("IMPORT_WARNING_NO_INT_FORMAT_PREFERENCE_SORT_ID");
                                }
                                break;
                        }
                    }

                    // An entry is kept only if it names a channel and carries at least one
                    // setting. Other entries are dropped with a warning.
                    if ((preference.channelName != null || preference.channelUrl != null) &&
                            (preference.favorite > 0 || preference.parentalControl > 0 || preference.sortId >= 0)) {
                        preferences.add(preference);
                    } else {
                        config.addWarning("WARNING_PROXY_WITHOUT_HOST_PORT_TYPE");
                    }
                }
            }
        }

        return preferences;
    }
}
