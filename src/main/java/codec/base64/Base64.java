/*
 * Encodes bytes as standard Base64 text with '=' padding, and can optionally break the output into
 * 76-character lines separated by CRLF. A static table maps each alphabet character back to its
 * 6-bit value, but encode reads only ALPHABET.
 */
package codec.base64;

import java.util.Arrays;

public class Base64 {
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    private static final int[] DECODE_TABLE = new int[256];

    static {
        // Initialize decode table
        Arrays.fill(DECODE_TABLE, -1);
        for (int i = 0; i < ALPHABET.length; i++) {
            // Every other byte value keeps -1, and '=' is then given 0 so padding reads as zero
            // bits.
            DECODE_TABLE[ALPHABET[i]] = i;
        }
        DECODE_TABLE['='] = 0;
    }

    // Encodes to Base64; when chunked, a CRLF follows every 76 output characters.
    public static final byte[] encode(final byte[] raw, final boolean chunked) {
        int rawLen = raw != null ? raw.length : 0;
        // Null and empty input both return an empty array.
        if(rawLen == 0) return new byte[0];

        int div3 = rawLen / 3, remainder = rawLen - div3 * 3;

        // The + binds before <<, giving four characters per started 3-byte group: 5 bytes gives
        // ((4 / 3) + 1) << 2 = 8.
        final int resultLen = (rawLen - 1) / 3 + 1 << 2;
        // Two bytes are added per line break, with none after the last line: 60 bytes make 80
        // characters plus one CRLF, 82 in all.
        final int encodedLen = resultLen + (chunked ? (resultLen - 1) / 76 << 1 : 0);
        final byte[] result = new byte[encodedLen];

        for(int pos = 0, i = 0, chunk = 0, b3; i < div3; i++) {
            b3 = (raw[pos++] & 0xff) << 16 | (raw[pos++] & 0xff) << 8 | raw[pos++] & 0xff;
            result[chunk++] = (byte) ALPHABET[b3 >>> 18 & 0x3f];
            result[chunk++] = (byte) ALPHABET[b3 >>> 12 & 0x3f];
            result[chunk++] = (byte) ALPHABET[b3 >>> 6 & 0x3f];
            result[chunk++] = (byte) ALPHABET[b3 & 0x3f];
            // Nineteen 4-character groups fill one 76-character line, and the length check stops a
            // break from being written at the very end.
            if(chunked && (i + 1) % 19 == 0 && chunk < encodedLen - 2) {
                result[chunk++] = '\r';
                result[chunk++] = '\n';
            }
        }
        if(remainder > 0) {
            // The leftover one or two bytes are packed into 18 bits, the first byte at bits 10-17,
            // so shifts of 12, 6 and 0 give the final characters; a lone byte ends with two '='.
            int b2 = (raw[div3 * 3] & 0xff) << 10 | (remainder == 2 ? (raw[rawLen - 1] & 0xff) << 2 : 0);
            result[encodedLen - 4] = (byte) ALPHABET[b2 >> 12];
            result[encodedLen - 3] = (byte) ALPHABET[b2 >>> 6 & 0x3f];
            result[encodedLen - 2] = remainder == 2 ? (byte) ALPHABET[b2 & 0x3f] : (byte) '=';
            result[encodedLen - 1] = '=';
        }
        return result;
    }

}
