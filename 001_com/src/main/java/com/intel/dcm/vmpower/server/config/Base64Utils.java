package com.intel.dcm.vmpower.server.config;

import java.util.Arrays;

/**
 * Utility class to transform between the binary representation of a byte array
 * and its string representation. The encoder inserts a line break after every
 * 76 output characters; the decoder ignores line breaks.
 *
 */
public class Base64Utils {

    private static final char[] base64Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                    .toCharArray();

    private static byte[] base64Inverse = null;

    static {
        // Indexed by character code; characters outside the alphabet map to 0, and codes of 128 or
        // more would throw.
        base64Inverse = new byte[128];
        for (byte i = 0; i < base64Chars.length; ++i) {
            base64Inverse[base64Chars[i]] = i;
        }
    }

    /**
     * Transform a byte array into its string representation.
     *
     * @param buffer the buffer to be transfered
     * @return the string representation of the buffer
     */
    public static String base64Encode(byte[] buffer) {
        if (buffer == null) {
            return "";
        }
        String newLine = "\r\n";
        StringBuilder encoded = new StringBuilder();
        for (int i = 0; i < buffer.length; i += 3) {
            // Every 3 input bytes give 4 output characters, so a break goes in after each 19
            // groups (76 characters); at i = 57 the output has reached 76.
            if (i > 0 && (i / 3 * 4) % 76 == 0) {
                encoded.append(newLine);
            }
            // Missing trailing bytes count as zero so the last group still yields 4 characters;
            // the extra ones are replaced by padding below.
            int byte0 = buffer[i];
            int byte1 = (i + 1 < buffer.length) ? (int) buffer[i + 1] : 0;
            int byte2 = (i + 2 < buffer.length) ? (int) buffer[i + 2] : 0;
            int num = 0;
            num = ((byte0 & 0xff) << 16) + ((byte1 & 0xff) << 8) + (byte2 & 0xff);
            encoded.append(base64Chars[(num >>> 18) & 0x3f]);
            encoded.append(base64Chars[(num >>> 12) & 0x3f]);
            encoded.append(base64Chars[(num >>> 6) & 0x3f]);
            encoded.append(base64Chars[num & 0x3f]);
        }
        // One leftover byte needs only 2 real characters, so the last 2 become "=="; two leftover
        // bytes need 3, so the last one becomes "=".
        if (buffer.length % 3 == 1) {
            encoded.delete(encoded.length() - 2, encoded.length());
            encoded.append("==");
        } else if (buffer.length % 3 == 2) {
            encoded.delete(encoded.length() - 1, encoded.length());
            encoded.append("=");
        }
        return encoded.toString();
    }

    /**
     * Transform a string into its binary byte array representation.
     *
     * @param str the string to be transformed
     * @return the binary representation of the string
     */
    public static byte[] base64Decode(String str) {
        if (str == null) {
            return new byte[0];
        }
        int spareChars = 0;
        // The padding count comes from anywhere in the string, so it is only right when "="
        // appears just at the end.
        if (str.contains("==")) {
            spareChars = 2;
        } else if (str.contains("=")) {
            spareChars = 1;
        }
        // Padding is decoded as 'A' (value 0) so every group is a full 4 characters, then the
        // extra bytes are cut off at the end.
        str = str.replace("=", "A");
        str = str.replace("\r", "");
        str = str.replace("\n", "");
        // Assumes the length without line breaks is a multiple of 4; a shorter last group throws
        // on charAt.
        int length = str.length() / 4 * 3;
        byte[] decoded = new byte[length];
        int decodedPtr = 0;
        for (int i = 0; i < str.length(); i += 4) {
            int num = (base64Inverse[str.charAt(i)] << 18)
                            + (base64Inverse[str.charAt(i + 1)] << 12)
                            + (base64Inverse[str.charAt(i + 2)] << 6)
                            + base64Inverse[str.charAt(i + 3)];
            decoded[decodedPtr++] = (byte) (num >>> 16 & 0xff);
            decoded[decodedPtr++] = (byte) (num >>> 8 & 0xff);
            decoded[decodedPtr++] = (byte) (num & 0xff);
        }
        if (spareChars == 0) {
            return decoded;
        }
        return Arrays.copyOf(decoded, length - spareChars);
    }

}
