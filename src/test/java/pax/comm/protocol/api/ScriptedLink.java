package pax.comm.protocol.api;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import pax.comm.protocol.exception.EcrProtocolException;
import pax.comm.protocol.icomm.IProtoComm;

/**
 * The tests' own link to a scripted POS. It keeps every frame CommProtocol sends, and queues the
 * peer's next reply when send() is called, so the reset() that comes before each send does not
 * drop it.
 */
class ScriptedLink implements IProtoComm {
    static final int ACK = 0x06;
    static final int NAK = 0x15;
    static final int ETB = 0x17;
    static final int ETX_END = 0x03;

    boolean connected = true;
    int failingSends = 0;
    final List<byte[]> sent = new ArrayList<>();
    private final Deque<byte[]> replies = new ArrayDeque<>();
    /**
     * pending holds bytes the peer has sent, and readPos marks how far recv() has read them.
     */
    private byte[] pending = new byte[0];
    private int readPos = 0;

    /** Adds the peer's answer to the next send that has none yet; no frames means no answer. */
    void reply(byte[]... frames) {
        // Each call fills one future send. An empty call still uses up that send, which then gets
        // no answer.
        replies.add(join(frames));
    }

    /** Puts bytes in the input at once, as if the peer had sent them unasked. */
    void queue(byte[]... frames) {
        // Unread bytes are kept ahead of the new frames so input order is preserved.
        byte[] rest = Arrays.copyOfRange(pending, readPos, pending.length);
        pending = join(rest, join(frames));
        readPos = 0;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void send(byte[] data) throws EcrProtocolException {
        // A failing send neither records the frame nor releases a reply.
        if (failingSends > 0) {
            failingSends--;
            throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_SEND);
        }
        sent.add(data);
        if (!replies.isEmpty()) {
            // The reply is queued after reset() has run, so it survives until the next recv().
            queue(replies.poll());
        }
    }

    @Override
    public byte[] recv(int length) {
        // This never blocks. When input runs out it returns fewer bytes, as a read timeout would.
        int n = Math.min(length, pending.length - readPos);
        byte[] data = Arrays.copyOfRange(pending, readPos, readPos + n);
        readPos += n;
        return data;
    }

    @Override
    public void reset() {
        // Also drops bytes put in by queue() that have not been read.
        pending = new byte[0];
        readPos = 0;
    }

    static byte[] frame(int packNo, int frameNo, byte[] body, int end) {
        byte[] frame = new byte[body.length + 10];
        byte[] head = { 0x02, 0x01, (byte) (packNo >> 8), (byte) packNo, (byte) (frameNo >> 8), (byte) frameNo,
                (byte) (body.length >> 8), (byte) body.length };
        System.arraycopy(head, 0, frame, 0, 8);
        System.arraycopy(body, 0, frame, 8, body.length);
        // The LRC is the XOR of head and body, stored at index body length plus 8.
        for (int i = 0; i < body.length + 8; i++) {
            frame[body.length + 8] ^= frame[i];
        }
        frame[body.length + 9] = (byte) end;
        return frame;
    }

    static byte[] confirm(int frameNo, int code) {
        // A confirm is pack 0 with a one-byte body of ACK or NAK, 11 bytes in all.
        return frame(0, frameNo, new byte[] { (byte) code }, ETX_END);
    }

    /** The POS's answer to a sync frame: a confirm, then its sync response with both sizes. */
    static byte[] syncReply(int packSize, int frameSize) {
        // Both sizes are sent as four bytes, big-endian.
        byte[] body = { (byte) (packSize >> 24), (byte) (packSize >> 16), (byte) (packSize >> 8), (byte) packSize,
                (byte) (frameSize >> 24), (byte) (frameSize >> 16), (byte) (frameSize >> 8), (byte) frameSize };
        // The confirm carries frame number 1, the number of the sync frame it answers.
        return join(confirm(1, ACK), frame(1, 1, body, ETX_END));
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    static byte[] bytes(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) i;
        }
        return data;
    }
}
