package com.lanravex.android.remote;

import android.content.Context;

import com.lanravex.android.asdoctor.R;

import java.nio.ByteBuffer;

/**
 * The colour modes of the remote screen, each with the RFB pixel format that it asks for.
 */
public enum ColorMode {
    C24bitHigh(R.string.colormode_24bit_high, "C24bitHigh", 32, 24, true, 255, 255, 255, 16, 8, 0),
    C24bitMedium(R.string.colormode_24bit_medium, "C24bitMedium", 16, 16, true, 31, 63, 31, 11, 5, 0),
    C24bitLow(R.string.colormode_24bit_low, "C24bitLow", 8, 8, true, 7, 7, 3, 0, 3, 6),
    C256(R.string.colormode_256, "C256", 8, 8, false, 0, 0, 0, 0, 0, 0);

    private final int nameId;
    private final String value;
    private final byte[] pixelFormat;

    ColorMode(int nameId, String value, int bitsPerPixel, int depth, boolean trueColour,
              int redMax, int greenMax, int blueMax, int redShift, int greenShift, int blueShift) {
        this.nameId = nameId;
        this.value = value;
        // PIXEL_FORMAT of RFB 3.8: little-endian pixels
        this.pixelFormat = ByteBuffer.allocate(16)
                .put((byte) bitsPerPixel).put((byte) depth).put((byte) 0).put((byte) (trueColour ? 1 : 0))
                .putShort((short) redMax).putShort((short) greenMax).putShort((short) blueMax)
                .put((byte) redShift).put((byte) greenShift).put((byte) blueShift)
                .array();
    }

    public String getDisplayName(Context context) {
        return context.getString(nameId);
    }

    /** The text that the preference list stores and a stored preference is compared with. */
    public String getPreferenceValue() {
        return value;
    }

    /** The RFB pixel format asked of the remote. */
    public byte[] getRemoteValue() {
        return pixelFormat.clone();
    }

    public static ColorMode fromPreferenceValue(String value) {
        for (ColorMode mode : values()) {
            if (mode.value.equals(value)) {
                return mode;
            }
        }
        return null;
    }
}
