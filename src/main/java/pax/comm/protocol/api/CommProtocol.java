/*
 * Implements a framed, acknowledged request/response link over an IProtoComm channel: send splits
 * a pack into frames of at most frameSize bytes and waits for an ACK or NAK confirm frame after
 * each, while recv gathers data frames, confirms each and joins their bodies. Every frame is an
 * 8-byte head (STX, msgType, pack number, frame number, body length, each number big-endian in two
 * bytes), the body, then an LRC byte and ETX for a last frame or ETB when more follow. The pack
 * number in the head tells the frame kind: 0 confirm, 1 sync, 2 a peer request to resync, 4
 * cancel, and 1000 or more data. packSize and frameSize come from the peer's sync response and
 * stay -1 until a sync succeeds. packNo and frameNo are shared by the send, receive and sync
 * paths, and a sync sets frameNo to 1, which sendPack and recvPack both treat as a restart of the
 * current pack.
 */
package pax.comm.protocol.api;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import pax.comm.protocol.exception.EcrProtocolException;
import pax.comm.protocol.icomm.IProtoComm;

public class CommProtocol {
    /**
     * Holds one received frame as read from the wire; recvFrame fills all three arrays, and
     * callers read pack and frame numbers from head bytes 2 to 5 and the end byte from tail[1].
     */
    private static class RawFrame {
        private byte[] head; // STX + msgType + PkgNoHi + PkgNoLo + FrameNoHi + FrameNoLo + LenHi + LenLo
        private byte[] body;
        private byte[] tail; // LRC + ETX | ETB
    }

    /**
     * Output of recvDataFrame: data is the body of the frame just accepted, and hasMore is true
     * when that frame ended with ETB.
     */
    private static class RecvResult {
        private byte[] data;
        private boolean hasMore;
    }

    /**
     * packSize and frameSize are -1 until a sync response sets them; sendPack syncs first whenever
     * either is zero or less, and a failed sync puts both back to -1.
     */
    int packSize = -1;// 主机能接受的数据包最大数据大小
    int frameSize = -1; // 主机能接受的数据框大小
    /**
     * Pack number written into outgoing data frames and expected in incoming ones; every
     * assignment in this class sets it to 1000.
     */
    int packNo = 1000;
    /**
     * Current frame number within a pack, counted from 1 by sendPack and recvPack; sendSyncFrame
     * also sets it to 1.
     */
    int frameNo = 0;
    private IProtoComm Comm = null;
    private final String TAG = "CommProtocol";
    /**
     * Written as byte 1 of every outgoing frame; recvFrame rejects any head whose byte 1 differs.
     */
    private byte msgType = (byte) 0x01;
    private byte STX = (byte) 0x02;  // 协议头
    private byte ETB = (byte) 0x17;  // 中间包结束
    private byte ETX_END = (byte) 0x03;  // 最后包结束
    private byte ACK = (byte) 0x06;  // 应答正确
    private byte NAK = (byte) 0x15;  // 应答错误

    public CommProtocol(IProtoComm comm) {
        Comm = comm;
        resetState();
    }

    /**
     * 发送一个请求包
     *
     * @param sendData 请求数据
     * @throws EcrProtocolException 协议异常
     */

    public synchronized void send(byte[] sendData) throws EcrProtocolException {
        // Both public transfers lock this object, so a send and a recv never interleave their use
        // of packNo, frameNo and the channel.
        sendPack(sendData);
    }

    /**
     * 接收请求包
     *
     * @return 返回数据
     * @throws EcrProtocolException 协议异常
     */
    public synchronized byte[] recv() throws EcrProtocolException {
        return recvPack();
    }

    /**
     * Restores the unsynced state: sizes -1 so the next sendPack syncs, pack 1000, frame 0.
     */
    private void resetState() {
        packSize = -1;
        frameSize = -1;
        packNo = 1000;
        frameNo = 0;
    }

    /**
     * Every transfer method checks this first and throws ERR_PROTO_CONN when it is false, which
     * includes the case where no channel was given.
     */
    private boolean isCommConnected() {
        return Comm != null && Comm.isConnected();
    }

    /**
     * XOR of length bytes from offset; a zero length gives 0. Senders store it over head and body,
     * so a receiver that XORs head, body and the LRC byte gets 0 for an intact frame.
     */
    private byte calcLrc(byte[] data, int offset, int length) {
        byte lrc = 0;
        for (int i = 0; i < length; i++)
            lrc ^= data[i + offset];
        return lrc;
    }

    /**
     * Used after a malformed or failed-checksum frame: the 500 ms wait lets the rest of that frame
     * arrive before Comm.reset, so the next read can start at a fresh frame.
     */
    private void flushGarbage() {
        if (isCommConnected()) {
            Debug.d(TAG, "clearFlush clearing incoming garbage bytes");
            SystemClock.sleep(500);
            Comm.reset();
        }
    }

    /**
     * Up to three attempts, each sending a sync frame and reading its confirm; on ACK the
     * following sync response sets packSize and frameSize. A NAK, a resync request (0x02) or any
     * protocol exception only uses up an attempt, and after the third failure both sizes go back
     * to -1 and ERR_PROTO_SYNC is thrown.
     */
    private void syncWithSlave() throws EcrProtocolException {
        if (!isCommConnected()) {
            Debug.w(TAG, "synWithSlave isConnect false");
            throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
        }

        int syncCount = 0;
        byte confirmResult;
        while (syncCount++ < 3) {
            Debug.i(TAG, "synWithSlave start sync");
            try {
                sendSyncFrame();
                // The sync frame is frame 1, so its confirm must carry frame 1.
                confirmResult = recvConfirmFrame(1);
                if (confirmResult == ACK) {
                    Debug.d(TAG, "sendFrame has recved ACK, send package: " + packNo + ", frame: " + frameNo + " sucess");
                    recvSyncResponse();
                    return;
                } else if (confirmResult == NAK) {
                    Debug.d(TAG, "sendFrame recved NAK " + frameNo);
                }
            } catch (EcrProtocolException e) {
                Debug.e(TAG, "synWithSlave, error:" + e.getExceptionCode());
            }
        }

        Debug.w(TAG, "synWithSlave failed");
        packSize = -1;
        frameSize = -1;
        throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_SYNC);
    }

    private void sendSyncFrame() throws EcrProtocolException {
        if (!isCommConnected()) {
            Debug.w(TAG, "sendSynFrame isConnect false");
            throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
        }
        Debug.i(TAG, "sendSynFrame start");

        // Sync frame: pack 1, frame 1, empty body. Its head 02 01 00 01 00 01 00 00 XORs to 0x03,
        // which becomes the LRC at index 8; the ETX at index 9 is not covered.
        byte[] synData = new byte[10];
        synData[0] = STX;
        synData[1] = msgType;
        synData[2] = (byte) 0x00;
        synData[3] = (byte) 0x01; // 表示是同步帧
        synData[4] = (byte) 0x00;
        synData[5] = (byte) 0x01;
        synData[6] = (byte) 0x00;
        synData[7] = (byte) 0x00;
        synData[8] = calcLrc(synData, 0, 8);
        synData[9] = ETX_END;

        Debug.d(TAG, "sendSynFrame synData = " + ByteUtils.toHexString(synData));
        // 先清空缓冲区
        Comm.reset();
        Comm.send(synData);
        // Sending a sync restarts numbering at pack 1000, frame 1; recvPack relies on this frameNo
        // of 1 to drop the bodies it gathered before the sync.
        packNo = 1000;
        frameNo = 1;
    }

    /**
     * Expects a frame with pack number 1 and an 8-byte body holding two big-endian ints, packSize
     * then frameSize: 00 00 10 00 00 00 04 00 gives packSize 4096 and frameSize 1024. The peer's
     * frame number is only logged.
     */
    private void recvSyncResponse() throws EcrProtocolException {
        Debug.i(TAG, "recvSynResp try to recv sync response");
        RawFrame syncResp = new RawFrame();
        recvFrame(syncResp);
        if (syncResp.body.length != 8) {
            Debug.e(TAG, "recvSynResp sync resp's data must be 8 bytes");
            throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_SYNC);
        }

        short peerPackNo = ByteUtils.readShort(syncResp.head, 2);
        short peerFrameNo = ByteUtils.readShort(syncResp.head, 4);

        Debug.d(TAG, "recvSynResp peerPackNo = " + peerPackNo);
        Debug.d(TAG, "recvSynResp peerFrameNo = " + peerFrameNo);
        if (peerPackNo != 1) {
            Debug.e(TAG, "recvSynResp frame is not sync Frame");
            throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_SYNC);
        } else {
            Debug.d(TAG, "recvSynResp recv sync resp success ");
            packSize = ByteUtils.readInt(syncResp.body, 0);
            frameSize = ByteUtils.readInt(syncResp.body, 4);
            packNo = 1000;
            Debug.d(TAG, "recvSynResp packSize = " + packSize);
            Debug.d(TAG, "recvSynResp frameSize = " + frameSize);
        }
    }

    /**
     * Reads head, body and tail in that order, each with an exact length. A short read throws
     * ERR_PROTO_NO_ENOUGH_DATA without flushing, while a bad STX or msgType, a bad end byte or a
     * nonzero LRC flushes the input and throws ERR_PROTO_DATA_FORMAT or ERR_PROTO_CHECKSUM, so
     * callers can tell a timeout from a corrupt frame.
     */
    private void recvFrame(RawFrame frame) throws EcrProtocolException {
        if (!isCommConnected()) {
            Debug.w(TAG, "recvFrame isConnect false");
            throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
        }
        Debug.w(TAG, "recvFrame");
        // 接收帧头
        frame.head = Comm.recv(8);
        int headLen = (frame.head != null) ? frame.head.length : 0;
        Debug.d(TAG, "recvFrame head len = " + headLen);
        if (frame.head == null || headLen != 8) {
            Debug.e(TAG, "recvFrame  receive head fail");
            throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_NO_ENOUGH_DATA);
        } else {
            Debug.d(TAG, "recvFrame head = " + ByteUtils.toHexString(frame.head));
            if (frame.head[0] != STX || frame.head[1] != msgType) {
                Debug.e(TAG, "recvFrame receive head fail, first byte is not stx");
                flushGarbage();
                throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_DATA_FORMAT);
            }
        }

        // XOR over the 8 head bytes; the body and the received LRC are folded in below, and the
        // total must come out 0.
        byte lrcCalResult = calcLrc(frame.head, 0, 8);
        // 根据帧头中帧数据长度接收数据
        int dataLen = ByteUtils.readShort(frame.head, 6);
        Debug.d(TAG, "recvFrame head dataLen = " + dataLen);
        frame.body = Comm.recv(dataLen);
        if (frame.body == null || frame.body.length != dataLen) {
            Debug.e(TAG, "recvFrame receive data fail");
            if (frame.body != null) {
                Debug.i(TAG, "just receive data len:" + frame.body.length);
            }
            throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_NO_ENOUGH_DATA);
        } else {
            Debug.d(TAG, "recvFrame recv data = " + ByteUtils.toHexString(frame.body));
        }

        lrcCalResult ^= calcLrc(frame.body, 0, dataLen);
        // 解析帧尾
        frame.tail = Comm.recv(2);
        if (frame.tail == null || frame.tail.length != 2) {
            Debug.e(TAG, "recvFrame receive tail fail");
            throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_NO_ENOUGH_DATA);
        } else {
            Debug.d(TAG, "recvFrame recv tail = " + ByteUtils.toHexString(frame.tail));

            // Only checks that the end byte is one of the two; which one it is gets decided by
            // recvDataFrame.
            if (frame.tail[1] != ETX_END && frame.tail[1] != ETB) {
                Debug.e(TAG, "recv tail[1] not MSG_ETX_END or MSG_ETX_NEXT");
                flushGarbage();
                throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_DATA_FORMAT);
            }
        }

        // Folding in the received LRC cancels the sender's XOR, so any nonzero remainder means a
        // changed byte in head, body or LRC; the end byte in tail[1] is not covered.
        lrcCalResult ^= frame.tail[0];
        if (lrcCalResult != 0) {
            Debug.e(TAG, "recvFrame check lrc failed lrc = " + lrcCalResult);
            flushGarbage();
            throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CHECKSUM);
        } else {
            Debug.d(TAG, "recvFrame end ");
        }
    }

    /**
     * Confirm frame: pack 0, the given frame number, a 1-byte body holding ACK or NAK, 11 bytes in
     * all with the LRC at index 9. The frameNo parameter shadows the field, so confirming a
     * repeated frame does not move the receive position.
     */
    private void sendConfirmFrame(int frameNo, byte confirmCode) throws EcrProtocolException {
        if (!isCommConnected()) {
            Debug.w(TAG, "sendConfirmFrame isConnect false");
            throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
        }
        Debug.i(TAG, "sendConfirmFrame frameNo = " + frameNo + ", confirmCode = " + confirmCode);

        byte[] sendData = new byte[11];

        sendData[0] = STX; // 数据发送头
        sendData[1] = msgType; // 数据传送方式
        sendData[2] = (byte) 0x00; // 数据包序号
        sendData[3] = (byte) 0x00;
        sendData[4] = (byte) (frameNo >> 8); // FrameNo 数据块序号
        sendData[5] = (byte) (frameNo);
        sendData[6] = (byte) 0x00; // 数据长度
        sendData[7] = (byte) 0x01;
        sendData[8] = confirmCode;
        sendData[9] = calcLrc(sendData, 0, 9);
        sendData[10] = ETX_END; // 结束发送标识

        Debug.d(TAG, "sendConfirmFrame sendData = " + ByteUtils.toHexString(sendData));
        Comm.send(sendData);
        Debug.w(TAG, "sendConfirmFrame finished");
    }

    // 接收一个确认帧来验证该帧已被成功的接收
    private byte recvConfirmFrame(int frameNo) throws EcrProtocolException {
        // Returns ACK or NAK from a confirm frame (pack 0) whose frame number equals frameNo, or
        // 0x02 when the peer sent a pack-2 frame asking for a resync. A data frame (pack 1000 or
        // more), any other pack number, a frame number mismatch or a body other than a single ACK
        // or NAK byte throws ERR_PROTO_RECV; errors from recvFrame pass through unchanged.
        Debug.w(TAG, "recvConfirm confirm frame:" + frameNo);
        RawFrame frame = new RawFrame();
        recvFrame(frame);
        short peerPackNo = ByteUtils.readShort(frame.head, 2);
        short peerFrameNo = ByteUtils.readShort(frame.head, 4);
        Debug.d(TAG, "recvConfirm peerPackNo = " + peerPackNo + ",peerFrameNo:" + peerFrameNo);
        if (peerPackNo >= 1000) {
            Debug.w(TAG, "recvConfirm  frame is not confirm frame, retry to recv confirm  frame ");
            throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_RECV);
        } else if (peerPackNo == 2) {
            return 0x02;
        }

        if (peerPackNo != 0 || frameNo != peerFrameNo) {
            Debug.w(TAG, "recvConfirm frame number dose not match, peerPackNo:" + peerPackNo);
            Debug.w(TAG, "recvConfirm recv out step frame, do sync");
            throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_RECV);
        }

        if (frame.body.length != 1 || (frame.body[0] != ACK && frame.body[0] != NAK)) {
            Debug.w(TAG, "recvConfirm frame data invalid, data is not 0x06 or 0x15");
            throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_RECV);
        }
        return frame.body[0];
    }

    /**
     * Returns 0 when the peer ACKs this frame and 1 after a resync, which tells sendPack to resend
     * the pack from frame 1; every other outcome ends in an exception.
     */
    private int sendFrame(byte[] sendData, boolean isLastFrame) throws EcrProtocolException {
        if (!isCommConnected()) {
            Debug.w(TAG, "sendFrame isConnect false");
            throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
        }
        Debug.d(TAG, "sendFrame try to send package " + packNo + " frame " + frameNo);
        int sendDataLen = sendData.length;
        // Body plus 10 bytes: 8 head bytes, then the LRC and the end byte.
        byte[] frame = new byte[sendDataLen + 10];

        frame[0] = STX; // STX为数据传送头
        frame[1] = msgType; // msgType为数据传送方式
        frame[2] = (byte) (packNo >> 8); // 数据包序号
        frame[3] = (byte) packNo;
        frame[4] = (byte) (frameNo >> 8); // 数据块序号
        frame[5] = (byte) frameNo;
        frame[6] = (byte) (sendDataLen >> 8);
        frame[7] = (byte) sendDataLen;
        System.arraycopy(sendData, 0, frame, 8, sendData.length);
        // LRC covers head and body, indices 0 to len+7; the end byte after it is outside the
        // checksum.
        frame[sendDataLen + 8] = calcLrc(frame, 0, sendDataLen + 8);
        if (isLastFrame) {
            frame[sendDataLen + 9] = ETX_END; // 结束发送标识
        } else {
            frame[sendDataLen + 9] = ETB;
        }
        Debug.d(TAG, "sendFrame current frame data: " + ByteUtils.toHexString(frame));

        byte confirmResult;
        int resendTime = 0;

        // At most three transmissions; each resets the channel, resends the same bytes and waits
        // for the confirm. Only a NAK or a short read (ERR_PROTO_NO_ENOUGH_DATA) leads to another
        // try.
        while (resendTime++ < 3) {
            if (resendTime > 1) {
                Debug.d(TAG, "sendFrame re-sending data... countdown:" + (resendTime + 1));
            }else {
                Debug.d(TAG, "sendFrame sending data...");
            }
            try {
                Comm.reset();
                Comm.send(frame);
                Debug.d(TAG, "sendFrame waiting for resp ACK/NAK...");
                confirmResult = recvConfirmFrame(frameNo);

                if (confirmResult == ACK) {
                    Debug.d(TAG, "sendFrame has recved ACK, send package: " + packNo + ",frame: " + frameNo + " success");
                    return 0;
                } else if (confirmResult == NAK) {
                    Debug.d(TAG, "sendFrame recved NAK, resend frame:" + frameNo + ", continue...");
                } else if (confirmResult == 0x02) {
                    Debug.w(TAG, "sendFrame  receive out step frame, need sync:" + frameNo + ", continue...");
                    // After a resync frameNo is 1 and pack numbering has restarted, so the caller
                    // must resend the whole pack rather than continue with the next frame.
                    syncWithSlave();
                    return 1;
                }
            } catch (EcrProtocolException e) {
                if (e.getExceptionCode() == EcrProtocolException.ERR_PROTO_NO_ENOUGH_DATA) { // 超时或未收到数据
                    continue;
                } else if (e.getExceptionCode() == EcrProtocolException.ERR_PROTO_CANCEL) {
                    throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_SEND);
                } else if(e.getExceptionCode() == EcrProtocolException.ERR_PROTO_SYNC) {
                    throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_SEND);
                }else {
                    // A corrupt or unexpected frame, including a data frame where a confirm was
                    // due, ends the send at once with ERR_PROTO_RECV instead of a retry.
                    Debug.e(TAG, "sendFrame EcrProtocolException: " + e.getLocalizedMessage());
                    Debug.e(TAG, "sendFrame recvMsg error (timeout(recv nothing,not enough data), data format error, lrc check error), try resend fram");
                    throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_RECV);
                }
            }
        }

        Debug.e(TAG, "sendFrame retry recv frame fail");
        throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_RECV);
    }

    private void sendPack(byte[] sendData) throws EcrProtocolException {
        // Needs a completed sync: it syncs first when the sizes are unknown, then rejects data
        // longer than packSize. The data goes out as frameSize chunks numbered from 1, every chunk
        // but the last ending with ETB and the last with ETX.
        if (!isCommConnected()) {
            Debug.w(TAG, "sendPack isConnect false");
            throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
        }
        Debug.i(TAG, "begin sendPack  this.packSize=" + packSize + ", this.packNo=" + packNo + ", this.frameSize=" + frameSize);
        if (packSize <= 0 || frameSize <= 0) {
            syncWithSlave();
        }
        // 判断数据大小
        Debug.i(TAG, "begin sendPack  sendData.length=" + sendData.length);
        if (sendData.length > packSize) {
            throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_PACKAGE_TOO_LONG);
        }

        boolean isSendLastFrame;
        frameNo = 0;
        int dataOffset = 0;

        // 发送数据
        Debug.d(TAG, "sendPack begin send data");
        // 计算本次包里面包含多少个帧
        int frameSum = (sendData.length + frameSize - 1) / frameSize;
        Debug.d(TAG, "sendPack this package include : " + frameSum + " frame");

        byte[] frameData;
        // Empty data never enters the loop, so nothing is sent and the call returns normally.
        while (dataOffset < sendData.length) {
            frameNo++;
            // Strict less-than: a remainder of exactly frameSize goes to the else branch, so 2048
            // bytes with frameSize 1024 send two frames and the second carries ETX.
            if (dataOffset + frameSize < sendData.length) { // 截取一个标准帧
                isSendLastFrame = false;
                frameData = new byte[frameSize];
                System.arraycopy(sendData, dataOffset, frameData, 0, frameSize);
                dataOffset += frameSize;
            } else { // 截取剩余数据
                isSendLastFrame = true;
                Debug.d(TAG, "sendPack last remain bytes = " + (sendData.length - dataOffset));
                frameData = new byte[sendData.length - dataOffset];
                System.arraycopy(sendData, dataOffset, frameData, 0, sendData.length - dataOffset);
                dataOffset += sendData.length - dataOffset;
            }

            int ret = sendFrame(frameData, isSendLastFrame);
            Debug.i(TAG, "sendFrame,ret=" + ret + ",frameNo:" + frameNo);
            if (ret == 0) { // 发送帧成功
                if (isSendLastFrame) {
                    Debug.d(TAG, "sendPack send package: " + packNo + " success");
                    return;
                }
                continue;
            } else if (ret == 1) { // 已重新同步，重新发送整包
                Debug.i(TAG, "sendPack try resend whole package");
                // Restarts from the first byte; frameNo 0 makes the next pass number the first
                // frame 1 again, and the chunks now use the frameSize from the new sync response.
                dataOffset = 0;
                frameNo = 0;
            }
        }
    }

    // 收取一个包的数据
    private void recvDataFrame(RecvResult recvData) throws EcrProtocolException {
        // Accepts the next data frame, expected at pack packNo and frame frameNo, and ACKs it.
        // Every loop pass counts against the three attempts, including passes that only discard a
        // control frame, re-ACK a repeat or NAK a corrupt frame.
        if (!isCommConnected()) {
            Debug.w(TAG, "recvDataFram isConnect false");
            throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
        }
        Debug.i(TAG, "recvDataFrame try to recv package: " + packNo + " frame: " + frameNo);
        int recvResendTime = 0;

        RawFrame frame = new RawFrame();
        while (recvResendTime++ < 3) {
            try {
                recvFrame(frame);  // 收取一帧数据

                short rcvPackNo = ByteUtils.readShort(frame.head, 2);
                short rcvFrameNo = ByteUtils.readShort(frame.head, 4);
                Debug.d(TAG, "recvDataFrame peerPackNo = " + rcvPackNo);
                Debug.d(TAG, "recvDataFrame peerFrameNo = " + rcvFrameNo);
                Debug.d(TAG, "recvDataFrame this.packNo = " + packNo);
                Debug.d(TAG, "recvDataFrame this.frameNo = " + frameNo);

                // The sync sets frameNo to 1, and this pack-2 frame is then dropped by the
                // control-frame check below.
                if (rcvPackNo == 2) { //收到错误同步帧,尝试同步从机
                    Debug.d(TAG, "recvDataFrame, received out step frame, request to sync...");
                    syncWithSlave();
                }

                if (rcvPackNo < 1000) { // 控制帧 丢弃重新循环
                    Debug.d(TAG, "recvDataFrame, received control frame, discard, continue recv data frame");
                    continue;
                }

                // 判断是否是协议外步骤
                if ((rcvPackNo != packNo) || ((rcvFrameNo != frameNo) && (rcvFrameNo != (frameNo - 1)))) {
                    Debug.d(TAG, "recvDataFrame outof step, request do sync, then terminate recv");
                    syncWithSlave();
                    throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_RECV);
                }

                if (rcvFrameNo == (frameNo - 1)) { // 重发帧
                    Debug.d(TAG, "recvDataFrame it is previous frame, discard, send ACK and continue to recv...");
                    // The ACK carries the repeat's own number so the peer can move on, while
                    // frameNo stays where it was.
                    sendConfirmFrame(rcvFrameNo, ACK);
                    continue;
                }

                // 正确接收数据
                Debug.d(TAG, "recvDataFrame recv package: " + packNo + " frame: " + frameNo + " success");
                // The ACK goes out before the body is handed to the caller; the end byte then sets
                // hasMore.
                sendConfirmFrame(frameNo, ACK);
                recvData.data = frame.body;
                // ETB means more frames follow. Any end byte other than ETB or ETX_END was already
                // rejected in recvFrame.
                if (frame.tail[1] == ETB) {
                    Debug.w(TAG, "recvDataFrame has next frame, continue to recv next frame");
                    recvData.hasMore = true;
                } else if (frame.tail[1] == ETX_END) {
                    Debug.w(TAG, "recvDataFrame last frame");
                    recvData.hasMore = false;

                }
                return;

            } catch (EcrProtocolException e) {
                Debug.e(TAG, "recvDataFrame, e:" + e);
                // A corrupt frame is NAKed with the expected frame number so the peer resends it;
                // short reads, lost connection, out-of-step and sync errors go to the caller.
                if ((e.getExceptionCode() == EcrProtocolException.ERR_PROTO_CHECKSUM) ||
                        (e.getExceptionCode() == EcrProtocolException.ERR_PROTO_DATA_FORMAT)) {
                    Debug.e(TAG, "recvDataFrame LRC error, send NAK, continue recv...");
                    sendConfirmFrame(frameNo, NAK);
                    continue;
                }
                Debug.e(TAG, "recvDataFrame EcrProtocolException: " + e.getExceptionCode());
                throw e;
            }
        }

        Debug.e(TAG, "recvDataFrame retry recv frame fail");
        throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_RECV);
    }

    private byte[] recvPack() throws EcrProtocolException {
        // Gathers one pack: frameNo runs from 1 and each accepted body is appended until a frame
        // ends with ETX. An exception from any frame abandons the whole pack, and a single ETX
        // frame with an empty body yields an empty array.
        if (!isCommConnected()) {
            Debug.w(TAG, "recvPack isConnect false");
            throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
        }
        Debug.i(TAG, "recvPack begin to recv data");
        RecvResult recvResult = new RecvResult();

        recvResult.hasMore = true;
        frameNo = 0;
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();

        // 逐帧接收所有数据
        while (recvResult.hasMore) {
            frameNo++;
            recvDataFrame(recvResult);
            // A resync restarts the pack from frame 1, so the bodies taken before it are dropped.
            if (frameNo == 1) {
                dataStream.reset();
            }
            try {
                // ByteArrayOutputStream.write(byte[]) is inherited from OutputStream and declares
                // IOException, hence the catch.
                dataStream.write(recvResult.data);
            } catch (IOException e) {
                Debug.e(TAG, "recvPack IOException：" + e);
            }
        }

        if (packNo == 0) { // 包号为0时重置为初始包号1000
            Debug.e(TAG, "recvPack reset currentPageNum");
            packNo = 1000;
        }
        byte[] recvData = dataStream.toByteArray();
        Debug.d(TAG, "recvPack ++++++++++++++++++Received Package++++++++++++++++++++");
        Debug.d(TAG, "recvPack total len: " + recvData.length);
        Debug.d(TAG, "recvPack received data : " + ByteUtils.toHexString(recvData));
        Debug.d(TAG, "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");

        return recvData;
    }

    public void sendCancelPack() throws EcrProtocolException {
        // Tries sendCancelFrame up to three times and stops at the first call that does not throw;
        // no confirm frame is awaited. Each EcrProtocolException uses up one try, and after the
        // third ERR_PROTO_SEND is thrown.
        if (!isCommConnected()) {
            Debug.w(TAG, "sendCancelPack isConnect false");
            throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
        }
        Debug.i(TAG, "start sendCancelPack");
        int failTimes = 0;
        while (failTimes++ < 3) {
            try {
                sendCancelFrame();
                Debug.w(TAG, "sendCancelPack send cancel frame,success");
                return;
            } catch (EcrProtocolException e) {
                Debug.e(TAG, "sendCancelPack EcrProtocolException: " + e.getMessage() + "continue do cancel...");
                Debug.e(TAG, "the " + failTimes + " times to cancel");
            }
        }
        Debug.w(TAG, "sendCancelPack try to do  cancel,failed");
        throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_SEND);
    }

    private void sendCancelFrame() throws EcrProtocolException {
        // Cancel frame: pack 4, frame 1, empty body, then LRC and ETX, sent after a channel reset;
        // it leaves packNo and frameNo unchanged.
        if (!isCommConnected()) {
            Debug.w(TAG, "sendCancelFrame isConnect false");
            throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
        }
        Debug.d(TAG, "sendCancelFrame try to send package " + packNo + " frame " + frameNo);

        byte[] cancelData = new byte[10];
        cancelData[0] = STX;
        cancelData[1] = msgType;
        cancelData[2] = (byte) 0x00;
        cancelData[3] = (byte) 0x04; // 表示是取消帧
        cancelData[4] = (byte) 0x00;
        cancelData[5] = (byte) 0x01;
        cancelData[6] = (byte) 0x00;
        cancelData[7] = (byte) 0x00;
        cancelData[8] = calcLrc(cancelData, 0, 8); // LRC校验位
        cancelData[9] = ETX_END; // 结束发送

        Debug.d(TAG, "sendCancelFrame Data = " + ByteUtils.toHexString(cancelData));
        Comm.reset();
        Comm.send(cancelData);
        Debug.d(TAG, "sendCancelFrame current frame data: " + ByteUtils.toHexString(cancelData));
    }
}
