/*
 * Handles replies and timeouts for the commands that all machine types share. getMsgType maps the
 * operation byte, and for some operations the first parameter, to a callback code, and returns 0
 * for anything else. isCanParseCommand accepts only AA or EE packets with a nonzero code, so the
 * same mapping both selects packets and labels their results. Replies report success with all
 * parameters, and timeouts report failure with no values, both through sendFinishMsg.
 */
package com.solrovik.serialportsdk;

/**
 * 各机型通用的控制与查询指令：扩展指令 0x22、温控 0x23、门锁 0x2A、部件控制 0xF8、S6 层控制 0xB5。
 * 控制板回复 EE 后以成功（1001）回调，值为回复的参数；超时以失败（1002）回调。回调操作码：
 * 0xF8 为 200 加部件号；0x22、0x23 按第一个参数（子指令）区分；门锁 11；S6 层控制 12。
 */
public class VendingMachineParseCommon extends BaseVendingMachineParse {

    public VendingMachineParseCommon(IVendingMachineParseListener listener) {
        super(listener);
    }

    @Override
    public String getSeqLabel(byte[] packet) {
        return VendingMachineUtils.getSeqLabelOfGeneral(packet, getCoreDataStartPosition());
    }

    @Override
    public boolean isCanParseCommand(int innerHeadIndexTwo, int operation, byte[] packet) {
        // Header bytes are compared as signed bytes. A header 0xAA widened to int is -86, which
        // (byte) 0xAA matches and a plain 0xAA (170) would not.
        return (innerHeadIndexTwo == (byte) 0xAA || innerHeadIndexTwo == (byte) 0xEE) && getMsgType(packet) > 0;
    }

    /**
     * 包对应的回调操作码，不是本解析器的指令时为 0。
     */
    private int getMsgType(byte[] packet) {
        int start = getCoreDataStartPosition();
        byte operation = VendingMachineUtils.getOperation(packet, start);
        // Door lock and S6 layer control are checked before the parameter-count test because their
        // code needs no sub-command, so they match even with zero parameters.
        if (operation == VendingMachineKey.OP_COMMAND_MACHINE_DOOR_LOCK) {
            return VendingMachineKey.OP_MACHINE_DOOR_LOCK_CONTROL;
        }
        if (operation == VendingMachineKey.OP_COMMAND_S6_LIFT_MACHINE_UNITS_CONTROL) {
            return VendingMachineKey.OP_S6_LIFT_MACHINE_UNITS_CONTROL;
        }
        // Every remaining operation needs a sub-command. With no parameters this returns 0 instead
        // of reading past the array.
        if (VendingMachineUtils.getCommandValLength(packet, start) < 1) {
            return 0;
        }
        int sub = VendingMachineUtils.getCommandValFromPacket(packet, start)[0];
        if (operation == VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA) {
            // Example: operation 0xF8 with first parameter 3 gives code 203.
            return 200 + sub;
        }
        if (operation == VendingMachineKey.OP_COMMAND_EXTRA) {
            // An unknown sub-command returns 0, which makes isCanParseCommand reject the packet.
            switch (sub) {
                case VendingMachineKey.OP_COMMAND_EXTRA_QUERY_LIFT_STATE:
                    return VendingMachineKey.OP_QUERY_LIFT_STATE;
                case VendingMachineKey.OP_COMMAND_EXTRA_RESET_LIFT:
                    return VendingMachineKey.OP_LIFT_RESET;
                case VendingMachineKey.OP_COMMAND_EXTRA_GET_THE_STATUS_OF_THE_WAREHOUSE:
                    return VendingMachineKey.OP_WAREHOUSE_STATUS;
                case VendingMachineKey.OP_COMMAND_EXTRA_GET_THE_STATUS_OF_THE_DOOR:
                    return VendingMachineKey.OP_PICK_UP_DOOR_STATUS;
                case VendingMachineKey.OP_COMMAND_EXTRA_GET_S6_THE_STATUS_OF_THE_DOOR:
                    return VendingMachineKey.OP_S6_PICK_UP_DOOR_STATUS;
                default:
                    return 0;
            }
        }
        if (operation == VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL) {
            switch (sub) {
                case VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL_QUERY_PARAMS:
                    return VendingMachineKey.OP_EXTRA_TEMPERATURE_CONTROL_QUERY_PARAMS;
                case VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL_SETTING_PARAMS:
                    return VendingMachineKey.OP_EXTRA_TEMPERATURE_CONTROL_SETTING_PARAMS;
                case VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL_QUERY_STATE:
                    return VendingMachineKey.OP_EXTRA_TEMPERATURE_CONTROL_QUERY_STATE;
                case VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL_ON_OFF:
                    return VendingMachineKey.OP_EXTRA_TEMPERATURE_CONTROL_ON_OFF;
                default:
                    return 0;
            }
        }
        return 0;
    }

    @Override
    public void parsePacketOfTimeout(byte[] packet) {
        // The machine number comes from the port byte of the timed-out packet. At 57600 that is
        // always the middle port.
        String machineNumber = mVendingMachine.getMachineNumberByPort(VendingMachineUtils.getMachinePortOfPacket(packet, getCoreDataStartPosition()));
        // Reported as failure 1002 with null values, so callbacks get no parameters on a timeout.
        mVendingMachine.sendFinishMsg(new VendingMachineReturn(getMsgType(packet), new Result(machineNumber, 1002, getSeqLabel(packet), null)));
    }

    @Override
    public void parseReceiverPacket(byte[] packet) {
        String seqLabel = getSeqLabel(packet);
        String machineNumber = mVendingMachine.getMachineNumberByPort(VendingMachineUtils.getMachinePortOfPacket(packet, getCoreDataStartPosition()));
        // The values include the sub-command as their first element, because all parameters are
        // passed through unchanged.
        int[] vals = VendingMachineUtils.getCommandValFromPacket(packet, getCoreDataStartPosition());
        // The result is sent first, and then finishMsg is told that the task under seqLabel is
        // done.
        mVendingMachine.sendFinishMsg(new VendingMachineReturn(getMsgType(packet), new Result(machineNumber, 1001, seqLabel, vals)));
        //完成
        mVendingMachine.finishMsg(seqLabel);
    }
}
