/*
 * Base for the per-command packet parsers. A caller checks isCanParseCommand on each packet, then
 * calls parseReceiverPacket for an incoming match or parsePacketOfTimeout for a sent packet that
 * got no answer. Subclasses work only through the IVendingMachineParseListener in mVendingMachine.
 * It supplies the core-data offset, machine numbers and pending packets, and it receives results
 * and completion signals. After release the field is null, so every method that reaches the
 * listener fails from then on.
 */
package com.solrovik.serialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.entity.LCMachineInfo;

/**
 * 收到的包和超时包的解析器，一类指令一个解析器。
 */
public abstract class BaseVendingMachineParse {

    protected IVendingMachineParseListener mVendingMachine;

    public BaseVendingMachineParse(IVendingMachineParseListener listener) {
        mVendingMachine = listener;
    }

    /**
     * 核心数据（FF 包头）的起始位置：57600 为 0，115200 为 2（前面是路由头和端口）。
     */
    public int getCoreDataStartPosition() {
        return mVendingMachine.getCoreDataStatposition();
    }

    /**
     * The returned label is the key shared with getPacketBySeqLabel, finishMsg and the Result seq.
     * A reply and its sent packet must yield the same label to be matched.
     */
    public abstract String getSeqLabel(byte[] packet);

    /**
     * @param innerHeadIndexTwo 包头第二字节 AA、EE 或 55
     * @param operation         指令
     */
    public abstract boolean isCanParseCommand(int innerHeadIndexTwo, int operation, byte[] packet);

    public abstract void parsePacketOfTimeout(byte[] packet);

    public abstract void parseReceiverPacket(byte[] packet);

    public void release() {
        mVendingMachine = null;
    }

    public interface IVendingMachineParseListener {

        void addMachineInfo(String key, LCMachineInfo value);

        void changeDeliverPacketState(String packetIdentity, int state);

        void finishMsg(String packetIdentity);

        int getCoreDataStatposition();

        int getDeliverPacketType(String packetIdentity);

        String getMachineNumberByPort(byte port);

        BasePacket getPacketBySeqLabel(String seqLabel);

        void queryMachineNumberFinish(String number);

        void refreshQueueLastSendOverTime();

        void sendFinishMsg(VendingMachineReturn ret);

        String sendPromplyMsg(BasePacket packet);
    }
}
