package com.lanravex.android.remote;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

import util.ByteUtil;
import util.Checksum;

/**
 * A remote session. It is opened on the agent server of the host's state; a subclass's connect()
 * runs the handshake there and opens input and output on the session's own socket, and
 * sendInitPacket() joins the session. Then the remote screen's protocol (RFB 3.8) runs on input
 * and output through the client.
 */
public abstract class RemoteConnection {
    private static final Logger logger = Logger.getLogger(RemoteConnection.class);

    /** How many times open() polls for the remote's greeting, delay ms apart. */
    static final long MAX_TRIES = 6000;

    protected final RemoteConfig config;

    protected Socket socket;
    protected DataInputStream rawInput;
    protected OutputStream rawOutput;

    protected Socket relaySocket;
    protected DataInputStream input;
    protected DataOutputStream output;

    /** The encoded id that sendInitPacket() joins the session with. */
    protected byte[] header;

    protected boolean connected;
    protected long delay;
    protected long tryCount;

    public final RfbClient client = new RfbClient(this);

    public RemoteConnection(Context context, RemoteConfig config) throws IOException {
        this.config = config;

        RemoteHost.RemoteState state = ((RemoteHost) context.getApplicationContext()).getState();
        socket = new Socket();
        socket.connect(new InetSocketAddress(state.getAgentServerHost(), state.getAgentServerPort()), 30000);
        socket.setSoTimeout(30000);
        rawInput = new DataInputStream(socket.getInputStream());
        rawOutput = socket.getOutputStream();
    }

    protected abstract void connect() throws IOException;

    protected abstract void sendInitPacket() throws IOException;

    /**
     * Runs the session's handshake, joins it, waits until the remote's greeting comes through
     * (tryCount polls, delay ms apart) and runs the RFB handshake.
     */
    public void open() throws IOException {
        connect();
        sendInitPacket();
        while (!connected) {
            if (input.available() > 0) {
                client.handshake();
                connected = true;
            } else if (++tryCount > MAX_TRIES) {
                throw new IOException("no answer through the relay");
            } else {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
    }

    public void close() {
        client.stop();
        try {
            if (relaySocket != null) {
                relaySocket.close();
            }
            socket.close();
        } catch (IOException e) {
            logger.warn("close: " + e.getMessage());
        }
    }

    /** 32 hex digits (as ASCII bytes) to the 16 bytes that they spell. */
    protected byte[] encodeId(byte[] hexDigits) {
        byte[] id = new byte[16];
        for (int i = 0; i < id.length; i++) {
            id[i] = (byte) Integer.parseInt(new String(hexDigits, i * 2, 2), 16);
        }
        return id;
    }

    /**
     * Fills the 10-byte header of the packet in buffer (version, checksum, length, command, flag);
     * the checksum covers the buffer up to its limit with the checksum field zeroed.
     */
    protected void writeHeader(ByteBuffer buffer, short version, short length, byte command, byte flag) {
        buffer.putShort(0, version);
        buffer.putInt(2, 0);
        buffer.putShort(6, length);
        buffer.put(8, command);
        buffer.put(9, flag);
        buffer.putInt(2, Checksum.compute(ByteUtil.subArray(buffer.array(), 0, buffer.limit())));
    }

    protected void logPacket(String name, byte[] data) {
        if (logger.isDebugEnabled()) {
            logger.debug(name + " (" + data.length + " bytes) command:" + data[8] + " " + ByteUtil.toHex(data));
        }
    }
}
