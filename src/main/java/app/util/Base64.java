/*
 * Encodes bytes as standard Base64 with '=' padding, in one pass over whole three-byte groups and
 * then a one- or two-byte tail. Output size is fixed up front; the returned string covers only the
 * bytes written. An empty input yields an empty string.
 */
package app.util;

public class Base64 {

    private static final byte[] ALPHABET = {
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 
		'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z',
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '/',
	};

    public static String encode(byte[] src) {
        int off=0, sLen=src.length, eIdx = off + sLen;
        byte[] alphabet = ALPHABET;

        // Four characters per started group of three; 5 input bytes give (5+2)/3*4 = 8.
        int bytes = (sLen+2)/3*4; // Bytes needed for actual encoding
        // Reserves one byte for each run of Integer.MAX_VALUE characters, matching the newline
        // check in the loop.
        int linesep = bytes/Integer.MAX_VALUE; // Bytes needed for separators
        byte[] dst = new byte[bytes + linesep];
        int slen = 0;
        int p = off, dp = 0;
        while (p < eIdx - 2) {
            int b0 = src[p++], b1 = src[p++], b2 = src[p++];
            if (slen == Integer.MAX_VALUE) { // Line separator after Integer.MAX_VALUE characters.
                dst[dp++] = '\n';
                slen = 0;
            }
            // The shift left by 24 then unsigned right shift drops sign extension, so a byte of -1
            // (0xFF) gives 0x00FF0000 for b0, not a negative int.
            int bits = (((b0 << 24) >>> 8) | ((b1 << 24) >>> 16) | ((b2 << 24) >>> 24));
            // Each 6-bit slice of the 24 bits, from the top, indexes the alphabet.
            dst[dp++] = alphabet[bits >>> 18];
            dst[dp++] = alphabet[(bits >>> 12) & 63];
            dst[dp++] = alphabet[(bits >>> 6) & 63];
            dst[dp++] = alphabet[(bits      ) & 63];
            slen += 4;
        } if (p < eIdx) {	// 1 or 2 leftover bytes
            // Missing bytes count as zero so the same bit packing can be reused.
            int eLen = eIdx - p, b0 = src[p+0], b1 = (eLen>1? src[p+1]: 0), b2 = (eLen>2? src[p+2]: 0);
            int bits = (((b0 << 24) >>> 8) | ((b1 << 24) >>> 16) | ((b2 << 24) >>> 24));
            switch(eLen) {
			// One byte gives two characters and "==": 0x4D packs to 0x4D0000, slices 19 and 16
			// give "TQ==".
			case 1:
				dst[dp++] = alphabet[bits >>> 18];
				dst[dp++] = alphabet[(bits >>> 12) & 63];
				dst[dp++] = '=';
				dst[dp++] = '=';
				break;
			case 2:
				dst[dp++] = alphabet[bits >>> 18];
				dst[dp++] = alphabet[(bits >>> 12) & 63];
				dst[dp++] = alphabet[(bits >>>  6) & 63];
				dst[dp++] = '=';
				break;
			case 3:
				dst[dp++] = alphabet[bits >>> 18];
				dst[dp++] = alphabet[(bits >>> 12) & 63];
				dst[dp++] = alphabet[(bits >>>  6) & 63];
				dst[dp++] = alphabet[(bits      ) & 63];
			}
			slen += 4;
        } if (slen==Integer.MAX_VALUE) {
            dst[dp++] = '\n';
        }
        return new String(dst, 0, dp);
	}

}
