/*
 * Parses serial-port replies and timeouts for department-store deliveries and for three query
 * operations. The caller filters packets with isCanParseCommand, then passes each reply to
 * parseReceiverPacket or each unanswered request to parsePacketOfTimeout. Both paths read the
 * inner head byte and the operation byte at getCoreDataStartPosition(), take a sequence label from
 * getSeqLabel, and report to the shared mVendingMachine with a return type and a result code.
 * Delivery status notices (0xEE/0x31) only send an acknowledgement and set the pending packet's
 * state to 4024. Completion notices (0x55/0x34) and query replies also report a result and release
 * the label with finishMsg.
 */
package com.solrovik.serialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.entity.LCMotorPacket;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.util.Arrays;

public class VendingMachineParseDeliverDepartmentStore extends BaseVendingMachineParse {

    public VendingMachineParseDeliverDepartmentStore(IVendingMachineParseListener listener) {
        super(listener);
    }

    @Override
    public String getSeqLabel(byte[] packet) {
        byte innerHeadIndexTwo = VendingMachineUtils.getInnerHeadIndexTwo(packet, getCoreDataStartPosition());
        byte commandIndexOne = VendingMachineUtils.getOperation(packet, getCoreDataStartPosition());
        // Delivery packets (0xAA or 0xEE with operation 0x31, or 0x55 with 0x34) take their label
        // from where getSeqLabelOfDeliver reads it, and all other packets from the general
        // position. A reply is matched to its pending request only when both give the same label.
        boolean isDeliverOperation =
                (innerHeadIndexTwo == (byte) 0xaa && commandIndexOne == 0x31) ||
                        (innerHeadIndexTwo == (byte) 0xee && commandIndexOne == 0x31) ||
                        (innerHeadIndexTwo == (byte) 0x55 && commandIndexOne == 0x34);
        if (isDeliverOperation) {
            return VendingMachineUtils.getSeqLabelOfDeliver(packet, getCoreDataStartPosition());
        } else {
            return VendingMachineUtils.getSeqLabelOfGeneral(packet, getCoreDataStartPosition());
        }
    }

    @Override
    public boolean isCanParseCommand(int commandOuterIndex, int commandIndexOne, byte[] packet) {
        // commandOuterIndex is an int compared with sign-extended byte constants, so the caller
        // must pass the header as a signed byte value: 0xAA has to arrive as -86, not 170, or no
        // branch matches.
        if ((commandOuterIndex == (byte) 0xaa && commandIndexOne == 0x31) ||
                (commandOuterIndex == (byte) 0xEE && commandIndexOne == 0x31)) {
            //商品发货
            byte innerHeadIndexTwo = VendingMachineUtils.getSecondOrderCommand(packet, getCoreDataStartPosition());
            // The second-order command picks the delivery variant. Only 0x01, 0x02 and 0x06 are
            // accepted, and any other value falls through to false.
            if (innerHeadIndexTwo == 0x01 || innerHeadIndexTwo == 0x02 || innerHeadIndexTwo == 0x06) {
                return true;
            }
        } else if (commandOuterIndex == (byte) 0xEE &&
                (commandIndexOne == (byte) 0x0b || commandIndexOne == (byte) 0x0c || commandIndexOne == (byte) 0x0d)) {
            // Operations 0x0B, 0x0C and 0x0D under header 0xEE are accepted without reading the
            // second-order command.
            return true;
        } else if ((commandOuterIndex == (byte) 0x55 && commandIndexOne == 0x34)) {
            //升降，XY发货
            byte innerHeadIndexTwo = VendingMachineUtils.getSecondOrderCommand(packet, getCoreDataStartPosition());
            if (innerHeadIndexTwo == 0x01 || innerHeadIndexTwo == 0x02 || innerHeadIndexTwo == 0x06) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void parsePacketOfTimeout(byte[] timeoutPacket) {
        final byte innerHeadIndexTwo = VendingMachineUtils.getInnerHeadIndexTwo(timeoutPacket, getCoreDataStartPosition());
        byte commandIndexOne = VendingMachineUtils.getOperation(timeoutPacket, getCoreDataStartPosition());
        byte port = VendingMachineUtils.getMachinePortOfPacket(timeoutPacket, getCoreDataStartPosition());
        String machineId = mVendingMachine.getMachineNumberByPort(port);
        String seqLabel = getSeqLabel(timeoutPacket);
        // The same header and operation pairs as in getSeqLabel pick the timeout report. Every
        // report from this method uses failure code 1002.
        boolean isDeliverOperation =
                (innerHeadIndexTwo == (byte) 0xaa && commandIndexOne == 0x31) ||
                        (innerHeadIndexTwo == (byte) 0xee && commandIndexOne == 0x31) ||
                        (innerHeadIndexTwo == (byte) 0x55 && commandIndexOne == 0x34);
        if (isDeliverOperation) {
            int[] coordinate = VendingMachineUtils.getDeliverCoordinate(timeoutPacket, getCoreDataStartPosition());
            // The pending packet for this label must exist and be an LCMotorPacket, because its
            // state is read without a check. The report is [delivery type of the aisle, that
            // state, x, y], and the label is not released here.
            LCMotorPacket lcMotorPacket = (LCMotorPacket) mVendingMachine.getPacketBySeqLabel(seqLabel);
            int[] massage = new int[4];
            massage[0] = VendingMachineUtils.getDeliverTypeOfAisleType(VendingMachineUtils.parseNewProtocolAisleTypeOfPacket(timeoutPacket, getCoreDataStartPosition()));
            massage[1] = lcMotorPacket.state;
            massage[2] = coordinate[0];
            massage[3] = coordinate[1];
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(2, new Result(machineId, 1002,
                    seqLabel, massage)));
        } else if (commandIndexOne == 0x0b || commandIndexOne == 0x0c || commandIndexOne == 0x0d) {
            // Maps each query to the return type the listener sees: 0x0B gives 0x41, 0x0C gives
            // 0x43 and 0x0D gives 0x40. The enclosing condition already limits the operation to
            // these three, so the inner head byte is not checked.
            byte velocity=(byte)0x43;
            if(commandIndexOne == 0x0b){
                velocity=(byte) 0x41;
            }else if(commandIndexOne == 0x0c){
                velocity=(byte) 0x43;
            }else if(commandIndexOne == 0x0d){
                velocity=(byte) 0x40;
            }
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(velocity,
                    new Result(machineId, 1002, seqLabel, null)));
        } else if (commandIndexOne == 0x0e) {
            // Operation 0x0E reports under return type 42. Like the query branch, it carries no
            // data array.
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(42,
                    new Result(machineId, 1002, seqLabel, null)));
        }
    }

    @Override
    public void parseReceiverPacket(byte[] comedPacket) {
        final byte commandIndexOne = VendingMachineUtils.getOperation(comedPacket, getCoreDataStartPosition());
        final byte innerHeadIndexTwo = VendingMachineUtils.getInnerHeadIndexTwo(comedPacket, getCoreDataStartPosition());
        VendingMachineUtils.getSeqOfGeneral(comedPacket);
        String seqLabel = getSeqLabel(comedPacket);
        byte port = VendingMachineUtils.getMachinePortOfPacket(comedPacket, getCoreDataStartPosition());
        String machineId = mVendingMachine.getMachineNumberByPort(port);
        // A status notice marks the pending delivery with state 4024 and echoes the reply
        // arguments back under command 0x36. No result is reported yet, and the label stays
        // pending.
        if ((innerHeadIndexTwo == (byte) 0xEE && commandIndexOne == 0x31)) {
            //商品发货状态通知
            mVendingMachine.changeDeliverPacketState(seqLabel, 4024);
            byte[] data = VendingMachineUtils.getReplyArgsOfLeftXY(comedPacket, getCoreDataStartPosition());
            // The last argument byte becomes replyCommandEnd. An empty argument array would make
            // this index throw ArrayIndexOutOfBoundsException.
            final byte replyCommandEnd = data[data.length - 1];
            byte[] backData = VendingMachineUtils.createPacket(new byte[]{}, (byte) 0x36, replyCommandEnd, data);
            mVendingMachine.sendPromplyMsg(new BasePacket(VendingMachineUtils.wrapPacket(backData, getCoreDataStartPosition(), port)));
        } else if ((innerHeadIndexTwo == (byte) 0x55 && commandIndexOne == 0x34)) {
            //升降，XY商品发货通知
            byte[] data = VendingMachineUtils.getReplyArgsOfLeftXY(comedPacket, getCoreDataStartPosition());
            final byte replyCommandEnd = data[data.length - 1];
            // The acknowledgement under command 0x34 is sent before the pending lookup, so the
            // board gets it even when no request matches the label.
            byte[] backData = VendingMachineUtils.createPacket(new byte[]{}, (byte) 0x34, replyCommandEnd, data);
            mVendingMachine.sendPromplyMsg(new BasePacket(VendingMachineUtils.wrapPacket(backData, getCoreDataStartPosition(), port)));
            // The byte 12 places past the core start, read as unsigned, picks the decoder. 255
            // (0xFF) selects the lift-side code table, and any other value selects the
            // department-store table.
            int sideFlag=ByteUtils.byteToPositive(comedPacket[getCoreDataStartPosition()+11+1]);
            int[] origin = VendingMachineUtils.getCommandValFromPacket(comedPacket, getCoreDataStartPosition());
            int[] coreData;
            byte newAisleType=(byte)0x0e;
            if(sideFlag==255) {
                coreData = VendingMachineDeliverCodeParseUtils.parseLiftSideDeliverCode(origin);
                // For lift-side deliveries the aisle type comes from the byte at core offset 4.
                // 0x01 maps to 0x0E, 0x02 to 0x0F and 0x06 to 0x10, and any other value keeps the
                // 0x0E default.
                byte type=comedPacket[getCoreDataStartPosition()+4];
                if(type==(byte)0x01){
                    newAisleType=(byte)0x0e;
                }else if(type==(byte)0x02){
                    newAisleType=(byte)0x0f;
                }else if(type==(byte)0x06){
                    newAisleType=(byte)0x10;
                }
            }else{
                coreData = VendingMachineDeliverCodeParseUtils.parseDepartmantStoreDeliverCode(origin);
                newAisleType=VendingMachineUtils.parseNewProtocolAisleTypeOfPacket(comedPacket,getCoreDataStartPosition());
            }
            BasePacket sent = mVendingMachine.getPacketBySeqLabel(seqLabel);
            // Without the sent request the coordinates can't be read, so nothing is reported and
            // the label is not released.
            if (sent == null) {
                return;
            }
            // Coordinates are read from the data of the request that was sent, not from the reply.
            int[] coordinate = VendingMachineUtils.getLeftXYDeliverCoordinate(sent.data, getCoreDataStartPosition());
            // Element 0 of the decoded code is the result code. The report is [aisle type, decoded
            // element 1, x, y].
            int resultCode = coreData[0];
            int[] deliverResult = new int[4];
            deliverResult[0] = newAisleType;
            deliverResult[1] = coreData[1];
            deliverResult[2] = coordinate[0];
            deliverResult[3] = coordinate[1];
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(2,
                    new Result(machineId, resultCode, seqLabel, deliverResult)));
            // Only completion notices refresh the queue's last-send time and release the label.
            // Status notices leave it pending.
            mVendingMachine.refreshQueueLastSendOverTime();
            mVendingMachine.finishMsg(seqLabel);
        } else if ((innerHeadIndexTwo == (byte) 0xee &&
                (commandIndexOne == 0x0b || commandIndexOne == 0x0c || commandIndexOne == 0x0d))) {
            int[] originResult = VendingMachineUtils.getCommandValFromPacket(comedPacket, getCoreDataStartPosition());
            BaseSerialPort.printLog("" + Arrays.toString(originResult));
            // Values come in pairs, high byte first. For example, 0x01, 0x2C gives (1 << 8) + 44 =
            // 300. Integer division drops an odd trailing value, and an empty array gives an empty
            // result.
            int lLength = originResult.length / 2;
            int[] intResult = new int[lLength];
            for (int i = 0; i < lLength; i++) {
                //高位在前，两个值合成一个数
                int val = (originResult[i * 2] << 8) + originResult[i * 2 + 1];
                intResult[i] = val;
            }
            // This uses the same mapping as the timeout path, so a query has one return type for
            // both success 1001 and failure 1002.
            byte velocity=(byte)0x43;
            if(commandIndexOne == 0x0b){
                velocity=(byte) 0x41;
            }else if(commandIndexOne == 0x0c){
                velocity=(byte) 0x43;
            }else if(commandIndexOne == 0x0d){
                velocity=(byte) 0x40;
            }
            BaseSerialPort.printLog("" + Arrays.toString(intResult));
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(velocity,
                    new Result(machineId, 1001, seqLabel, intResult)));
            mVendingMachine.finishMsg(seqLabel);
        } else if (innerHeadIndexTwo == (byte) 0xee && (commandIndexOne == 0x0e)) {
            final int[] originResult = VendingMachineUtils.getCommandValFromPacket(comedPacket, getCoreDataStartPosition());
            final int successOrFail = originResult[0];
            // The first argument is a status flag: 0x00 reports success 1001, and any other value
            // reports failure 1002. An empty argument array would throw at the read above.
            int code = successOrFail == 0x00 ? 1001 : 1002;
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(42,
                    new Result(machineId, code, seqLabel, null)));
            mVendingMachine.finishMsg(seqLabel);
        }
    }
}
