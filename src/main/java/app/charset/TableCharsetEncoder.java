/*
 * Encodes chars to a single-byte charset through a two-level lookup: index maps the high bits of a
 * char, chosen by mask and shift, to a block start in table, and lowMask picks the offset inside
 * that block; the char found is the byte value. A zero entry means unmappable, except for char 0
 * itself. Both paths of encodeLoop stop at the first surrogate, at U+FFFE or U+FFFF, at an
 * unmapped char or when output is full.
 */
package app.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

public abstract class TableCharsetEncoder extends CharsetEncoder {

    // helper class to decode surrogate pairs
    private final SurrogateUtils.SurrogateDecoderState surrogates = new SurrogateUtils.SurrogateDecoderState();

    private final short[] index;
    private final String table;
    private final int mask, lowMask, shift;

    protected TableCharsetEncoder(Charset charset, short[] index, String table, int mask, int lowMask, int shift) {
        super(charset, 1.0f, 1.0f);
        this.index = index;
        this.table = table;
        this.mask = mask;
        this.lowMask = lowMask;
        this.shift = shift;
    }

    @Override
    public boolean canEncode(char ch) {
        // Example: with mask 0xff00, shift 8 and lowMask 0xff, char 0x00E9 reads table at index[0]
        // + 0xE9.
        return table.charAt(index[(ch & mask) >> shift] + (ch & lowMask)) != 0 ||
                ch == 0;
    }

    @Override
    protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
        // Fast path, works when buffers are backed by arrays

        if (in.hasArray() && out.hasArray()) {
            final char[] src = in.array();
            int sp = in.arrayOffset() + in.position();
            final int sl = in.arrayOffset() + in.limit();
            sp = Math.min(sp, sl);

            final byte[] dst = out.array();
            int dp = out.arrayOffset() + out.position();
            final int dl = out.arrayOffset() + out.limit();
            dp = Math.min(dp, dl);

            try {
                for(; sp < sl; ) {
                    char ch = src[sp];
                    if (SurrogateUtils.isHighSurrogate(ch) || SurrogateUtils.isLowSurrogate(ch)) {
                        // Any surrogate ends the loop: a valid pair is still unmappable with
                        // length 2, while a lone or truncated one returns the decoder's malformed
                        // or UNDERFLOW result; sp is not advanced, so the surrogate stays in the
                        // input.
                        int decoded = surrogates.decodeFromArray(ch, src, sp, sl);
                        if (decoded < 0)
                            return surrogates.getResult();
                        return surrogates.unmappableResult();
                    }
                    if (ch >= 0xFFFE)
                        return CoderResult.unmappableForLength(1);
                    if (dl - dp < 1)
                        return CoderResult.OVERFLOW;
                    char c = table.charAt(index[(ch & mask) >> shift] + (ch & lowMask));
                    if (c == 0 && ch != 0)
                        return CoderResult.unmappableForLength(1);
                    sp++;
                    // The cast keeps only the low 8 bits of the table char.
                    dst[dp++] = (byte) c;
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
                    char ch = in.get();
                    if (SurrogateUtils.isHighSurrogate(ch) || SurrogateUtils.isLowSurrogate(ch)) {
                        // This may consume the low surrogate, but the finally block resets the
                        // position to before the high surrogate.
                        int decoded = surrogates.decodeFromBuffer(ch, in);
                        if (decoded < 0)
                            return surrogates.getResult();
                        return surrogates.unmappableResult();
                    }
                    if (ch >= 0xFFFE)
                        return CoderResult.unmappableForLength(1);
                    if (!out.hasRemaining())
                        return CoderResult.OVERFLOW;
                    char encoded = table.charAt(index[(ch & mask) >> shift] + (ch & lowMask));
                    if (encoded == 0 && ch != 0)
                        return CoderResult.unmappableForLength(1);
                    // Advanced only after a byte is written, so the finally block rewinds any char
                    // read but not encoded.
                    position++;
                    out.put((byte) encoded);
                }
                return CoderResult.UNDERFLOW;
            } finally {
                // leave the input positioned after the last encoded char
                in.position(position);
            }
        }
    }
}
