/*
 * Byte reader with seeking; read() returns one byte as 0 to 255.
 */
package app.stream;

import java.io.IOException;

public abstract class DataSource {

    public abstract int read();
    public abstract void seek(int pos) throws IOException;
    public abstract void close();
    public abstract int read(byte[] buf) throws IOException;

    public int readIntLE() {
        // Little-endian: the bytes 01 02 03 04 give 0x04030201.
        return (read() << 0) + (read() << 8) + (read() << 16) + (read() << 24);
    }

    public int readShortLE() {
        return (read() << 0) + (read() << 8);
    }
}
