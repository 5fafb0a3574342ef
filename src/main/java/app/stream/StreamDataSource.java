/*
 * Adapts an InputStream to DataSource for sequential reads only.
 */
package app.stream;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class StreamDataSource extends DataSource {

    private final InputStream mStream;

    public StreamDataSource(InputStream stream) {
        mStream = stream;
    }

    @Override
    public int read() {
        try {
            final int value = mStream.read();
            if (value < 0) {
                // End of stream becomes EOFException, thrown unchecked through sneakyThrow, so
                // callers of read() never see -1.
                throw new EOFException();
            }

            return value;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void seek(int pos) {
        // Every seek throws, so callers that need random access must use another DataSource.
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() {
        final Closeable stream = mStream;
        // A null stream is tolerated here, and errors on close are ignored.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public int read(byte[] buf) throws IOException {
        // Returns the stream's count, which may be less than buf.length, or -1 at end.
        return mStream.read(buf);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
