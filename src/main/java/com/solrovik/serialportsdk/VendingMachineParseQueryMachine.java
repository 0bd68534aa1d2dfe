/*
 * Parses replies to the 0x07 machine query. For an accepted length it builds an LCMachineInfo from
 * the MCUID, port, version and machine type and hands it to addMachineInfo. Every reply, even one
 * with an unrecognised length, then finishes its task and signals queryMachineNumberFinish with
 * its label. A timeout sends only that signal, so each sent query ends with the same signal
 * whether or not a machine answered.
 */
package com.solrovik.serialportsdk;

import com.solrovik.serialportsdk.entity.LCMachineInfo;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.util.Arrays;

/**
 * 查询机器（0x07）。回复 FF EE len 07 <12 字节 MCUID> <版本> [机器类型 ..] seq rnd crc：len 为 14 时
 * 不带机器类型，按中心柜机（0xE0）；len 为 20 时机器类型在版本之后。
 */
public class VendingMachineParseQueryMachine extends BaseVendingMachineParse {

    public VendingMachineParseQueryMachine(IVendingMachineParseListener listener) {
        super(listener);
    }

    @Override
    public String getSeqLabel(byte[] packet) {
        return VendingMachineUtils.getSeqLabelOfGeneral(packet, getCoreDataStartPosition());
    }

    @Override
    public boolean isCanParseCommand(int innerHeadIndexTwo, int operation, byte[] packet) {
        return (innerHeadIndexTwo == VendingMachineKey.SEND_HEAD_SECOND || innerHeadIndexTwo == VendingMachineKey.REPLY_HEAD_SECOND_ONE)
                && operation == VendingMachineKey.OP_COMMAND_MACHINE_NUMBER;
    }

    @Override
    public void parsePacketOfTimeout(byte[] packet) {
        // 无回复的端口没有机器
        mVendingMachine.queryMachineNumberFinish(getSeqLabel(packet));
    }

    @Override
    public void parseReceiverPacket(byte[] packet) {
        int start = getCoreDataStartPosition();
        String seqLabel = getSeqLabel(packet);
        // Adding 1 rebuilds len from the parameter count, since len counts the operation byte as
        // well as the parameters.
        int length = VendingMachineUtils.getCommandValLength(packet, start) + 1;
        if (length == VendingMachineKey.MACHINE_QUERY_COMMAND_ORIGINAL_LENGTH
                || length == VendingMachineKey.MACHINE_QUERY_COMMAND_MUTATION_LENGTH) {
            // start + 4 skips the FF, EE, len and operation bytes, landing on the first MCUID
            // byte.
            int mcuidStart = start + 4;
            String mcuid = ByteUtils.byteArrayToHexStr(Arrays.copyOfRange(packet, mcuidStart, mcuidStart + VendingMachineKey.MCUID_LENGTH));
            int versionIndex = mcuidStart + VendingMachineKey.MCUID_LENGTH;
            // With the longer length, the type byte sits right after the version byte. The shorter
            // reply falls back to the general type.
            int machineType = length == VendingMachineKey.MACHINE_QUERY_COMMAND_MUTATION_LENGTH
                    ? ByteUtils.byteToPositive(packet[versionIndex + 1]) : VendingMachineKey.MACHINE_TYPE_GENERAL;
            mVendingMachine.addMachineInfo(mcuid, new LCMachineInfo(mcuid,
                    VendingMachineUtils.getMachinePortOfPacket(packet, start),
                    ByteUtils.byteToPositive(packet[versionIndex]), machineType));
        }
        // The task is finished before the query-completion signal, so that signal sees this reply
        // already closed.
        mVendingMachine.finishMsg(seqLabel);
        mVendingMachine.queryMachineNumberFinish(seqLabel);
    }
}
