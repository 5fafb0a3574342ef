/*
 * Wraps a byte stream in a character Reader whose charset comes from a leading byte order mark
 * when one of five marks matches, else from the given default. The constructor peeks at up to four
 * bytes through a pushback stream, pushes back those that are not part of a mark, and builds the
 * single InputStreamReader that read and close forward to.
 */
package app.charset;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * Reader that detects BOM mark automatically
 * uses PushbackInputStream to skip bom-marks from stream.
 *
 * Falls back to default charset if charset can't be detected
 * from BOM-mark
 */

public class BomAwareReader extends Reader {

    private final InputStreamReader delegate;

    public BomAwareReader(InputStream is, String defaultCharset) throws IOException {
        byte[] bomBuffer = new byte[4];
        PushbackInputStream input = new PushbackInputStream(is, bomBuffer.length);
        // read may return fewer than four bytes, or -1 on an empty stream; unfilled buffer slots
        // stay zero.
        int len = input.read(bomBuffer, 0, bomBuffer.length);

        String encoding = defaultCharset;
        // Starts as the count of bytes read and drops by the mark length when a mark matches.
        int unread = len;

        if (bomBuffer[0] == (byte) 0xef && bomBuffer[1] == (byte) 0xbb && bomBuffer[2] == (byte) 0xbf) {
            // UTF-8, 0xefbbbf mark (239 187 191) (3 bytes)
            encoding = "UTF-8";
            unread -= 3;
        } else if (bomBuffer[0] == (byte) 0xfe && bomBuffer[1] == (byte) 0xff) {
            // UTF-16BE, 0xfeff mark (254 255) (2 bytes)
            encoding = "UTF-16BE";
            unread -= 2;
        } else if (bomBuffer[0] == (byte) 0xff && bomBuffer[1] == (byte) 0xfe) {
            // UTF-16LE, 0xfffe mark (255 254) (2 bytes)
            encoding = "UTF-16LE";
            unread -= 2;
        } else if (bomBuffer[0] == (byte) 0x00 && bomBuffer[1] == (byte) 0x00 && bomBuffer[2] == (byte) 0xfe && bomBuffer[3] == (byte) 0xff) {
            // UTF-32BE, 0x0000feff mark (0 0 254 255) (4 bytes)
            encoding = "UTF-32BE";
            unread -= 4;
        } else if (bomBuffer[0] == (byte) 0xff && bomBuffer[1] == (byte) 0xfe && bomBuffer[2] == (byte) 0x00 && bomBuffer[3] == (byte) 0x00) {
            // UTF-32LE, 0xfffe0000 mark (255 254 0 0) (4 bytes)
            encoding = "UTF-32LE";
            unread -= 4;
        }
        // Only bytes after the mark go back: for EF BB BF 41, len is 4 and unread 1, so 0x41 at
        // index 3 is pushed back and decoding starts there.
        if (unread > 0)
            input.unread(bomBuffer, len - unread, unread);
        else if (unread < -1)
            input.unread(bomBuffer, 0, 0);

        // With no mark and a null default, the platform default charset is used.
        delegate = encoding == null ?
                new InputStreamReader(input) :
                new InputStreamReader(input, encoding);
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        return delegate.read(cbuf, off, len);
    }
}
