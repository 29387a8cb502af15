package pos;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in for the POS device, not the device: a plain loopback TCP server that speaks the POS
 * side of the frame format CommProtocol documents, so that the example can run the library the
 * way a caller does. It serves one connection on its own thread. It answers a sync with its
 * packSize and frameSize, ACKs good data frames and NAKs bad ones, answers each whole request
 * pack with the same bytes (an echo) cut into frames of its frameSize, and notes a cancel.
 */
public class PosStandIn implements Runnable {
    private static final int STX = 0x02;
    private static final int MSG_TYPE = 0x01;
    private static final int ACK = 0x06;
    private static final int NAK = 0x15;
    private static final int ETB = 0x17;
    private static final int ETX_END = 0x03;
    private static final int CONFIRM_WAIT_MS = 3000;

    /** One frame as it came in; valid when its STX, msgType, LRC and end byte check out. */
    private static class Frame {
        int packNo;
        int frameNo;
        byte[] body;
        int end;
        boolean valid;
    }

    private final int packSize;
    private final int frameSize;
    private final ServerSocket server;
    private final CountDownLatch cancelSeen = new CountDownLatch(1);
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;

    public PosStandIn(int packSize, int frameSize) throws IOException {
        this.packSize = packSize;
        this.frameSize = frameSize;
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "pos-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Waits until a cancel frame has arrived; false if none came in time. */
    public boolean awaitCancel(long millis) throws InterruptedException {
        return cancelSeen.await(millis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void run() {
        try (ServerSocket listening = server; Socket accepted = server.accept()) {
            socket = accepted;
            in = new DataInputStream(accepted.getInputStream());
            out = accepted.getOutputStream();
            log("ECR connected");
            serve();
        } catch (EOFException e) {
            log("ECR closed the connection");
        } catch (IOException e) {
            log("link failed: " + e);
        }
    }

    private void serve() throws IOException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        while (true) {
            Frame frame = readFrame();
            if (frame.packNo == 1) {
                log("sync, answering ACK, packSize " + packSize + ", frameSize " + frameSize);
                request.reset();
                send(confirm(frame.frameNo, ACK));
                send(frame(1, 1, join(toBytes(packSize), toBytes(frameSize)), ETX_END));
            } else if (frame.packNo == 4) {
                log("cancel received");
                cancelSeen.countDown();
            } else if (frame.packNo < 1000) {
                log("control frame of pack " + frame.packNo + " ignored");
            } else if (!frame.valid) {
                log("bad data frame " + frame.frameNo + ", NAK");
                send(confirm(frame.frameNo, NAK));
            } else {
                log("data frame " + frame.frameNo + " of pack " + frame.packNo + ", " + frame.body.length + " bytes, ACK");
                send(confirm(frame.frameNo, ACK));
                request.write(frame.body);
                if (frame.end == ETX_END) {
                    log("request pack of " + request.size() + " bytes complete, echoing it");
                    respond(request.toByteArray());
                    request.reset();
                }
            }
        }
    }

    /** Sends the response pack frame by frame, each awaiting its ACK; gives up after three tries. */
    private void respond(byte[] data) throws IOException {
        int frames = Math.max(1, (data.length + frameSize - 1) / frameSize);
        for (int frameNo = 1; frameNo <= frames; frameNo++) {
            int from = (frameNo - 1) * frameSize;
            byte[] body = Arrays.copyOfRange(data, from, Math.min(data.length, from + frameSize));
            byte[] frame = frame(1000, frameNo, body, frameNo == frames ? ETX_END : ETB);
            if (!sendAwaitingAck(frame, frameNo)) {
                log("no ACK for response frame " + frameNo + " in three tries, giving up");
                return;
            }
        }
        log("response pack sent");
    }

    private boolean sendAwaitingAck(byte[] frame, int frameNo) throws IOException {
        for (int tries = 1; tries <= 3; tries++) {
            log("response frame " + frameNo + (tries > 1 ? ", try " + tries : ""));
            send(frame);
            socket.setSoTimeout(CONFIRM_WAIT_MS);
            try {
                Frame reply = readFrame();
                if (reply.valid && reply.packNo == 0 && reply.frameNo == frameNo
                        && reply.body.length == 1 && reply.body[0] == ACK) {
                    log("ACK for response frame " + frameNo);
                    return true;
                }
                log("NAK or wrong confirm for response frame " + frameNo);
            } catch (SocketTimeoutException e) {
                log("no confirm for response frame " + frameNo);
            } finally {
                socket.setSoTimeout(0);
            }
        }
        return false;
    }

    private Frame readFrame() throws IOException {
        byte[] head = read(8);
        Frame frame = new Frame();
        frame.packNo = ((head[2] & 0xFF) << 8) | (head[3] & 0xFF);
        frame.frameNo = ((head[4] & 0xFF) << 8) | (head[5] & 0xFF);
        frame.body = read(((head[6] & 0xFF) << 8) | (head[7] & 0xFF));
        byte[] tail = read(2);
        frame.end = tail[1];
        frame.valid = head[0] == STX && head[1] == MSG_TYPE && (frame.end == ETB || frame.end == ETX_END)
                && lrc(join(head, frame.body)) == tail[0];
        return frame;
    }

    private byte[] read(int length) throws IOException {
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    private void send(byte[] frame) throws IOException {
        out.write(frame);
        out.flush();
    }

    private static byte[] confirm(int frameNo, int code) {
        return frame(0, frameNo, new byte[] { (byte) code }, ETX_END);
    }

    /** Head (STX, msgType, pack and frame number, body length, each two bytes big-endian), body, LRC, end byte. */
    private static byte[] frame(int packNo, int frameNo, byte[] body, int end) {
        byte[] head = { STX, MSG_TYPE, (byte) (packNo >> 8), (byte) packNo, (byte) (frameNo >> 8), (byte) frameNo,
                (byte) (body.length >> 8), (byte) body.length };
        byte[] headAndBody = join(head, body);
        return join(headAndBody, new byte[] { lrc(headAndBody), (byte) end });
    }

    private static byte lrc(byte[] data) {
        byte lrc = 0;
        for (byte b : data) {
            lrc ^= b;
        }
        return lrc;
    }

    private static byte[] toBytes(int value) {
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }

    private static byte[] join(byte[] first, byte[] second) {
        byte[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    private static void log(String line) {
        System.out.println("POS: " + line);
    }
}
