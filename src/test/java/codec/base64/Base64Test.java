/*
 * Checks the codec's Base64 encoder against the JDK's encoders: the plain form for short inputs,
 * and the chunked form against the MIME encoder.
 */
package codec.base64;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class Base64Test {

    private static String encode(byte[] raw, boolean chunked) {
        return new String(Base64.encode(raw, chunked), StandardCharsets.US_ASCII);
    }

    @Test
    public void encodesWithPaddingLikeTheJdk() {
        // The inputs cover lengths 0 to 6, so every remainder mod 3 is seen, with zero, one and
        // two padding characters.
        for (String s : new String[] {"", "f", "fo", "foo", "foob", "fooba", "foobar"}) {
            byte[] raw = s.getBytes(StandardCharsets.US_ASCII);
            assertEquals(java.util.Base64.getEncoder().encodeToString(raw), encode(raw, false));
        }
    }

    @Test
    public void chunkedPutsCrlfAfterEvery76CharactersButNotAtTheEnd() {
        byte[] raw = new byte[114]; // 152 characters: exactly two lines
        Arrays.fill(raw, (byte) 0x5a);
        String out = encode(raw, true);
        assertEquals(java.util.Base64.getMimeEncoder().encodeToString(raw), out);
        // 152 characters plus one CRLF between the two lines gives 154.
        assertEquals(154, out.length());
        // 58 bytes make 19 full groups and one partial group, so the first 76 characters fill a
        // line.
        byte[] odd = new byte[58]; // 80 characters with padding: the partial group goes after the CRLF
        Arrays.fill(odd, (byte) 0x7f);
        assertEquals(java.util.Base64.getMimeEncoder().encodeToString(odd), encode(odd, true));
    }
}
