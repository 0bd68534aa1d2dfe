/*
 * Static helpers that turn bytes into uppercase hex text through one shared lookup table, and
 * split a value into two big-endian bytes.
 */
package com.solrovik.serialportsdk.utils;

/**
 * 字节工具：十六进制字符串为大写，每字节两位。
 */
public class ByteUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * 转为十六进制字符串，无分隔符，例如 {0xFF, 0x0A} 为 "FF0A"。包头正则按此格式匹配。
     */
    public static String byteArrayToHexStr(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Shifting then masking with 0x0F picks the high nibble and then the low one, and the
            // mask drops sign extension, so byte 0xAF gives "A" then "F".
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * 日志用的十六进制字符串，字节之间以空格分隔，例如 "FF 0A"。
     */
    public static String byteArrayToHexStrLabel(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            // The space goes before every byte except the first, so there is no trailing space,
            // and an empty array gives an empty string.
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * 无符号值 0–255。
     */
    public static int byteToPositive(byte b) {
        return b & 0xFF;
    }

    /**
     * 低 16 位拆成两个字节，高字节在前。
     */
    public static byte[] splitIntBits(long value) {
        // Bits above the low 16 are dropped, so 0x12345 gives {0x23, 0x45}.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }
}
