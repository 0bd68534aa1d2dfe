/*
 * Builds, wraps, validates and reads control-board packets. Every reader takes
 * coreDataStartPosition (0 or 2) and indexes from it, so one set of offsets serves both baud
 * rates: +1 is the second header byte, +2 len, +3 the operation, and +4 onward the parameters.
 * seq, rnd and crc are always the last three bytes. createPacket and wrapPacket produce outgoing
 * packets, checkDataLength and checkPacket validate incoming ones, and the remaining methods
 * extract fields, build labels and convert types.
 */
package com.solrovik.serialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 控制板数据包。核心数据为 FF AA|EE|55 len op 参数.. seq rnd crc：len 为 1 加参数个数，核心数据共
 * len + 6 个字节；rnd 为随机字节；crc 为从 FF 到 rnd 所有字节之和的低 8 位。57600 时核心数据从第 0
 * 字节开始；115200 时前面多路由头（下发 FC，上行 FD）和端口两个字节，核心数据从第 2 字节开始。
 */
public class VendingMachineUtils {

    /**
     * One shared generator supplies both the rnd byte of each packet and the identifiers from
     * getRAM.
     */
    private static final Random random = new Random();

    /**
     * 生成核心数据。
     *
     * @param head 包头，为空时用下发包头 FF AA
     */
    public static byte[] createPacket(byte[] head, byte operation, byte seq, byte... values) {
        if (head == null || head.length == 0) {
            head = new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND};
        }
        int count = values == null ? 0 : values.length;
        // The head is followed by len, operation, the values, seq, rnd and crc, hence head.length
        // + count + 5. Example: head FF AA with no values gives 7 bytes, which matches len 1 plus
        // 6.
        byte[] packet = new byte[head.length + count + 5];
        System.arraycopy(head, 0, packet, 0, head.length);
        // len counts the operation byte plus the values, so a packet with three values gets len 4.
        packet[head.length] = (byte) (count + 1);
        packet[head.length + 1] = operation;
        if (count > 0) {
            System.arraycopy(values, 0, packet, head.length + 2, count);
        }
        packet[packet.length - 3] = seq;
        packet[packet.length - 2] = (byte) random.nextInt(256);
        // The sum runs from the FF of the last two head bytes up to rnd. With a two-byte head that
        // is from byte 0 to the byte before crc.
        packet[packet.length - 1] = checksum(packet, head.length - 2, packet.length - 1);
        return packet;
    }

    /**
     * 115200 时在核心数据前加下发路由头 FC 和端口；57600 时原样返回。
     */
    public static byte[] wrapPacket(byte[] content, int coreDataStartPosition, byte port) {
        // Only a core offset of 2 (115200) wraps; any other offset returns the same array
        // unchanged.
        if (coreDataStartPosition != 2) {
            return content;
        }
        byte[] packet = new byte[content.length + 2];
        packet[0] = VendingMachineKey.ROUTING_HEAD_DOWN;
        packet[1] = port;
        System.arraycopy(content, 0, packet, 2, content.length);
        return packet;
    }

    /**
     * 从 from 到 to（不含）所有字节之和的低 8 位。
     */
    static byte checksum(byte[] data, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            // Masking makes each byte unsigned, and the cast keeps the low 8 bits. Example: FF +
            // AA + 01 = 0x1AA, which stores 0xAA.
            sum += data[i] & 0xFF;
        }
        return (byte) sum;
    }

    /**
     * 完整的包：包头 FF AA|EE|55，长度与 len 相符，校验和正确。
     */
    public static boolean checkPacket(byte[] packet, int coreDataStartPosition) {
        // The stated length must equal the array length exactly. A truncated packet, one with
        // extra bytes, or an unreadable len (-1) all fail.
        int end = checkDataLength(packet, coreDataStartPosition);
        if (end != packet.length || packet[coreDataStartPosition] != VendingMachineKey.SEND_HEAD_FIRST) {
            return false;
        }
        byte second = packet[coreDataStartPosition + 1];
        if (second != VendingMachineKey.SEND_HEAD_SECOND && second != VendingMachineKey.REPLY_HEAD_SECOND_ONE
                && second != VendingMachineKey.UP_HEAD_SECOND_ONE) {
            return false;
        }
        // crc covers FF through rnd, which is every core byte except crc itself.
        return packet[end - 1] == checksum(packet, coreDataStartPosition, end - 1);
    }

    /**
     * 由 len 得出的整包长度，读不到 len 时为 -1。
     */
    public static int checkDataLength(byte[] data, int coreDataStartPosition) {
        // At least the byte at offset + 2 must exist, or len cannot be read.
        if (data.length < coreDataStartPosition + 3) {
            return -1;
        }
        // Example: offset 2 with len 3 gives 2 + 3 + 6 = 11 bytes in total.
        return coreDataStartPosition + ByteUtils.byteToPositive(data[coreDataStartPosition + 2]) + 6;
    }

    public static int getHeadCount(String hex, String regex) {
        int count = 0;
        // Counts every match of the regex in the hex text. A match starting at an odd character
        // position, which lies inside a byte, is counted too.
        Matcher matcher = Pattern.compile(regex).matcher(hex);
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    /**
     * 从 start 字符起第一个包头的字节位置，奇数字符位置向上取整；没有时为 -1。
     */
    public static int getHeadIndex(String hex, String regex, int start) {
        Matcher matcher = Pattern.compile(regex).matcher(hex);
        int index = -1;
        while (matcher.find()) {
            if (matcher.start() >= start) {
                // Only the first match at or after the start character is used; earlier matches
                // are skipped.
                index = matcher.start();
                break;
            }
        }
        if (index > -1) {
            // Converts a character position to a byte position at two characters per byte.
            // Example: character 10 is byte 5, and character 11 rounds up to byte 6.
            index = index % 2 > 0 ? index / 2 + 1 : index / 2;
        }
        return index;
    }

    /**
     * 指令字节，包太短时为 -1。
     */
    public static byte getOperation(byte[] data, int coreDataStartPosition) {
        return data.length > coreDataStartPosition + 3 ? data[coreDataStartPosition + 3] : -1;
    }

    public static byte getOperation(BasePacket packet, int coreDataStartPosition) {
        return getOperation(packet.data, coreDataStartPosition);
    }

    /**
     * 包头第二字节：AA 下发，EE 应答，55 上报。
     */
    public static byte getInnerHeadIndexTwo(byte[] data, int coreDataStartPosition) {
        return data[coreDataStartPosition + 1];
    }

    /**
     * 115200 时为包中的端口；57600 时没有路由，为中间端口 0xCB。
     */
    public static byte getMachinePortOfPacket(byte[] data, int coreDataStartPosition) {
        // At 115200 the port is byte 1, right after the routing header. At 57600 every packet maps
        // to the middle port, so labels use that port.
        return coreDataStartPosition == 2 ? data[1] : VendingMachineKey.MACHINE_ROUTE_MIDDLE;
    }

    /**
     * seq 固定在倒数第三字节（其后为 rnd 和 crc）。
     */
    public static byte getSeqOfGeneral(byte[] data) {
        // This relies on a complete packet, because only then are seq, rnd and crc the final three
        // bytes.
        return data[data.length - 3];
    }

    /**
     * 出货类指令的标识：端口_序号，例如 "-53_17"。
     */
    public static String getSeqLabelOfDeliver(byte[] data, int coreDataStartPosition) {
        // The port prints as a signed byte and seq as an unsigned one. A sent packet and its reply
        // produce the same label because both keep port and seq in the same places.
        return getMachinePortOfPacket(data, coreDataStartPosition) + "_" + ByteUtils.byteToPositive(getSeqOfGeneral(data));
    }

    /**
     * 其它指令的标识：MACHINE_端口_序号，例如 "MACHINE_-53_17"。
     */
    public static String getSeqLabelOfGeneral(byte[] data, int coreDataStartPosition) {
        // The "MACHINE_" prefix keeps general labels apart from delivery labels that carry the
        // same port and seq.
        return "MACHINE_" + getSeqLabelOfDeliver(data, coreDataStartPosition);
    }

    /**
     * 参数个数（len - 1）。
     */
    public static int getCommandValLength(byte[] data, int coreDataStartPosition) {
        // Example: len 4 gives three parameters. len 0 gives -1, and the array-building readers
        // below then throw NegativeArraySizeException.
        return ByteUtils.byteToPositive(data[coreDataStartPosition + 2]) - 1;
    }

    /**
     * 参数，每个取无符号值。
     */
    public static int[] getCommandValFromPacket(byte[] data, int coreDataStartPosition) {
        int[] vals = new int[getCommandValLength(data, coreDataStartPosition)];
        for (int i = 0; i < vals.length; i++) {
            // Each parameter is read unsigned, so values range from 0 to 255.
            vals[i] = ByteUtils.byteToPositive(data[coreDataStartPosition + 4 + i]);
        }
        return vals;
    }

    /**
     * 参数的原始字节。
     */
    public static byte[] getReplyArgsOfLeftXY(byte[] data, int coreDataStartPosition) {
        byte[] args = new byte[getCommandValLength(data, coreDataStartPosition)];
        // The bytes stay signed and include every parameter up to seq, which is the last parameter
        // in the replies handled here.
        System.arraycopy(data, coreDataStartPosition + 4, args, 0, args.length);
        return args;
    }

    public static byte[] getReplyArgsOfFreshEating(byte[] data, int coreDataStartPosition) {
        return getReplyArgsOfLeftXY(data, coreDataStartPosition);
    }

    /**
     * 参数第一字节（0x31 类指令的货道类型）。
     */
    public static byte getSecondOrderCommand(byte[] data, int coreDataStartPosition) {
        return data[coreDataStartPosition + 4];
    }

    /**
     * 出货包的行、列：0x31 指令为第 2、3 个参数（第 1 个是货道类型），其余为前两个参数。
     */
    public static int[] getDeliverCoordinate(byte[] data, int coreDataStartPosition) {
        // 0x31 puts the aisle type first, so its row and column shift one place to the right.
        if (getOperation(data, coreDataStartPosition) == VendingMachineKey.OP_COMMAND_LEFT_XY_DELIVERY) {
            return getLeftXYDeliverCoordinate(data, coreDataStartPosition);
        }
        return new int[]{ByteUtils.byteToPositive(data[coreDataStartPosition + 4]),
                ByteUtils.byteToPositive(data[coreDataStartPosition + 5])};
    }

    public static int[] getLeftXYDeliverCoordinate(byte[] data, int coreDataStartPosition) {
        return new int[]{ByteUtils.byteToPositive(data[coreDataStartPosition + 5]),
                ByteUtils.byteToPositive(data[coreDataStartPosition + 6])};
    }

    /**
     * 升降出货包（0x51：行、列、货道类型..）中的控制板货道类型。
     */
    public static byte parseLiftAisleTypeOfPacket(byte[] data, int coreDataStartPosition) {
        return data[coreDataStartPosition + 6];
    }

    /**
     * 0x31 类包中的控制板货道类型（第一个参数）。
     */
    public static byte parseNewProtocolAisleTypeOfPacket(byte[] data, int coreDataStartPosition) {
        return data[coreDataStartPosition + 4];
    }

    /**
     * 0x1C 包第二个参数 1 为设置（52），否则为查询（51）。
     */
    public static byte parseStoreyAndCoordOperationTypeOfPacket(byte[] data, int coreDataStartPosition) {
        // Returns the callback code cast to a byte, not a protocol value.
        return data[coreDataStartPosition + 5] == 1 ? (byte) VendingMachineKey.OP_LIFT_XY_STORY_HEIGHT_AND_COORD_SINGLE_SETTING
                : (byte) VendingMachineKey.OP_LIFT_XY_STORY_HEIGHT_AND_COORD_SINGLE_QUERY;
    }

    /**
     * 出货类型转控制板货道类型，未知类型为 -1。
     */
    public static byte getAisleTypeOfLift(int type) {
        // Several delivery families share one board type. Example: lift spring and
        // department-store spring both become LIFT_REAL_TYPE_SPRING, and five XY and fresh-eating
        // types become LIFT_XY_REAL_TYPE_NO_PRESSURE_TRACK. Instant drink passes through
        // unchanged.
        switch (type) {
            case VendingMachineKey.AISLE_TYPE_LIFT_SPRING:
            case VendingMachineKey.AISLE_TYPE_DEPARTMANT_STORE_SPRING:
                return VendingMachineKey.LIFT_REAL_TYPE_SPRING;
            case VendingMachineKey.AISLE_TYPE_LIFT_TRACK:
            case VendingMachineKey.AISLE_TYPE_DEPARTMANT_STORE_TRACK:
                return VendingMachineKey.LIFT_REAL_TYPE_TRACK;
            case VendingMachineKey.AISLE_TYPE_LIFT_NO_PRESSURE_TRACK:
            case VendingMachineKey.AISLE_TYPE_DEPARTMANT_STORE_NO_PRESSURE_TRACK:
                return VendingMachineKey.LIFT_REALTYPE_NO_PRESSURE_TRACK;
            case VendingMachineKey.AISLE_TYPE_LIFT_XY_SPRING:
                return VendingMachineKey.LIFT_XY_REAL_TYPE_SPRING;
            case VendingMachineKey.AISLE_TYPE_LIFT_XY_TRACK:
            case VendingMachineKey.AISLE_TYPE_LIFT_XY_NO_PRESSURE_TRACK:
            case VendingMachineKey.AISLE_TYPE_FRESH_EATING_SPRING:
            case VendingMachineKey.AISLE_TYPE_FRESH_EATING_TRACK:
            case VendingMachineKey.AISLE_TYPE_FRESH_EATING_NO_PRESSURE_TRACK:
                return VendingMachineKey.LIFT_XY_REAL_TYPE_NO_PRESSURE_TRACK;
            case VendingMachineKey.AISLE_TYPE_INSTANT_DRINK:
                return (byte) VendingMachineKey.AISLE_TYPE_INSTANT_DRINK;
            case VendingMachineKey.AISLE_TYPE_LIFT_SENSITIVITY_NO_PRESSURE_TRACK:
                return VendingMachineKey.LIFT_REALTYPE_SENSITIVITY_NO_PRESSURE_TRACK;
            case VendingMachineKey.AISLE_TYPE_LIFT_CUSTOM_SENSITIVITY_NO_PRESSURE_TRACK:
                return VendingMachineKey.LIFT_REALTYPE_CUSTOM_SENSITIVITY_NO_PRESSURE_TRACK;
            default:
                return VendingMachineKey.AISLE_TYPE_ERROR;
        }
    }

    /**
     * 控制板货道类型转升降机出货类型（getAisleTypeOfLift 的反向），未知为 -1。
     */
    public static byte getDeliverTypeOfAisleType(byte aisleType) {
        // Not a one-to-one inverse. LIFT_XY_REAL_TYPE_NO_PRESSURE_TRACK returns
        // AISLE_TYPE_LIFT_XY_NO_PRESSURE_TRACK, so department-store, XY track and fresh-eating
        // types do not round-trip.
        switch (aisleType) {
            case VendingMachineKey.LIFT_REAL_TYPE_SPRING:
                return VendingMachineKey.AISLE_TYPE_LIFT_SPRING;
            case VendingMachineKey.LIFT_REAL_TYPE_TRACK:
                return VendingMachineKey.AISLE_TYPE_LIFT_TRACK;
            case VendingMachineKey.LIFT_REALTYPE_NO_PRESSURE_TRACK:
                return VendingMachineKey.AISLE_TYPE_LIFT_NO_PRESSURE_TRACK;
            case VendingMachineKey.LIFT_XY_REAL_TYPE_SPRING:
                return VendingMachineKey.AISLE_TYPE_LIFT_XY_SPRING;
            case VendingMachineKey.LIFT_XY_REAL_TYPE_NO_PRESSURE_TRACK:
                return VendingMachineKey.AISLE_TYPE_LIFT_XY_NO_PRESSURE_TRACK;
            case (byte) VendingMachineKey.AISLE_TYPE_INSTANT_DRINK:
                return VendingMachineKey.AISLE_TYPE_INSTANT_DRINK;
            case VendingMachineKey.LIFT_REALTYPE_SENSITIVITY_NO_PRESSURE_TRACK:
                return VendingMachineKey.AISLE_TYPE_LIFT_SENSITIVITY_NO_PRESSURE_TRACK;
            case VendingMachineKey.LIFT_REALTYPE_CUSTOM_SENSITIVITY_NO_PRESSURE_TRACK:
                return VendingMachineKey.AISLE_TYPE_LIFT_CUSTOM_SENSITIVITY_NO_PRESSURE_TRACK;
            default:
                return VendingMachineKey.AISLE_TYPE_ERROR;
        }
    }

    /**
     * 三个字节合成层高，高字节在前。
     */
    public static int byteToIntOfstoreyHeight(int high, int middle, int low) {
        // Example: 0x01, 0x02, 0x03 give 0x010203 = 66051. Each input is expected to be between 0
        // and 255.
        return (high << 16) + (middle << 8) + low;
    }

    public static byte[] intToByteOfstoreyHeight(int height) {
        // Keeps only the low 24 bits. Example: 66051 gives {1, 2, 3}, the inverse of the method
        // above.
        return new byte[]{(byte) (height >> 16), (byte) (height >> 8), (byte) height};
    }

    /**
     * 查询机器的包：57600 只有一个（无路由）；115200 每个端口一个。
     */
    public static List<BasePacket> getQueryMachinePacket(int coreDataStartPosition) {
        List<BasePacket> list = new ArrayList<>();
        // 115200 sends one query per routed port; 57600 sends a single query through the middle
        // port.
        byte[] ports = coreDataStartPosition == 2 ? VendingMachineKey.MACHINE_ROUTE_ARRAYS
                : new byte[]{VendingMachineKey.MACHINE_ROUTE_MIDDLE};
        for (byte port : ports) {
            // Each packet gets its own seq from the shared generator, so the port_seq labels of
            // one round never collide.
            int seq = LCSeqGenerate.getInstance().getSeqNormal();
            byte[] content = createPacket(new byte[]{}, VendingMachineKey.OP_COMMAND_MACHINE_NUMBER, (byte) seq);
            list.add(new BasePacket(wrapPacket(content, coreDataStartPosition, port)));
        }
        return list;
    }

    /**
     * 未发出的任务用的随机标识（非负整数，不含 "_"，不会与包的标识相同）。
     */
    public static int getRAM() {
        // The bound is exclusive, so results range from 0 to Integer.MAX_VALUE - 1.
        return random.nextInt(Integer.MAX_VALUE);
    }
}
