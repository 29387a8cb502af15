/*
 * Drives CommProtocol.recv through ScriptedLink. queue places the first peer frame in the input at
 * once, and each reply is released only when recv sends a confirm. The tests cover frames joined
 * in order, a NAK for a bad LRC or end byte, a repeated frame, an out-of-step frame, a resync
 * request partway through a pack, a stray confirm, and a cut-off frame.
 */
package pax.comm.protocol.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static pax.comm.protocol.api.ScriptedLink.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pax.comm.protocol.exception.EcrProtocolException;

@RunWith(RobolectricTestRunner.class)
public class CommProtocolRecvTest {
    private static final byte[] BODY_1 = { 0x10, 0x11 };
    private static final byte[] BODY_2 = { 0x20, (byte) 0x80 };
    private static final byte[] BODY_3 = { 0x30 };

    private final ScriptedLink link = new ScriptedLink();
    private final CommProtocol protocol = new CommProtocol(link);

    @Test
    public void framesAreJoinedInOrderAndEachAckedWithItsFrameNumber() throws Exception {
        // recv sends nothing before its first read, so the first frame must be queued; the later
        // frames answer recv's confirms.
        link.queue(frame(1000, 1, BODY_1, ETB));
        link.reply(frame(1000, 2, BODY_2, ETB));
        link.reply(frame(1000, 3, BODY_3, ETX_END));

        assertArrayEquals(join(BODY_1, BODY_2, BODY_3), protocol.recv());

        assertEquals(3, link.sent.size());
        for (int i = 0; i < 3; i++) {
            // A confirm is an 8-byte head, a 1-byte code, the LRC and the end byte: 11 bytes.
            assertEquals(11, link.sent.get(i).length);
            assertArrayEquals(confirm(i + 1, ACK), link.sent.get(i));
        }
    }

    @Test
    public void frameWithBadLrcOrEndByteIsNakedAndTheResentFrameTaken() throws Exception {
        byte[] badLrc = frame(1000, 1, BODY_1, ETX_END);
        // Index body.length + 8 is the LRC byte, and flipping its low bit makes the check fail.
        badLrc[BODY_1.length + 8] ^= 0x01;
        // 0x04 is neither ETB nor ETX_END, so the end byte is rejected.
        byte[] badEnd = frame(1000, 1, BODY_1, 0x04);
        link.queue(badLrc);
        link.reply(badEnd);
        link.reply(frame(1000, 1, BODY_1, ETX_END));

        assertArrayEquals(BODY_1, protocol.recv());

        assertEquals(3, link.sent.size());
        assertArrayEquals(confirm(1, NAK), link.sent.get(0));
        assertArrayEquals(confirm(1, NAK), link.sent.get(1));
        assertArrayEquals(confirm(1, ACK), link.sent.get(2));
    }

    @Test
    public void frameSentAgainIsAckedWithItsOwnNumberAndKeptOnce() throws Exception {
        link.queue(frame(1000, 1, BODY_1, ETB));
        // Frame 1 comes again, as if its ACK were lost; it is ACKed again with number 1, and its
        // body appears only once in the result.
        link.reply(frame(1000, 1, BODY_1, ETB));
        link.reply(frame(1000, 2, BODY_2, ETX_END));

        assertArrayEquals(join(BODY_1, BODY_2), protocol.recv());

        assertEquals(3, link.sent.size());
        assertArrayEquals(confirm(1, ACK), link.sent.get(1));
        assertArrayEquals(confirm(2, ACK), link.sent.get(2));
    }

    @Test
    public void outOfStepFrameSyncsAndEndsRecvWithoutAck() {
        // Frame 2 arrives while frame 1 is expected; recv sends one 10-byte frame, the size of a
        // sync frame, sends no ACK, and fails.
        link.queue(frame(1000, 2, BODY_2, ETX_END));
        link.reply(syncReply(1024, 100));
        try {
            protocol.recv();
            fail("expected -102");
        } catch (EcrProtocolException e) {
            assertEquals(EcrProtocolException.ERR_PROTO_RECV, e.getExceptionCode());
        }
        assertEquals(1, link.sent.size());
        assertEquals(10, link.sent.get(0).length);
    }

    @Test
    public void resyncRequestMidPackDropsTheBodiesBeforeIt() throws Exception {
        link.queue(frame(1000, 1, BODY_1, ETB));
        // An empty frame with pack number 2, sent partway through the pack; after the sync reply
        // the pack restarts at frame 1, and BODY_1 appears only once in the result.
        link.reply(frame(2, 1, new byte[0], ETX_END));
        link.reply(syncReply(1024, 100), frame(1000, 1, BODY_1, ETB));
        link.reply(frame(1000, 2, BODY_2, ETX_END));

        assertArrayEquals(join(BODY_1, BODY_2), protocol.recv());
    }

    @Test
    public void controlFrameIsSkipped() throws Exception {
        // A confirm frame (pack 0) that arrives before the data is skipped, and only the data
        // frame is ACKed.
        link.queue(confirm(1, ACK), frame(1000, 1, BODY_1, ETX_END));

        assertArrayEquals(BODY_1, protocol.recv());

        assertEquals(1, link.sent.size());
        assertArrayEquals(confirm(1, ACK), link.sent.get(0));
    }

    @Test
    public void shortReadGives104() {
        // Five bytes of an 8-byte head, so recv gets fewer bytes than it asked for.
        link.queue(new byte[] { 0x02, 0x01, 0x03, (byte) 0xE8, 0x00 });
        try {
            protocol.recv();
            fail("expected -104");
        } catch (EcrProtocolException e) {
            assertEquals(EcrProtocolException.ERR_PROTO_NO_ENOUGH_DATA, e.getExceptionCode());
        }
    }
}
