/*
 * Decodes a single-byte charset by mapping each byte through a string of chars indexed by the
 * signed byte plus 128, with subclasses supplying the table. decodeLoop has an array-backed path
 * and a generic buffer path; both stop at the first byte that maps to U+FFFD or falls outside the
 * table, report it as unmappable, and leave positions after the last decoded byte.
 */
package app.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

public abstract class TableCharsetDecoder extends CharsetDecoder {

    private static final char UNMAPPABLE_CHAR = '\ufffd';

    private final String table;

    protected TableCharsetDecoder(Charset charset, String table) {
        // Each byte yields exactly one char, so average and maximum are both 1.
        super(charset, 1.0f, 1.0f);
        this.table = table;
    }

    public char lookup(int b) {
        // converts to unsigned position number in table
        b += 128;
        // Byte -128 maps to index 0 and 127 to 255, e.g. 0x41 reads index 193; a table shorter
        // than 256 leaves the higher bytes unmappable.
        if (b >= table.length() || b < 0)
            return UNMAPPABLE_CHAR;
        return table.charAt(b);
    }

    @Override
    protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
        // Fast path, works when buffers are backed by arrays

        if (in.hasArray() && out.hasArray()) {
            final byte[] src = in.array();
            int sp = in.arrayOffset() + in.position();
            final int sl = in.arrayOffset() + in.limit();
            sp = Math.min(sp, sl);

            final char[] dst = out.array();
            int dp = out.arrayOffset() + out.position();
            final int dl = out.arrayOffset() + out.limit();
            dp = Math.min(dp, dl);

            // The finally block writes sp and dp back on every return, so an unmappable byte stays
            // unconsumed for the caller's error handling.
            try {
                for (; sp < sl; sp++, dp++) {
                    char c = lookup(src[sp]);
                    // A table entry that is itself U+FFFD also counts as unmappable.
                    if (c == UNMAPPABLE_CHAR)
                        return CoderResult.unmappableForLength(1);
                    if (dl - dp < 1)
                        return CoderResult.OVERFLOW;
                    dst[dp] = c;
                }
                return CoderResult.UNDERFLOW;
            } finally {
                // Update positions to reflect bytes consumed/produced
                in.position(sp - in.arrayOffset());
                out.position(dp - out.arrayOffset());
            }
        } else {
            int position = in.position();
            try {
                while (in.hasRemaining()) {
                    byte b = in.get();
                    char c = lookup(b);
                    if (c == UNMAPPABLE_CHAR)
                        return CoderResult.unmappableForLength(1);
                    if (!out.hasRemaining())
                        return CoderResult.OVERFLOW;
                    // position moves only after the output check, so a byte taken by get but not
                    // written is restored by the finally block.
                    position++;
                    out.put(c);
                }
                return CoderResult.UNDERFLOW;
            } finally {
                // leave the input positioned after the last decoded byte
                in.position(position);
            }
        }
    }
}
