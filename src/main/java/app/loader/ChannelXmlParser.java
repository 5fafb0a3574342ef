/*
 * Reads a buffered stream as an XSPF playlist and, when XML parsing fails, rewinds it and reads it
 * as M3U. The XSPF path casts the sink to ChannelBatcher, adds each channel and then calls finish
 * with the playlist. The M3U path hands the sink to PlaylistParser.
 */
package app.loader;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import app.playlist.m3u.PlaylistParser;
import xspf.XspfParser;
import xspf.XspfPlaylist;
import app.names.ChannelNamer;
import app.util.Stoppable;

// Tries the stream as an XSPF playlist, then rewinds it and parses it as M3U.
public class ChannelXmlParser {

    public static void parse(BufferedInputStream input,
                             ChannelNamer namer,
                             ChannelSink sink, Stoppable stoppable)
            throws IOException {

        // The rewind works only if the XSPF attempt read at most 8192 bytes before failing;
        // otherwise reset() throws IOException.
        input.mark(8192);
        try {
            // The wrapper stops the XSPF parser from closing input, which the M3U fallback still
            // needs.
            final XspfPlaylist playlist = XspfParser.parse(new NonClosingStream(input), namer, stoppable);
            for (final ChannelItem track : playlist.getChannels()) {
                ((ChannelBatcher) sink).add(track);
            }
            ((ChannelBatcher) sink).finish(playlist);
            return;
        } catch (SAXException | ParserConfigurationException ignored) {
        }

        input.reset();
        final PlaylistParser parser = new PlaylistParser(namer, sink, stoppable);
        parser.parse(input);
    }

    /**
     * Ignores close() and passes every other call to the wrapped stream.
     */
    private static final class NonClosingStream extends FilterInputStream {
        NonClosingStream(InputStream in) {
            super(in);
        }

        @Override
        public void close() {
        }
    }
}
