/*
 * Runs CommProtocol end to end against PosStandIn over a loopback TCP socket, with SocketLink
 * adapting the socket to IProtoComm. The test sends a 250-byte request and reads back the echo
 * that PosStandIn builds from it. It then tries a request longer than the packSize the POS
 * announced and expects the library to refuse it. Last, it sends a cancel and waits for PosStandIn
 * to report that it saw it.
 */
package pax.comm.protocol.example;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import pax.comm.protocol.api.ByteUtils;
import pax.comm.protocol.api.CommProtocol;
import pax.comm.protocol.api.Debug;
import pax.comm.protocol.exception.EcrProtocolException;
import pax.comm.protocol.icomm.IProtoComm;
import pos.PosStandIn;

/**
 * The caller's part, played against the POS stand-in from stubs/: its own link over a socket, then
 * a request and its response, a request the library refuses, and a cancel.
 * Run with: mvn -B test -Dtest=EcrExample
 */
@RunWith(RobolectricTestRunner.class)
public class EcrExample {

    /** The caller's link to the POS: a TCP socket. */
    static class SocketLink implements IProtoComm {
        private final Socket socket;

        SocketLink(Socket socket) throws IOException {
            this.socket = socket;
            // Each read blocks for at most 3 seconds, so recv hands back a short array instead of
            // hanging when the POS sends less than was asked.
            socket.setSoTimeout(3000);
        }

        @Override
        public boolean isConnected() {
            // Socket.isConnected stays true after the socket is closed, so isClosed is checked as
            // well.
            return socket.isConnected() && !socket.isClosed();
        }

        @Override
        public void send(byte[] data) throws EcrProtocolException {
            try {
                socket.getOutputStream().write(data);
                socket.getOutputStream().flush();
            } catch (IOException e) {
                // Any write failure becomes ERR_PROTO_SEND, the code CommProtocolCancelTest
                // expects after failed sends.
                throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_SEND);
            }
        }

        /** Exactly length bytes, or what came before the read timeout. */
        @Override
        public byte[] recv(int length) throws EcrProtocolException {
            byte[] data = new byte[length];
            int got = 0;
            try {
                InputStream in = socket.getInputStream();
                while (got < length) {
                    // A read may return fewer bytes than asked, so the loop continues until length
                    // bytes are in; a result of -1 means the POS closed the stream.
                    int n = in.read(data, got, length - got);
                    if (n < 0) {
                        break;
                    }
                    got += n;
                }
            } catch (SocketTimeoutException e) {
                // what came before the timeout is returned
            } catch (IOException e) {
                throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_RECV);
            }
            // Trimmed to the bytes that arrived: if 10 are asked and 4 come before the timeout, a
            // 4-byte array is returned.
            return Arrays.copyOf(data, got);
        }

        /** Drops what waits unread. */
        @Override
        public void reset() {
            try {
                InputStream in = socket.getInputStream();
                // Drops only what available() reports as readable without blocking; bytes still in
                // transit stay.
                in.skip(in.available());
            } catch (IOException e) {
                // nothing to drop
            }
        }
    }

    @Test
    public void run() throws Exception {
        // Sends the Log calls that Robolectric captures to standard output, so the library's Debug
        // lines appear next to the ECR and POS lines.
        ShadowLog.stream = System.out;
        // The POS answers each sync with packSize 1024 and frameSize 100.
        PosStandIn pos = new PosStandIn(1024, 100);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), pos.getPort())) {
            CommProtocol protocol = new CommProtocol(new SocketLink(socket));
            // As DebugTest shows, DEBUG_LEVEL_I lets through only Debug.i lines.
            Debug.setDebugLevel(Debug.EDebugLevel.DEBUG_LEVEL_I);

            // Bytes 0 to 249 go out after a sync, in frames of 100, 100 and 50 bytes.
            byte[] request = new byte[250];
            for (int i = 0; i < request.length; i++) {
                request[i] = (byte) i;
            }
            protocol.send(request);
            // PosStandIn echoes the whole request in frames of its own frameSize, so the next line
            // should print true.
            byte[] response = protocol.recv();
            System.out.println("ECR: response of " + response.length + " bytes: " + ByteUtils.toHexString(response));
            System.out.println("ECR: response equals the request: " + Arrays.equals(request, response));

            try {
                // 2000 is more than the packSize of 1024, so the POS receives no data frame for
                // this request.
                protocol.send(new byte[2000]);
            } catch (EcrProtocolException e) {
                System.out.println("ECR: 2000-byte request refused, code " + e.getExceptionCode());
            }

            // The cancel frame carries pack number 4; PosStandIn releases its latch on it, and
            // awaitCancel returns false if the latch is still held after 3000 ms.
            protocol.sendCancelPack();
            System.out.println("ECR: the POS saw the cancel: " + pos.awaitCancel(3000));
        }
    }
}
