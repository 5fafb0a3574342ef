/*
 * Turns bytes into lowercase hex text through lookup tables that a static block fills once. Each
 * unsigned byte value indexes HIGH_NIBBLE_CHARS and LOW_NIBBLE_CHARS to get its two characters.
 * DECODE_TABLE maps hex digit characters to their values.
 */
package app.hex;

public class HexCodec {
    private static final char[] DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    private static final char[] HIGH_NIBBLE_CHARS = new char[256];
    private static final char[] LOW_NIBBLE_CHARS = new char[256];
    /**
     * Size 103 is 'f' + 1, so each hex digit character up to 'f' has a slot.
     */
    private static final byte[] DECODE_TABLE = new byte[103];

    static {
        for (int i = 0; i < 256; i++) {
            // For i = 0xA7 the high entry is DIGITS[0xA] = 'a' and the low entry is DIGITS[7] =
            // '7'.
            HIGH_NIBBLE_CHARS[i] = DIGITS[(i >> 4) & 0x0F];
            LOW_NIBBLE_CHARS[i] = DIGITS[i & 0x0F];
        }

        for (int i = 0; i <= 70; i++) {
            DECODE_TABLE[i] = (byte) 0xFF;
        }
        for (byte i = 0; i < 10; i++) {
            DECODE_TABLE['0' + i] = i;
        }
        for (byte i = 0; i < 6; i++) {
            // Upper and lower case letters A to F both map to 10 to 15.
            DECODE_TABLE['A' + i] = DECODE_TABLE['a' + i] = (byte) (10 + i);
        }
    }

    public static String encode(byte[] data, boolean trimLast) {
        char[] result = new char[data.length * 2];
        int pos = 0;
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so it can index the
            // 256-entry tables.
            int unsignedByte = data[i] & 0xFF;
            // A trailing zero byte is left out when trimLast is set
            if (trimLast && unsignedByte == 0 && i == data.length - 1) {
                break;
            }

            result[pos++] = HIGH_NIBBLE_CHARS[unsignedByte];
            result[pos++] = LOW_NIBBLE_CHARS[unsignedByte];
        }
        // Only the written part becomes the String; for {0x12, 0x00} with trimLast set, pos stops
        // at 2 and the result is "12".
        return new String(result, 0, pos);
    }
}
