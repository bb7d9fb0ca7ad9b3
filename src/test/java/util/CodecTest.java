/*
 * Checks two codecs the app uses: text made by SystemApi.encrypt must decrypt only with the same
 * key, and PayloadCodec must turn Base64 text into bytes or a string. PayloadCodec must give null,
 * not throw, for empty, malformed or null input.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import payload.PayloadCodec;

/** The saved password's encryption and the system list's encoded fields. */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {

    @Test
    public void encryptedTextDecryptsOnlyWithItsKey() throws Exception {
        String encrypted = SystemApi.encrypt("비밀 secret", "key-1");
        // The ciphertext must differ from the plain text, so a saved password is never stored as
        // typed.
        assertNotEquals("비밀 secret", encrypted);
        assertEquals("비밀 secret", SystemApi.decrypt(encrypted, "key-1"));
        // Each pair is a ciphertext with the wrong key, then text that was never encrypted.
        // Decrypt must throw for both; reaching fail() means it returned a value instead.
        for (String[] wrong : new String[][]{{encrypted, "key-2"}, {"not encrypted", "key-1"}}) {
            try {
                SystemApi.decrypt(wrong[0], wrong[1]);
                fail("decrypted " + wrong[0]);
            } catch (Exception expected) {
                // refused
            }
        }
    }

    @Test
    public void payloadDecodesBase64AndGivesNullForEmptyOrBadText() {
        assertArrayEquals(new byte[]{1, 2, 3}, PayloadCodec.decode("AQID"));
        assertEquals("Windows 10 Pro (10.0.19045), 64bit", PayloadCodec.decodeString("V2luZG93cyAxMCBQcm8gKDEwLjAuMTkwNDUpLCA2NGJpdA=="));
        assertNull(PayloadCodec.decode(""));
        // A single Base64 character is too short to make one byte, so this is malformed text, not
        // empty text.
        assertNull(PayloadCodec.decode("A"));
        assertNull(PayloadCodec.decodeString(null));
    }
}
