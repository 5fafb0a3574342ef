/*
 * Reads an XML configuration from a stream into an IptvConfig using the DOM parser. parse builds
 * the document with external entities switched off where the factory allows it, requires a root
 * element IptvConfig with a numeric version attribute, and then reads the Playlists, EpgSources,
 * UdpProxies and Preferences sections in that order. Structural problems throw ConfigException
 * carrying a key, while bad entries are dropped and leave warning keys in the config.
 * readPlaylists also updates the access-time bounds kept in this parser's fields, which parse
 * copies into the config only after readPlaylists returns.
 */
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
    /**
     * Running maximum and minimum of playlist access times, updated in readPlaylists; 0 in either
     * means no positive time has been seen.
     */
    private long maxAccessTime = 0;
    private long minAccessTime = 0;

    /**
     * Trims leading and trailing whitespace. For example, "  ab " gives start 2 and end 3, so it
     * returns the 2 characters "ab". Text made only of whitespace, or a missing node, returns "".
     */
    private String readText(Node node) {
        if (node == null) return "";
        // For an element this joins the text of all its descendants; for an attribute node it is
        // the attribute value.
        String text = node.getTextContent();
        // remove leading and trailing whitespace
        int startIndex = 0;
        // For empty text this is -1, but that case takes the else branch below because startIndex
        // then equals the length.
        int endIndex = text.length() - 1;
        char[] chars = text.toCharArray();

        for (char ch : chars) {
            if (ch == ' ' || ch == '\t' || Character.isWhitespace(ch)) {
                ++startIndex;
            } else break;
        }

        if (startIndex != chars.length) {
            // Index 0 is never checked, which is enough because at least one non-whitespace
            // character exists, so the backward scan stops at or before it. For "a  " endIndex
            // drops from 2 to 0.
            for (int i = chars.length; --i > 0; ) {
                if (chars[i] == ' ' || chars[i] == '\t' || Character.isWhitespace(chars[i])) {
                    --endIndex;
                } else break;
            }

            if (startIndex > 0 || endIndex < chars.length) {
                int length = (endIndex - startIndex) + 1;
                return length == 0 ? "" : new String(chars, startIndex, length);
            }
            return text;
        } else {
            return "";
        }
    }

    /**
     * Returns true only when the active attribute trims to exactly "true"; any other non-empty
     * value such as "True" or "yes" adds WARNING_PROXY_WRONG_TRUE_VALUE and returns false, and a
     * missing attribute returns false with no warning.
     */
    private boolean readActiveFlag(Node node) {
        NamedNodeMap map = node.getAttributes();
        if (map.getLength() > 0) {
            String value = readText(map.getNamedItem("active"));

            if (!StringUtils.isEmpty(value)) {

                if (value.equals("true")) return true;
                config.addWarning("WARNING_PROXY_WRONG_TRUE_VALUE");
            }
        }
        return false;
    }

    public IptvConfig parse(InputStream inputStream) throws IOException, ParserConfigurationException, SAXException {
        // A new config per call, so warnings from an earlier parse do not carry over.
        config = new IptvConfig();
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities
        try {
            // These are SAX feature identifiers; a factory that rejects them throws
            // ParserConfigurationException, and parsing then goes on with its default entity
            // handling.
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
            // the parser does not support these features
        }
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        document = documentBuilder.parse(inputStream);
        // Merges adjacent text nodes and drops empty ones throughout the tree.
        document.getDocumentElement().normalize();

        Element root = document.getDocumentElement();

        String rootTag = root.getNodeName();
        // Compared case-sensitively, so a root named iptvconfig is rejected.
        if (!rootTag.equals("IptvConfig")) {
            throw new ConfigException("ERROR_WRONG_ROOT_TAG");
        }

        try {
            // A missing or non-numeric version attribute makes Integer.valueOf throw, which
            // becomes ERROR_UNKNOWN_VERSION. A version above 2, e.g. 3, only adds a warning and
            // reading goes on.
            int version = Integer.valueOf(document.getDocumentElement().getAttribute("version"));
            if (version > 2) {
                config.addWarning("ERROR_NEWER_CONFIG_VERSION");
            }
        } catch (NumberFormatException e) {
            throw new ConfigException("ERROR_UNKNOWN_VERSION");
        }

        config.setPlaylists(readPlaylists(root));
        // Must follow readPlaylists, which is where the bounds are computed.
        config.setMinAccessTime(minAccessTime);
        config.setMaxAccessTime(maxAccessTime);
        config.setEpgSources(readEpgSources(root));
        // readUdpProxies returns the shared flag and the proxy list as one pair for setProxyState.
        config.setProxyState(readUdpProxies(root));
        config.setPreferences(readPreferences(root));
        return config;
    }

    /**
     * getElementsByTagName finds Playlists elements at any depth under root and every one is read,
     * but only direct Playlist children count. Unknown child elements and text nodes fall through
     * the switch, and a repeated child such as a second Url overwrites the first.
     */
    private List readPlaylists(Element root) {
        Node playlistNode;
        IptvConfig.Playlist2 playlist;
        List playlists = new ArrayList();

        NodeList playlistList = root.getElementsByTagName("Playlists");
        for (int listIndex = 0; listIndex < playlistList.getLength(); ++listIndex) {
            NodeList playlistNodes = playlistList.item(listIndex).getChildNodes();
            for (int i = 0; i < playlistNodes.getLength(); ++i) {
                playlistNode = playlistNodes.item(i);
                if (playlistNode.getNodeName().equals("Playlist")) {
                    playlist = new IptvConfig.Playlist2();
                    NodeList nodeList = playlistNode.getChildNodes();
                    long accessTime;

                    for (int j = 0; j < nodeList.getLength(); ++j) {
                        Node node = nodeList.item(j);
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
                                    // The trimmed text is parsed; an empty or non-numeric value
                                    // becomes 0 with one warning, and a negative one is clamped to
                                    // 0 with another.
                                    accessTime = Long.valueOf(readText(node));
                                    if (accessTime < 0) {
                                        accessTime = 0;
                                        config.addWarning("WARNING_NEGATIVE_ACCESS_TIME");
                                    }
                                } catch (NumberFormatException e) {
                                    accessTime = 0;
                                    config.addWarning("WARNING_NO_LONG_FORMAT_ACCESS_TIME");
                                }

                                playlist.setAccessTime(accessTime);
                                // The bounds move before the url check below, so a playlist later
                                // dropped for lacking a url still affects them.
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
                                // parse with NumberFormatException.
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
                    // Playlists whose url fails the StringUtils.isEmpty check are left out, each
                    // adding one warning.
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

    /**
     * Same walk as readPlaylists over EpgSources and their EpgSource children. The active flag is
     * read inline rather than through readActiveFlag so a bad value warns with the source key; an
     * element with no attributes, or without an active attribute, stays inactive. The last Url
     * child wins.
     */
    private List readEpgSources(Element root) {
        IptvConfig.EpgSource epgSource;
        Node sourceNode;
        List epgSources = new ArrayList();

        NodeList nodeList = root.getElementsByTagName("EpgSources");
        for (int listIndex = 0; listIndex < nodeList.getLength(); ++listIndex) {
            NodeList sourceNodes = nodeList.item(listIndex).getChildNodes();

            for (int i = 0; i < sourceNodes.getLength(); ++i) {
                sourceNode = sourceNodes.item(i);
                if (sourceNode.getNodeName().equals("EpgSource")) {
                    epgSource = new IptvConfig.EpgSource();
                    NamedNodeMap attributes = sourceNode.getAttributes();
                    if (attributes.getLength() > 0) {
                        Node activeNode = attributes.getNamedItem("active");
                        String value = readText(activeNode);
                        if (!StringUtils.isEmpty(value)) {
                            if (value.equals("true")) {
                                epgSource.setActive(true);
                            } else {
                                config.addWarning("WARNING_SOURCE_WRONG_TRUE_VALUE");
                            }
                        }
                    }

                    NodeList children = sourceNode.getChildNodes();
                    for (int j = 0; j < children.getLength(); ++j) {
                        Node child = children.item(j);
                        if (child.getNodeName().equals("Url")) {
                            epgSource.setUrl(readText(child));
                        }
                    }

                    if (!StringUtils.isEmpty(epgSource.getUrl())) {
                        epgSources.add(epgSource);
                    } else {
                        config.addWarning("WARNING_SOURCE_WITHOUT_URL");
                    }
                }
            }
        }
        return epgSources;
    }

    private Map.Entry readUdpProxies(Element element) {
        Node proxiesNode;
        IptvConfig.UdpProxy proxy;
        boolean proxyActive = false;
        List udpProxies = new ArrayList();

        NodeList nodeList = element.getElementsByTagName("UdpProxies");
        for (int listIndex = 0; listIndex < nodeList.getLength(); ++listIndex) {
            proxiesNode = nodeList.item(listIndex);
            // The shared flag becomes true when any UdpProxies section has active="true"; once it
            // is true the short-circuit skips reading later sections' flags, so their bad values
            // add no warning.
            if (proxyActive || readActiveFlag(proxiesNode)) {
                proxyActive = true;
            }

            NodeList children = proxiesNode.getChildNodes();
            for (int i = 0; i < children.getLength(); ++i) {
                Node node = children.item(i);
                if (node.getNodeName().equals("UdpProxy")) {
                    proxy = new IptvConfig.UdpProxy();

                    // Each proxy's own flag is read separately from its section's flag.
                    proxy.setActive(readActiveFlag(node));

                    NodeList childNodes = node.getChildNodes();

                    for (int j = 0; j < childNodes.getLength(); ++j) {
                        Node child = childNodes.item(j);
                        String nodeName = child.getNodeName();

                        switch (nodeName) {
                            case "Name":
                                proxy.setName(readText(child));
                                break;
                            case "Host":
                                proxy.setHost(readText(child));
                                break;
                            case "Port":
                                try {
                                    proxy.setPort(Integer.valueOf(readText(child)));
                                } catch (NumberFormatException e) {
                                    // -1 makes the later port > 0 check drop the proxy; a missing
                                    // Port element leaves 0, which is dropped as well.
                                    proxy.setPort(-1);
                                    config.addWarning("WARNING_NO_INT_FORMAT_PROXY_PORT");
                                }
                                break;
                            case "Type":
                                try {
                                    proxy.setType(Integer.valueOf(readText(child)));
                                } catch (NumberFormatException e) {
                                    // -1 fails the type >= 0 check, but a missing Type element
                                    // leaves 0 and the proxy is kept. For host h, Port 5000 and no
                                    // Type, the proxy is added with type 0.
                                    proxy.setType(-1);
                                    config.addWarning("WARNING_NO_INT_FORMAT_PROXY_TYPE");
                                }
                                break;
                        }
                    }

                    if (!StringUtils.isEmpty(proxy.getHost()) && proxy.getPort() > 0 && proxy.getType() >= 0) {
                        udpProxies.add(proxy);
                    } else {
                        config.addWarning("WARNING_PROXY_WITHOUT_HOST_PORT_TYPE");
                    }
                }
            }
        }

        // The key is boxed so IptvConfig.setProxyState can cast it back to Boolean.
        return new AbstractMap.SimpleImmutableEntry(Boolean.valueOf(proxyActive), udpProxies);
    }

    /**
     * Same walk over Preferences and their Preference children, writing the public fields
     * directly.
     */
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
                                    // On a parse failure the field keeps its default, 0 here or -1
                                    // for sortId, and only a warning is added.
                                    preference.favorite = Integer.parseInt(readText(subChildNode));
                                } catch (NumberFormatException e) {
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

                    // readText yields a non-null string for any ChannelName or ChannelUrl child,
                    // even an empty one, so only missing elements fail the first test. ChannelName
                    // A with Favorite 1 is kept; ChannelName A alone leaves favorite 0 and sortId
                    // -1 and is dropped.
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
