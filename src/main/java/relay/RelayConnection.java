/*
 * Performs the relay handshake for a remote connection. sendInitPacket writes one header-prefixed
 * packet to the inherited output stream and reads a fixed 26-byte reply. connect runs a fixed
 * series of request and reply exchanges over rawOutput and rawInput, then closes that socket and
 * reopens input and output on a new socket to the relay host and port held in application state.
 * Every packet starts with a 10-byte little-endian header at offsets 0 to 9, and its payload
 * starts at offset 10. connect reassigns the inherited header field to the encoded control system
 * id, so a later sendInitPacket sends that value.
 */
package relay;

import util.ByteUtil;
import util.Checksum;
import util.IntText;

import android.content.Context;

import com.lanravex.android.asdoctor.GApplication;
import com.lanravex.android.remote.RemoteConfig;
import com.lanravex.android.remote.RemoteConnection;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.log4j.Logger;

public class RelayConnection extends RemoteConnection {
    private static final Logger logger = Logger.getLogger(RelayConnection.class);
    private static final String className = RelayConnection.class.getSimpleName();

    /**
     * Typed application reference, used for the redpen version, the remote URL and the relay
     * server host and port.
     */
    private GApplication app;

    // context는 GApplication 이어야 한다.
    public RelayConnection(Context context, RemoteConfig config) throws IOException {
        super(context, config);

        app = (GApplication) context;
    }
	
    /**
     * Fills the header in place: the short 0x101 at 0, at 6 a length of limit minus 10 (the
     * payload size), the command at 8 and a zero at 9. The int at 2 is zeroed before the checksum
     * is computed over the first limit bytes of data. When data is the buffer's own array, the
     * checksum therefore covers the header with that slot still zero. limit must not exceed
     * data.length.
     */
    public static void fillHeader(ByteBuffer buffer, byte[] data, int limit, byte command) {
        
        logger.debug("data:" + data.length + " size:" + limit + " command:" + command);
        
        buffer.putShort(0, (short)0x101);
        buffer.putInt(2, 0);
        buffer.putShort(6, (short)(limit - 10));
        buffer.put(8, command);
        buffer.put(9, (byte)0);
        
        buffer.putInt(2, Checksum.compute(ByteUtil.subArray(data, 0, limit)));
    }

    @Override
    protected void sendInitPacket() throws IOException {
    	ByteBuffer buf = ByteBuffer.allocate(26);
    	buf.order(ByteOrder.LITTLE_ENDIAN);
    	
    	byte[] data;
    	
        // The payload starts after the 10-byte header, so header must fit in 16 bytes or put
        // throws BufferOverflowException. Example: a 16-byte header gives limit 26 and a length
        // field of 16.
        buf.position(10);
        buf.put(header, 0, header.length);
        // 헤더채움
        data = buf.array();
        int limit = buf.position();
        fillHeader(buf, data, limit, (byte)0xF1);
        
        logger.debug("writeRelayKpacketInit Send send hex :" + ByteUtil.toHex(data));
        
        // Only limit bytes are sent, so any unfilled tail of the buffer is not written.
        output.write(data, 0, limit);
        
        data = new byte[26]; 
        // readFully blocks until all 26 bytes arrive and throws EOFException if the stream ends
        // first. The reply is only logged.
        input.readFully(data, 0, data.length);
        
        logger.debug("writeRelayKpacketInit Read send hex :" + ByteUtil.toHex(data));        
    }

    // 접속자인증
    @Override
    protected void connect() throws IOException {
        try {
            logger.debug("Current System Id:" + config.getCurrentSystemId());
            logger.debug("Control System Id:" + config.getControlSystemId());

            ByteBuffer buf = ByteBuffer.allocate(42); 
            buf.order(ByteOrder.LITTLE_ENDIAN);
            
            byte[] data;

            byte[] subData = new byte[16];
            // Ids are uppercased and stripped of hyphens before encodeId, so differences in case
            // and hyphens do not reach the encoder.
            byte[] guid = encodeId(config.getCurrentSystemId().toUpperCase().replaceAll("-", "").getBytes());
            byte[] intBuf = new byte[2];

            byte[] loginTemplate = new byte[]{0x02,0x00,(byte)0x81,(byte)0xE6,(byte)0xD3,(byte)0x2F,(byte)0x82,(byte)0xCB,
                                         0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
            byte[] addr = socket.getLocalAddress().getAddress();

            // 템플릿 뒤에 로컬 포트와 주소를 덮어쓴다
            ByteUtil.copyInto(subData, 0, loginTemplate);
            // The (short) cast keeps the port's low 16 bits, so ports above 32767 keep their bit
            // pattern at offsets 2 and 3.
            ByteUtil.copyInto(subData, 2, ByteUtil.putShort(intBuf, 0, (short)socket.getLocalPort()));
            // An IPv4 address gives 4 bytes at offsets 4 to 7. A 16-byte IPv6 address is cut to
            // its first 12 bytes, so offset 4 plus 12 ends exactly at the end of the 16-byte
            // block.
            ByteUtil.copyInto(subData, 4, (addr.length > 12)? ByteUtil.subArray(addr, 0, 12): addr);

            // The login layout is the header, the encoded current id from 10 and the 16-byte
            // address block from 26, for 42 bytes in all. The length 32 given to writeHeader is 42
            // minus 10.
            buf.position(10);
            buf.put(guid, 0, guid.length);
            buf.position(26);
            buf.put(subData, 0, subData.length);
            // 헤더설정
            writeHeader(buf, (short)0x0101, (short)32, (byte)0x04, (byte)0);
            
            data = buf.array();
            logger.debug("LoginSend guid : " + ByteUtil.toHex(ByteUtil.subArray(data, 10, 16)));
            logger.debug("LoginSend command : " + ByteUtil.getByte(data, 8));
            logger.debug("LoginSend send hex :" + ByteUtil.toHex(data));
            
            rawOutput.write(data, 0, buf.limit());

            // The login reply is kept in full because its bytes 10 to 61 are sent back in the
            // session-open packet.
            byte[] loginData = new byte[62]; 
            this.rawInput.readFully(loginData, 0, loginData.length);
            
            logger.debug("LoginRead receive hex :" + ByteUtil.toHex(loginData));
            logPacket("LoginRead", loginData);

            // sessionWait
            byte[] waitHeader = new byte[10];
			// A 10-byte header and a 4-byte int follow the login reply. They are read so that
			// every later read stays aligned with its own packet, and the int is only logged.
			this.rawInput.readFully(waitHeader, 0, 10);

             byte[] intSession = new byte[4];
			this.rawInput.readFully(intSession, 0, 4);

            logger.debug("sessionWait receive int :" + IntText.toText(ByteUtil.getInt(intSession, 0)));
            
            // The remote session request carries the encoded control id at offset 10. Its length
            // of 16 is 26 minus 10.
            buf = ByteBuffer.allocate(26);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            
            byte[] controlGuid = encodeId(config.getControlSystemId().toUpperCase().replaceAll("-", "").getBytes());
            buf.position(10);
            buf.put(controlGuid, 0, controlGuid.length);
            // 헤더설정
            writeHeader(buf, (short)0x0101, (short)16, (byte)0x05, (byte)0);
            
            data = buf.array();
            
            logger.debug("RemoteSessionSend send hex :" + ByteUtil.toHex(data));
            rawOutput.write(data, 0, buf.limit());

            //RemoteSession
            byte[] sessionData = new byte[62];
            this.rawInput.readFully(sessionData, 0, sessionData.length);
            logger.debug("RemoteSessionRead read hex :" + ByteUtil.toHex(sessionData));
            
            SessionInfo sessionInfo = new SessionInfo();
            // Bytes 10 to 25 of the reply are the remote system id and the int at 26 is the agent
            // socket id. The later packets reuse bytes 10 to 45 and 26 to 45 of this reply.
            sessionInfo.remoteSystemId = ByteUtil.subArray(sessionData, 10, 16);
            sessionInfo.agentSocketId = ByteUtil.getInt(sessionData, 26);
            logger.debug("RemoteSessionRead remote session systemid :" + ByteUtil.toHex(sessionInfo.remoteSystemId));
            logger.debug("RemoteSessionRead remote session agentsocket :" + sessionInfo.agentSocketId);

            logPacket("SessionInfoRead" , sessionData);
            //Session open

            buf = ByteBuffer.allocate(99);
            // The session-open payload is 36 bytes of the session reply plus 52 of the login
            // reply. It ends at offset 98 in a 99-byte buffer, so the declared length 89 (99 minus
            // 10) includes one trailing zero byte.
            buf.order(ByteOrder.LITTLE_ENDIAN);
            
            buf.position(10);
            buf.put(ByteUtil.subArray(sessionData, 10, 36), 0, 36);
            buf.put(ByteUtil.subArray(loginData, 10, 52), 0, 52);
            // 헤더설정
            writeHeader(buf, (short)0x0101, (short)89, (byte)0x06, (byte)0);
            
            data = buf.array();
            
            rawOutput.write(data, 0, buf.limit());
            logger.debug("SessionOpenSend session open send hex :" + ByteUtil.toHex(data));
            
            subData = new byte[47];
            this.rawInput.readFully(subData, 0, subData.length);
            
            logger.debug("SessionOpenRead read hex :" + ByteUtil.toHex(subData));

            // NICKNAME
            buf = ByteBuffer.allocate(50);
            buf.order(ByteOrder.LITTLE_ENDIAN);

            // The nickname payload is the same 36 session bytes plus the four bytes of "test",
            // which fills all 50 bytes. Its length of 40 is 50 minus 10.
            buf.position(10);
            buf.put(ByteUtil.subArray(sessionData, 10, 36), 0, 36);
            buf.put("test".getBytes());
            // 헤더설정
            writeHeader(buf, (short)0x0101, (short)40, (byte)0x0f, (byte)0);

            data = buf.array();

            rawOutput.write(data, 0, buf.limit());
            logger.debug("NICKNAME send hex :" + ByteUtil.toHex(data));

            subData = new byte[50];
            this.rawInput.readFully(subData, 0, subData.length);

            logger.debug("NICKNAME read hex :" + ByteUtil.toHex(subData));
            // Bytes 46 to 49 of the 50-byte reply are decoded as EUC-KR, and the result only goes
            // to the log.
            logger.warn("NICKNAME name :" + new String(ByteUtil.subArray(subData, 46, 4), "euc-kr"));

            // Module Check
            ByteBuffer moduleBuf;
            byte[] bytesToSend;

            // Layout is guid at 10, session bytes at 26, -13 at 46, redpen version at 50, redpen
            // remote URL from 54. A URL over 129 bytes overflows the buffer.
            moduleBuf = ByteBuffer.allocate(183);
            moduleBuf.order(ByteOrder.LITTLE_ENDIAN);

            moduleBuf.position(10);
            moduleBuf.put(guid);
            moduleBuf.put(ByteUtil.subArray(sessionData, 26, 20));
            // The position is set explicitly so the int lands at its fixed offset no matter where
            // the puts before it stopped.
            moduleBuf.position(46);
            moduleBuf.putInt(-13);
            moduleBuf.position(50);
            moduleBuf.putInt(app.getRedpenVersion());

            moduleBuf.position(54);

            // The URL is encoded with the platform default charset, so its byte count, not its
            // character count, is what must stay within the limit.
            moduleBuf.put(app.getRedpenRemoteUrl().getBytes());

            writeHeader(moduleBuf, (short)0x101,(short)173,(byte)0x0b, (byte)0);

            bytesToSend = moduleBuf.array();

            logger.debug("ModuleCheckSend send hex :" + ByteUtil.toHex(bytesToSend));

            // Unlike the other sends, the whole array is written, including zeros after the URL.
            rawOutput.write(bytesToSend, 0, bytesToSend.length);
            logPacket("ModuleCheckSend" , bytesToSend);

            // The module check and module execute replies are both read as 47 bytes and only
            // logged.
            subData = new byte[47];
            this.rawInput.readFully(subData, 0, subData.length);

            logger.debug("ModuleCheckRead read hex :" + ByteUtil.toHex(subData));
            logPacket("ModuleCheckRead" , subData);

            moduleBuf = ByteBuffer.allocate(159);
            moduleBuf.order(ByteOrder.LITTLE_ENDIAN);

            // This reassigns the inherited header field, which sendInitPacket sends, to the
            // encoded control id.
            header = encodeId(config.getControlSystemId().toUpperCase().replaceAll("-","").getBytes());

            moduleBuf.position(10);
            moduleBuf.put(guid);
            moduleBuf.put(ByteUtil.subArray(sessionData, 26, 20));
            moduleBuf.put(header);
            moduleBuf.putInt(0);
            moduleBuf.putInt(-13);
            moduleBuf.putInt(2);
            // With 16-byte ids, the layout is guid at 10, session bytes at 26, control id at 46,
            // ints at 62, 66 and 70, and the host from 74. The host then has 80 bytes before the
            // port at 154. The port overwrites the end of a longer host, and a host over 85 bytes
            // overflows the 159-byte buffer.
            moduleBuf.put(app.getState().getRelayServerHost().getBytes());

            moduleBuf.position(154);
            moduleBuf.putInt(app.getState().getRelayServerPort());
            logger.debug("ModuleExecute Relay INFO host:" + app.getState().getRelayServerHost() + " port:" + app.getState().getRelayServerPort());

            // The length 149 is 159 minus 10.
            writeHeader(moduleBuf, (short)0x101,(short)149,(byte)0x0c, (byte)0);

            data = moduleBuf.array();

            logger.debug("ModuleExecuteSend send hex :" + ByteUtil.toHex(data));

            rawOutput.write(data, 0, moduleBuf.limit());
            logPacket("ModuleExecuteSend" , data);

            subData = new byte[47];
            this.rawInput.readFully(subData, 0, subData.length);

            logger.debug("ModuleExecuteRead read hex :" + ByteUtil.toHex(subData));
            logPacket("ModuleExecuteRead" , subData);
        } catch (Exception e) {
            logger.error(e.getMessage());
            e.printStackTrace();
            // Non-IO failures are wrapped, with the original as the cause, so callers only ever
            // see IOException.
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException(e);
        } finally {
            // The handshake streams and socket are closed on success and failure alike. On failure
            // the exception then leaves the method, so the relay socket below is opened only after
            // a full handshake.
            if (this.rawOutput != null) {
                this.rawOutput.close();
            }

            if (rawInput != null) {
                rawInput.close();
            }

            if (this.socket != null) {
                this.socket.close();
            }
        }

        logger.debug("relay connect host:" + app.getState().getRelayServerHost() + " port:" + app.getState().getRelayServerPort());
        // The host and port are the same application-state values sent in the module execute
        // packet.
        relaySocket = new Socket(app.getState().getRelayServerHost(), app.getState().getRelayServerPort());
        // These replace the inherited input and output streams that sendInitPacket uses, with a 16
        // KB read buffer.
        input = new DataInputStream(new BufferedInputStream(relaySocket.getInputStream(), 16384));
        output = new DataOutputStream(relaySocket.getOutputStream());

        connected = false;
        delay = 5L;
        tryCount = 0L;
    }
}
