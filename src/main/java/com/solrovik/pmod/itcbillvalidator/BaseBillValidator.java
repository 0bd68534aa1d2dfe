/*
 * Frames and queues commands for a bill validator on top of BaseSerialPort, and cuts whole packets
 * out of the incoming bytes. joinPacket appends each chunk to a text buffer using ISO-8859-1,
 * which maps each byte to exactly one char and back. parseBuffer then drops bytes before a header,
 * removes each packet that passes BVPacketUtils.checkPacket and hands it to decode, which is empty
 * here. Outgoing requests are built by BVPacketFactory from a command byte, optional parameters
 * and an address, and are queued. Each request is identified only by its command byte as a decimal
 * string, so queued packets with the same command share an identity.
 */
package com.solrovik.pmod.itcbillvalidator;

import android.content.Context;

import com.solrovik.pmod.itcbillvalidator.entity.BVInfo;
import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class BaseBillValidator extends BaseSerialPort {
    /**
     * Reset to 0 by getBillTypeCredit before its 16 requests are queued; nothing else in this
     * class changes it.
     */
    protected int billTypeQueryCount = 0;
    protected Context context;
    /**
     * Holds bytes that have been received but not yet parsed, one char per byte.
     */
    private StringBuffer receiveBuffer;
    private int receivedCount;
    protected BVInfo bvInfo;

    public  BaseBillValidator(Context context){
        this.context = context;
        receiveBuffer = new StringBuffer();
        bvInfo = new BVInfo();
    }

    @Override
    public long getPacketOperationTimeOut(BasePacket packet) {
        // Every packet gets the same 800 timeout, whatever its command.
        return 800L;
    }

    @Override
    public byte getPacketCommand(BasePacket packet) {
        return BVPacketUtils.getCommand(packet.data);
    }

    @Override
    public void init(String serialPort, int baudRate) {
        init(serialPort, baudRate, true, 8, 1, 'E');
    }

    @Override
    public void receiverTimeout(BasePacket packet) {


    }


    @Override
    public void joinPacket(byte[] data) {
        try {

            String rece = new String(data, "ISO-8859-1");
            receiveBuffer.append(rece);
            parseBuffer();

        } catch (Exception e) {
            // A parse error is printed and swallowed; whatever was not yet removed stays in the
            // buffer for the next chunk.
            e.printStackTrace();

        }

    }

    private void parseBuffer() throws UnsupportedEncodingException {

        String receStr = receiveBuffer.toString();
        byte[] b = receStr.getBytes("ISO-8859-1");

        int ht = BVPacketUtils.getHeadCount(b);
        if (ht > 0) {

            int index = BVPacketUtils.getHeadIndex(b, 0);

            if (index > 0) {

                // Drops the bytes in front of the first header, then parses again with the header
                // at index 0.
                receiveBuffer.replace(0, index, "");

                parseBuffer();

            } else if (index == 0) {

                // When this gives 0 or less, nothing is removed and the bytes wait in the buffer
                // for the next chunk.
                int packetLength = BVPacketUtils.getPacketLength(b);

                if (packetLength > 0) {

                    byte[] packetData = new byte[packetLength];

                    System.arraycopy(b, 0, packetData, 0, packetLength);

                    if (checkValidData(packetData)) {
                        // The packet is removed before decode, so the recursive parse starts at
                        // the byte after it.
                        receiveBuffer.replace(0, packetLength, "");
                        decode(packetData);
                        parseBuffer();

                    } else {

                        printLog("无效数据：" + ByteUtils.byteArrayToHexStr(packetData));
                        // On a failed check only the first 3 bytes are dropped, and the search
                        // goes on for the next header.
                        receiveBuffer.replace(0, 0 + 3, "");
                        parseBuffer();
                    }

                }

            }
        } else {

            // With no header in the buffer, nothing is trimmed until it holds more than 50 bytes;
            // then the first 30 go, so 55 bytes of noise leave 25.
            if (receiveBuffer.length() > 50) {

                receiveBuffer.replace(0, 0 + 30, "");

            }
        }
    }

    @Override
    public boolean checkValidData(byte[] data) {
        return BVPacketUtils.checkPacket(data);
    }

    @Override
    public String getPacketIdentity(byte[] data) {
        // Command 25, for example, gives the identity "25"; sendQueueMsg returns this string to
        // its callers.
        return "" + BVPacketUtils.getCommand(data);
    }

    @Override
    public void decode(byte[] data) {

    }

    protected String sendQueueMsg(byte instruction, byte param, int address) {
        return sendQueueMsg(instruction, new byte[]{
                param
        }, address);
    }

    protected String sendQueueMsg(byte instruction, int address) {
        return sendQueueMsg(instruction, null, address);

    }

    protected String sendQueueMsg(byte instruction, byte[] params, int address) {

        // Every caller in this class passes address 0.
        BasePacket packet = new BasePacket(BVPacketFactory.getSendPacket(instruction, params, address));

        sendQueueMsg(packet);

        return getPacketIdentity(packet.data);
    }

    protected String sendResetPacket() {

        return sendQueueMsg((byte) 10, 0);

    }

    public String sendRecyclingBillType(byte index) {

        return sendQueueMsg((byte) 23, index, 0);

    }

    public String getTransferMonitorStatus() {
        return sendQueueMsg((byte) 32, 0);

    }

    public String getPollStatus() {
        return sendQueueMsg((byte) 25, 0);

    }

    public String getDispenseMonitorStatus() {

        printLog("获取退款状态");
        return sendQueueMsg((byte) 29, 0);

    }

    public String getRecyclingModuleCapacity() {

        printLog("获取回收站容量");
        return sendQueueMsg((byte) 34, 0);

    }

    public String getTheNumberOfRecyclingBill() {

        printLog("获取回收站存储数量");
        return sendQueueMsg((byte) 27, 0);

    }

    public String setDispenseTheNumberOfBills(byte num) {

        printLog("设置退款数量：" + num);
        return sendQueueMsg((byte) 28, num, 0);

    }

    public String setRecyclingModuleCapacity(byte num) {

        printLog("设置回收站容量：" + num);
        return sendQueueMsg((byte) 33, num, 0);

    }

    public String setTheNumberOfRecyclingBill(byte num) {

        printLog("获取回收站纸钞数量：" + num);
        return sendQueueMsg((byte) 35, num, 0);

    }

    protected String getEscrowParameter() {

        return sendQueueMsg((byte) 18, 0);

    }

    protected String setEscrowParameter(boolean enable) {
        String text = enable ? "开启" : "关闭";
        printLog(text + "托管");
        // true sends parameter 0xFF and false sends 0, both with command 17.
        return sendQueueMsg((byte) 17, enable ? (byte) 0xFF : 0, 0);

    }

    protected String getBillTypeEnableParameter() {

        return sendQueueMsg((byte) 22, 0);

    }

    protected String setBillTypeEnableParameter(byte[] params) {

        printLog("设置接收金额 " + Arrays.toString(params));

        return sendQueueMsg((byte) 21, params, 0);

    }

    public String setDecisionOfEscrowAction(boolean accept) {

        printLog("发送 " + (accept ? "接收" : "拒收") + "金额");

        // Accepting sends parameter 17 and rejecting sends 34, both with command 26.
        return sendQueueMsg((byte) 26, accept ? (byte) 17 : (byte) 34, 0);

    }

    protected String sendTransferAllOfBills() {

        printLog("将所有钱从回收站转入钱箱");
        return sendQueueMsg((byte) 31, 0);

    }

    protected String setTransferTheNumberOfBills(byte num) {

        printLog("将钱从回收站转入钱箱，转移数量：" + num);
        return sendQueueMsg((byte) 30, num, 0);

    }

    protected String getRecyclingBillType() {

        return sendQueueMsg((byte) 24, 0);

    }

    protected void getBillTypeCredit() {

        billTypeQueryCount = 0;

        // Queues 16 requests with command 20 and parameters 1 to 16 in order; the returned
        // identities are discarded.
        for (int i = 1; i <= 16; i++) {

            sendQueueMsg((byte) 20, (byte) i, 0);

        }
    }

    protected String getDecimalPlaces() {

        return sendQueueMsg((byte) 19, 0);

    }

    protected String getCountryCode() {

        return sendQueueMsg((byte) 14, 0);

    }

    protected String getModificationDate() {

        return sendQueueMsg((byte) 16, 0);

    }

    protected String getFirmwareInformation() {

        return sendQueueMsg((byte) 15, 0);

    }

    protected String getSerialNumber() {

        return sendQueueMsg((byte) 12, 0);

    }

    protected String getProductCode() {

        return sendQueueMsg((byte) 13, 0);

    }

    protected String getManufacturerCode() {

        return sendQueueMsg((byte) 11, 0);

    }
}
