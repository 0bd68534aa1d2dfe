/*
 * Builds outgoing validator packets in this order: head byte 0x03, data length,
 * CONTROLLER_ADDRESS, sequence, command, optional data, then an XOR check byte over everything
 * before it. The two short overloads wrap a single data byte, or no data, into the array form.
 */
package com.solrovik.pmod.itcbillvalidator;

/**
 * 纸币器 数据包工厂
 */

public class BVPacketFactory {

    /**
     * 发送数据报文
     */
    public static byte[] getSendPacket(byte cmd, byte data, int seq) {
        return getSendPacket(cmd, new byte[]{data}, seq);
    }

    public static byte[] getSendPacket(byte cmd, int seq) {
        return getSendPacket(cmd, null, seq);
    }

    public static byte[] getSendPacket(byte cmd, byte[] data, int seq) {
        int dataLength = 0;
        // Null data and empty data both produce a 6-byte packet.
        if (data != null && data.length != 0) {
            dataLength = data.length;
        }

        // 计算校验位，按顺序对各字节异或
        byte[] tmp = new byte[]{0x03, (byte) dataLength, BVKey.CONTROLLER_ADDRESS, (byte) seq, cmd};
        // getFCC XORs its arguments in any order, so passing data first yields the same byte as
        // header followed by data.
        byte head = BVPacketUtils.getFCC(data, tmp);

        // 创建报文
        int fullLength = 6 + dataLength;
        byte[] result = new byte[fullLength];
        // 添加头码
        result[0] = 0X03;
        // 添加包数据长度
        result[1] = (byte) dataLength;
        // 添加地址
        result[2] = BVKey.CONTROLLER_ADDRESS;
        // 添加序列位
        result[3] = (byte) seq;
        // 将命令拿到
        result[4] = cmd;

        // 添加数据
        if (dataLength > 0) {
            for (int i = 5; i < 5 + dataLength; i++) {
                result[i] = data[i - 5];
            }
        }

        // 添加校验位
        result[fullLength - 1] = head;

        return result;
    }

}
