/*
 * Stand-in for the agent server, the relay server and the remote PC behind them, which can't be
 * had here. On the agent port it answers the packets of relay.RelayConnection.connect() (checking
 * each header's version, length and CRC-32; the login reply comes in two pieces, as a network can
 * give it) and opens a session for the control system id once the session-open packet names the
 * socket that it was given; on the relay port it pairs the 0xF1 init packet with that session,
 * then serves RFB 3.8 without authentication from a framebuffer of its own: raw, copy and solid
 * (RRE) rectangles (an incremental request is answered within 100 ms, empty when nothing changed),
 * any pixel format that the client sets (with a 256-colour map for colour-map formats). It prints
 * each key and pointer event and paints a mark where a click lands.
 *
 * Run from the project's root: java stubs/RelayStub.java [agent port] [relay port]
 * (defaults 7001 and 7002; 0 takes a free port). The login's agent and relay hosts are 127.0.0.1.
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class RelayStub {

    static final int WIDTH = 1600;
    static final int HEIGHT = 1200;
    static final int BANNER = 60;
    static final int TILE = 160;
    static final int MARK = 10;
    static final int MARK_COLOR = 0xFFFF00;

    final ServerSocket agent;
    final ServerSocket relay;
    /** What it printed: each key and pointer event among them. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Integer> sessions = new HashMap<>();
    private int nextSocketId = 100;
    /** The remote screen, 0xRRGGBB. */
    final int[] screen = new int[WIDTH * HEIGHT];

    RelayStub(int agentPort, int relayPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        agent = new ServerSocket(agentPort, 10, loopback);
        relay = new ServerSocket(relayPort, 10, loopback);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                screen[y * WIDTH + x] = picture(x, y);
            }
        }
    }

    /** A dark banner over tiles of a hue ramp that darkens downwards. */
    static int picture(int x, int y) {
        if (y < BANNER) {
            return 0x1E3A5F;
        }
        float hue = (x % TILE) * 6f / TILE;
        float level = 1f - (y - BANNER) * 0.8f / (HEIGHT - BANNER);
        int sector = (int) hue;
        float f = hue - sector;
        float[] rgb = switch (sector) {
            case 0 -> new float[]{1, f, 0};
            case 1 -> new float[]{1 - f, 1, 0};
            case 2 -> new float[]{0, 1, f};
            case 3 -> new float[]{0, 1 - f, 1};
            case 4 -> new float[]{f, 0, 1};
            default -> new float[]{1, 0, 1 - f};
        };
        return (int) (rgb[0] * level * 255) << 16 | (int) (rgb[1] * level * 255) << 8 | (int) (rgb[2] * level * 255);
    }

    public static RelayStub start(int agentPort, int relayPort) throws IOException {
        RelayStub stub = new RelayStub(agentPort, relayPort);
        stub.accept(stub.agent, true);
        stub.accept(stub.relay, false);
        System.out.println("RelayStub agent port " + stub.agentPort() + ", relay port " + stub.relayPort());
        return stub;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 7001, args.length > 1 ? Integer.parseInt(args[1]) : 7002);
    }

    public int agentPort() {
        return agent.getLocalPort();
    }

    public int relayPort() {
        return relay.getLocalPort();
    }

    public void stop() throws IOException {
        agent.close();
        relay.close();
    }

    void print(String event) {
        System.out.println("RelayStub " + event);
        events.add(event);
    }

    private void accept(ServerSocket server, boolean isAgent) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try (socket) {
                            if (isAgent) {
                                serveAgent(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
                            } else {
                                serveRelay(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
                            }
                        } catch (IOException e) {
                            print("connection ended: " + e.getMessage());
                        }
                    }).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    // ---- the agent and relay packets: 10-byte header, little-endian ----

    /** Reads one packet, checks version, length and checksum, and that it is the command expected. */
    static ByteBuffer readPacket(DataInputStream in, int command, int size) throws IOException {
        byte[] data = new byte[size];
        in.readFully(data, 0, 10);
        ByteBuffer packet = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (packet.getShort(0) != 0x101 || packet.getShort(6) != size - 10 || (packet.get(8) & 0xff) != command) {
            throw new IOException(String.format("bad header: version %x length %d command %x", packet.getShort(0), packet.getShort(6), packet.get(8)));
        }
        in.readFully(data, 10, size - 10);
        int checksum = packet.getInt(2);
        packet.putInt(2, 0);
        CRC32 crc = new CRC32();
        crc.update(data);
        if ((int) crc.getValue() != checksum) {
            throw new IOException("bad checksum for command " + command);
        }
        return packet;
    }

    static byte[] packet(int command, int size, byte[] body) {
        ByteBuffer packet = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        packet.position(10);
        packet.put(body, 0, Math.min(body.length, size - 10));
        packet.putShort(0, (short) 0x101).putShort(6, (short) (size - 10)).put(8, (byte) command);
        CRC32 crc = new CRC32();
        crc.update(packet.array());
        packet.putInt(2, (int) crc.getValue());
        return packet.array();
    }

    /** Writes a reply in two pieces a pause apart, as a network can deliver it. */
    static void writeInTwo(DataOutputStream out, byte[] data) throws IOException {
        out.write(data, 0, data.length / 2);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        out.write(data, data.length / 2, data.length - data.length / 2);
    }

    static String hex(ByteBuffer packet, int offset, int length) {
        byte[] bytes = new byte[length];
        packet.get(offset, bytes);
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    static String text(ByteBuffer packet, int offset, int length) {
        byte[] bytes = new byte[length];
        packet.get(offset, bytes);
        return new String(bytes, Charset.forName("utf-8")).trim();
    }

    void serveAgent(DataInputStream in, DataOutputStream out) throws IOException {
        ByteBuffer login = readPacket(in, 0x04, 42);
        print("login system " + hex(login, 10, 16) + " from port " + (login.getShort(28) & 0xffff));
        writeInTwo(out, packet(0x04, 62, Arrays.copyOfRange(login.array(), 10, 42)));
        out.write(packet(0x14, 10, new byte[0]));
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array());

        ByteBuffer request = readPacket(in, 0x05, 26);
        String control = hex(request, 10, 16);
        int socketId;
        synchronized (sessions) {
            socketId = nextSocketId++;
        }
        print("session for " + control + " socket " + socketId);
        ByteBuffer reply = ByteBuffer.allocate(52).order(ByteOrder.LITTLE_ENDIAN);
        reply.put(request.array(), 10, 16).putInt(socketId);
        out.write(packet(0x05, 62, reply.array()));

        ByteBuffer open = readPacket(in, 0x06, 99);
        print("session open socket " + open.getInt(26));
        if (open.getInt(26) != socketId) {
            throw new IOException("no session with socket " + open.getInt(26));
        }
        synchronized (sessions) {
            sessions.put(control, socketId);
        }
        out.write(packet(0x06, 47, new byte[0]));

        ByteBuffer nickname = readPacket(in, 0x0f, 50);
        print("nickname " + text(nickname, 46, 4));
        byte[] name = new byte[40];
        System.arraycopy("원격".getBytes("euc-kr"), 0, name, 36, 4);
        out.write(packet(0x0f, 50, name));

        ByteBuffer check = readPacket(in, 0x0b, 183);
        print("module check timeout " + check.getInt(50) + " device " + text(check, 54, 129));
        out.write(packet(0x0b, 47, new byte[0]));

        ByteBuffer execute = readPacket(in, 0x0c, 159);
        print("module execute control " + hex(execute, 46, 16) + " relay " + text(execute, 74, 80) + ":" + execute.getInt(154));
        out.write(packet(0x0c, 47, new byte[0]));
    }

    // ---- the relay and the remote screen (RFB 3.8) ----

    /** The pixel format that the client asked for, and the writer of pixels in it. */
    static class Format {
        int bitsPerPixel = 32;
        boolean bigEndian;
        boolean trueColour = true;
        int redMax = 255, greenMax = 255, blueMax = 255, redShift = 16, greenShift = 8, blueShift = 0;

        void write(ByteBuffer out, int rgb) {
            int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
            int value = trueColour
                    ? (r * redMax + 127) / 255 << redShift | (g * greenMax + 127) / 255 << greenShift | (b * blueMax + 127) / 255 << blueShift
                    : (r * 5 + 127) / 255 * 36 + (g * 5 + 127) / 255 * 6 + (b * 5 + 127) / 255;
            int bytes = bitsPerPixel / 8;
            for (int i = 0; i < bytes; i++) {
                out.put((byte) (value >> 8 * (bigEndian ? bytes - 1 - i : i)));
            }
        }
    }

    void serveRelay(DataInputStream in, DataOutputStream out) throws IOException {
        ByteBuffer init = readPacket(in, 0xF1, 26);
        String control = hex(init, 10, 16);
        synchronized (sessions) {
            if (!sessions.containsKey(control)) {
                print("no session for " + control);
                return;
            }
        }
        print("relay joined " + control);
        out.write(packet(0xF1, 26, Arrays.copyOfRange(init.array(), 10, 26)));

        out.write("RFB 003.008\n".getBytes("us-ascii"));
        byte[] version = new byte[12];
        in.readFully(version);
        out.write(new byte[]{1, 1});
        if (in.readUnsignedByte() != 1) {
            throw new IOException("security type not None");
        }
        out.writeInt(0);
        in.readUnsignedByte();
        byte[] name = "Remote PC".getBytes("utf-8");
        out.writeShort(WIDTH);
        out.writeShort(HEIGHT);
        out.write(new byte[]{32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0});
        out.writeInt(name.length);
        out.write(name);
        out.flush();

        Format format = new Format();
        int buttons = 0;
        List<int[]> changes = new ArrayList<>();
        while (true) {
            int type = in.readUnsignedByte();
            switch (type) {
                case 0 -> {
                    in.readFully(new byte[3]);
                    format = new Format();
                    format.bitsPerPixel = in.readUnsignedByte();
                    in.readUnsignedByte();
                    format.bigEndian = in.readUnsignedByte() != 0;
                    format.trueColour = in.readUnsignedByte() != 0;
                    format.redMax = in.readUnsignedShort();
                    format.greenMax = in.readUnsignedShort();
                    format.blueMax = in.readUnsignedShort();
                    format.redShift = in.readUnsignedByte();
                    format.greenShift = in.readUnsignedByte();
                    format.blueShift = in.readUnsignedByte();
                    in.readFully(new byte[3]);
                    print("pixel format " + format.bitsPerPixel + " bits " + (format.trueColour
                            ? "true colour " + format.redMax + "/" + format.greenMax + "/" + format.blueMax : "colour map"));
                    if (!format.trueColour) {
                        sendColourMap(out);
                    }
                }
                case 2 -> {
                    in.readUnsignedByte();
                    int count = in.readUnsignedShort();
                    List<Integer> encodings = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        encodings.add(in.readInt());
                    }
                    // The client's encodings are only printed. sendUpdate sends RRE and CopyRect
                    // whatever the client listed, but the RFB protocol lets a server use only the
                    // encodings the client named, plus raw.
                    print("encodings " + encodings);
                }
                case 3 -> {
                    boolean incremental = in.readUnsignedByte() != 0;
                    int[] region = {in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedShort()};
                    if (!incremental) {
                        sendUpdate(out, format, List.of(region));
                    } else {
                        // what changed (the marks), at most 100 ms after the request; maybe nothing
                        if (changes.isEmpty()) {
                            pause(100);
                        }
                        sendUpdate(out, format, changes);
                        changes.clear();
                    }
                }
                case 4 -> {
                    boolean down = in.readUnsignedByte() != 0;
                    in.readUnsignedShort();
                    int keysym = in.readInt();
                    int c = keysym >= 0x01000000 ? keysym & 0xffffff : keysym;
                    print(String.format("key %s 0x%x %s", down ? "down" : "up", keysym,
                            c < 0xff00 ? "'" + new String(Character.toChars(c)) + "'" : ""));
                }
                case 5 -> {
                    int mask = in.readUnsignedByte();
                    int x = in.readUnsignedShort();
                    int y = in.readUnsignedShort();
                    print("pointer " + x + "," + y + " buttons " + mask);
                    if ((mask & 1) != 0 && (buttons & 1) == 0) {
                        int[] mark = paintMark(x, y);
                        print("click at " + x + "," + y);
                        changes.add(mark);
                    }
                    buttons = mask;
                }
                case 6 -> {
                    in.readFully(new byte[3]);
                    in.readFully(new byte[in.readInt()]);
                }
                default -> throw new IOException("unknown message " + type);
            }
        }
    }

    static void pause(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    synchronized int[] paintMark(int x, int y) {
        int left = Math.max(0, Math.min(WIDTH - MARK, x - MARK / 2));
        int top = Math.max(0, Math.min(HEIGHT - MARK, y - MARK / 2));
        for (int j = top; j < top + MARK; j++) {
            for (int i = left; i < left + MARK; i++) {
                screen[j * WIDTH + i] = MARK_COLOR;
            }
        }
        return new int[]{left, top, MARK, MARK};
    }

    static void sendColourMap(DataOutputStream out) throws IOException {
        ByteBuffer message = ByteBuffer.allocate(6 + 256 * 6);
        message.put((byte) 1).put((byte) 0).putShort((short) 0).putShort((short) 256);
        for (int i = 0; i < 256; i++) {
            int r = i < 216 ? i / 36 * 51 : (i - 216) * 6;
            int g = i < 216 ? i / 6 % 6 * 51 : (i - 216) * 6;
            int b = i < 216 ? i % 6 * 51 : (i - 216) * 6;
            message.putShort((short) (r * 257)).putShort((short) (g * 257)).putShort((short) (b * 257));
        }
        out.write(message.array());
        out.flush();
    }

    /** One FramebufferUpdate of the regions: solid parts as RRE, repeated tiles as CopyRect, the rest raw. */
    synchronized void sendUpdate(DataOutputStream out, Format format, List<int[]> regions) throws IOException {
        List<ByteBuffer> rects = new ArrayList<>();
        for (int[] region : regions) {
            int x = region[0], y = region[1];
            int w = Math.min(region[2], WIDTH - x), h = Math.min(region[3], HEIGHT - y);
            if (w <= 0 || h <= 0) {
                continue;
            }
            if (y < BANNER) {
                int bannerHeight = Math.min(h, BANNER - y);
                rects.add(encode(format, x, y, w, bannerHeight));
                y += bannerHeight;
                h -= bannerHeight;
            }
            if (h <= 0) {
                continue;
            }
            int first = -1;
            for (int left = x; left < x + w; ) {
                int right = Math.min(x + w, (left / TILE + 1) * TILE);
                if (right - left == TILE && first >= 0 && sameColumns(first, left, y, h)) {
                    rects.add(header(left, y, TILE, h, 1, 4).putShort((short) first).putShort((short) y));
                } else {
                    if (right - left == TILE && first < 0) {
                        first = left;
                    }
                    rects.add(encode(format, left, y, right - left, h));
                }
                left = right;
            }
        }
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(rects.size());
        for (ByteBuffer rect : rects) {
            out.write(rect.array(), 0, rect.position());
        }
        out.flush();
    }

    private boolean sameColumns(int a, int b, int y, int h) {
        for (int j = y; j < y + h; j++) {
            for (int i = 0; i < TILE; i++) {
                if (screen[j * WIDTH + a + i] != screen[j * WIDTH + b + i]) {
                    return false;
                }
            }
        }
        return true;
    }

    private static ByteBuffer header(int x, int y, int w, int h, int encoding, int payload) {
        ByteBuffer rect = ByteBuffer.allocate(12 + payload);
        return rect.putShort((short) x).putShort((short) y).putShort((short) w).putShort((short) h).putInt(encoding);
    }

    /** A solid rectangle as RRE without subrectangles, any other as raw. */
    private ByteBuffer encode(Format format, int x, int y, int w, int h) {
        int colour = screen[y * WIDTH + x];
        boolean solid = true;
        for (int j = y; j < y + h && solid; j++) {
            for (int i = x; i < x + w && solid; i++) {
                solid = screen[j * WIDTH + i] == colour;
            }
        }
        if (solid) {
            ByteBuffer rect = header(x, y, w, h, 2, 8).putInt(0);
            format.write(rect, colour);
            return rect;
        }
        ByteBuffer rect = header(x, y, w, h, 0, w * h * format.bitsPerPixel / 8);
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                format.write(rect, screen[j * WIDTH + i]);
            }
        }
        return rect;
    }
}
