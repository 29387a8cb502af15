/*
 * Checks that sendCancelPack writes a single cancel frame and reads no reply, and that three
 * failed sends end the call with ERR_PROTO_SEND.
 */
package pax.comm.protocol.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pax.comm.protocol.exception.EcrProtocolException;

@RunWith(RobolectricTestRunner.class)
public class CommProtocolCancelTest {
    private final ScriptedLink link = new ScriptedLink();
    private final CommProtocol protocol = new CommProtocol(link);

    @Test
    public void cancelSendsTheCancelFrameAndAwaitsNoReply() throws Exception {
        protocol.sendCancelPack();

        assertEquals(1, link.sent.size());
        // STX 02, msgType 01, pack 0004, frame 0001, body length 0000, LRC 06 (02^01^04^01), end
        // 03.
        assertArrayEquals(new byte[] { 0x02, 0x01, 0x00, 0x04, 0x00, 0x01, 0x00, 0x00, 0x06, 0x03 }, link.sent.get(0));
    }

    @Test
    public void sendFailingThreeTimesGives101() {
        link.failingSends = 3;
        try {
            protocol.sendCancelPack();
            fail("expected -101");
        } catch (EcrProtocolException e) {
            assertEquals(EcrProtocolException.ERR_PROTO_SEND, e.getExceptionCode());
        }
        // The counter falling to zero shows that the three failing sends were all tried.
        assertEquals(0, link.failingSends);
    }
}
