/*
 * Static helpers that classify control-board packets by their second header byte and operation
 * byte, and turn a result byte into a {state code, raw byte} pair. Every is* method except
 * isLiftReplyTwo requires the reply header EE together with one operation. isLiftReplyTwo requires
 * the upload header 55. parseStandardCode counts 0 as success, while parseAlternateCode counts
 * 0x0F as success.
 */
package com.solrovik.serialportsdk;

/**
 * 按包头第二字节和指令判断回复的种类，并把控制板的结果字节换成回调的状态码。
 * 结果字节 0 为成功（1001），其余为失败（1002）；返回 {状态码, 结果字节}。
 */
public class DeliverResultCodeParser {

    private static final int STATE_SUCCESS = VendingMachineKey.STATE_SUCCESS;
    private static final int STATE_FAIL = VendingMachineKey.STATE_FAIL;

    /**
     * Both conditions are needed: a packet carrying the same operation under the send header AA is
     * an outgoing command, not a reply.
     */
    private static boolean isReply(int innerHeadIndexTwo, int operation, int command) {
        return innerHeadIndexTwo == VendingMachineKey.REPLY_HEAD_SECOND_ONE && operation == command;
    }

    /**
     * 设置所有层高（0x0B）的回复。
     */
    public static boolean isMultiItemCommandA(int innerHeadIndexTwo, int operation) {
        return isReply(innerHeadIndexTwo, operation, VendingMachineKey.OP_COMMAND_SET_ALL_STOREY);
    }

    /**
     * 重置层数（0x0C）的回复。
     */
    public static boolean isMultiItemCommandB(int innerHeadIndexTwo, int operation) {
        return isReply(innerHeadIndexTwo, operation, VendingMachineKey.OP_COMMAND_RESET_STOREY);
    }

    /**
     * 查询所有层高（0x0D）的回复。
     */
    public static boolean isMultiItemCommandC(int innerHeadIndexTwo, int operation) {
        return isReply(innerHeadIndexTwo, operation, VendingMachineKey.OP_COMMAND_QUERY_ALL_STOREY);
    }

    /**
     * 设置单层高度（0x0E）的回复。
     */
    public static boolean isLiftErrorCommand(int innerHeadIndexTwo, int operation) {
        return isReply(innerHeadIndexTwo, operation, VendingMachineKey.OP_COMMAND_SET_SINGLE_STOREY);
    }

    /**
     * 自动查询层高（0x1E）的回复，带层数和结果两个值。
     */
    public static boolean isLiftFinishWithItem(int innerHeadIndexTwo, int operation, int commandValLength) {
        // The reply must carry at least two values (storey count and result) before a caller reads
        // them. A shorter reply returns false even when the operation matches.
        return isReply(innerHeadIndexTwo, operation, VendingMachineKey.OP_COMMAND_AUTO_QUERY_STOREY) && commandValLength >= 2;
    }

    /**
     * 自动查询列数（0x2E）的回复。
     */
    public static boolean isLiftCommandOther(int innerHeadIndexTwo, int operation) {
        return isReply(innerHeadIndexTwo, operation, VendingMachineKey.OP_COMMAND_AUTO_QUERY_COLUMN);
    }

    /**
     * 升降出货（0x51）的应答。
     */
    public static boolean isLiftReplyOne(int innerHeadIndexTwo, int operation) {
        return isReply(innerHeadIndexTwo, operation, VendingMachineKey.OP_COMMAND_LEFT_DELIVERY);
    }

    /**
     * 升降出货结果上报（55 0x54）。
     */
    public static boolean isLiftReplyTwo(int innerHeadIndexTwo, int operation) {
        return innerHeadIndexTwo == VendingMachineKey.UP_HEAD_SECOND_ONE
                && operation == VendingMachineKey.COMMAND_RESPONSE_LEFT_DELIVERY;
    }

    /**
     * 回给控制板的六个参数：回复的前六个参数，不足补 0。
     */
    public static byte[] buildLiftReplyArgs(byte[] reply) {
        // A leading FF means core data starts at byte 0. Any other first byte is taken as the
        // two-byte routing header and port, so parameters are read from offset 2.
        int start = reply[0] == VendingMachineKey.SEND_HEAD_FIRST ? 0 : 2;
        byte[] values = VendingMachineUtils.getReplyArgsOfLeftXY(reply, start);
        byte[] args = new byte[6];
        // At most six bytes are copied. Example: a reply with four parameters leaves args[4] and
        // args[5] at 0, and a reply with eight loses its last two.
        System.arraycopy(values, 0, args, 0, Math.min(values.length, args.length));
        return args;
    }

    /**
     * 普通货道（0x04、0x74 上报）的结果字节。
     */
    public static int[] parseStandardCode(int resultCode) {
        // Example: 0 gives {1001, 0}, and 5 gives {1002, 5}. The raw byte is kept so callers can
        // report the exact failure value.
        return new int[]{resultCode == 0 ? STATE_SUCCESS : STATE_FAIL, resultCode};
    }

    /**
     * 格子机（0x24、0x44 上报）的结果字节：0x0F 为成功，其余失败。
     */
    public static int[] parseAlternateCode(int resultCode) {
        return new int[]{resultCode == 0x0F ? STATE_SUCCESS : STATE_FAIL, resultCode};
    }

    /**
     * 升降出货上报：结果在第 4 个值（出货包此处为占位 -1）。
     */
    public static int[] parseLiftCode(int[] commandVal) {
        // commandVal needs at least four entries, or index 3 throws
        // ArrayIndexOutOfBoundsException.
        return parseStandardCode(commandVal[3]);
    }
}
