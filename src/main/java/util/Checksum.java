package util;

import java.util.zip.CRC32;

/**
 * The relay packets' checksum: CRC-32 of the packet with its checksum field zeroed.
 */
public class Checksum {

    public static int compute(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        return (int) crc.getValue();
    }
}
