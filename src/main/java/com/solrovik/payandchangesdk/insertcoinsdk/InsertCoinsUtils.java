/*
 * Regex helpers over the hex text of the receive buffer, plus the fixed packet length used by
 * InsertCoinsSerialPort.
 */
package com.solrovik.payandchangesdk.insertcoinsdk;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InsertCoinsUtils {

    /**
     * 统计数据中数据头出现的次数
     */
    public static int getHeadCount(String bufferData, String regex) {
        // Compiles the pattern on each call and counts non-overlapping matches; parseBuffer only
        // uses the count as a found-or-not test.
        int result = 0;
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(bufferData);
        while (matcher.find()) { result++; }
        return result;
    }

    /**
     * 获取数据头在字节数据中的位置，未找到返回-1
     */
    public static int getHeadIndex(String bufferData, String regex, int prevIndex) {
        int result;
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(bufferData);
        do {
            if (!matcher.find()) {
                result = -1;
                break;
            }
            result = matcher.start();
        } while (result < prevIndex); // 找到不小于prevIndex的位置即返回结果
        // Converts a hex character position to a byte position: an even match 2N maps to byte N,
        // and an odd one rounds up, so 5 maps to 3 and the misaligned byte is skipped.
        if (result > -1) {
            if (result % 2 > 0) { // 获得的起始位置是2N+1，则下一个有效开始位是N+1
                result = result / 2 + 1;
            } else {
                result = result / 2; // 获得的起始位置是2N，则下一个位置是N
            }
        }
        return result;
    }

    /**
     * 获取投币器长度
     */
    public static int getPacketLength(byte[] bufferData) {
        // A packet is always five bytes; -1 means fewer than five have arrived so far.
        if (bufferData == null || bufferData.length < 5) return -1;
        return 5;
    }


}
