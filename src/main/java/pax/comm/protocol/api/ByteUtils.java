/*
 * Static helpers that render bytes as uppercase hex text and read big-endian integers from byte
 * arrays, used for frame logging and for parsing frame heads.
 */
package pax.comm.protocol.api;

public class ByteUtils {
    private static final char[] HEX_DIGITS = {
        '0', '1', '2', '3',
        '4', '5', '6', '7',
        '8', '9', 'A', 'B',
        'C', 'D', 'E', 'F',
    };

    public static String toHexString(byte[] data) {// 将字节数组转成十六进制的字符串表现形式
        if (data == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking before the shift keeps a negative byte such as 0xAF from sign-extending, so
            // it renders as "AF".
            builder.append(HEX_DIGITS[(b & 0xF0) >>> 4]);
            builder.append(HEX_DIGITS[(b & 0x0F)]);
        }
        return builder.toString();
    }

    public static int readInt(byte[] data, int offset) {// 从一个字节数组中读取4字节的整型(低字节结尾)
        // Big-endian: the byte at offset is the most significant, so 00 00 04 00 reads as 1024.
        int i0 = (0xFF000000 & (data[offset] << 24));
        int i1 = (0x00FF0000 & (data[offset + 1] << 16));
        int i2 = (0x0000FF00 & (data[offset + 2] << 8));
        int i3 = (0x000000FF & data[offset + 3]);
        return i0 | i1 | i2 | i3;
    }

    public static short readShort(byte[] data, int offset) {// 从一个字节数组中读取2字节的整型(低字节结尾)
        int s0 = (0xFF00 & (data[offset] << 8));
        int s1 = 0x00FF & data[offset + 1];
        return (short)(s0 | s1);
    }
}
