/*
 * Reads bytes from a file opened read-only through RandomAccessFile, where seek jumps to an
 * absolute offset.
 */
package app.stream;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileDataSource extends DataSource {

    private final RandomAccessFile f;

    public FileDataSource(File path) throws FileNotFoundException {
        f = new RandomAccessFile(path, "r");
    }

    @Override
    public int read() {
        try {
            final int b = f.read();
            // End of file becomes EOFException, so this read() never returns -1 the way the file's
            // own read does.
            if (b < 0) {
                throw new EOFException();
            }
            return b;
        } catch (IOException e) {
            // The checked IOException escapes undeclared through sneakyThrow, since read()
            // declares none.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void seek(int pos) throws IOException {
        f.seek(pos);
    }

    @Override
    public void close() {
        try {
            // Errors on close are ignored.
            f.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public int read(byte[] buf) throws IOException {
        // Unlike read(), this passes on -1 at end of file.
        return f.read(buf);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
