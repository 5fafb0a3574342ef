/*
 * Detects gzip or XZ input by peeking at the first bytes, wraps the stream in the matching
 * decompressor, and parses the result with a SAX parser driving an XmltvHandler. The stream must
 * support mark and reset, as a BufferedInputStream does.
 */
package app.xmltv;

import org.tukaani.xz.XZ;
import org.tukaani.xz.XZInputStream;

import app.epg.cache.XmlSourceLoader;
import app.stream.StreamDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class XmltvReader {

    public static void parse(InputStream in, XmlSourceLoader sink, String language)
            throws IOException, ParserConfigurationException, SAXException {
        // Unzip the input stream if necessary.
        in.mark(2);
        // GZIP_MAGIC is 0x8b1f, which is the bytes 0x1f 0x8b read as a little-endian short.
        boolean gzip=(new StreamDataSource(in)).readShortLE()== GZIPInputStream.GZIP_MAGIC;
        // Rewinds so the decompressor or parser sees the stream from its first byte.
        in.reset();
        if(gzip) in = new GZIPInputStream(in);
        else {
            // Otherwise check for the other supported compression header.
            final byte[] header = XZ.HEADER_MAGIC;
            byte[] magic = new byte[header.length];
            in.mark(magic.length);
            // On a stream shorter than the header, the unread slots stay zero and the compare
            // fails, so the input is parsed as plain XML.
            in.read(magic);
            in.reset();
            if(Arrays.equals(header, magic)) in = new XZInputStream(in);
        }
        // Parse XMLTV data.
        XmltvHandler handler=new XmltvHandler(sink, language);
        // A default factory is not namespace-aware, so the handler receives raw tag names as
        // qualified names.
        SAXParserFactory.newInstance().newSAXParser()
                        .parse(in, handler);
    }

}
