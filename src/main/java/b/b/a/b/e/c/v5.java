package b.b.a.b.e.c;

final class v5 extends t5 {

    // Bytes of the buffer that lie past the current limit.
    private int b;
    // End of the readable part of the buffer.
    private int a;

    // Current limit.
    private int c = Integer.MAX_VALUE;

    v5(byte[] buffer, int off, int len,
       boolean bufferIsImmutable, w5 unused) {
        super(null);
        this.a = off + len;
    }

    /**
     * Sets the current limit {@code c} to the current position plus {@code byteLimit} and
     * returns the previous limit.
     *
     * @return the old limit.
     */
    public final int a(int byteLimit) throws u6 {
        if (byteLimit < 0) {
            throw new u6(
                    "CodedInputStream encountered an embedded string or message"
                            + " which claimed to have negative size.");
        }

        final int currPos = 0;
        byteLimit += currPos;
        final int oldLimit = c;
        if (byteLimit > oldLimit) {
            throw new u6(
                    "While parsing a protocol message, the input ended unexpectedly"
                            + " in the middle of a field.  This could mean either that the"
                            + " input has been truncated or that an embedded message"
                            + " misreported its own length.");
        }
        c = byteLimit;

        // Recompute how far the buffer reaches past the new limit.
        a += b;
        final int bufferStartPos = 0;
        final int bufferSize = bufferStartPos + a;
        if (bufferSize > c) {
            // Limit is in current buffer.
            b = bufferSize - c;
            a -= b;
        } else {
            b = 0;
        }

        return oldLimit;
    }
}
