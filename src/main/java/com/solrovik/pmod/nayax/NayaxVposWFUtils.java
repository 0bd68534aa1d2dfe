/*
 * Static helpers for frames laid out as a type byte, a command byte, a content length byte, the
 * content from index 3, and then trailing bytes. checkDataLength uses the length byte to work out
 * the full frame size, and getCommandContent and getCrcCheckContent slice pieces of the frame out
 * of it. getHeadCount and getHeadIndex find regex matches in a hex string, and getHeadIndex turns
 * a character position into a byte position. parsingConfigPacket maps fixed offsets of a reply
 * onto NayaxVposConfigInfo.
 */
package com.solrovik.pmod.nayax;

import com.solrovik.serialportsdk.utils.ByteUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NayaxVposWFUtils {
    /**
     * Smallest frame is 3 header bytes plus 2 plus 1 with empty content.
     */
    private static int minPacketLength = 6;

    public static int checkDataLength(byte[] packet) {
        if (packet == null || packet.length < minPacketLength) {
            return -1;
        }
        // With packet[2] = 4 the frame is 4+3+2+1 = 10 bytes, and -1 is returned while fewer than
        // 10 are present.
        int len = getCommandLength(packet) + 3 + 2 + 1;
        return len > packet.length ? -1 : len;
    }

    public static byte getCommand(byte[] packet) {
        return packet[1];
    }

    public static byte[] getCommandContent(byte[] packet) {
        int commandLength = getCommandLength(packet);
        if (commandLength == 0) {
            return new byte[0];
        }
        byte[] commandContent = new byte[commandLength];
        // Content starts right after the type, command and length bytes.
        System.arraycopy(packet, 3, commandContent, 0, commandLength);
        return commandContent;
    }

    public static byte getCommandContentSubtype(byte[] packet) {
        // The subtype is the second content byte, because content begins at index 3.
        return packet[4];
    }

    public static byte getCommandContentType(byte[] packet) {
        return packet[0];
    }

    public static int getCommandLength(byte[] packet) {
        // The byte is sign-extended, so length values from 0x80 to 0xFF come out negative.
        return packet[2];
    }

    public static byte[] getCrcCheckContent(byte[] packet) {
        // Covers the command byte, the length byte and the content; a length of 4 copies packet[1]
        // through packet[6].
        int crclength = getCommandLength(packet) + 2;
        byte[] crcData = new byte[crclength];
        System.arraycopy(packet, 1, crcData, 0, crclength);
        return crcData;
    }


    public static int getHeadCount(String source, String regex) {
        int count = 0;
        // The pattern is compiled on every call, and overlapping matches are not counted.
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(source);
        while (m.find()) {
            count++;
        }
        return count;
    }

    public static int getHeadIndex(String source, String regex, int startIndex) {
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(source);
        int index = -1;
        while (m.find()) {
            int i = m.start();
            // Returns the first match starting at or after startIndex, or -1 if there is none.
            if (i >= startIndex) {
                index = i;
                break;
            }
        }
        if (index > -1) {
            // For example, hex index 5 gives byte 3, and index 6 also gives byte 3.
            if (index % 2 > 0) {
                index = index / 2 + 1;//如果是奇数，除以2后加1，即向上取整
            } else {
                index = index / 2;//因为是16进制，一个值等于8位2进制，所以除以2得到10进制的正确长度
            }
        }
        return index;
    }

    public static NayaxVposConfigInfo parsingConfigPacket(byte[] reply) {
        if (reply.length == 0) {
            return null;
        }else{
            NayaxVposConfigInfo configInfo= new NayaxVposConfigInfo();
            // Reads reply[1] through reply[8], so any non-empty reply must have at least 9 bytes.
            configInfo.level = reply[1];
            // Built as the decimal text of reply[2] followed by ByteUtils.byteToPositive of
            // reply[3].
            configInfo.countryCode = reply[2]+""+ByteUtils.byteToPositive(reply[3]);
            configInfo.scaleFactor = reply[4];
            configInfo.decimial = reply[5];
            configInfo.appResponseTime = reply[6];
            configInfo.otherSetting = reply[7];
            configInfo.otherData = reply[8];

            return configInfo;
        }
    }
}
