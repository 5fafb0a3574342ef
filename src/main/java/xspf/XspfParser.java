/*
 * Builds a channel list from an XSPF document parsed into a DOM. Tracks without a location are
 * skipped. Each channel kept is numbered by its place in the result, its title falls back to the
 * location, its icon passes through the namer, and its album becomes its only group.
 */
package xspf;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.names.ChannelNamer;
import app.playlist.m3u.Channel;
import app.util.Stoppable;

/**
 * Reads an XSPF playlist: each track's location, title, image and album (its category).
 */
public class XspfParser {

    public static XspfPlaylist parse(InputStream in, ChannelNamer namer, Stoppable stoppable)
            throws IOException, SAXException, ParserConfigurationException {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        // A root element other than playlist is refused as a SAXException rather than yielding an
        // empty list.
        if (!"playlist".equals(root.getNodeName())) {
            throw new SAXException("Not an XSPF playlist: " + root.getNodeName());
        }
        XspfPlaylist playlist = new XspfPlaylist();
        NodeList tracks = root.getElementsByTagName("track");
        for (int i = 0; i < tracks.getLength(); i++) {
            // Checked before each track, so stopping cancels mid-document with a
            // CancellationException.
            if (stoppable != null && stoppable.isStopped()) throw new CancellationException();
            Element track = (Element) tracks.item(i);
            String location = text(track, "location");
            if (location == null) continue;
            String title = text(track, "title");
            if (title == null) title = location;
            String image = text(track, "image");
            // Numbering follows the channels kept, not the tracks read: if the first track has no
            // location, the second becomes channel 1.
            Channel channel = new Channel(playlist.channels.size() + 1, title,
                    namer != null ? namer.getIconUrl(image, title) : image,
                    null, null, null, 0, location, false, null);
            String album = text(track, "album");
            if (album != null) channel.groups.add(album);
            playlist.channels.add(channel);
        }
        return playlist;
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        if (nodes.getLength() == 0) return null;
        // Takes the first matching descendant, trimmed; a blank element counts as absent, as it
        // would if the tag were missing.
        String text = nodes.item(0).getTextContent().trim();
        return text.isEmpty() ? null : text;
    }
}
