/*
 * Handles replies and timeouts for the general deliver commands on the serial vending machine
 * link. isCanParseCommand accepts a head byte of 0xAA, 0xEE or 0x55 paired with an operation byte.
 * parseReceiverPacket then branches on the same pair. 0xEE frames get a prompt acknowledgement and
 * move the pending packet to state 4024, while 0x55 frames get a prompt reply, have a result code
 * decoded and produce a finish message built from the stored request. Every lookup goes through
 * the label from getSeqLabel, and timeouts report failure code 1002 through the same finish
 * channel.
 */
package com.solrovik.serialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.entity.LCMotorPacket;

/**
 * 通用出货指令集
 */
public class VendingMachineParseDeliverGeneral extends BaseVendingMachineParse {
    public VendingMachineParseDeliverGeneral(IVendingMachineParseListener l) {
        super(l);
    }

    /**
     * The label is read with the deliver layout, starting at the core data offset. It is the key
     * for every getPacketBySeqLabel, changeDeliverPacketState, getDeliverPacketType and finishMsg
     * call below.
     */
    @Override
    public String getSeqLabel(byte[] receiverPacket) {
        return VendingMachineUtils.getSeqLabelOfDeliver(receiverPacket, getCoreDataStartPosition());
    }

    /**
     * A pair is handled only if one of the four private predicates matches it, so a new pair must
     * be added to one of them before parseReceiverPacket or parsePacketOfTimeout will ever see it.
     */
    @Override
    public boolean isCanParseCommand(int innerHeadIndexOne, int innerHeadIndexTwo, byte[] receiverPacket) {
        return isDeliverStartCommand(innerHeadIndexOne, innerHeadIndexTwo) ||
                isDeliverAckCommand(innerHeadIndexOne, innerHeadIndexTwo) ||
                isCommand113(innerHeadIndexOne, innerHeadIndexTwo) ||
                isOperationTwo(innerHeadIndexOne, innerHeadIndexTwo);
    }

    /**
     * Called with the frame whose reply did not arrive in time, and reports failure 1002 without
     * parsing anything. Start, acknowledge and 0x71 family frames report return type 2 with the
     * stored packet's state, the 0x02 operation reports type 3 with no arguments, and any other
     * pair sends nothing.
     */
    @Override
    public void parsePacketOfTimeout(byte[] receiverPacket) {
        byte machinePort = VendingMachineUtils.getMachinePortOfPacket(receiverPacket, getCoreDataStartPosition());
        String machineNumber = mVendingMachine.getMachineNumberByPort(machinePort);

        String seqLabel = getSeqLabel(receiverPacket);
        byte operation = VendingMachineUtils.getOperation(receiverPacket, getCoreDataStartPosition());
        byte innerHeadIndexTwo = VendingMachineUtils.getInnerHeadIndexTwo(receiverPacket, getCoreDataStartPosition());
        if (isDeliverStartCommand(innerHeadIndexTwo, operation)
                || isDeliverAckCommand(innerHeadIndexTwo, operation)
                || isCommand113(innerHeadIndexTwo, operation)) {
            int[] coordinate = VendingMachineUtils.getDeliverCoordinate(receiverPacket, getCoreDataStartPosition());

            // The stored packet must be an LCMotorPacket for this cast; its current state field is
            // reported in slot two.
            LCMotorPacket packet = (LCMotorPacket) mVendingMachine.getPacketBySeqLabel(seqLabel);
            int aisleType = mVendingMachine.getDeliverPacketType(seqLabel);
            int packetState = packet.state;
            // Same four-slot layout as the reply path: aisle type, then state (here) or parsed
            // code (there), then the two deliver coordinates, which here are read from the
            // timed-out frame.
            int[] deliverArgs = new int[]{
                    aisleType,
                    packetState,
                    coordinate[0], coordinate[1]
            };
            //超时按失败（1002）回调
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(2, new Result(machineNumber, 1002, seqLabel, deliverArgs)));
        } else if (isOperationTwo(innerHeadIndexTwo, operation)) {
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(3, new Result(machineNumber, 1002, seqLabel, null)));
        }
    }

    /**
     * Handles one reply frame only after the packet lookup succeeds. A frame whose label has no
     * pending packet is only logged, so it gets no acknowledgement and no callback.
     */
    @Override
    public void parseReceiverPacket(byte[] receiverPacket) {
        byte operation = VendingMachineUtils.getOperation(receiverPacket, getCoreDataStartPosition());
        byte innerHeadIndexTwo = VendingMachineUtils.getInnerHeadIndexTwo(receiverPacket, getCoreDataStartPosition());
        byte seq = VendingMachineUtils.getSeqOfGeneral(receiverPacket);
        String seqLabel = getSeqLabel(receiverPacket);
        BasePacket packet = mVendingMachine.getPacketBySeqLabel(seqLabel);
        if (packet == null) {
            BaseSerialPort.printLog("异常情况：获取BasePacket为null，当前seqLabel 为：" + seqLabel);
            return;
        }
        byte machineCode = VendingMachineUtils.getMachinePortOfPacket(receiverPacket, getCoreDataStartPosition());
        byte[] bytes;
        // 0xEE with 0x01 only moves the pending packet to state 4024 and acknowledges with command
        // 0x06. The request stays pending until the matching 0x55 with 0x04 frame arrives.
        if (innerHeadIndexTwo == (byte) 0xEE && operation == (byte) 0x01) {
            mVendingMachine.changeDeliverPacketState(seqLabel, 4024);
            //打包回复数据
            bytes = VendingMachineUtils.createPacket(new byte[]{}, (byte) 0x06, seq, null);
            mVendingMachine.sendPromplyMsg(new BasePacket(VendingMachineUtils.wrapPacket(bytes, getCoreDataStartPosition(), machineCode)));
        }
        else if (innerHeadIndexTwo == (byte) 0x55 && operation == (byte) 0x04) {
            bytes = VendingMachineUtils.createPacket(new byte[]{}, (byte) 0x04, seq, null);
            mVendingMachine.sendPromplyMsg(new BasePacket(VendingMachineUtils.wrapPacket(bytes, getCoreDataStartPosition(), machineCode)));
            String number = mVendingMachine.getMachineNumberByPort(machineCode);
            int[] commandVal = VendingMachineUtils.getCommandValFromPacket(receiverPacket, getCoreDataStartPosition());
            int resultCode = commandVal[0];
            // Coordinates come from the stored request's data, not from this reply; the null check
            // above covers this second lookup of the same label.
            byte[] oldData = mVendingMachine.getPacketBySeqLabel(seqLabel).data;
            int[] coordinate = VendingMachineUtils.getDeliverCoordinate(oldData, getCoreDataStartPosition());
            int[] codeArgs = DeliverResultCodeParser.parseStandardCode(resultCode);
            int code = codeArgs[0];
            int[] val = new int[]{
                    mVendingMachine.getDeliverPacketType(seqLabel), codeArgs[1],
                    coordinate[0], coordinate[1]
            };
            // Return type 2 carries the deliver result. Every lookup by seqLabel has already run
            // before the timeout refresh and finishMsg that follow.
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(2, new Result(number, code, seqLabel, val)));
            //刷新超时检测队列
            mVendingMachine.refreshQueueLastSendOverTime();
            //完成
            mVendingMachine.finishMsg(seqLabel);
        }
        else if (innerHeadIndexTwo == (byte) 0xEE && (operation == (byte) 0x21 || operation == (byte) 0x41)) {
            // 0xEE with 0x21 or 0x41 is treated like 0x01: state 4024 and an 0x06 acknowledgement,
            // with no callback yet.
            mVendingMachine.changeDeliverPacketState(seqLabel, 4024);
            //打包回复数据
            bytes = VendingMachineUtils.createPacket(new byte[]{}, (byte) 0x06, seq, null);
            mVendingMachine.sendPromplyMsg(new BasePacket(VendingMachineUtils.wrapPacket(bytes, getCoreDataStartPosition(), machineCode)));
        } else if (innerHeadIndexTwo == (byte) 0x55 && (operation == (byte) 0x24 || operation == (byte) 0x44)) {
            bytes = VendingMachineUtils.createPacket(new byte[]{}, (byte) 0x04, seq, null);
            mVendingMachine.sendPromplyMsg(new BasePacket(VendingMachineUtils.wrapPacket(bytes, getCoreDataStartPosition(), machineCode)));
            String number = mVendingMachine.getMachineNumberByPort(machineCode);
            int[] commandVal = VendingMachineUtils.getCommandValFromPacket(receiverPacket, getCoreDataStartPosition());
            //0x24 的回复中，除 0x0f 以外的结果码都按 2 处理
            if (operation == (byte) 0x24 && commandVal[0] != 0x0f) {
                // For example, a 0x24 result of 0x05 reaches parseAlternateCode as 2, while 0x0f
                // passes through unchanged; 0x44 results are never rewritten.
                commandVal[0] = 2;
            }
            byte[] oldData = mVendingMachine.getPacketBySeqLabel(seqLabel).data;
            int[] coordinate = VendingMachineUtils.getDeliverCoordinate(oldData, getCoreDataStartPosition());

            // This branch decodes with parseAlternateCode instead of parseStandardCode, then
            // reports in the same four-slot layout as the 0x04 branch.
            int[] deliverArgs = DeliverResultCodeParser.parseAlternateCode(commandVal[0]);
            int code = deliverArgs[0];
            int[] val = new int[]{
                    mVendingMachine.getDeliverPacketType(seqLabel), deliverArgs[1],
                    coordinate[0], coordinate[1]
            };
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(2, new Result(number, code, seqLabel, val)));
            //刷新超时检测队列
            mVendingMachine.refreshQueueLastSendOverTime();
            //完成
            mVendingMachine.finishMsg(seqLabel);
        }
        else if (innerHeadIndexTwo == (byte) 0xEE && operation == (byte) 0x71) {
            // 0xEE with 0x71 also sets state 4024, but is acknowledged with command 0x76 instead
            // of 0x06.
            mVendingMachine.changeDeliverPacketState(seqLabel, 4024);
            bytes = VendingMachineUtils.createPacket(new byte[]{}, (byte) 0x76, seq, null);
            mVendingMachine.sendPromplyMsg(new BasePacket(VendingMachineUtils.wrapPacket(bytes, getCoreDataStartPosition(), machineCode)));
        } else if (innerHeadIndexTwo == (byte) 0x55 && operation == (byte) 0x74) {
            // 0x55 with 0x74 mirrors the 0x04 branch: the reply carries 0x74 and the result byte
            // is decoded with parseStandardCode.
            bytes = VendingMachineUtils.createPacket(new byte[]{}, (byte) 0x74, seq, null);
            mVendingMachine.sendPromplyMsg(new BasePacket(VendingMachineUtils.wrapPacket(bytes, getCoreDataStartPosition(), machineCode)));
            String machineNo = mVendingMachine.getMachineNumberByPort(machineCode);
            int[] commandVal = VendingMachineUtils.getCommandValFromPacket(receiverPacket, getCoreDataStartPosition());
            BasePacket base = mVendingMachine.getPacketBySeqLabel(seqLabel);
            byte[] oldData = base.data;
            int[] coordinate = VendingMachineUtils.getDeliverCoordinate(oldData, getCoreDataStartPosition());
            int[] codeArgs = DeliverResultCodeParser.parseStandardCode(commandVal[0]);
            int code = codeArgs[0];
            int[] val = new int[]{
                    mVendingMachine.getDeliverPacketType(seqLabel), codeArgs[1],
                    coordinate[0], coordinate[1]
            };
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(2, new Result(machineNo, code, seqLabel, val)));
            //刷新超时检测队列
            mVendingMachine.refreshQueueLastSendOverTime();
            //完成
            mVendingMachine.finishMsg(seqLabel);
        }
        else if (isOperationTwo(innerHeadIndexTwo, operation)) {
            // 0x02 operations are not acknowledged and cause no timeout refresh. They report
            // return type 3 with no arguments and finish at once.
            String machineNumber1 = mVendingMachine.getMachineNumberByPort(machineCode);
            //结果为 0 时成功（1001），否则失败（1002）
            int code = VendingMachineUtils.getCommandValFromPacket(receiverPacket, getCoreDataStartPosition())[0] == 0 ? 1001 : 1002;
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(3, new Result(machineNumber1, code, seqLabel, null)));
            //完成
            mVendingMachine.finishMsg(seqLabel);
        }
    }

    /**
     * Takes values widened from bytes, so a head byte of 0xEE arrives as -18 and matches (byte)
     * 0xEE, while an unsigned 238 would not. Heads 0xAA and 0xEE count with 0x02, but 0x55 does
     * not.
     */
    private boolean isOperationTwo(int innerHeadIndexOne, int innerHeadIndexTwo) {
        return (innerHeadIndexOne == (byte) 0xAA || innerHeadIndexOne == (byte) 0xEE)
                && innerHeadIndexTwo == (byte) 0x02;
    }

    /**
     * Only 0xAA and 0xEE pair with 0x01; the 0x55 head pairs with 0x04, the operation its result
     * frames use.
     */
    private boolean isDeliverStartCommand(int innerHeadIndexOne, int innerHeadIndexTwo) {
        return (innerHeadIndexOne == (byte) 0xAA && innerHeadIndexTwo == (byte) 0x01)
                || (innerHeadIndexOne == (byte) 0xEE && innerHeadIndexTwo == (byte) 0x01)
                || (innerHeadIndexOne == (byte) 0x55 && innerHeadIndexTwo == (byte) 0x04);
    }

    private boolean isCommand113(int innerHeadIndexOne, int innerHeadIndexTwo) {
        return (innerHeadIndexOne == (byte) 0xAA && innerHeadIndexTwo == (byte) 0x71)
                || (innerHeadIndexOne == (byte) 0xEE && innerHeadIndexTwo == (byte) 0x71)
                || (innerHeadIndexOne == (byte) 0x55 && innerHeadIndexTwo == (byte) 0x74);
    }

    /**
     * Covers two operations per head: 0x21 or 0x41 for 0xAA and 0xEE, and 0x24 or 0x44 for 0x55.
     */
    private boolean isDeliverAckCommand(int innerHeadIndexOne, int innerHeadIndexTwo) {
        return (innerHeadIndexOne == (byte) 0xAA && (innerHeadIndexTwo == (byte) 0x21 || innerHeadIndexTwo == (byte) 0x41))
                || innerHeadIndexOne == (byte) 0xEE && (innerHeadIndexTwo == (byte) 0x21 || innerHeadIndexTwo == (byte) 0x41)
                || (innerHeadIndexOne == (byte) 0x55 && (innerHeadIndexTwo == (byte) 0x24 || innerHeadIndexTwo == (byte) 0x44));
    }
}
