/*
 * Serves bytes from an in-memory array with a movable read position.
 */
package app.stream;

import java.io.EOFException;

public class ByteArraySource extends DataSource {

    private final byte[] data;
    private int pos = 0;

    public ByteArraySource(byte[] data) {
        this.data = data;
    }

    @Override
    public int read() {
        try {
            // Reading past the end throws EOFException unchecked through sneakyThrow; pos has
            // already advanced, so reading again needs a seek.
            return data[pos++] & 0xFF;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw sneakyThrow(new EOFException());
        }
    }

    @Override
    public void seek(int pos) {
        this.pos = pos;
    }

    @Override
    public void close() {
    }

    @Override
    public int read(byte[] buf) {
        // Copies at most what remains, so at the end this returns 0, not -1.
        int toRead = Math.min(data.length - pos, buf.length);
        System.arraycopy(data, pos, buf, 0, toRead);
        pos += toRead;
        return toRead;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
