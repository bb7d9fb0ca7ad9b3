/*
 * Speaks the client side of RFB 3.8 over the connection's input and output streams. handshake()
 * runs once, from RemoteConnection.open(), and records the framebuffer size and the remote's pixel
 * format. processMessages() then loops on the reading thread, decoding Raw, CopyRect and RRE
 * rectangles into the layer and asking for the next update after each update. Outgoing messages
 * queue on one writer thread, so the UI and reading threads can both send. After stop(), each send
 * throws IOException. setPixelFormat only records a format; requestUpdate sends it and switches
 * decoding, so decoding and the remote stay in step.
 */
package com.lanravex.android.remote;

import android.graphics.Paint;
import android.graphics.Rect;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.apache.log4j.Logger;

/**
 * The remote screen's protocol, RFB 3.8 without authentication, on a connection's input and
 * output. Messages to the remote go out on a thread of their own, so the UI thread may send.
 */
public class RfbClient {
    private static final Logger logger = Logger.getLogger(RfbClient.class);

    private final RemoteConnection connection;
    /**
     * A single thread keeps messages in the order they were sent.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    /**
     * From ServerInit.
     */
    int framebufferWidth;
    int framebufferHeight;

    // the pixel format being decoded, and one asked for that applies from the next request on
    private byte[] pixelFormat;
    /**
     * Volatile, so a format set on the UI thread is seen by the thread that makes the next
     * request.
     */
    private volatile byte[] pendingFormat;
    /**
     * Colours for formats without true colour, filled by SetColourMapEntries and indexed by the
     * low byte of a pixel.
     */
    private final int[] palette = new int[256];

    RfbClient(RemoteConnection connection) {
        this.connection = connection;
    }

    /** Version, security (None), ClientInit and ServerInit. */
    void handshake() throws IOException {
        DataInputStream in = connection.input;
        // The server's ProtocolVersion is 12 bytes. The reply is 3.8 whatever the server offers.
        byte[] version = new byte[12];
        in.readFully(version);
        logger.debug("server version " + new String(version, "us-ascii").trim());
        connection.output.write("RFB 003.008\n".getBytes("us-ascii"));

        // A count of zero means failure and is followed by a reason string.
        int count = in.readUnsignedByte();
        if (count == 0) {
            throw new IOException(readReason(in));
        }
        boolean none = false;
        // All offered types are read so the stream stays aligned; None (type 1) must be among
        // them.
        for (int i = 0; i < count; i++) {
            none |= in.readUnsignedByte() == 1;
        }
        if (!none) {
            throw new IOException("the remote asks for authentication");
        }
        // Chooses None. A SecurityResult of 0 means success; in 3.8 a failure carries a reason.
        connection.output.writeByte(1);
        if (in.readInt() != 0) {
            throw new IOException(readReason(in));
        }

        // Shared flag 1 lets other clients stay connected.
        connection.output.writeByte(1); // shared
        framebufferWidth = in.readUnsignedShort();
        framebufferHeight = in.readUnsignedShort();
        // The server's own pixel format is used for decoding until a new one is requested.
        pixelFormat = new byte[16];
        in.readFully(pixelFormat);
        byte[] name = new byte[in.readInt()];
        in.readFully(name);
        logger.info("remote " + new String(name, "utf-8") + " " + framebufferWidth + "x" + framebufferHeight);
        connection.output.flush();
    }

    /**
     * The reason is a 4-byte length followed by UTF-8 text.
     */
    private static String readReason(DataInputStream in) throws IOException {
        byte[] reason = new byte[in.readInt()];
        in.readFully(reason);
        return new String(reason, "utf-8");
    }

    private void send(final byte[] message) throws IOException {
        try {
            // A write failure closes the whole connection, which stops this writer too.
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        connection.output.write(message);
                        connection.output.flush();
                    } catch (IOException e) {
                        logger.warn("send: " + e.getMessage());
                        connection.close();
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // After stop() the executor rejects new tasks; this reports that as an IOException.
            throw new IOException("the session is closed");
        }
    }

    /**
     * Asks for the pixel format from the next update request on. Only one request is out at a
     * time, so every update after that request comes in the new format.
     */
    public void setPixelFormat(byte[] format) {
        pendingFormat = format;
    }

    /** SetEncodings: CopyRect, RRE and Raw. */
    public void setEncodings() throws IOException {
        // Type 2, one padding byte, a count of 3, then encodings 1 (CopyRect), 2 (RRE) and 0
        // (Raw): 4 + 3 × 4 = 16 bytes.
        send(ByteBuffer.allocate(16).put((byte) 2).put((byte) 0).putShort((short) 3)
                .putInt(1).putInt(2).putInt(0).array());
    }

    /** FramebufferUpdateRequest, after the SetPixelFormat of a format asked for (all of the region then). */
    void requestUpdate(boolean incremental, int x, int y, int width, int height) throws IOException {
        // SetPixelFormat is type 0, 3 padding bytes and the 16 format bytes, 20 in all. Decoding
        // switches at once because the request follows it. A full, non-incremental request then
        // redraws everything in the new format.
        byte[] format = pendingFormat;
        if (format != null) {
            pendingFormat = null;
            send(ByteBuffer.allocate(20).put((byte) 0).put(new byte[3]).put(format).array());
            pixelFormat = format;
            incremental = false;
        }
        send(ByteBuffer.allocate(10).put((byte) 3).put((byte) (incremental ? 1 : 0))
                .putShort((short) x).putShort((short) y).putShort((short) width).putShort((short) height).array());
    }

    /**
     * KeyEvent for an X11 keysym. The remote keeps its own modifier state from the modifier keys'
     * events, so metaState is not sent.
     */
    public void sendKeyEvent(int keysym, int metaState, boolean down) throws IOException {
        // Type 4, down flag, 2 padding bytes and a 4-byte keysym: 8 bytes.
        send(ByteBuffer.allocate(8).put((byte) 4).put((byte) (down ? 1 : 0)).putShort((short) 0)
                .putInt(keysym).array());
    }

    /** PointerEvent at remote coordinates with the pressed buttons' mask (1 the left). */
    public void sendPointerEvent(int x, int y, int buttons) throws IOException {
        // Coordinates go out as 16-bit values, and negatives are raised to 0, so x = −3 is sent as
        // 0.
        send(ByteBuffer.allocate(6).put((byte) 5).put((byte) buttons)
                .putShort((short) Math.max(0, x)).putShort((short) Math.max(0, y)).array());
    }

    /**
     * Queued messages still go out; new sends are rejected.
     */
    void stop() {
        writer.shutdown();
    }

    /**
     * Reads the remote's messages into the layer until the session closes; after each update the
     * layer asks for the next one.
     */
    void processMessages(RemoteCanvasLayer layer) throws IOException {
        DataInputStream in = connection.input;
        while (true) {
            // Server types: 0 FramebufferUpdate, 1 SetColourMapEntries, 2 Bell, 3 ServerCutText.
            int type = in.readUnsignedByte();
            switch (type) {
                case 0:
                    in.readByte();
                    int rects = in.readUnsignedShort();
                    for (int i = 0; i < rects; i++) {
                        readRectangle(in, layer);
                    }
                    // Redraws only when at least one rectangle arrived.
                    if (rects > 0) {
                        layer.view.postInvalidate();
                    }
                    // Asking again only after each update keeps one request out at a time.
                    layer.sendUpdate(false);
                    break;
                case 1:
                    in.readByte();
                    int first = in.readUnsignedShort();
                    int colours = in.readUnsignedShort();
                    // Each channel is 16 bits and its high byte is kept, so 0xffff becomes 0xff.
                    // The index wraps into 0..255.
                    for (int i = first; i < first + colours; i++) {
                        palette[i & 0xff] = 0xff000000 | (in.readUnsignedShort() >> 8) << 16
                                | (in.readUnsignedShort() >> 8) << 8 | in.readUnsignedShort() >> 8;
                    }
                    break;
                case 2:
                    break;
                case 3:
                    // Cut text is skipped: 3 padding bytes, a length, then the text.
                    in.readFully(new byte[3]);
                    in.readFully(new byte[in.readInt()]);
                    break;
                default:
                    throw new IOException("unknown message " + type);
            }
        }
    }

    private void readRectangle(DataInputStream in, RemoteCanvasLayer layer) throws IOException {
        int x = in.readUnsignedShort();
        int y = in.readUnsignedShort();
        int w = in.readUnsignedShort();
        int h = in.readUnsignedShort();
        int encoding = in.readInt();
        switch (encoding) {
            case 0: {
                // Bytes per pixel from bits per pixel; a 16-bit format gives 2.
                int bytes = pixelFormat[0] / 8;
                byte[] data = new byte[w * h * bytes];
                in.readFully(data);
                ensurePixels(layer, w * h);
                for (int i = 0; i < w * h; i++) {
                    layer.pixels[i] = toColor(data, i * bytes);
                }
                layer.copyRegion(x, y, w, h);
                break;
            }
            case 1: {
                int srcX = in.readUnsignedShort();
                int srcY = in.readUnsignedShort();
                // CopyRect copies layer to layer when hitTest accepts both the source's top-left
                // and bottom-right corners.
                if (layer.hitTest(srcX, srcY, 1, 1) && layer.hitTest(srcX + w - 1, srcY + h - 1, 1, 1)) {
                    layer.drawLayer(new Rect(srcX, srcY, srcX + w, srcY + h), new Rect(x, y, x + w, y + h), null);
                } else {
                    // the source is not all in the window: what is, is copied pixel by pixel
                    ensurePixels(layer, w * h);
                    for (int i = 0; i < w * h; i++) {
                        // Row-major: with w = 4, i = 9 reads (srcX + 1, srcY + 2).
                        layer.pixels[i] = layer.pixelAt(srcX + i % w, srcY + i / w);
                    }
                    layer.copyRegion(x, y, w, h);
                }
                break;
            }
            case 2: {
                // RRE gives a subrectangle count and a background pixel, then each subrectangle's
                // pixel and its x, y, w and h relative to the rectangle.
                int subrects = in.readInt();
                int bytes = pixelFormat[0] / 8;
                byte[] pixel = new byte[bytes];
                in.readFully(pixel);
                Paint paint = new Paint();
                paint.setColor(toColor(pixel, 0));
                layer.fillRect(x, y, w, h, paint);
                for (int i = 0; i < subrects; i++) {
                    in.readFully(pixel);
                    paint.setColor(toColor(pixel, 0));
                    // Java evaluates arguments left to right, so x, y, w and h are read in wire
                    // order.
                    layer.fillRect(x + in.readUnsignedShort(), y + in.readUnsignedShort(),
                            in.readUnsignedShort(), in.readUnsignedShort(), paint);
                }
                break;
            }
            default:
                throw new IOException("unknown encoding " + encoding);
        }
    }

    /**
     * The buffer only grows and is reused across rectangles.
     */
    private static void ensurePixels(RemoteCanvasLayer layer, int count) {
        if (layer.pixels == null || layer.pixels.length < count) {
            layer.pixels = new int[count];
        }
    }

    /** The ARGB colour of the pixel at offset of data, in the format being decoded. */
    private int toColor(byte[] data, int offset) {
        int bytes = pixelFormat[0] / 8;
        // Byte 2 is the big-endian flag. The loop always builds value most significant byte first.
        boolean bigEndian = pixelFormat[2] != 0;
        int value = 0;
        for (int i = 0; i < bytes; i++) {
            int b = data[offset + (bigEndian ? i : bytes - 1 - i)] & 0xff;
            value = value << 8 | b;
        }
        // Byte 3 zero means a colour-map format, decoded through the palette.
        if (pixelFormat[3] == 0) {
            return palette[value & 0xff];
        }
        ByteBuffer format = ByteBuffer.wrap(pixelFormat);
        // The maxima sit at bytes 4, 6 and 8 and the shifts at 10 to 12. With C24bitLow, pixel
        // 0x5B gives red 3 → 109, green 3 → 109 and blue 1 → 85.
        return 0xff000000 | channel(value, format.getShort(4), pixelFormat[10]) << 16
                | channel(value, format.getShort(6), pixelFormat[11]) << 8
                | channel(value, format.getShort(8), pixelFormat[12]);
    }

    private static int channel(int value, int max, int shift) {
        // Scales 0..max to 0..255; for example, 31 of max 31 gives 255 and 15 gives 123.
        return ((value >>> shift) & max) * 255 / max;
    }
}
