/*
 * Checks ByteUtils' uppercase hex output and its big-endian readers for two and four bytes.
 */
package pax.comm.protocol.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteUtilsTest {

    @Test
    public void hexIsUppercaseAndNullGivesNull() {
        assertEquals("02AF00FF", ByteUtils.toHexString(new byte[] { 0x02, (byte) 0xAF, 0x00, (byte) 0xFF }));
        assertNull(ByteUtils.toHexString(null));
    }

    @Test
    public void readIntAndReadShortAreBigEndianWithoutSignSpread() {
        byte[] data = { 0x7F, 0x00, (byte) 0x80, (byte) 0xFF, 0x01 };
        // Bytes 1 to 4 are 00 80 FF 01, read high byte first; 0x80 and 0xFF must not carry their
        // sign bits into the higher bytes.
        assertEquals(0x0080FF01, ByteUtils.readInt(data, 1));
        // readShort returns a short, so 0x80FF is compared as a negative short.
        assertEquals((short) 0x80FF, ByteUtils.readShort(data, 2));
        assertEquals(0x7F00, ByteUtils.readShort(data, 0));
        assertEquals(0x00FF01, ByteUtils.readInt(new byte[] { 0x00, 0x00, (byte) 0xFF, 0x01 }, 0));
    }
}
