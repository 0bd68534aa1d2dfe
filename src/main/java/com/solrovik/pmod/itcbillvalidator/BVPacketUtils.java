/*
 * Parses and checks validator reply packets, and holds small helpers for bit masks and note
 * values. checkPacket accepts a reply when byte 0 is 0x01, byte 2 is 0x03, its length equals
 * data[1] plus 6, and its last byte equals the XOR of all earlier bytes. The getters then read
 * fixed offsets: sequence at 3, command at 4, and data from 5. getHeadIndex and getHeadCount scan
 * a buffer for that head pattern, and getFCC also computes the checksum for BVPacketFactory.
 */
package com.solrovik.pmod.itcbillvalidator;

import android.util.Log;

import com.solrovik.serialportsdk.utils.ByteUtils;

import java.util.Arrays;

/**
 * 纸币器 数据包工具类
 */

public class BVPacketUtils {

    /**
     * 校验数据包
     */
    public static boolean checkPacket(byte[] data) {
        if (!checkReceiverPacketHead(data)) {
            return false;
        }

        int packetLength = getPacketLength(data);
        // An array longer than its declared length fails here, unlike getPacketLength, which
        // accepts trailing bytes.
        if (packetLength == -1 || packetLength != data.length) {
            return false;
        }

        // 数据长度 将校验位排除出去
        byte[] newData = new byte[packetLength - 1];
        System.arraycopy(data, 0, newData, 0, newData.length);

        // newData has at least five bytes at this point, so getFCC's minimum of two bytes is
        // always met.
        byte head = getFCC(newData);
        if (head != data[packetLength - 1]) {
            return false;
        }

        return true;
    }

    /**
     * 检测数据包的接收包头 : 第0位为01，第2位为03
     *
     * @param data 需要校验的数据包
     */
    public static boolean checkReceiverPacketHead(byte[] data) {
        if (data == null || data.length < BVKey.MIN_PACKET_LENGTH) {
            return false;
        }

        if ((data[0] != 0x1 || data[2] != 0x03)) {
            return false;
        }

        return true;
    }

    /**
     * 判断二进制表示的int数字，某一位上的值时候为1，如果为1则返回true，否则返回false
     *
     * @param src      int数值
     * @param position int 二进制上的位置 从右向左 从1开始计算
     * @return ture ： 为1    false：否
     */
    public static boolean checkValueOfBit(int src, int position) {
        if (position <= 0) {
            return false;
        }

        // Positions count from 1 at the lowest bit: src 5 (binary 101) gives true for position 3
        // and false for position 2. A byte argument is sign-extended, which does not change bits 1
        // to 8.
        position -= 1;

        int tmp = src >> position;
        tmp = tmp & 1;

        return tmp == 1;
    }

    /**
     * 获取纸币票面的面额
     *
     * @param billType
     * @param dp       数据单位
     */
    public static String getBillValues(byte[] billType, int dp) {
        int money = 0;
        int length = billType.length;
        for (int i = 0; i < length; i++) {
            byte b = billType[i];
            if (b == 0) {
                continue;
            }
            // Bytes combine high byte first as unsigned values, so {0x01, 0x2C} gives 300. Zero
            // bytes add nothing, so skipping them only saves work.
            money += ByteUtils.byteToPositive(b) << (8 * (length - i - 1));
        }

        // 如果dp存在，则按dp换算
        String result = money + "";
        if (dp > 0) {
            // The divisor is dp times 10: 300 with dp 1 gives 30.0, and with dp 2 gives 15.0. A dp
            // of 0 or below keeps the integer text.
            result = (double) money / (dp * 10) + "";
        }

        if (result == null || result.trim().equals("")) {
            return "0";
        }

        return result;
    }

    /**
     * 获取数据报文中的命令码
     *
     * @param data 数据报文
     */
    public static byte getCommand(byte[] data) {
        if (data == null || data.length < BVKey.MIN_PACKET_LENGTH) {
            return (byte) -1;
        }

        // Offset 4 holds the command, and in replies it holds the ACK or NAK code.
        return data[4];
    }

    /**
     * 获取FCC最终效验码
     */
    public static byte getFCC(byte... data) {
        return getFCC(null, data);
    }

    /**
     * 获取FCC最终效验码
     */
    public static byte getFCC(byte[] data, byte... src) {
        // With fewer than two src bytes the method returns -1 without reading data.
        if (src == null || src.length < 2) {
            return -1;
        }

        byte result = src[0];
        for (int i = 1; i < src.length; i++) {
            result = (byte) (result ^ src[i]);
        }

        // Null or empty data leaves the result as the XOR of src alone.
        if (data != null && data.length > 0) {
            for (int i = 0; i < data.length; i++) {
                result = (byte) (result ^ data[i]);
            }
        }

        return result;
    }

    /**
     * 获取数据包头的数量
     *
     * @param data 数据包
     */
    public static int getHeadCount(byte[] data) {
        if (data == null || data.length < 3) {
            return 0;
        }
        int length = data.length;
        int count = 0;
        for (int i = 0; i < length; i++) {
            // Every position matching the head pattern is counted, including matches inside
            // payload or checksum bytes and overlapping ones. The result is a count of candidates,
            // not of valid packets.
            if (data[i] == 0x01) {
                if (i + 2 < length) {
                    if (data[i + 2] == 0x03) {
                        count++;
                    }
                }
            }
        }

        return count;
    }

    /**
     * 获取该数据包头的第一个数据头
     *
     * @param data  数据
     * @param begin 开始位置
     */
    public static int getHeadIndex(byte[] data, int begin) {
        if (data == null || data.length < 3 || data.length <= begin) {
            return -1;
        }
        int length = data.length;
        int result = -1;
        for (int i = begin; i < length; i++) {
            if (data[i] == 0x01) {
                // A 0x01 within the last two bytes never matches, because the byte two ahead must
                // exist.
                if (i + 2 < length) {
                    if (data[i + 2] == 0x03) {
                        result = i;
                        break;
                    }
                }
            }
        }
        // Returns -1 when no head is found at or after begin, or when begin is past the end.
        return result;
    }

    /**
     * 根据正确的包数据获取数据部分
     *
     * @param data 数据报文
     */
    public static byte[] getPacketData(byte[] data) {
        if (data == null || data.length < BVKey.MIN_PACKET_LENGTH) {
            return null;
        }

        byte packetDataLength = getPacketDataLength(data);
        if (packetDataLength == -1) {
            return null;
        }

        if (packetDataLength == 0) {
            return new byte[0];
        }

        byte[] packetData = new byte[packetDataLength];
        // Copies data[1] bytes starting at offset 5, right after the command byte.
        System.arraycopy(data, 5, packetData, 0, packetDataLength);

        return packetData;
    }

    /**
     * 根据正确的包数据获取数据部分的长度()
     *
     * @param data 数据报文
     */
    public static byte getPacketDataLength(byte[] data) {
        if (data == null || data.length < BVKey.MIN_PACKET_LENGTH) {
            return -1;
        }

        return data[1];
    }

    /**
     * 计算数据包的正确长度,如果正常则返回正常长度，如果不正常则返回-1
     *
     * @param data 需要校验的数据包
     */
    public static int getPacketLength(byte[] data) {
        if (data == null || data.length < BVKey.MIN_PACKET_LENGTH || !checkReceiverPacketHead(data)) {
            return -1;
        }

        // Example: data[1] = 2 gives 8, the 6 fixed bytes plus 2 data bytes.
        int length = data[1] + 6;
        if (data.length < length) {
            return -1;
        }

        return length;
    }

    /**
     * 获得纸币可接收类型
     *
     * @param currencyCode 国家代码
     * @return
     */
    public static byte[] getReceiverMoneyType(String currencyCode, double money) {
        // 如果是马来西亚货币，则按金额选择接收类型
        if (BVKey.COUNTRY_CODE_MTY.equals(currencyCode)) {
            // Masks are two bytes, high byte first, which is the layout isCanReceiptMoney reads.
            if (money <= 50.0) {
                return new byte[]{0x00, 0x2F};
            }

            return new byte[]{0x00, 0x5F};
        }

        return new byte[]{0x00, 0x01};
    }

    /**
     * 获取数据报文中的序列码
     *
     * @param data 数据报文
     */
    public static byte getSeq(byte[] data) {
        if (data == null || data.length < BVKey.MIN_PACKET_LENGTH) {
            return (byte) -1;
        }

        return data[3];
    }

    /**
     * 是固件是否返回了ACK信息
     *
     * @param data
     * @return
     */
    public static boolean isACK(byte[] data) {
        if (data == null || data.length < BVKey.MIN_PACKET_LENGTH) {
            return false;
        }

        return data[4] == BVKey.ACK_MESSAGE;
    }

    /**
     * 是固件是否返回了ACK信息或者NAK信息
     *
     * @param data
     * @return
     */
    public static boolean isACKOrNAK(byte[] data) {
        if (data == null || data.length < BVKey.MIN_PACKET_LENGTH) {
            return false;
        }

        byte cmd = data[4];
        return cmd == BVKey.NAK_MESSAGE || cmd == BVKey.ACK_MESSAGE;
    }

    /**
     * 能否接币
     */
    public static boolean isCanReceiptMoney(double[] moneyValue, byte[] suportType, double receiptMax) {
        Log.d("tag", "金额类型：" + Arrays.toString(moneyValue) + "，可接收类型：" + Arrays.toString(suportType) + "，当前金额：" + receiptMax);
        // Only the first 16 entries are scanned, so moneyValue needs at least 16 entries and
        // suportType at least 2. The first entry exactly equal to receiptMax decides the result,
        // and later equal entries are never checked.
        for (int i = 0; i < 16; i++) {
            if (moneyValue[i] != receiptMax) {
                continue;
            }

            Log.d("tag", "找到相对于金额，下标为" + i);

            // Indexes 8 to 15 read bits 1 to 8 of the first mask byte and 0 to 7 the second,
            // matching the high-byte-first layout.
            if ((i + 1) > 8) {
                Log.d("tag", "下标在8位以上");
                return checkValueOfBit(suportType[0], i + 1 - 8);
            }

            Log.d("tag", "下标在8位以下");
            // Example: a match at index 2 reads bit 3 of the second byte, and a match at index 9
            // reads bit 2 of the first byte.
            return checkValueOfBit(suportType[1], i + 1);
        }

        // When no entry equals receiptMax, the note is not accepted.
        return false;
    }

    /**
     * 回收模块的最大数量
     */
    public int getMaxOfRecyclingModule() {
        return BVKey.MAX_RECYCLING_MODULE_CAPACITY;
    }

}
