/*
 * Wraps a stream so close() does nothing, leaving the underlying stream open for its owner.
 */
package app.stream;

import java.io.FilterInputStream;
import java.io.InputStream;

public class UncloseableStream extends FilterInputStream {

    public UncloseableStream(InputStream in) {
        super(in);
    }

    @Override
    public void close() {
    }
}
