package com.obvario.smartcardio;

/**
 * Hexadecimal text of byte arrays.
 */
final class HexUtil {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtil() {
    }

    /** Upper-case hex without separators, for example {0x0A, 0xFF} gives "0AFF". */
    static String toHexString(byte[] data) {
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            builder.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
        }
        return builder.toString();
    }
}
