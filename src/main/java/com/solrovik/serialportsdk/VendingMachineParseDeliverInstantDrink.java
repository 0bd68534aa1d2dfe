/*
 * Handles replies and timeouts for the instant drink deliver command, which this parser accepts
 * only when the second-order command byte is 0x0D. 0x31 frames move the pending packet to state
 * 4024 and are answered with 0x36. A 0x55 frame with 0x34 is answered with 0x34 and completes the
 * request with a return type 2 finish message, and timeouts report failure 1002 the same way.
 * Results always use 0x0D as the aisle type.
 */
package com.solrovik.serialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.entity.LCMotorPacket;

public class VendingMachineParseDeliverInstantDrink extends BaseVendingMachineParse {
    public VendingMachineParseDeliverInstantDrink(IVendingMachineParseListener l) {
        super(l);
    }

    @Override
    public String getSeqLabel(byte[] receiverPacket) {
        return VendingMachineUtils.getSeqLabelOfDeliver(receiverPacket, getCoreDataStartPosition());
    }

    /**
     * 0x31 and 0x34 need no byte cast because both are below 0x80; the head bytes 0xAA, 0xEE and
     * 0x55 do need it.
     */
    @Override
    public boolean isCanParseCommand(int innerHeadIndexOne, int innerHeadIndexTwo, byte[] receiverPacket) {
        return ((innerHeadIndexOne == (byte) 0xAA && innerHeadIndexTwo == 0x31)
                || (innerHeadIndexOne == (byte) 0xEE && innerHeadIndexTwo == 0x31)
                || (innerHeadIndexOne == (byte) 0x55 && innerHeadIndexTwo == (byte) 0x34))
                && VendingMachineUtils.getSecondOrderCommand(receiverPacket, getCoreDataStartPosition()) == 0x0D;
    }

    @Override
    public void parsePacketOfTimeout(byte[] receiverPacket) {
        byte machinePort = VendingMachineUtils.getMachinePortOfPacket(receiverPacket, getCoreDataStartPosition());
        String machineNumber = mVendingMachine.getMachineNumberByPort(machinePort);

        String seqLabel = getSeqLabel(receiverPacket);

        int[] coordinate = VendingMachineUtils.getDeliverCoordinate(receiverPacket, getCoreDataStartPosition());
        LCMotorPacket packet = (LCMotorPacket) mVendingMachine.getPacketBySeqLabel(seqLabel);
        // The aisle type is fixed at 0x0D rather than looked up by label, matching the
        // second-order command this parser requires.
        int aisleType = 0x0d;
        int packetState = packet.state;
        int[] deliverArgs = new int[]{
                aisleType,
                packetState,
                coordinate[0], coordinate[1]
        };
        //超时按失败（1002）回调
        mVendingMachine.sendFinishMsg(new VendingMachineReturn(2, new Result(machineNumber, 1002, seqLabel, deliverArgs)));
    }

    @Override
    public void parseReceiverPacket(byte[] receiverPacket) {
        byte operation = VendingMachineUtils.getOperation(receiverPacket, getCoreDataStartPosition());
        byte innerHeadIndexTwo = VendingMachineUtils.getInnerHeadIndexTwo(receiverPacket, getCoreDataStartPosition());
        VendingMachineUtils.getSeqOfGeneral(receiverPacket);
        String seqLabel = getSeqLabel(receiverPacket);
        byte machineCode = VendingMachineUtils.getMachinePortOfPacket(receiverPacket, getCoreDataStartPosition());
        byte[] bytes;

        // Any head with operation 0x31 takes this branch, so 0xAA and 0xEE frames are handled
        // alike.
        if (operation == (byte) 0x31) {
            mVendingMachine.changeDeliverPacketState(seqLabel, 4024);
            byte[] coordinates = VendingMachineUtils.getReplyArgsOfLeftXY(receiverPacket, getCoreDataStartPosition());
            // The last byte of the reply args fills the sequence slot of createPacket, and the
            // whole args array is sent back as the reply's parameters.
            byte returnRat = coordinates[coordinates.length - 1];

            //打包回复数据
            bytes = VendingMachineUtils.createPacket(new byte[]{}, (byte) 0x36, returnRat, coordinates);
            mVendingMachine.sendPromplyMsg(new BasePacket(VendingMachineUtils.wrapPacket(bytes, getCoreDataStartPosition(), machineCode)));
        }
        else if (innerHeadIndexTwo == (byte) 0x55 && operation == (byte) 0x34) {
            byte[] coordinates = VendingMachineUtils.getReplyArgsOfLeftXY(receiverPacket, getCoreDataStartPosition());
            byte returnRat = coordinates[coordinates.length - 1];
            bytes = VendingMachineUtils.createPacket(new byte[]{}, (byte) 0x34, returnRat, coordinates);
            mVendingMachine.sendPromplyMsg(new BasePacket(VendingMachineUtils.wrapPacket(bytes, getCoreDataStartPosition(), machineCode)));
            String machineNumber = mVendingMachine.getMachineNumberByPort(machineCode);
            int[] commandVal = VendingMachineUtils.getCommandValFromPacket(receiverPacket, getCoreDataStartPosition());
            byte[] oldData = mVendingMachine.getPacketBySeqLabel(seqLabel).data;
            // Uses the left-XY reader on the stored request for the remaining coordinates, unlike
            // the timeout path, which uses getDeliverCoordinate on the timed-out frame.
            int[] coordinate = VendingMachineUtils.getLeftXYDeliverCoordinate(oldData, getCoreDataStartPosition());
            // The whole command value array goes to parseInstantDrinkCode; element 0 becomes the
            // callback code and element 1 fills slot two.
            int[] temp = VendingMachineDeliverCodeParseUtils.parseInstantDrinkCode(commandVal);
            int outCode = temp[0];
            int[] params = new int[]{
                    0x0D, temp[1],
                    coordinate[0], coordinate[1]  //剩余出货坐标
            };
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(2, new Result(machineNumber, outCode, seqLabel, params)));
            //刷新超时检测队列
            mVendingMachine.refreshQueueLastSendOverTime();
            //完成
            mVendingMachine.finishMsg(seqLabel);
        }
    }
}
