/*
 * Buffers incoming serial bytes, cuts them into frames at an ending marker, and hands each frame
 * to an MDB listener, while also queuing single-byte poll and reset commands. joinPacket passes
 * raw bytes through ByteUtils.fillerData and appends them to dataBuffer as ISO-8859-1 characters,
 * one per byte. It then calls disposePacket, which searches the hex text of the buffer for
 * DATA_ENDING, removes the frame and its marker, converts the frame and calls decode. decode sends
 * the frame to the listener's uplink when its first byte is a registered peripheral address, and
 * to reply otherwise. Send timeouts reach the same listener through receiverTimeout.
 */
package com.solrovik.pmod.nayax;

import com.solrovik.payandchangesdk.insertcoinsdk.InsertCoinsUtils;
import com.solrovik.pmod.mdb.MDBSerialport;
import com.solrovik.pmod.mdb.entity.MDBPacket;
import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class NayaxVposWFSerialport extends NayaxVposBJSerialport implements NayaxOrderInterface{

    /**
     * Regex pattern searched for in the hex text of the buffer to find where a frame ends; being
     * static, it is shared by every instance.
     */
    protected static String DATA_ENDING = "";
    /**
     * Addresses whose frames are routed to uplink instead of reply; setPeripheralAddress keeps
     * them free of duplicates.
     */
    private List<Byte> peripheralAddresses = new ArrayList<>();
    protected MDBSerialport.MDBDataListener mdbDataListener;

    /**
     * Holds received bytes as ISO-8859-1 characters, one per byte, so a character count passed to
     * replace equals a byte count.
     */
    protected volatile StringBuffer dataBuffer = new StringBuffer();
    @Override
    public boolean checkValidData(byte[] packet) {
        return true;
    }

    @Override
    public void decode(byte[] data) {
        printLog("reply " + ByteUtils.byteArrayToHexStrLabel(data));
        // Routing rests only on the first byte of the frame; when no listener is set the frame is
        // logged and dropped.
        if (peripheralAddresses.contains(data[0])) {
            if (mdbDataListener != null)
                mdbDataListener.uplink(data[0], data);
        }else {
            if(mdbDataListener != null)
                mdbDataListener.reply(data);
        }
    }

    @Override
    protected void disposePacket() throws UnsupportedEncodingException{
        // ISO-8859-1 turns each stored character back into exactly the byte that joinPacket
        // appended.
        byte[] dataSource = dataBuffer.toString().getBytes("ISO-8859-1");
        String hex = ByteUtils.byteArrayToHexStr(dataSource);
        // Zero matches means no complete frame is buffered yet, so only the size cap below
        // applies.
        int headCount = InsertCoinsUtils.getHeadCount(hex,
                DATA_ENDING);
        if (headCount > 0) {
            // The result is used as a byte count into dataSource, so it is taken as the byte
            // offset where the marker starts.
            int packetEnd = InsertCoinsUtils.getHeadIndex(hex, DATA_ENDING, 0);
            if (packetEnd > 2) {
                byte[] buf = new byte[packetEnd];
                System.arraycopy(dataSource, 0, buf, 0, packetEnd);
                boolean isCanPacket = checkValidData(buf);
                printLog("获取到的数据：" + ByteUtils.byteArrayToHexStr(buf));
                if (isCanPacket) {
                    // The frame and the two bytes after it are removed before decoding, so the
                    // recursive call starts at the next frame; for example, packetEnd 5 clears the
                    // first 7 characters.
                    dataBuffer.replace(0, packetEnd + 2, "");
                    if (ByteUtils.byteArrayToHexStr(buf).indexOf("") <= 0) {
                        byte[] data = ByteUtils.assciToByte(buf);
                        decode(data);
                        // Recursion repeats until no marker remains, and each pass shortens the
                        // buffer.
                        disposePacket();
                    }
                } else {
                    printLog("" + ByteUtils.byteArrayToHexStr(buf));
                    dataBuffer.replace(0, packetEnd+2, "");
                    disposePacket();
                }
            }else {
                // Frames of two bytes or fewer before the marker are discarded together with the
                // marker.
                dataBuffer.replace(0, packetEnd+2, "");
                disposePacket();
            }
        } else {
            // Without a marker the buffer is trimmed by 30 bytes per call once it passes 500
            // characters; 520 characters drop to 490.
            if(dataBuffer.length() > 500){
                dataBuffer.replace(0, 30, "");
                printLog("字符过长进行清除");
            }
        }
    }

    @Override
    public byte getPacketCommand(BasePacket vendingPacket) {
        return vendingPacket.data[0];
    }

    @Override
    public String getPacketIdentity(byte[] data) {
        // The whole payload as hex serves as its identity, so two packets with identical bytes
        // share one identity.
        return ByteUtils.byteArrayToHexStr(data);
    }

    @Override
    public String getPollOrder() {
        // The returned string is the identity produced by sendQueueMsg for the queued one-byte
        // packet.
        byte[] data = new byte[1];
        data[0] = (byte) 0x12;
        BasePacket basePacket = new BasePacket(data);
        return sendQueueMsg(basePacket);
    }

    @Override
    public String getResetOrder() {
        byte[] data = new byte[1];
        data[0] = (byte) 0x10;
        BasePacket basePacket = new BasePacket(data);
        return sendQueueMsg(basePacket);
    }

    @Override
    public String getSetupConfigurationDataOrder(byte configType) {
        byte[] data = new byte[0];
        BasePacket basePacket = new BasePacket(data);
        return sendQueueMsg(basePacket);
    }

    @Override
    public String getSetupMaxMinPrice(byte highByte, byte lowByte) {
        byte[] data = new byte[0];
        BasePacket basePacket = new BasePacket(data);
        return sendQueueMsg(basePacket);
    }

    @Override
    public String getSetupMaxMinPrice(byte[] highByte, byte[] lowByte) {
        return null;
    }

    @Override
    public void joinPacket(byte[] data) {
        try {
            BaseSerialPort.printLog("joinPacket " + ByteUtils.byteArrayToHexStrLabel(data));
            byte[] datas = ByteUtils.fillerData(data);
            BaseSerialPort.printLog("fillerData " + ByteUtils.byteArrayToHexStrLabel(datas));
            // Any exception here is printed and swallowed, leaving the buffer in whatever state
            // parsing reached.
            String str = new String(datas, "ISO-8859-1");
            dataBuffer.append(str);
            BaseSerialPort.printLog("print join " + dataBuffer.toString());
            disposePacket();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void mdbFinishMsg(String identity) {
        // Makes the inherited finishMsg reachable from outside, so listener code can complete a
        // queued message by its identity.
        super.finishMsg(identity);
    }

    @Override
    public void receiverTimeout(BasePacket packet) {
        if (mdbDataListener != null) {
            // The timed-out packet must be an MDBPacket, because it is cast before it is handed
            // on.
            mdbDataListener.responseTimeout((MDBPacket) packet);
        }
    }

    public void setMdbDataListener(MDBSerialport.MDBDataListener mdbDataListener) {
        this.mdbDataListener = mdbDataListener;
    }

    public void setPeripheralAddress(byte peripheralAddress) {
        if (!peripheralAddresses.contains(peripheralAddress)) {
            this.peripheralAddresses.add(peripheralAddress);
        }
    }

    public interface MDBDataListener {

        void uplink(byte peripheralAddress, byte[] reply);

        void reply(byte[] reply);

        void responseTimeout(MDBPacket packet);
    }

}
