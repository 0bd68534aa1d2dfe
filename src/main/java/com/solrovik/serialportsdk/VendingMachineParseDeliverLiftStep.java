/*
 * Runs step delivery on the heating machine as a two-stage exchange keyed by the port_seq label.
 * On the 0xF1 answer it updates the pending packet's state and echoes the arguments back in a 0xF6
 * confirmation. On the 55 0xF4 report it echoes 0xF4 back and reports the outcome with the
 * delivery type, result byte and the column, row and operation of the sent packet. It then
 * refreshes the timeout queue and finishes the task. A timeout reports failure in the same layout,
 * with the pending packet's state in place of the result byte.
 */
package com.solrovik.serialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.entity.LCMotorPacket;

/**
 * 微型加热机（0xC4）分步出货（0xF1）。出货包参数为 0x31、货道类型、操作、列、行、加热时间、..、seq；
 * 控制板应答 EE F1 后回 0xF6 确认，上报 55 F4 后回 0xF4，结果在第 6 个值（行之后），回调操作码 8。
 */
public class VendingMachineParseDeliverLiftStep extends BaseVendingMachineParse {

    private static final byte OP_DELIVER_STEP_REPORT = (byte) 0xF4;
    private static final byte OP_DELIVER_STEP_CONFIRM = (byte) 0xF6;

    public VendingMachineParseDeliverLiftStep(IVendingMachineParseListener listener) {
        super(listener);
    }

    @Override
    public String getSeqLabel(byte[] packet) {
        return VendingMachineUtils.getSeqLabelOfDeliver(packet, getCoreDataStartPosition());
    }

    @Override
    public boolean isCanParseCommand(int innerHeadIndexTwo, int operation, byte[] packet) {
        // 0xF1 is accepted under AA or EE, but 0xF4 only under the upload header 55, so an echoed
        // 0xF4 sent with the AA header does not match.
        return ((innerHeadIndexTwo == (byte) 0xAA || innerHeadIndexTwo == (byte) 0xEE) && operation == VendingMachineKey.OP_COMMAND_DELIVERY_STEP_EXTRA)
                || (innerHeadIndexTwo == (byte) 0x55 && operation == OP_DELIVER_STEP_REPORT);
    }

    /**
     * 出货包的 {列, 行, 操作}。
     */
    private int[] getStepArgs(byte[] packet) {
        int[] vals = VendingMachineUtils.getCommandValFromPacket(packet, getCoreDataStartPosition());
        // Reorders the parameters of the sent packet (0x31, type, operation, column, row ..).
        // Example: 31 01 02 05 03 gives {5, 3, 2}. At least five parameters are needed.
        return new int[]{vals[3], vals[4], vals[2]};
    }

    @Override
    public void parsePacketOfTimeout(byte[] packet) {
        String seqLabel = getSeqLabel(packet);
        String machineNumber = mVendingMachine.getMachineNumberByPort(VendingMachineUtils.getMachinePortOfPacket(packet, getCoreDataStartPosition()));
        // The pending packet for this label is cast to LCMotorPacket, and its state field fills
        // the result slot of the timeout callback.
        LCMotorPacket motorPacket = (LCMotorPacket) mVendingMachine.getPacketBySeqLabel(seqLabel);
        // The arguments are read from the timed-out packet itself, which is the sent command, so
        // they match what was requested.
        int[] args = getStepArgs(packet);
        //超时按失败（1002）回调
        mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_DELIVER_STEP, new Result(machineNumber, 1002, seqLabel,
                mVendingMachine.getDeliverPacketType(seqLabel), motorPacket.state, args[0], args[1], args[2])));
    }

    @Override
    public void parseReceiverPacket(byte[] packet) {
        byte operation = VendingMachineUtils.getOperation(packet, getCoreDataStartPosition());
        String seqLabel = getSeqLabel(packet);
        BasePacket sent = mVendingMachine.getPacketBySeqLabel(seqLabel);
        // A reply whose label matches no pending packet is ignored entirely, and no echo is sent
        // for it.
        if (sent == null) {
            return;
        }
        byte port = VendingMachineUtils.getMachinePortOfPacket(packet, getCoreDataStartPosition());
        byte[] args = VendingMachineUtils.getReplyArgsOfLeftXY(packet, getCoreDataStartPosition());
        // The board's seq is the last parameter, and both echoes reuse it as their own seq byte so
        // the board can pair them.
        byte returnSeq = args[args.length - 1];
        if (operation == VendingMachineKey.OP_COMMAND_DELIVERY_STEP_EXTRA) {
            // The 0xF1 answer only updates state and confirms; the task stays open until the 0xF4
            // report arrives.
            mVendingMachine.changeDeliverPacketState(seqLabel, 4024);
            byte[] bytes = VendingMachineUtils.createPacket(new byte[]{}, OP_DELIVER_STEP_CONFIRM, returnSeq, args);
            // wrapPacket adds the downlink routing header and the reply's port at 115200, so the
            // confirmation goes back to the port that answered.
            mVendingMachine.sendPromplyMsg(new BasePacket(VendingMachineUtils.wrapPacket(bytes, getCoreDataStartPosition(), port)));
        } else {
            byte[] bytes = VendingMachineUtils.createPacket(new byte[]{}, OP_DELIVER_STEP_REPORT, returnSeq, args);
            mVendingMachine.sendPromplyMsg(new BasePacket(VendingMachineUtils.wrapPacket(bytes, getCoreDataStartPosition(), port)));
            int[] commandVal = VendingMachineUtils.getCommandValFromPacket(packet, getCoreDataStartPosition());
            // The result is the sixth value, right after the row. 0 becomes {1001, 0}, and any
            // other byte becomes 1002.
            int[] code = DeliverResultCodeParser.parseStandardCode(commandVal[5]);
            // Column, row and operation come from the sent packet rather than the report, so the
            // callback mirrors the request.
            int[] stepArgs = getStepArgs(sent.data);
            String machineNumber = mVendingMachine.getMachineNumberByPort(port);
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_DELIVER_STEP, new Result(machineNumber, code[0], seqLabel,
                    mVendingMachine.getDeliverPacketType(seqLabel), code[1], stepArgs[0], stepArgs[1], stepArgs[2])));
            //刷新超时检测队列
            mVendingMachine.refreshQueueLastSendOverTime();
            //完成
            mVendingMachine.finishMsg(seqLabel);
        }
    }
}
