package util;

/**
 * An int as decimal text with its hex digits, for the packet logs.
 */
public class IntText {

    public static String toText(int value) {
        return value + " (0x" + Integer.toHexString(value) + ")";
    }
}
