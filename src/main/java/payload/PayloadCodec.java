package payload;

import android.util.Base64;

/**
 * Decodes the Base64 fields of the system list (a system's session and OS text).
 */
public class PayloadCodec {

    /** The decoded bytes, or null for text that is empty or not Base64. */
    public static byte[] decode(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        try {
            return Base64.decode(text.trim(), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The decoded UTF-8 text, or null where decode gives null. */
    public static String decodeString(String text) {
        byte[] data = decode(text);
        return data == null ? null : new String(data, java.nio.charset.StandardCharsets.UTF_8);
    }
}
