/*
 * Parses replies and timeouts for fresh-food deliveries and for the storey-height operations 0x1C
 * and 0x1D. isCanParseCommand admits delivery packets whose second-order command is 0x11, plus the
 * storey operations. Replies go through parseReceiverPacket and unanswered requests through
 * parsePacketOfTimeout, and both report to mVendingMachine under the label from getSeqLabel.
 * Replies whose label has no pending packet are dropped before any acknowledgement. Status notices
 * only acknowledge and set state 4024, while completion notices and storey replies report a result
 * and release the label.
 */
package com.solrovik.serialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.entity.LCMotorPacket;

public class VendingMachineParseDeliverFreshEating extends BaseVendingMachineParse {

    public VendingMachineParseDeliverFreshEating(IVendingMachineParseListener listener) {
        super(listener);
    }

    @Override
    public String getSeqLabel(byte[] packet) {
        byte commandIndexOne = VendingMachineUtils.getOperation(packet, getCoreDataStartPosition());
        // Any operation other than 0x1C or 0x1D counts as delivery here, whatever the inner head
        // byte is.
        boolean isStoreyOperation = commandIndexOne == 0x1c || commandIndexOne == 0x1d;
        if (isStoreyOperation) {
            return VendingMachineUtils.getSeqLabelOfGeneral(packet, getCoreDataStartPosition());
        } else {
            return VendingMachineUtils.getSeqLabelOfDeliver(packet, getCoreDataStartPosition());
        }
    }

    @Override
    public boolean isCanParseCommand(int commandOuterIndex, int commandIndexOne, byte[] packet) {
        // Header values must be passed as signed bytes to match the (byte) casts. Of the delivery
        // variants, only second-order command 0x11 is accepted.
        if ((commandOuterIndex == (byte) 0xaa && commandIndexOne == 0x31) ||
                (commandOuterIndex == (byte) 0xEE && commandIndexOne == 0x31) ||
                (commandOuterIndex == (byte) 0x55 && commandIndexOne == 0x34)) {
            //商品发货
            byte innerHeadIndexTwo = VendingMachineUtils.getSecondOrderCommand(packet, getCoreDataStartPosition());
            if (innerHeadIndexTwo == 0x11) {
                return true;
            }
        } else if (commandIndexOne == 0x1c || commandIndexOne == 0x1d) {
            //层高查询，层高设置
            return true;
        }
        return false;
    }

    @Override
    public void parsePacketOfTimeout(byte[] timeoutPacket) {
        byte commandIndexOne = VendingMachineUtils.getOperation(timeoutPacket, getCoreDataStartPosition());
        boolean isStoreyOperation = commandIndexOne == 0x1c || commandIndexOne == 0x1d;
        if (isStoreyOperation) {
            //层高查询，层高设置回复超时
            String seqLabel = getSeqLabel(timeoutPacket);
            byte port = VendingMachineUtils.getMachinePortOfPacket(timeoutPacket, getCoreDataStartPosition());
            // For 0x1C the reported return type is read from the packet itself. For 0x1D it is
            // always 0x32.
            byte realCommandIndexOne = commandIndexOne == (byte) 0x1c ?
                    VendingMachineUtils.parseStoreyAndCoordOperationTypeOfPacket(timeoutPacket, getCoreDataStartPosition()) : 0x32;
            // The timeout report sends back the request's own arguments as data, with failure code
            // 1002.
            int[] args = VendingMachineUtils.getCommandValFromPacket(timeoutPacket, getCoreDataStartPosition());
            String machineId = mVendingMachine.getMachineNumberByPort(port);
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(realCommandIndexOne, new Result(machineId,
                    1002, seqLabel, args)));
            // Storey timeouts release the label here, but the delivery timeout below does not.
            mVendingMachine.finishMsg(seqLabel);
        } else {
            //商品发货超时
            byte port = VendingMachineUtils.getMachinePortOfPacket(timeoutPacket, getCoreDataStartPosition());
            String machineId = mVendingMachine.getMachineNumberByPort(port);
            String seqLabel = getSeqLabel(timeoutPacket);
            int[] coordinate = VendingMachineUtils.getDeliverCoordinate(timeoutPacket, getCoreDataStartPosition());
            // The pending packet must exist and be an LCMotorPacket, because its state is read
            // without a check. The report is [delivery type of the aisle, that state, x, y].
            LCMotorPacket lcMotorPacket = (LCMotorPacket) mVendingMachine.getPacketBySeqLabel(seqLabel);
            int[] massage = new int[4];
            byte newAisleType = VendingMachineUtils.parseNewProtocolAisleTypeOfPacket(timeoutPacket, getCoreDataStartPosition());
            massage[0] = VendingMachineUtils.getDeliverTypeOfAisleType(newAisleType);
            massage[1] = lcMotorPacket.state;
            massage[2] = coordinate[0];
            massage[3] = coordinate[1];
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(2, new Result(machineId, 1002,
                    seqLabel, massage)));
        }
    }

    @Override
    public void parseReceiverPacket(byte[] comedPacket) {
        final byte commandIndexOne = VendingMachineUtils.getOperation(comedPacket, getCoreDataStartPosition());
        final byte innerHead = VendingMachineUtils.getInnerHeadIndexTwo(comedPacket, getCoreDataStartPosition());
        VendingMachineUtils.getSeqOfGeneral(comedPacket);
        String seqLabel = getSeqLabel(comedPacket);
        byte port = VendingMachineUtils.getMachinePortOfPacket(comedPacket, getCoreDataStartPosition());
        // Unmatched replies are dropped before any acknowledgement is sent. The coordinate lookup
        // in the completion branch depends on this check to get a non-null packet.
        if (mVendingMachine.getPacketBySeqLabel(seqLabel) == null) {
            return;
        }
        // A status notice marks the pending delivery with state 4024 and echoes the arguments
        // under command 0x36. No result is reported, and the label stays pending.
        if (innerHead == (byte) 0xee && commandIndexOne == 0x31) {
            //商品发货状态通知
            mVendingMachine.changeDeliverPacketState(seqLabel, 4024);
            byte[] data = VendingMachineUtils.getReplyArgsOfFreshEating(comedPacket, getCoreDataStartPosition());
            // The last argument byte becomes replyCommandEnd. An empty array would throw here.
            final byte replyCommandEnd = data[data.length - 1];
            byte[] backData = VendingMachineUtils.createPacket(new byte[]{}, (byte) 0x36, replyCommandEnd, data);
            mVendingMachine.sendPromplyMsg(new BasePacket(VendingMachineUtils.wrapPacket(backData, getCoreDataStartPosition(), port)));
        } else if (innerHead == (byte) 0x55 && commandIndexOne == 0x34) {
            //升降，XY商品发货通知
            byte[] data = VendingMachineUtils.getReplyArgsOfFreshEating(comedPacket, getCoreDataStartPosition());
            final byte replyCommandEnd = data[data.length - 1];
            byte[] backData = VendingMachineUtils.createPacket(new byte[]{}, (byte) 0x34, replyCommandEnd, data);
            // The completion notice is acknowledged under command 0x34 before its result is
            // decoded and reported.
            mVendingMachine.sendPromplyMsg(new BasePacket(VendingMachineUtils.wrapPacket(backData, getCoreDataStartPosition(), port)));
            String machineId = mVendingMachine.getMachineNumberByPort(port);
            int[] origin = VendingMachineUtils.getCommandValFromPacket(comedPacket, getCoreDataStartPosition());
            //first value is the result code
            int[] result = VendingMachineDeliverCodeParseUtils.parseLiftXYDeliverCode(origin);
            // Coordinates come from the data of the request that was sent, not from the reply.
            int[] coordinate = VendingMachineUtils.getLeftXYDeliverCoordinate(mVendingMachine.getPacketBySeqLabel(seqLabel).data, getCoreDataStartPosition());
            int resultCode = result[0];
            int[] deliverResult = new int[4];
            // The report is [aisle type from the reply, decoded element 1, x, y]. Decoded element
            // 0 becomes the result code.
            deliverResult[0] = VendingMachineUtils.parseNewProtocolAisleTypeOfPacket(comedPacket, getCoreDataStartPosition());
            deliverResult[1] = result[1];
            deliverResult[2] = coordinate[0];
            deliverResult[3] = coordinate[1];
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(2,
                    new Result(machineId, resultCode, seqLabel, deliverResult)));
            // The queue's last-send time is refreshed before the label is released, and only on
            // completion.
            mVendingMachine.refreshQueueLastSendOverTime();
            mVendingMachine.finishMsg(seqLabel);
        } else if (commandIndexOne == 0x1c || commandIndexOne == 0x1d) {
            //层高查询，层高修改回复
            byte realCommandIndexOne = commandIndexOne == (byte) 0x1c ?
                    VendingMachineUtils.parseStoreyAndCoordOperationTypeOfPacket(comedPacket, getCoreDataStartPosition()) : 0x32;
            int[] originResult = VendingMachineUtils.getCommandValFromPacket(comedPacket, getCoreDataStartPosition());
            int[] intResult = null;
            if (commandIndexOne == 0x1c) {
                // A 0x1C reply holds three leading values and then 31 heights of three values
                // each. originResult therefore needs at least 96 entries (last index 3 + 30 * 3 +
                // 2 = 95), and the result has 3 + 31 = 34 slots.
                intResult = new int[34];
                intResult[0] = originResult[0];
                intResult[1] = originResult[1];
                intResult[2] = originResult[2];
                for (int i = 0, j = 3; i < 31; i++, j++) {
                    int index = 3 + i * 3;
                    int val = VendingMachineUtils.byteToIntOfstoreyHeight(originResult[index], originResult[index + 1], originResult[index + 2]);
                    intResult[j] = val;
                }
            } else {
                // A 0x1D reply holds 10 heights in its first 30 values (indices 0 to 29), so it
                // needs at least 30 entries.
                intResult = new int[10];
                //每三个值合成一个层高
                for (int i = 0, j = 0; i < 10; i++, j++) {
                    int index = i * 3;
                    int val = VendingMachineUtils.byteToIntOfstoreyHeight(originResult[index], originResult[index + 1], originResult[index + 2]);
                    intResult[j] = val;
                }
            }
            String machineNum = mVendingMachine.getMachineNumberByPort(port);
            // Storey replies always report success 1001 and release the label.
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(realCommandIndexOne, new Result(machineNum, 1001, seqLabel, intResult)));
            mVendingMachine.finishMsg(seqLabel);
        }

    }
}
