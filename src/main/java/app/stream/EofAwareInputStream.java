/*
 * Wraps a stream so that once its end is seen, later array reads return -1 and available() reports
 * 0 without touching the wrapped stream.
 */
package app.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class EofAwareInputStream extends FilterInputStream {

    private boolean eof;

    public EofAwareInputStream(final InputStream in) {
        super(in);
    }

    @Override
    public int available() throws IOException {
        return eof ? 0 : super.available();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (!eof) {
            final int count = super.read(b, off, len);
            if (count != -1) {
                return count;
            }
            // Remembered so the wrapped stream is not read again after it has ended.
            eof = true;
        }
        return -1;
    }
}
