/*
 * Packs floor heights into one byte sequence, two big-endian bytes per floor, using its own 16-bit
 * splitter.
 */
package com.solrovik.serialportsdk.utils;

/**
 * 升降机层高数据。
 */
public class LiftUtils {

    /**
     * 每层高度占两个字节，高字节在前，按层顺序拼接；查询所有层的回复按同样方式两字节合成一层。
     */
    public static byte[] conversionStorey(int[] storeys) {
        // For example {300, 5} gives {0x01, 0x2C, 0x00, 0x05}, and a height above 65535 loses its
        // high bits.
        byte[] data = new byte[storeys.length * 2];
        for (int i = 0; i < storeys.length; i++) {
            byte[] bytes = splitIntBits(storeys[i]);
            data[i * 2] = bytes[0];
            data[i * 2 + 1] = bytes[1];
        }
        return data;
    }

    /**
     * 低 16 位拆成两个字节，高字节在前。
     */
    public static byte[] splitIntBits(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }
}
