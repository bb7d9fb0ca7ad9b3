/*
 * Helpers for copying slices of byte arrays, for writing and reading numbers low byte first, and
 * for rendering a whole array as hex.
 */
package util;

/**
 * Byte array helpers for the relay packets; numbers are little-endian.
 */
public class ByteUtil {

    public static byte[] subArray(byte[] data, int offset, int length) {
        byte[] result = new byte[length];
        System.arraycopy(data, offset, result, 0, length);
        return result;
    }

    public static void copyInto(byte[] target, int offset, byte[] source) {
        System.arraycopy(source, 0, target, offset, source.length);
    }

    /**
     * 0x1234 is stored as 34 at offset and 12 at offset + 1; the same array is returned so calls
     * can chain.
     */
    public static byte[] putShort(byte[] data, int offset, short value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
        return data;
    }

    public static byte getByte(byte[] data, int offset) {
        return data[offset];
    }

    /**
     * Masking each byte with 0xff stops a negative byte from spreading sign bits into the higher
     * bytes; the bytes FF FF FF FF give -1.
     */
    public static int getInt(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8
                | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
    }

    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
