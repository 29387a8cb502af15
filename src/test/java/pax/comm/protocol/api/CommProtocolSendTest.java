/*
 * Drives CommProtocol.send against ScriptedLink, where each scripted reply is released by the next
 * frame the protocol sends. The first send syncs with a fixed 10-byte frame and takes packSize and
 * frameSize from the reply. Later cases cover a NAK resend, three tries without an ACK, a resync
 * request, a pack that is too long, a link that is not connected, and failed syncs.
 */
package pax.comm.protocol.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static pax.comm.protocol.api.ScriptedLink.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pax.comm.protocol.exception.EcrProtocolException;

@RunWith(RobolectricTestRunner.class)
public class CommProtocolSendTest {
    /**
     * Pack 1, frame 1, empty body, LRC 03 (02^01^01^01), end 03.
     */
    private static final byte[] SYNC_FRAME = { 0x02, 0x01, 0x00, 0x01, 0x00, 0x01, 0x00, 0x00, 0x03, 0x03 };

    private final ScriptedLink link = new ScriptedLink();
    private final CommProtocol protocol = new CommProtocol(link);

    @Test
    public void firstSendSyncsThenSendsFramesOfFrameSize() throws Exception {
        // At frameSize 100, 250 bytes become frames of 100, 100 and 50 bytes in pack 1000; only
        // the last one ends in ETX_END.
        byte[] data = bytes(250);
        link.reply(syncReply(1024, 100));
        link.reply(confirm(1, ACK));
        link.reply(confirm(2, ACK));
        link.reply(confirm(3, ACK));

        protocol.send(data);

        assertEquals(4, link.sent.size());
        assertArrayEquals(SYNC_FRAME, link.sent.get(0));
        assertArrayEquals(frame(1000, 1, Arrays.copyOfRange(data, 0, 100), ETB), link.sent.get(1));
        assertArrayEquals(frame(1000, 2, Arrays.copyOfRange(data, 100, 200), ETB), link.sent.get(2));
        assertArrayEquals(frame(1000, 3, Arrays.copyOfRange(data, 200, 250), ETX_END), link.sent.get(3));

        // No sync frame comes before the second send, so the sync result is kept between sends,
        // and frame numbers start again at 1.
        link.reply(confirm(1, ACK));
        protocol.send(bytes(10));
        assertEquals(5, link.sent.size());
        assertArrayEquals(frame(1000, 1, bytes(10), ETX_END), link.sent.get(4));
    }

    @Test
    public void nakResendsTheFrameAndThreeTriesWithoutAckGive102() throws Exception {
        link.reply(syncReply(1024, 100));
        // The NAK makes send repeat the same frame, which the following ACK then confirms.
        link.reply(confirm(1, NAK));
        link.reply(confirm(1, ACK));
        protocol.send(bytes(10));
        assertEquals(3, link.sent.size());
        assertArrayEquals(link.sent.get(1), link.sent.get(2));

        link.sent.clear();
        // No replies are scripted, so three identical tries go unconfirmed and then ERR_PROTO_RECV
        // is thrown.
        assertCode(EcrProtocolException.ERR_PROTO_RECV, bytes(10));
        assertEquals(3, link.sent.size());
        for (byte[] sent : link.sent) {
            assertArrayEquals(frame(1000, 1, bytes(10), ETX_END), sent);
        }
    }

    @Test
    public void resyncRequestSyncsAgainAndResendsThePackFromFrame1() throws Exception {
        link.reply(syncReply(1024, 100));
        link.reply(confirm(1, ACK));
        // An empty frame with pack number 2 in answer to frame 2; send syncs again (sent[3]) and
        // resends frames 1 and 2 unchanged (sent[4], sent[5]).
        link.reply(frame(2, 2, new byte[0], ETX_END));
        link.reply(syncReply(1024, 100));
        link.reply(confirm(1, ACK));
        link.reply(confirm(2, ACK));

        protocol.send(bytes(150));

        assertEquals(6, link.sent.size());
        assertArrayEquals(SYNC_FRAME, link.sent.get(3));
        assertArrayEquals(link.sent.get(1), link.sent.get(4));
        assertArrayEquals(link.sent.get(2), link.sent.get(5));
    }

    @Test
    public void packLongerThanPackSizeGives103WithNoDataFrameSent() {
        // The POS announces packSize 100, so 101 bytes are refused and only the sync frame is
        // sent.
        link.reply(syncReply(100, 50));
        assertCode(EcrProtocolException.ERR_PROTO_PACKAGE_TOO_LONG, bytes(101));
        assertEquals(1, link.sent.size());
    }

    @Test
    public void linkNotConnectedGives100() {
        // Nothing at all is sent when the link reports that it is not connected.
        link.connected = false;
        assertCode(EcrProtocolException.ERR_PROTO_CONN, bytes(10));
        assertEquals(0, link.sent.size());
    }

    @Test
    public void syncFailingThreeTimesGives108AndTheNextSendSyncsAgain() throws Exception {
        // With no reply, the sync is tried three times; the next send syncs again, so the failed
        // sync is not kept.
        assertCode(EcrProtocolException.ERR_PROTO_SYNC, bytes(10));
        assertEquals(3, link.sent.size());

        link.sent.clear();
        link.reply(syncReply(1024, 100));
        link.reply(confirm(1, ACK));
        protocol.send(bytes(10));
        assertArrayEquals(SYNC_FRAME, link.sent.get(0));
        assertEquals(2, link.sent.size());
    }

    private void assertCode(int code, byte[] data) {
        try {
            protocol.send(data);
            fail("expected " + code);
        } catch (EcrProtocolException e) {
            assertEquals(code, e.getExceptionCode());
        }
    }
}
