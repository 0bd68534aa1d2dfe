/*
 * Frames the coin acceptor's serial stream into five-byte packets and hands the three payload
 * bytes to a listener. joinPacket appends each chunk to a character buffer. parseBuffer then finds
 * the 'C' 'L' header through a hex copy of that buffer, drops leading noise, and validates and
 * removes each complete packet. decode forwards bytes 2 to 4. The buffer and listener are state
 * shared by every chunk, and release clears the listener.
 */
package com.solrovik.payandchangesdk.insertcoinsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.io.UnsupportedEncodingException;

public class InsertCoinsSerialPort extends BaseSerialPort {


    /**
     * Holds received bytes as ISO-8859-1 characters, one char per byte, so buffer indices equal
     * byte indices.
     */
    private StringBuffer receiveBuffer = new StringBuffer();

    private OnInsertCoinsListener insertCoinsListener;


    @Override
    public String getPacketIdentity(byte[] data) {
        return ByteUtils.byteArrayToHexStr(data);
    }


    /**
     * 私有的解析封装方法
     *
     * @throws UnsupportedEncodingException UnsupportedEncodingException
     */
    private void parseBuffer() throws UnsupportedEncodingException {
        // The hex text is rebuilt from the whole buffer on every pass, two characters per byte,
        // which is why getHeadIndex halves the match position back to a byte index.
        byte[] bufBuffer = receiveBuffer.toString().getBytes("ISO-8859-1");
        String strBuffer = ByteUtils.byteArrayToHexStr(bufBuffer);
        if (InsertCoinsUtils.getHeadCount(strBuffer, getHeadRegexStr()) > 0) {
            int headIndex = InsertCoinsUtils.getHeadIndex(strBuffer, getHeadRegexStr(), 0);
            // For example, two noise bytes before 'C' 'L' give headIndex 2; they are cut and the
            // recursive pass starts on the header.
            if (headIndex > 0) { // 丢掉数据头前的无效数据
                receiveBuffer.replace(0, headIndex, "");
                parseBuffer();
            } else if (headIndex == 0) { // 找到数据头
                int pkLength = InsertCoinsUtils.getPacketLength(bufBuffer);
                // With fewer than five bytes buffered, no length comes back and nothing is
                // removed, so a partial packet waits for the next chunk.
                if (pkLength > 0) { // 解析到数据长度
                    if (bufBuffer.length >= pkLength) {
                        byte[] validPacket = new byte[pkLength];
                        System.arraycopy(bufBuffer, 0, validPacket, 0, pkLength);
                        if (checkValidData(validPacket)) { // 校验成功
                            // Removed before decoding so the recursive call starts after this
                            // packet; several packets in one chunk are handled one per recursion.
                            receiveBuffer.replace(0, pkLength, "");
                            decode(validPacket);
                            //解析后递归执行解析
                            parseBuffer();
                        } else {
                            printLog("无效数据：" + ByteUtils.byteArrayToHexStr(validPacket));
                            // Dropping three chars discards the header and one more byte, so the
                            // next pass searches beyond this header instead of matching it again.
                            receiveBuffer.replace(0, 3, ""); // 数据无效 缓存区除去头
                            parseBuffer();
                        }
                    }
                }
            }
        } else if (receiveBuffer.length() > 50) { // 接收的数据不是数据包，在这里清除掉最前约定数量的数据
            // With no header anywhere and more than 50 chars buffered, the oldest 30 are
            // discarded; a shorter buffer is kept in case a header is still arriving.
            receiveBuffer.replace(0, 30, "");
        }
    }

    /**
     * 获取数据包的指令
     */
    @Override
    public byte getPacketCommand(BasePacket packet) {
        return 0;
    }

    /**
     * 数据包超时时触发方法
     *
     * @param packet 数据包
     */
    @Override
    public void receiverTimeout(BasePacket packet) {
        printLog(">>> 数据包超时 <<<");
    }


    /**
     * 获取数据包的操作事件 时间
     */
    @Override
    public long getPacketOperationTimeOut(BasePacket packet) {
        // Every packet gets the same 5000 ms timeout.
        return 5000L;
    }



    /**
     * 验证回路数据 数据校验
     *
     * @param data 数据包
     * @return boolean 验证结果
     */
    @Override
    public boolean checkValidData(byte[] data) {
        // Passes only a packet of exactly five bytes that starts with 'C' and 'L'; no checksum or
        // payload range is checked.
        if (data == null || data.length != 5) return false; // 校验长度
        if (data[0] != 'C' || data[1] != 'L') return false; // 校验头
        return true;
    }

    /**
     * 解析封装方法
     *
     * @param data 结构
     */
    @Override
    public void decode(byte[] data) {
        byte bytO = data[2]; // 百位数
        byte bytA = data[3]; // 十位数
        byte bytM = data[4]; // 个位数
        if (insertCoinsListener != null) {
            insertCoinsListener.onInsertCoinsValue(bytO, bytA, bytM);
        }
    }

    @Override
    public void joinPacket(byte[] packet) {
        try {
            // ISO-8859-1 maps each byte to one char and back, so bytes survive the trip through
            // the string buffer; any exception is printed and swallowed.
            String originData = new String(packet, "ISO-8859-1");
            receiveBuffer.append(originData);
            parseBuffer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取数据包的头部正则表达式
     *
     * @return 头部正则表达式
     */
    public String getHeadRegexStr() {
        // Hex spelling of the 'C' 'L' header bytes, matched against the hex copy of the buffer.
        return "434C";
    }

    public void setOnInsertCoinsListener(OnInsertCoinsListener listener) {
        this.insertCoinsListener = listener;
    }

    @Override
    public void release() {
        // Once cleared, decoded packets are no longer forwarded until setOnInsertCoinsListener is
        // called again.
        super.release();
        if (insertCoinsListener != null) {
            insertCoinsListener = null;
        }
    }

    // 数据包监听
    public interface OnInsertCoinsListener {
        void onInsertCoinsValue(byte paramByteO, byte paramByteA, byte paramByteM);
    }

}
