/*
 * Classifies UTF-16 code units as high or low surrogates and decodes one code point from a char
 * source, keeping a CoderResult for the caller. The encoder in this document calls a decode method
 * when it meets a surrogate and, on success, reports unmappableResult, whose length follows
 * whether the last decode used a pair.
 */
package app.charset;

import java.nio.CharBuffer;
import java.nio.charset.CoderResult;

public class SurrogateUtils {
    public static boolean isHighSurrogate(int c) {
        // Takes an int so a widened char can be passed; the range D800 to DBFF is inclusive.
        return 0xd800 <= c && c <= 0xdbff;
    }

    public static boolean isLowSurrogate(int c) {
        return 0xdc00 <= c && c <= 0xdfff;
    }

    public static class SurrogateDecoderState {

        /**
         * Outcome of the last decode: UNDERFLOW at first or when input ends after a high
         * surrogate, malformed for a stray or unpaired surrogate, null after success.
         */
        private CoderResult result = CoderResult.UNDERFLOW;
        private int cp;
        /**
         * True when the last successful decode combined two chars, making unmappableResult report
         * length 2.
         */
        private boolean pair = false;

        public CoderResult getResult() {
            return result;
        }

        // reads one character and sets up result or cp variable, returns -1 on error
        public int decodeFromBuffer(char highSurrogate, CharBuffer in) {
            int hs = highSurrogate;
            if (isHighSurrogate(hs)) {
                if (!in.hasRemaining()) {
                    result = CoderResult.UNDERFLOW;
                    return -1;
                }
                char ls = in.get();
                if (!isLowSurrogate(ls)) {
                    result = CoderResult.malformedForLength(1);
                    return -1;
                }
                // Example: D83D DE00 gives (0x3D << 10 | 0x200) + 0x10000 = 0x1F600.
                cp = hs & 0x3ff;
                cp = (cp << 10) | (ls & 0x3ff);
                cp += 0x10000;
                pair = true;
            } else if (isLowSurrogate(hs)) {
                result = CoderResult.malformedForLength(1);
                return -1;
            } else {
                cp = hs;
                pair = false;
            }
            result = null;
            return cp;
        }

        /**
         * The high surrogate sits at src[sp] and the low at src[sp + 1], with sl the exclusive
         * end; nothing is consumed, so callers move sp themselves.
         */
        public int decodeFromArray(char highSurrogate, char[] src, int sp, int sl) {
            int hs = highSurrogate;
            if (isHighSurrogate(hs)) {
                // Fewer than two chars before sl means the pair may continue in later input, so
                // UNDERFLOW is reported rather than malformed.
                if (sl - sp < 2) {
                    result = CoderResult.UNDERFLOW;
                    return -1;
                }
                char ls = src[sp + 1];
                if (!isLowSurrogate(ls)) {
                    result = CoderResult.malformedForLength(1);
                    return -1;
                }
                cp = hs & 0x3ff;
                cp = (cp << 10) | (ls & 0x3ff);
                cp += 0x10000;
                pair = true;
            } else if (isLowSurrogate(hs)) {
                result = CoderResult.malformedForLength(1);
                return -1;
            } else {
                cp = hs;
                pair = false;
            }
            result = null;
            return cp;
        }

        public CoderResult unmappableResult() {
            return CoderResult.unmappableForLength(pair ? 2 : 1);
        }
    }
}
