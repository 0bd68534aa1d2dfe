/*
 * Handles lift aisle deliveries plus a set of other lift operations on the serial link.
 * isCanParseCommand admits the deliver pairs and those operations, and getSeqLabel picks the
 * general or deliver label layout from the operation byte. parseReceiverPacket dispatches on the
 * head byte and operation through DeliverResultCodeParser predicates. Deliver replies are
 * acknowledged and completed with return type 2, while the other operations finish at once with
 * their own return type (4, 40 to 44, or 46) and code 1001 or 1002. parsePacketOfTimeout maps
 * operations to the same return types and reports 1002 in every branch.
 */
package com.solrovik.serialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.entity.LCMotorPacket;

/**
 * 升降机货道
 */
public class VendingMachineParseDeliverLift extends BaseVendingMachineParse {
    public VendingMachineParseDeliverLift(IVendingMachineParseListener l) {
        super(l);
    }

    /**
     * Operations 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x1E and 0x2E use the general label layout, and
     * every other operation uses the deliver layout. The result is the key for every lookup and
     * for finishMsg, so adding an operation to the dispatch also means choosing its layout here.
     */
    @Override
    public String getSeqLabel(byte[] receiverPacket) {
        byte operation = VendingMachineUtils.getOperation(receiverPacket, getCoreDataStartPosition());
        if (operation == (byte) 0x0E || operation == (byte) 0x0B || operation == (byte) 0x0C
                || operation == (byte) 0x0D || operation == (byte) 0x0A || operation == (byte) 0x1E || operation == (byte) 0x2E) {
            return VendingMachineUtils.getSeqLabelOfGeneral(receiverPacket, getCoreDataStartPosition());
        }
        return VendingMachineUtils.getSeqLabelOfDeliver(receiverPacket, getCoreDataStartPosition());
    }

    /**
     * Alongside the parser predicates, deliver pairs are 0xAA or 0xEE with 0x51 and 0x55 with
     * 0x54. Of the listed operations, 0x0B, 0x0C, 0x0D and 0x0E are accepted only with 0xAA, while
     * 0x1E, 0x2E and 0x0A are accepted with 0xAA or 0xEE.
     */
    @Override
    public boolean isCanParseCommand(int innerHeadIndexOne, int innerHeadIndexTwo, byte[] receiverPacket) {
        return (innerHeadIndexOne == (byte) 0xAA && innerHeadIndexTwo == 0x51)
                || (innerHeadIndexOne == (byte) 0xEE && innerHeadIndexTwo == 0x51)
                || (innerHeadIndexOne == (byte) 0x55 && innerHeadIndexTwo == 0x54) ||
                DeliverResultCodeParser.isMultiItemCommandA(innerHeadIndexOne, innerHeadIndexTwo) ||
                DeliverResultCodeParser.isMultiItemCommandB(innerHeadIndexOne, innerHeadIndexTwo) ||
                DeliverResultCodeParser.isMultiItemCommandC(innerHeadIndexOne, innerHeadIndexTwo) ||
                DeliverResultCodeParser.isLiftErrorCommand(innerHeadIndexOne, innerHeadIndexTwo) ||
                (innerHeadIndexOne == (byte) 0xAA && innerHeadIndexTwo == (byte) 0x0B) ||
                (innerHeadIndexOne == (byte) 0xAA && innerHeadIndexTwo == (byte) 0x0C) ||
                (innerHeadIndexOne == (byte) 0xAA && innerHeadIndexTwo == (byte) 0x0D) ||
                (innerHeadIndexOne == (byte) 0xAA && innerHeadIndexTwo == (byte) 0x1E) ||
                (innerHeadIndexOne == (byte) 0xEE && innerHeadIndexTwo == (byte) 0x1E) ||
                (innerHeadIndexOne == (byte) 0xAA && innerHeadIndexTwo == (byte) 0x2E) ||
                (innerHeadIndexOne == (byte) 0xEE && innerHeadIndexTwo == (byte) 0x2E) ||
                (innerHeadIndexOne == (byte) 0xAA && innerHeadIndexTwo == (byte) 0x2E) ||
                (innerHeadIndexOne == (byte) 0xEE && innerHeadIndexTwo == (byte) 0x2E) ||
                (innerHeadIndexOne == (byte) 0xAA && innerHeadIndexTwo == (byte) 0x0E) ||
                (innerHeadIndexOne == (byte) 0xAA && innerHeadIndexTwo == (byte) 0x0A) ||
                (innerHeadIndexOne == (byte) 0xEE && innerHeadIndexTwo == (byte) 0x0A);
    }

    /**
     * The return type follows the operation: 0x51 gives type 2 with aisle type, packet state and
     * coordinates; 0x0D gives 40, 0x0B 41, 0x0E 42, 0x0C 43, 0x1E 44, 0x2E 46 and 0x0A 4; any
     * other operation gives 0. Only type 2 carries arguments.
     */
    @Override
    public void parsePacketOfTimeout(byte[] receiverPacket) {
        byte machinePort = VendingMachineUtils.getMachinePortOfPacket(receiverPacket, getCoreDataStartPosition());
        String machineNumber = mVendingMachine.getMachineNumberByPort(machinePort);
        String seqLabel = getSeqLabel(receiverPacket);

        //获取货道类型
        byte defaultListAisle = VendingMachineUtils.parseLiftAisleTypeOfPacket(receiverPacket, getCoreDataStartPosition());
        //转换为出货类型
        byte aisleType = VendingMachineUtils.getDeliverTypeOfAisleType(defaultListAisle);

        // Read from the timed-out frame itself, whereas reply handling reads coordinates from the
        // stored request.
        int[] coordinate = VendingMachineUtils.getDeliverCoordinate(receiverPacket, getCoreDataStartPosition());

        byte operation = VendingMachineUtils.getOperation(receiverPacket, getCoreDataStartPosition());

        int[] deliverArgs;
        int callbackCode;
        if (operation == 0x51) {
            // Only this branch looks up the stored packet, which must be an LCMotorPacket for the
            // cast.
            LCMotorPacket packet = (LCMotorPacket) mVendingMachine.getPacketBySeqLabel(seqLabel);
            deliverArgs = new int[]{
                    aisleType,
                    packet.state,
                    coordinate[0], coordinate[1]
            };
            callbackCode = 2;
        } else if (operation == (byte) 0x0D) {
            callbackCode = 40;
            deliverArgs = null;
        } else if (operation == 0x0B) {
            callbackCode = 41;
            deliverArgs = null;
        } else if (operation == 0x0C) {
            callbackCode = 43;
            deliverArgs = null;
        } else if (operation == 0x1E) {
            callbackCode = 44;
            deliverArgs = null;
        } else if (operation == 0x0A) {
            callbackCode = 4;
            deliverArgs = null;
        } else if (operation == 0x0E) {
            callbackCode = 42;
            deliverArgs = null;
        } else if (operation == 0x2E) {
            callbackCode = 46;
            deliverArgs = null;
        } else {
            callbackCode = 0;
            deliverArgs = null;
        }

        //超时按失败（1002）回调
        mVendingMachine.sendFinishMsg(new VendingMachineReturn(callbackCode, new Result(machineNumber, 1002, seqLabel, deliverArgs)));
    }

    /**
     * The head byte and operation run through a chain of predicates in order, and only the first
     * matching branch is taken.
     */
    @Override
    public void parseReceiverPacket(byte[] receiverPacket) {
        byte operation = VendingMachineUtils.getOperation(receiverPacket, getCoreDataStartPosition());
        byte innerHeadIndexTwo = VendingMachineUtils.getInnerHeadIndexTwo(receiverPacket, getCoreDataStartPosition());
        // Used only by isLiftFinishWithItem, which also looks at how many command values the frame
        // carries.
        int commandValLength = VendingMachineUtils.getCommandValLength(receiverPacket, getCoreDataStartPosition());
        byte seq = VendingMachineUtils.getSeqOfGeneral(receiverPacket);
        String seqLabel = getSeqLabel(receiverPacket);
        byte machinePort = VendingMachineUtils.getMachinePortOfPacket(receiverPacket, getCoreDataStartPosition());
        byte[] bytes;

        if (DeliverResultCodeParser.isLiftReplyOne(innerHeadIndexTwo, operation)) {
            // The first lift reply only sets state 4024 and is acknowledged with command 0x56 plus
            // six bytes from buildLiftReplyArgs; the request stays pending.
            mVendingMachine.changeDeliverPacketState(seqLabel, 4024);
            byte[] args = DeliverResultCodeParser.buildLiftReplyArgs(receiverPacket);
            bytes = VendingMachineUtils.createPacket(new byte[]{}, (byte) 0x56, seq,
                    args[0], args[1], args[2], args[3], args[4], args[5]);
            mVendingMachine.sendPromplyMsg(new BasePacket(VendingMachineUtils.wrapPacket(bytes, getCoreDataStartPosition(), machinePort)));
        }
        else if (DeliverResultCodeParser.isLiftReplyTwo(innerHeadIndexTwo, operation)) {
            // The second lift reply is answered with command 0x54 and the same six reply bytes,
            // then completed as a deliver result.
            byte[] args = DeliverResultCodeParser.buildLiftReplyArgs(receiverPacket);
            bytes = VendingMachineUtils.createPacket(new byte[]{}, (byte) 0x54, seq,
                    args[0], args[1], args[2], args[3], args[4], args[5]);
            mVendingMachine.sendPromplyMsg(new BasePacket(VendingMachineUtils.wrapPacket(bytes, getCoreDataStartPosition(), machinePort)));
            String number = mVendingMachine.getMachineNumberByPort(machinePort);
            int[] commandVal = VendingMachineUtils.getCommandValFromPacket(receiverPacket, getCoreDataStartPosition());

            byte[] liftDeliverData = mVendingMachine.getPacketBySeqLabel(seqLabel).data;
            int[] coordinate = VendingMachineUtils.getDeliverCoordinate(liftDeliverData, getCoreDataStartPosition());

            // parseLiftCode takes the whole command value array; element 0 becomes the callback
            // code and element 1 fills slot two, next to the packet type and coordinates.
            int[] outArgs = DeliverResultCodeParser.parseLiftCode(commandVal);

            int callBackCode = outArgs[0];
            int[] callbackParams = new int[]{
                    mVendingMachine.getDeliverPacketType(seqLabel), outArgs[1],
                    coordinate[0], coordinate[1]
            };
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(2, new Result(number, callBackCode, seqLabel, callbackParams)));
            //刷新超时检测队列
            mVendingMachine.refreshQueueLastSendOverTime();
            //完成
            mVendingMachine.finishMsg(seqLabel);
        }
        else if (DeliverResultCodeParser.isMultiItemCommandA(innerHeadIndexTwo, operation)
                || DeliverResultCodeParser.isMultiItemCommandB(innerHeadIndexTwo, operation)
                || DeliverResultCodeParser.isMultiItemCommandC(innerHeadIndexTwo, operation)) {
            int[] commandVal = VendingMachineUtils.getCommandValFromPacket(receiverPacket, getCoreDataStartPosition());

            //每两个字节合成一个值（高字节在前）
            int len = commandVal.length / 2;
            // Example: command values [0x01, 0x2C, 0x00, 0x05] give [300, 5]. With an odd count,
            // the last byte is left out by the integer division.
            int[] commandVals = new int[len];
            for (int i = 0; i < len; i++) {
                int tmp = commandVal[i * 2] * 256 + commandVal[i * 2 + 1];
                commandVals[i] = tmp;
            }

            // Return type is 41 for the A form, 43 for B and the default 40 for C. These results
            // always report 1001, and no timeout refresh is made.
            int callbackCode = 40;
            if (DeliverResultCodeParser.isMultiItemCommandA(innerHeadIndexTwo, operation)) {
                callbackCode = 41;
            } else if (DeliverResultCodeParser.isMultiItemCommandB(innerHeadIndexTwo, operation)) {
                callbackCode = 43;
            }
            String number = mVendingMachine.getMachineNumberByPort(machinePort);
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(callbackCode, new Result(number, 1001, seqLabel, commandVals)));
            //完成
            mVendingMachine.finishMsg(seqLabel);
        }
        else if (DeliverResultCodeParser.isLiftErrorCommand(innerHeadIndexTwo, operation)) {
            //结果为 0 时成功（1001），否则失败（1002）
            int callbackCode = VendingMachineUtils.getCommandValFromPacket(receiverPacket, getCoreDataStartPosition())[0] == 0 ? 1001 : 1002;
            String number = mVendingMachine.getMachineNumberByPort(machinePort);
            // Reported as return type 42 with no arguments, then finished without a timeout
            // refresh.
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(42, new Result(number, callbackCode, seqLabel, null)));
            //完成
            mVendingMachine.finishMsg(seqLabel);
        }
        else if (DeliverResultCodeParser.isLiftFinishWithItem(innerHeadIndexTwo, operation, commandValLength)) {
            // Here element 1 decides success (0 gives 1001), and element 0 is passed alone as the
            // result value under return type 44.
            int[] commandVal = VendingMachineUtils.getCommandValFromPacket(receiverPacket, getCoreDataStartPosition());
            int callbackCode = commandVal[1] == 0 ? 1001 : 1002;
            String number = mVendingMachine.getMachineNumberByPort(machinePort);
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(44, new Result(number, callbackCode, seqLabel, commandVal[0])));
            //完成
            mVendingMachine.finishMsg(seqLabel);
        }
        else if (DeliverResultCodeParser.isLiftCommandOther(innerHeadIndexTwo, operation)) {
            // Same split as the item branch: element 1 decides 1001 or 1002 and element 0 is the
            // value, under return type 46.
            int[] commandVal = VendingMachineUtils.getCommandValFromPacket(receiverPacket, getCoreDataStartPosition());
            int callbackCode = commandVal[1] == 0 ? 1001 : 1002;
            String number = mVendingMachine.getMachineNumberByPort(machinePort);
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(46, new Result(number, callbackCode, seqLabel, commandVal[0])));
            //完成
            mVendingMachine.finishMsg(seqLabel);
        }
        else if (innerHeadIndexTwo == (byte) 0xEE && operation == (byte) 0x0A) {
            // 0xEE with 0x0A reports return type 4 with no arguments, and succeeds only when the
            // first command value is 0.
            int callbackCode = VendingMachineUtils.getCommandValFromPacket(receiverPacket, getCoreDataStartPosition())[0] == 0 ? 1001 : 1002;
            String number = mVendingMachine.getMachineNumberByPort(machinePort);
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(4, new Result(number, callbackCode, seqLabel, null)));
            //完成
            mVendingMachine.finishMsg(seqLabel);
        }
    }
}
