/*
 * Drives vending-machine controllers over a serial port. Public methods build framed command
 * packets and either queue them for SendThread, which keeps one queued delivery in flight at a
 * time, or hand them to the thread pool for an immediate write. Each awaited request is stored
 * under a string key in pendingPackets, with a reply deadline in responseDeadlines. ReadThread
 * feeds bytes into receiveBuffer; processBuffer cuts out CRC-checked packets, and decode matches
 * them to keys, sends acknowledgement frames and posts ResponseDispatcher to the main thread for
 * listener callbacks. TimeoutThread reports requests whose deadline passes. Call init first, then
 * run a machine query, because delivery methods look ports up in machineInfoMap.
 */
package com.solrovik.serialportsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.serialport.YySerialPort;
import android.text.TextUtils;
import android.util.Log;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.SerialPortHolder;
import com.solrovik.serialportsdk.entity.LCMachineInfo;
import com.solrovik.serialportsdk.entity.LCMotorPacket;
import com.solrovik.serialportsdk.utils.ByteUtils;
import com.solrovik.serialportsdk.utils.DateUtils;
import com.solrovik.serialportsdk.utils.LiftUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 国标设备控制对象.
 */
public final class GBSerialPort {

    /**
     * 工号（SEQ_DELIVER）.
     */
    public static final String SEQ_MACHINE = "MACHINE";
    /**
     * 分隔符.
     */
    public static final String SEPARATOR = "_";


    /**
     * Slot-type codes for the type argument of sendDeliveryPacketMsg. Spring (1) and grid (2) are
     * both sent as command 1, track (5) as command 113, and the lift types 3, 4, 6, 7 and 8 as
     * command 81 with a mode byte. Any other value is rejected with result code 3006 and nothing
     * is written to the port.
     */
    public static final int GOODS_ROAD_TYPE_SPRING = 1;

    public static final int GOODS_ROAD_TYPE_GRID = 2;

    public static final int GOODS_ROAD_TYPE_LIFT_SPRING = 3;

    /**
     * The lift types do not map to the same number in the mode byte of command 81: 3 becomes 1, 4
     * becomes 2, 7 becomes 3, 8 becomes 4 and 6 stays 6, as set in sendDeliveryPacketMsg.
     */
    public static final int GOODS_ROAD_TYPE_LIFT_TRACK = 4;

    public static final int GOODS_ROAD_TYPE_TRACK = 5;

    public static final int GOODS_ROAD_TYPE_LIFT_NO_PRESSURE_TRACK = 6;

    public static final int GOODS_ROAD_TYPE_LIFT_XY_SPRING = 7;

    public static final int GOODS_ROAD_TYPE_LIFT_XY_TRACK = 8;


    /**
     * 默认charset.
     */
    private final static String CHARSET_NAME = "ISO-8859-1";
    /**
     * 查询机器超时时间(MS).
     */
    private static final int QUERY_CMD_TIMEOUT_MS = 150;
    /**
     * 重试次数限制.
     */
    private static final int RETRY_LIMIT = 30;
    /**
     * 超时时间(MS).
     */
    private static final int DEFAULT_TIMEOUT_MS = 12000;
    /**
     * 升降机出货超时时间(MS).
     */
    private static final int LIFT_SET_TIMEOUT_MS = 90000;
    /**
     * 轨道出货超时时间(MS).
     */
    private static final int TRACK_DELIVER_TIMEOUT_MS = 20000;
    /**
     * 设置单层高度超时时间(MS).
     */
    private static final int SINGLE_STOREY_TIMEOUT_MS = 30000;

    /**
     * 返回结果成功.
     */
    private static final int RESULT_SUCCESS = 1001;
    /**
     * 返回结果失败.
     */
    private static final int RESULT_FAILURE = 1002;
    /**
     * 返回结果异常.
     */
    private static final int RESULT_ERROR = 1003;
    /**
     * 无结果.
     */
    private static final int RESULT_UNKNOWN = 1004;

    /**
     * 操作类型-出货.
     */
    private static final int OP_DELIVER = 1;
    /**
     * 操作类型-查询完成.
     */
    private static final int OP_QUERY_DONE = 2;
    /**
     * 升降机出货方式-XY弹簧.
     */
    private static final int LIFT_MODE_XY_SPRING = 3;
    /**
     * 升降机出货方式-XY履带.
     */
    private static final int LIFT_MODE_XY_TRACK = 4;
    /**
     * 升降机出货方式-无压履带.
     */
    private static final int LIFT_MODE_NO_PRESSURE_TRACK = 6;
    /**
     * 数据包校验结果-CRC错误.
     */
    private static final int PACKET_CRC_ERROR = 2;
    /**
     * 数据包校验结果-通过.
     */
    private static final int PACKET_VALID = 3;
    /**
     * 轮询间隔（MS）.
     */
    private static final int POLL_INTERVAL_MS = 1000;
    /**
     * 马达启动最大等待时间.
     */
    private static final int MAX_WAIT_MS = 20000;
    /**
     * 无串口.
     */
    private static final int NO_PORT_VALUE = -2;
    /**
     * 持有的串口属性.
     */
    private SerialPortHolder serialPortHolder;
    /**
     * 输入流.
     */
    private InputStream inputStream;
    /**
     * 输出流.
     */
    private OutputStream outputStream;
    /**
     * 发送线程类.
     */
    private SendThread sendThread;
    /**
     * 读取线程类.
     */
    private ReadThread readThread;
    /**
     * 超时监听线程.
     */
    private TimeoutThread timeoutThread;
    /**
     * 操作结果监听器.
     */
    private SerialPortResponseListener responseListener;
    /**
     * 查询机器监听器.
     */
    private MachineQueryResponseListener queryListener;
    /**
     * 日志输出监听器.
     */
    private SerialLogListener logListener;
    /**
     * 最后一次出货完成时间.
     */
    private long lastSendTime;
    /**
     * Runs SendMsgRunnable for packets written outside sendQueue: acknowledgements, queries,
     * storey and door commands, clear-seq commands and resends. With an unbounded
     * LinkedBlockingQueue the pool does not grow past its 5 core threads, so extra tasks wait in
     * the queue. Writes from these threads are serialized by the synchronized writeToPort.
     */
    protected ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
            5, 10,
            1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    /**
     * 发送包检查工具.
     */
    private PacketCheck packetCheck = new PacketCheck();
    /**
     * 日志标签.
     */
    private static final String LOG_TAG = GBSerialPort.class.getSimpleName();
    /**
     * 请求超时轮询.
     */
    private volatile ConcurrentHashMap<String, Long> responseDeadlines = new ConcurrentHashMap<>();
    /**
     * 当前发送的数据包.
     */
    private volatile BasePacket currentPacket;
    /**
     * 当前seqKey.
     */
    private volatile String currentSeqKey;
    /**
     * 已发送但是未收到回复的数据包.
     */
    private volatile ConcurrentHashMap<String, BasePacket> pendingPackets = new ConcurrentHashMap<>();
    /**
     * 重发出货列表.
     */
    private final ConcurrentHashMap<String, String> resendMap = new ConcurrentHashMap<>();
    /**
     * 待发送队列.
     */
    private volatile List<byte[]> sendQueue = Collections.synchronizedList(new LinkedList<byte[]>());
    /**
     * 待查询队列.
     */
    private volatile List<String> queryingSeqKeys = Collections.synchronizedList(new ArrayList<String>());
    /**
     * 随机实例 .
     */
    private Random random = new Random();
    /**
     * 机器信息列表.
     */
    private ConcurrentHashMap<String, LCMachineInfo> machineInfoMap = new ConcurrentHashMap<>();
    /**
     * 串口读取缓冲 .
     */
    private StringBuilder receiveBuffer = new StringBuilder();
    /**
     * 是否打印日志.
     */
    private static boolean showLog = false;
    /**
     * UI线程处理消息的handler.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 出货指令发送间隔(MS).
     */
    private static int deliverIntervalMs = 1200;

    /**
     * Reply deadline in milliseconds per command byte, read when a request is registered. The
     * constructor fills it and setTimeout can replace or add entries. SendThread checks
     * containsKey and falls back to DEFAULT_TIMEOUT_MS; the direct-send methods call get with a
     * key the constructor has put.
     */
    private final HashMap<Byte, Integer> timeoutConfig = new HashMap<>();

    /**
     * Fills the per-command deadlines: 150 ms for the query command 7, 90 s for the lift command
     * 81, 20 s for the track command 113, 30 s for the single-storey command 14, and 12 s for
     * commands 1, 10, 11, 12 and 13. The sequence generator is given the context here, before any
     * seq is drawn.
     */
    public GBSerialPort(Context context) {
        timeoutConfig.put((byte) 7, QUERY_CMD_TIMEOUT_MS);
        timeoutConfig.put((byte) 1, DEFAULT_TIMEOUT_MS);
        timeoutConfig.put((byte) 81, LIFT_SET_TIMEOUT_MS);
        timeoutConfig.put((byte) 113, TRACK_DELIVER_TIMEOUT_MS);
        timeoutConfig.put((byte) 11, DEFAULT_TIMEOUT_MS);
        timeoutConfig.put((byte) 13, DEFAULT_TIMEOUT_MS);
        timeoutConfig.put((byte) 12, DEFAULT_TIMEOUT_MS);
        timeoutConfig.put((byte) 14, SINGLE_STOREY_TIMEOUT_MS);
        timeoutConfig.put((byte) 10, DEFAULT_TIMEOUT_MS);
        LCSeqGenerate.getInstance().init(context);
    }

    /**
     * 指令加入发送队列（由 sendThread 依次发送）.
     *
     * @param type      head类型
     * @param gwType    网关地址
     * @param machinePos 机器端口
     * @param operation 命令字
     * @param seq       工号
     * @param params    参数
     * @return the int
     */
    private int enqueueCommand(byte type, byte gwType, byte machinePos, byte operation, byte seq, byte... params) {
        // Packets added here get no pending entry or deadline yet; SendThread registers both when
        // it dequeues the packet, so the deadline counts from the moment of sending, not from
        // enqueueing.
        byte[] data = buildCommand(type, gwType, machinePos, operation, seq, params);
        sendQueue.add(data);
        // Clears SendThread's idle flag; its idle wait also ends once sendQueue is non-empty, so
        // either condition wakes it within one 200 ms sleep.
        sendThread.markActive();
        return seq;
    }

    private BasePacket parsePacket(final byte[] data) {

        BasePacket packet;
        // Command 7 gives a plain BasePacket and any other command an LCMotorPacket, whose state
        // field decode sets and TimeoutThread reads. TimeoutThread casts delivery packets to
        // LCMotorPacket, so delivery commands have to come through this default branch.
        switch (DeliverResultCodeParser.getCommand(data)) {
            case 7:
                packet = new BasePacket(data);
                break;
            default:
                packet = new LCMotorPacket(data);
                break;
        }
        return packet;
    }

    /**
     * 生成设备的唯一标识 key.
     *
     * @param seq            工号
     * @param machineCodePos 机器code
     * @return the seqKey
     */
    private String makeMachineSeqKey(int seq, byte machineCodePos) {
        // Keys non-delivery requests as MACHINE_<port>_<seq>, for example port 1 and seq 42 give
        // "MACHINE_1_42" and port -1 gives "MACHINE_-1_42". Delivery requests use makeSeqKey
        // ("1_42") instead, so decode must build the key with the same method the sender used, or
        // the pending lookup misses.
        return SEQ_MACHINE + SEPARATOR + machineCodePos + SEPARATOR + seq;
    }

    /**
     * 重新发起出货请求.
     *
     * @param machineNo machineNo
     * @param serverKey serverKey
     * @param layers    layers
     * @param pathNos   pathNos
     * @return the resendSeq
     */
    private String resendDeliverPacket(final String machineNo, String serverKey, final int layers, final int pathNos) {
        // decode reaches this only after confirming the machine is in machineInfoMap, so the port
        // is a real one here; an unknown code would give -1.
        final byte machineCodePos = getMachinePortByNumber(machineNo);
        final int seq = LCSeqGenerate.getInstance().getSeqDeliver(machineCodePos + "");
        byte[] data = buildCommand((byte) -1,
                (byte) -86,
                machineCodePos,
                (byte) 1,
                (byte) seq,
                new byte[]{(byte) layers, (byte) pathNos}
        );
        // The new key is mapped to serverKey, the key of the attempt being replaced, so the later
        // reply or timeout is reported under the key the caller got first.
        String reSeq = makeSeqKey(seq, machineCodePos);
        resendMap.put(reSeq, serverKey);
        // The resend becomes the current packet directly, without going through sendQueue or
        // SendThread. It is always built as command 1 with the original row and column and gets
        // command 1's deadline.
        currentSeqKey = reSeq;
        currentPacket = parsePacket(data);
        pendingPackets.put(reSeq, currentPacket);
        responseDeadlines.put(reSeq, System.currentTimeMillis() + timeoutConfig.get((byte) 1));
        timeoutThread.markActive();
        // Written through the pool at once; the gate in SendThread does not apply because
        // currentPacket is already set to this resend.
        sendPromplyMsg(data);
        return reSeq;
    }

    /**
     * *当任务正常结束或超时结束时，执行.
     *
     * @param seqKey 机器码+工号
     */
    private void completeTask(String seqKey) {
        // Drops the pending packet and its deadline first, so TimeoutThread cannot report this key
        // afterwards.
        removeTask(seqKey);

        // Only finishing the current key clears currentPacket, which is what lets SendThread
        // dequeue the next command; a reply to any other request leaves the queue waiting on the
        // current one.
        if (seqKey.equals(currentSeqKey)) {
            currentPacket = null;
        }
    }

    /**
     * 包结构：包头之后的所有数据.
     *
     * @param type1     包的类型由一系列byte组成
     * @param type2
     * @param operation
     * @param params
     * @return the packet
     */
    private byte[] buildFrame(byte type1, byte type2, byte operation, byte... params) {
        // Null params, as passed for acknowledgements and parameterless commands, count as empty
        // and give a 4-byte frame.
        if (params == null) {
            params = new byte[0];
        }
        // 指令功能 + 数据(params.length)
        int dataLength = 1 + params.length;
        // The frame is two head bytes, one length byte and dataLength bytes. For example two
        // params give dataLength 3 and the 6-byte frame head1, head2, 3, operation, p0, p1.
        byte[] packet = new byte[2 + 1 + dataLength];
        byte[] head = {type1, type2};
        System.arraycopy(head, 0, packet, 0, 2);
        // The length byte counts the command byte plus params, not the head or the trailing seq,
        // random and CRC bytes.
        packet[2] = (byte) dataLength;
        packet[3] = operation;
        for (int i = 0; i < params.length; i++) {
            packet[4 + i] = params[i];
        }
        return packet;
    }

    /**
     * 在帧前加上 0xFC 和机器端口，帧尾加上工号.
     *
     * @param machineCodePos 机器端口
     * @param frame          帧数据
     * @param seq            工号
     * @return the packet
     */
    private byte[] wrapFrame(byte machineCodePos, byte[] frame, byte seq) {
        // Adds three bytes: 0xFC and the port in front, the seq at the end. Unlike buildCommand
        // there is no random byte and no CRC. decode uses it for acknowledgement frames, so a
        // 4-byte frame becomes 7 bytes.
        int length = frame.length + 3;
        byte[] packet = new byte[length];
        System.arraycopy(frame, 0, packet, 2, frame.length);
        // The seq echoed back is the one from the received packet, tying the acknowledgement to
        // that request.
        packet[length - 1] = seq;
        packet[0] = (byte) 0xFC;
        packet[1] = machineCodePos;
        return packet;
    }

    /**
     * 构建指令.
     *
     * @param type       type
     * @param typeGw     typeGw
     * @param machinePos 机器端口
     * @param operation  operation
     * @param xh         工号
     * @param data       data
     * @return the byte[]
     */
    private byte[] buildCommand(byte type, byte typeGw, byte machinePos, byte operation, byte xh, byte[] data) {
        // The frame carries the header bytes, length, command byte and params; seq and a random
        // byte are appended after it.
        byte[] xo = buildFrame(type, typeGw, operation, data);
        // Two extra bytes hold the seq and a random byte. The CRC is computed over this buffer
        // only, so the 0xFC and port prefix are outside the check.
        byte[] datajb = new byte[xo.length + 2];
        //将帧的内容赋值到缓冲
        System.arraycopy(xo, 0, datajb, 0, xo.length);
        datajb[datajb.length - 2] = xh;
        // A fresh value 0 to 255 on each call, so two calls with the same command and seq still
        // produce different bytes and a different CRC.
        datajb[datajb.length - 1] = (byte) randomByte();
        // Only the low 8 bits of the PacketCheck result are stored, through the byte cast below.
        int crc = packetCheck.getPacketCrc(datajb);
        //最终的包由 FC 机器端口 { 数据 } crc 组成
        byte[] packet = new byte[datajb.length + 3];
        //第2位开始将数据赋值
        System.arraycopy(datajb, 0, packet, 2, datajb.length);
        // Final layout with two params: FC, port, h1, h2, 3, operation, p0, p1, seq, random, crc,
        // which is 11 bytes.
        packet[0] = (byte) 0xFC;
        packet[1] = machinePos;
        packet[packet.length - 1] = (byte) crc;
        return packet;
    }

    /**
     * 生成0-255的随机值.
     *
     * @return int int
     */
    private synchronized int randomByte() {

        // nextInt(256) gives 0 to 255 inclusive; callers cast to byte, so 128 to 255 become
        // negative byte values.
        return random.nextInt(256);
    }

    /**
     * 判断数据是否为一个完整且校验通过的数据包.
     *
     * @param data data
     * @return 是否完整
     */
    private boolean isCompletePacket(byte[] data) {
        // Applies the same header, length and CRC rules as checkPacketType, but also requires the
        // CRC to be the last byte, so trailing bytes make it return false.
        boolean complete = false;
        byte head = data[0];
        byte direction = data[2];
        // Byte 0 must be -3 (0xFD) and byte 2 must be -1 (0xFF); anything else is logged as an
        // invalid packet.
        if (head == -3 && direction == -1) {
            int dataLength = DeliverResultCodeParser.getDataLength(data);
            if (dataLength > 0) {
                // A declared length larger than the received length minus 6 is only logged, and
                // the packet is treated as incomplete.
                if (dataLength > data.length - 6) {
                    logOfDebug("命令字长度异常：" + ByteUtils.byteArrayToHexStr(data));
                } else {
                    // The CRC covers dataLength + 5 bytes starting at byte 2. For dataLength 3
                    // that is bytes 2 to 9, with the CRC at byte 10 and a complete packet of 11
                    // bytes.
                    int checkLength = dataLength + 2 + 1 + 1 + 1;
                    byte[] checkData = new byte[checkLength];
                    System.arraycopy(data, 2, checkData, 0, checkLength);
                    int crcIndex = checkData.length + 2;
                    int packetCrc = ByteUtils.byteToPositive(data[crcIndex]);
                    if (packetCheck.getPacketCrc(checkData) == packetCrc) {
                        if (crcIndex + 1 == data.length) {
                            complete = true;
                        }
                    }
                }
            }
        } else {
            logOfDebug("接收到无效包： " + ByteUtils.byteArrayToHexStr(data));
        }
        return complete;
    }

    /**
     * 同步指定机器的seq.
     *
     * @param machineNo machineNo
     */
    public void sendClearSeqMsg(String machineNo) {
        // The port comes from machineInfoMap, so a machine code that no query has found sends to
        // port -1.
        sendClearSeqMsg(getMachinePortByNumber(machineNo));
    }

    /**
     * 同步指定端口机器的seq.
     *
     * @param pos pos
     */
    public void sendClearSeqMsg(byte pos) {
        if (serialPortHolder == null || sendThread == null) {
            GBSerialPort.logOfError("GBSerialPort未初始化或已经释放");
            return;
        }
        // Command 23 uses a normal seq and is written straight away with no pending entry or
        // deadline, so no reply to it is tracked or reported.
        byte[] data = buildCommand((byte) -1, (byte) -86, pos, (byte) 23,
                (byte) LCSeqGenerate.getInstance().getSeqNormal(),
                null);
        sendPromplyMsg(data);
    }

    /**
     * 同步所有SEQ.
     */
    public void sendClearAllSeqMsg() {
        if (serialPortHolder == null || sendThread == null) {
            GBSerialPort.logOfError("GBSerialPort未初始化或已经释放");
            return;
        }
        // Sends one command 23 for each port in GBKeys.MACHINE_ROUTE_ARRAYS, whether or not a
        // machine answered the last query on that port.
        for (byte machineCodePos : GBKeys.MACHINE_ROUTE_ARRAYS) {
            sendClearSeqMsg(machineCodePos);
        }
    }

    /**
     * 直接发送数据包.
     */
    protected void sendPromplyMsg(byte[] data) {
        logOfDebug("直接发送数据包：" + ByteUtils.byteArrayToHexStr(data));
        // Bypasses sendQueue and the one-delivery gate; a pool thread writes the packet as soon as
        // it is free. After recycle has shut the pool down, execute rejects the task, with a
        // RejectedExecutionException under the default handler.
        threadPoolExecutor.execute(new SendMsgRunnable(this, data));
    }

    /**
     * 向所有端口发送查询机器指令.
     */
    public void sendQueryMachineMsg() {
        if (serialPortHolder == null || sendThread == null) {
            GBSerialPort.logOfError("GBSerialPort未初始化或已经释放");
            return;
        }
        // Clearing both lists first means replies to an earlier query no longer match
        // queryingSeqKeys and are ignored, and machines that stop answering drop out of the map.
        // Until new replies arrive, deliveries to any machine are rejected with 3003.
        queryingSeqKeys.clear();
        machineInfoMap.clear();
        //记录待发送数据包
        List<byte[]> datas = new ArrayList<>();
        // Each port gets its own normal seq and MACHINE_ key, registered in queryingSeqKeys,
        // responseDeadlines and pendingPackets before anything is sent.
        for (int i = 0; i < GBKeys.MACHINE_ROUTE_ARRAYS.length; i++) {
            int seq = LCSeqGenerate.getInstance().getSeqNormal();
            String seqKey = makeMachineSeqKey(seq, GBKeys.MACHINE_ROUTE_ARRAYS[i]);
            queryingSeqKeys.add(seqKey);
            //生成数据包
            byte[] data = buildCommand(
                    (byte) -1,
                    (byte) -86,
                    GBKeys.MACHINE_ROUTE_ARRAYS[i],
                    (byte) 7,
                    (byte) seq,
                    null);
            //记录请求回复的时间(该值用来在超时线程中进行超时判断)
            responseDeadlines.put(
                    seqKey,
                    System.currentTimeMillis() + timeoutConfig.get((byte) 7));
            // Stored as a plain BasePacket. TimeoutThread sends an expired command-7 key to
            // queryMachineNumberFinish, so a silent port still counts as finished after 150 ms.
            pendingPackets.put(seqKey, new BasePacket(data));
            //唤醒超时检查线程
            timeoutThread.markActive();
            datas.add(data);
        }
        // Sending starts only after every key is registered, so a fast reply cannot empty
        // queryingSeqKeys while later ports are still being added and fire the query-done event
        // early.
        for (byte[] dat : datas) {
            sendPromplyMsg(dat);
        }
        datas.clear();
    }

    /**
     * 初始化sdk.
     *
     * @param path     串口设备路径
     * @param baudRate 串口波特率
     */
    public void init(String path, int baudRate) {
        // Streams are taken before the threads start because ReadThread and SendThread leave their
        // loops when they find a null stream.
        try {
            serialPortHolder = new SerialPortHolder(path, baudRate);
            inputStream = serialPortHolder.getSerialPort().getInputStream();
            outputStream = serialPortHolder.getSerialPort().getOutputStream();
            //启动超时检索线程
            timeoutThread = new TimeoutThread(this);
            timeoutThread.start();
            //启动读取线程
            readThread = new ReadThread(this);
            readThread.start();
            //启动发送线程
            sendThread = new SendThread(this);

            sendThread.start();
            Log.d(LOG_TAG, "初始化下位机控制对象，路径：" + path + "，波特率：" + baudRate);
        } catch (IOException e) {
            // The exception is only printed. sendThread stays null, so the guarded command methods
            // then log an error and return "-1" instead of sending.
            e.printStackTrace();
        }
    }

    /**
     * 指定机器码是否存在.
     *
     * @param machineNo 机器码外键
     * @return 是否存在
     */
    public boolean isExistMachineNumber(String machineNo) {
        // Keys are hex strings of the machine codes from query replies, so this is true only after
        // a query in which that machine answered.
        return TextUtils.isEmpty(machineNo) ? false : machineInfoMap.containsKey(machineNo);
    }

    /**
     * 查询升降机所有楼层货道信息.
     *
     * @param machineNo 查询机器
     * @return seq
     */
    public String queryAllStoreyOfLifeMachine(String machineNo) {
        // Returns "-1" before init or after recycle. Command 13 is written at once under a
        // MACHINE_ key, so decode matches the height reply with makeMachineSeqKey, and
        // TimeoutThread reports a missing reply after the deadline set for 13.
        if (serialPortHolder == null || sendThread == null) {
            GBSerialPort.logOfError("GBSerialPort未初始化或已经释放");
            return "-1";
        }
        // Normal seqs come from a different counter than delivery seqs (getSeqDeliver), and the
        // MACHINE_ prefix keeps these keys apart from delivery keys.
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        byte machineCodePos = getMachinePortByNumber(machineNo);
        String seqKey = makeMachineSeqKey(seq, machineCodePos);
        byte[] seqData = buildCommand(
                (byte) -1,
                (byte) -86,
                machineCodePos,
                (byte) 13,
                (byte) seq,
                null);
        // The deadline and pending entry are stored before the write, so a reply that arrives
        // during the write still finds its key.
        responseDeadlines.put(seqKey, System.currentTimeMillis() + timeoutConfig.get((byte) 13));
        pendingPackets.put(seqKey, new BasePacket(seqData));
        timeoutThread.markActive();
        sendPromplyMsg(seqData);
        return seqKey;
    }

    /**
     * 单个端口查询结束，全部结束后通知查询监听器.
     */
    public synchronized void queryMachineNumberFinish(String seq) {
        // synchronized, so removing a key and testing for an empty list happen together between
        // the read thread and TimeoutThread. Removing a key that is not in the list changes
        // nothing, but the emptiness test still runs.
        queryingSeqKeys.remove(seq);
        if (queryingSeqKeys.size() == 0) {
            if (queryListener != null) {
                // Posted only while a query listener is set; the listener then receives a snapshot
                // from getCurrentMachineMap on the main thread.
                GBSerialPort.mainHandler.post(new ResponseDispatcher(this, OP_QUERY_DONE, null));
            }
        }
    }

    /**
     * 对象回收.
     */
    public void recycle() {
        logOfDebug("对象回收");
        if (responseListener != null) {
            responseListener = null;
        }
        if (queryListener != null) {
            queryListener = null;
        }
        if (logListener != null) {
            logListener = null;
        }
        // clearTask runs while sendThread is still set because it ends with sendClearAllSeqMsg,
        // whose guard needs sendThread; those clear-seq packets are handed to the pool before it
        // is shut down below.
        if (sendThread != null) {
            clearTask();
        }
        if (readThread != null) {
            // Each thread's flag is set and its weak reference cleared, so its loop exits on the
            // next pass when portRef is null. The threads are not interrupted or joined.
            readThread.stopped = true;
            readThread.release();
            readThread = null;
        }
        if (sendThread != null) {
            sendThread.stopped = true;
            sendThread.release();
            sendThread = null;
        }
        if (timeoutThread != null) {
            timeoutThread.stopped = true;
            timeoutThread.release();
            timeoutThread = null;
        }
        if (inputStream != null) {
            inputStream = null;
        }
        if (outputStream != null) {
            outputStream = null;
        }
        if (serialPortHolder != null) {
            serialPortHolder.closeSerialPort();
        }
        if (sendQueue != null) {
            sendQueue.clear();
        }
        machineInfoMap.clear();
        // shutdown lets tasks already queued run but refuses new ones. init does not create a new
        // pool, so direct sends cannot resume on this object after recycle.
        if (!threadPoolExecutor.isShutdown()) {
            threadPoolExecutor.shutdown();
        }
    }

    /**
     * Drops queued, pending and resend state without any callback, so callers waiting on those
     * keys get no result. The partial receive buffer is discarded as well.
     */
    public void clearTask() {
        sendQueue.clear();
        currentPacket = null;
        // No real key is an empty string, because both key builders insert an underscore, so after
        // this the current key matches none.
        currentSeqKey = "";
        pendingPackets.clear();
        responseDeadlines.clear();
        resendMap.clear();
        receiveBuffer.setLength(0);
        // Ends by asking each configured port to reset its seq, through the same guarded path as
        // the public method.
        sendClearAllSeqMsg();
    }

    /**
     * 升降机重置所有楼层货道信息.
     *
     * @param machineNo 重置机器
     * @return seq
     */
    public String resetStoreyOfLifeMachine(String machineNo) {
        if (serialPortHolder == null || sendThread == null) {
            GBSerialPort.logOfError("GBSerialPort未初始化或已经释放");
            return "-1";
        }
        // Command 12 follows the same direct-send and tracking pattern as the storey query; decode
        // reports it through the same height-reply branch as commands 11 and 13.
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        byte machineCodePos = getMachinePortByNumber(machineNo);
        String seqKey = makeMachineSeqKey(seq, machineCodePos);
        byte[] seqData = buildCommand(
                (byte) -1,
                (byte) -86,
                machineCodePos,
                (byte) 12,
                (byte) seq,
                null);
        // Uses the deadline set for command 12, which setTimeout may change; the value is read
        // when this line runs.
        responseDeadlines.put(seqKey, System.currentTimeMillis() + timeoutConfig.get((byte) 12));
        pendingPackets.put(seqKey, new BasePacket(seqData));
        timeoutThread.markActive();
        sendPromplyMsg(seqData);
        return seqKey;
    }

    /**
     * 升降机设置所有楼层货道信息.
     *
     * @param machineNo 设置机器
     * @param storeys   楼层数据
     * @return seq
     */
    public String setAllStoreyOfLifeMachine(String machineNo, int[] storeys) {
        if (serialPortHolder == null || sendThread == null) {
            GBSerialPort.logOfError("GBSerialPort未初始化或已经释放");
            return "-1";
        }
        // The int heights become the command's parameter bytes through LiftUtils.conversionStorey;
        // how many bytes it produces decides the length byte of the frame.
        byte[] storeyData = LiftUtils.conversionStorey(storeys);
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        byte machineCodePos = getMachinePortByNumber(machineNo);
        String seqKey = makeMachineSeqKey(seq, machineCodePos);
        byte[] seqData = buildCommand(
                (byte) -1,
                (byte) -86,
                machineCodePos,
                (byte) 11,
                (byte) seq,
                storeyData);
        // Replies to 11, 12 and 13 are decoded into heights from high and low byte pairs before
        // reaching the listener.
        responseDeadlines.put(seqKey, System.currentTimeMillis() + timeoutConfig.get((byte) 11));
        pendingPackets.put(seqKey, new BasePacket(seqData));
        timeoutThread.markActive();
        sendPromplyMsg(seqData);
        return seqKey;
    }

    /**
     * 升降机设置单层高度.
     *
     * @param machineNo 设置机器
     * @param storey    层
     * @param height    高度
     * @return seq
     */
    public String setSingleStoreyOfLifeMachine(String machineNo, int storey, int height) {
        if (serialPortHolder == null || sendThread == null) {
            GBSerialPort.logOfError("GBSerialPort未初始化或已经释放");
            return "-1";
        }
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        byte machineCodePos = getMachinePortByNumber(machineNo);
        String seqKey = makeMachineSeqKey(seq, machineCodePos);
        // Params are the storey number followed by the two bytes from
        // LiftUtils.splitIntBits(height), in the order that helper returns them.
        byte[] params = new byte[3];
        byte[] heightBytes = LiftUtils.splitIntBits(height);
        params[0] = (byte) storey;
        params[1] = heightBytes[0];
        params[2] = heightBytes[1];
        byte[] seqData = buildCommand(
                (byte) -1,
                (byte) -86,
                machineCodePos,
                (byte) 14,
                (byte) seq,
                params);
        // Uses the 30 s deadline of command 14; the reply is matched in decode's single-storey
        // branch.
        responseDeadlines.put(seqKey, System.currentTimeMillis() + timeoutConfig.get((byte) 14));
        pendingPackets.put(seqKey, new BasePacket(seqData));
        timeoutThread.markActive();
        sendPromplyMsg(seqData);
        return seqKey;
    }

    /**
     * 开门.
     *
     * @param machineNo 机器号
     * @return seq
     */
    public String sendOpenTheDoor(String machineNo) {
        if (serialPortHolder == null || sendThread == null) {
            GBSerialPort.logOfError("GBSerialPort未初始化或已经释放");
            return "-1";
        }
        // Command 10 with no params; decode turns a first reply value of 0 into a success for the
        // listener and anything else into a failure.
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        byte machineCodePos = getMachinePortByNumber(machineNo);
        String seqKey = makeMachineSeqKey(seq, machineCodePos);
        byte[] seqData = buildCommand(
                (byte) -1,
                (byte) -86,
                machineCodePos,
                (byte) 10,
                (byte) seq,
                null);
        // A missing reply reaches the listener as operation 10 with state RESULT_FAILURE and null
        // values.
        responseDeadlines.put(seqKey, System.currentTimeMillis() + timeoutConfig.get((byte) 10));
        pendingPackets.put(seqKey, new BasePacket(seqData));
        timeoutThread.markActive();
        sendPromplyMsg(seqData);
        return seqKey;
    }

    /**
     * 设置日志显示.
     */
    public void setShowLog(boolean show) {
        showLog = show;
    }

    /**
     * 重新设置时间容器参数 .
     *
     * @param key     命令指示
     * @param timeOut 新的超时时间
     */
    public void setTimeout(byte key, int timeOut) {
        // Affects only requests registered after the call; deadlines already in responseDeadlines
        // keep their old value. A key that the constructor did not set is used only by SendThread.
        timeoutConfig.put(key, timeOut);
    }

    /**
     * 直接发送.
     *
     * @param machineNo   机器号
     * @param lightStatus lightStatus
     */
    public String sendLightBrightness(String machineNo, byte lightStatus) {
        // No init guard, no pending entry and no deadline. The returned key is never stored
        // anywhere, so no result for it reaches the listener. Params are 1 and lightStatus under
        // command 2.
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        byte machineCodePos = getMachinePortByNumber(machineNo);
        String seqKey = makeMachineSeqKey(seq, machineCodePos);
        byte[] seqData = buildCommand(
                (byte) -1,
                (byte) -86,
                machineCodePos,
                (byte) 2,
                (byte) seq,
                new byte[]{1, lightStatus});
        // Written straight through the pool, not subject to the delivery interval or the in-flight
        // gate.
        sendPromplyMsg(seqData);
        return seqKey;
    }

    /**
     * 发送弹簧货道出货指令到下位机.
     *
     * @param machineNo
     * @param layer
     * @param pathNo
     * @return
     */
    public String sendDeliveryPacketMsg(String machineNo, final int layer, final int pathNo) {
        return sendDeliveryPacketMsg(machineNo, layer, pathNo, 1);
    }

    /**
     * 发送数据包.
     *
     * @param machineNo 机器码外键
     * @return the sendDeliveryPacketMsg seq
     */
    public String sendDeliveryPacketMsg(String machineNo, final int layer, final int pathNo, final int type) {
        if (serialPortHolder == null || sendThread == null) {
            GBSerialPort.logOfError("GBSerialPort未初始化或已经释放");
            return "-1";
        }
        // The key returned for a real send has the port_seq form; for a rejected call it is a
        // random int as text that matches no request.
        String seqKey;
        //如果机器码是空或者 不存在，直接返回
        if (TextUtils.isEmpty(machineNo)
                || (!machineInfoMap.containsKey(machineNo))) {
            // An empty or unqueried machine code touches no port. A random key and code 3003 are
            // posted; ResponseDispatcher turns this into state RESULT_FAILURE and values {3003,
            // layer, pathNo, 0}.
            int seq = random.nextInt();
            mainHandler.post(new ResponseDispatcher(this, RESULT_SUCCESS, new Result(
                    machineNo,
                    OP_DELIVER,
                    RESULT_ERROR,
                    seq + "",
                    3003,
                    layer,
                    pathNo,
                    type
            )));
            seqKey = seq + "";
            return seqKey;
        }
        // The type is checked before the port lookup, so an unsupported type is rejected even for
        // a known machine.
        if (type == GOODS_ROAD_TYPE_TRACK
                || type == GOODS_ROAD_TYPE_GRID
                || type == GOODS_ROAD_TYPE_SPRING
                || type == GOODS_ROAD_TYPE_LIFT_SPRING
                || type == GOODS_ROAD_TYPE_LIFT_TRACK
                || type == GOODS_ROAD_TYPE_LIFT_XY_TRACK
                || type == GOODS_ROAD_TYPE_LIFT_XY_SPRING
                || type == GOODS_ROAD_TYPE_LIFT_NO_PRESSURE_TRACK
        ) {
            logOfDebug("生成出货包：machineNumber：" + machineNo + "   row：" + layer + "  column：" + pathNo + " type：" + type);
        } else {
            // Same path as an unknown machine but with code 3006, so the listener gets
            // RESULT_FAILURE and values {3006, layer, pathNo, 0}.
            int relSeq = random.nextInt();
            mainHandler.post(new ResponseDispatcher(this,
                    RESULT_SUCCESS,
                    new Result(machineNo,
                            OP_DELIVER,
                            RESULT_ERROR,
                            relSeq + "",
                            3006,
                            layer,
                            pathNo,
                            type)));
            return relSeq + "";
        }
        byte machineCodePos = getMachinePortByNumber(machineNo);
        // Delivery seqs come from a counter kept per port, keyed by the port's decimal string.
        int seq = LCSeqGenerate.getInstance().getSeqDeliver(machineCodePos + "");
        // Track slots (5) use command 113 with layer and column and a 20 s deadline; spring and
        // grid use command 1 with a 12 s deadline.
        if (type == 5) {
            enqueueCommand(
                    (byte) -1,
                    (byte) -86,
                    machineCodePos,
                    (byte) 113,
                    (byte) seq,
                    (byte) layer,
                    (byte) pathNo
            );
        } else if (type == GOODS_ROAD_TYPE_SPRING || type == GOODS_ROAD_TYPE_GRID) {
            enqueueCommand(
                    (byte) -1,
                    (byte) -86,
                    machineCodePos,
                    (byte) 1,
                    (byte) seq,
                    (byte) layer,
                    (byte) pathNo);

        } else if (type == 3
                || type == 4
                || type == 8
                || type == 7
                || type == 6) {
            // The lift command carries layer, column, mode, 0xFF, 0xFF and the two-digit year,
            // month, day, hour, minute and second from DateUtils. That is 11 params, so the length
            // byte is 12 and the packet is 20 bytes.
            byte year = (byte) DateUtils.getDoubleDigitOfYear();
            byte month = (byte) DateUtils.getMonth();
            byte day = (byte) DateUtils.getDay();
            byte hour = (byte) DateUtils.getHour();
            byte minute = (byte) DateUtils.getMinute();
            byte second = (byte) DateUtils.getSecond();
            // Defaults to 1, which type 3 also sets, so every lift type listed in the condition
            // gets an explicit mode.
            int deliverType = 1;
            if (type == 3) {
                deliverType = 1;
            } else if (type == 4) {
                deliverType = 2;
            } else if (type == 8) {
                deliverType = 4;
            } else if (type == 7) {
                deliverType = 3;
            } else if (type == 6) {
                deliverType = 6;
            }
            enqueueCommand(
                    (byte) -1,
                    (byte) -86,
                    machineCodePos,
                    (byte) 81, (byte) seq,
                    (byte) layer,
                    (byte) pathNo,
                    (byte) deliverType,
                    (byte) 0xff,
                    (byte) 0xff,
                    year,
                    month,
                    day,
                    hour,
                    minute,
                    second
            );
        }
        // The key is built the same way SendThread builds it from the packet bytes, so the caller
        // holds the key that replies and timeouts are reported under, even before the packet
        // leaves the queue.
        seqKey = makeSeqKey(seq, machineCodePos);
        return seqKey;
    }

    /**
     * 指令回复数据，在UI线程中回调监听器.
     */
    private static class ResponseDispatcher implements Runnable {

        /**
         * Weak reference, so a message still queued on the main looper does not keep the port
         * object reachable; run returns without doing anything once it has been collected.
         */
        private WeakReference<GBSerialPort> portRef;

        /**
         * Selects the branch in run. RESULT_SUCCESS carries deliver-success and claw-done replies,
         * delivery timeouts and rejected delivery calls; RESULT_FAILURE carries track-done
         * replies; RESULT_ERROR carries lift, storey, door and motor-take results; OP_QUERY_DONE
         * and RESULT_UNKNOWN carry query completion and state reports.
         */
        private int eventType;

        private Result result;

        public ResponseDispatcher(GBSerialPort com, int type, Result result) {
            portRef = new WeakReference<>(com);
            eventType = type;
            this.result = result;
        }

        @Override
        public void run() {
            // The listener state defaults to RESULT_FAILURE. A Result.state of RESULT_FAILURE from
            // decode marks a real reply from a known machine, which several branches below turn
            // into RESULT_SUCCESS.
            int state = RESULT_FAILURE;
            if (portRef == null || portRef.get() == null) {
                return;
            }
            final GBSerialPort com = portRef.get();
            // Zero-filled and sized like commandVals, so writing indexes 1 and 2 below needs at
            // least three values. The query-done event has a null result and gets an empty array.
            int[] responseData = new int[result != null && result.commandVals != null ? result.commandVals.length : 0];
            if (eventType == RESULT_SUCCESS) {
                GBSerialPort.logOfDebug("出货指令处理： " + result);
                if (com.responseListener != null) {
                    // In the delivery branch, Result.state RESULT_SUCCESS means a timeout carrying
                    // the recorded motor state in commandVals[0].
                    if (result.operation == OP_DELIVER) {
                        responseData[0] = 3002;
                        if (result.state == RESULT_SUCCESS) {
                            // 等待应答超时，按记录的马达状态判断
                            responseData[0] = result.commandVals[0];
                            // 4024, recorded by decode when the device asked for an
                            // acknowledgement, counts as success; 3005 and any other value count
                            // as failure. The code itself is passed on in values[0].
                            if (responseData[0] == 3005) {
                                state = RESULT_FAILURE;
                            } else if (responseData[0] == 4024) {
                                state = RESULT_SUCCESS;
                            } else {
                                state = RESULT_FAILURE;
                            }
                        } else if (result.state == RESULT_FAILURE) {
                            // A real reply has its fault value mapped by parseDeliverFault into a
                            // listener state at index 0 and a result code at index 1.
                            int[] faults = DeliverResultCodeParser.parseDeliverFault(result.commandVals[0]);
                            state = faults[0];
                            responseData[0] = faults[1];
                        } else {
                            if (result.state == RESULT_ERROR) {
                                responseData[0] = result.commandVals[0];
                            }
                            state = RESULT_FAILURE;
                        }
                        // Row and column pass through from the request, so a delivery callback's
                        // values are {code, row, column}.
                        responseData[1] = result.commandVals[1];
                        responseData[2] = result.commandVals[2];
                    } else if (result.state == RESULT_FAILURE) {
                        state = RESULT_SUCCESS;
                    }
                    com.responseListener.response(result.machine, result.operation, state, result.seq, responseData);
                }
            } else if (eventType == RESULT_FAILURE) {
                // Track results arrive with Result.state RESULT_FAILURE from decode's track-done
                // branch and are mapped with parseTrackFault instead of parseDeliverFault.
                GBSerialPort.logOfDebug("出货指令处理： " + result);
                if (com.responseListener != null) {
                    if (result.operation == OP_DELIVER) {
                        if (result.state == RESULT_FAILURE) {
                            int[] faults = DeliverResultCodeParser.parseTrackFault(result.commandVals[0]);
                            state = faults[0];
                            responseData[0] = faults[1];
                        } else if (result.state == RESULT_ERROR) {
                            responseData[0] = 3003;
                        } else {
                            // Any other Result.state reports listener state 0 with the values left
                            // as copied.
                            state = 0;
                        }
                        responseData[1] = result.commandVals[1];
                        responseData[2] = result.commandVals[2];
                    } else if (result.state == RESULT_FAILURE) {
                        state = RESULT_SUCCESS;
                    }
                    com.responseListener.response(result.machine, result.operation, state, result.seq, responseData);
                }
            } else if (eventType == OP_QUERY_DONE) { //查询完成
                if (com.queryListener != null) {
                    com.queryListener.queryListener(com.getCurrentMachineMap());
                }
            } else if (eventType == RESULT_ERROR) {
                if (com.responseListener != null) {
                    // Lift results arrive as operation 81 and are renamed OP_DELIVER, so listeners
                    // see lift and other deliveries under the same operation code.
                    if (result.operation == 81) {
                        //升降机出货结果按出货操作回调
                        result.operation = OP_DELIVER;
                        responseData[0] = 3002;
                        if (result.state == RESULT_SUCCESS) {
                            responseData[0] = result.commandVals[0];
                            // The listener state becomes RESULT_SUCCESS only when the recorded
                            // motor state equals 4024.
                            if (responseData[0] != 3005 && responseData[0] == 4024) {
                                state = RESULT_SUCCESS;
                            }
                        } else if (result.state == RESULT_FAILURE) {
                            // Lift completion replies arrive as row, column and then the device
                            // values (built that way in decode), so the first two are dropped
                            // before parseLiftFaults.
                            int[] temp = new int[result.commandVals.length - 2];
                            System.arraycopy(result.commandVals, 2, temp, 0, temp.length);
                            int[] faults = DeliverResultCodeParser.parseLiftFaults(temp);
                            state = faults[0];
                            responseData[0] = faults[1];
                        } else if (result.state == RESULT_ERROR) {
                            responseData[0] = 3003;
                        }
                        // A timeout puts the motor state first ({state, row, column}), while a
                        // reply puts row and column first; the offset picks row and column in both
                        // cases. A timeout of {4024, 3, 5} reports {4024, 3, 5}, a reply of {3, 5,
                        // f, ...} reports {code, 3, 5, ...}.
                        int offset = result.state == RESULT_SUCCESS ? 1 : 0;
                        responseData[1] = result.commandVals[offset];
                        responseData[2] = result.commandVals[offset + 1];
                    } else if (result.operation == 10) {
                        if (result.state == RESULT_FAILURE) {
                            state = RESULT_SUCCESS;
                        }
                    } else if (result.operation == -91) {
                        if (result.state == RESULT_FAILURE) {
                            state = RESULT_SUCCESS;
                        }
                    } else if (result.operation == 11
                            || result.operation == 13
                            || result.operation == 12) {
                        //楼层信息指令回调原始数据
                        responseData = result.commandVals;
                        // Commands 11, 12 and 13 pass the decoded heights through as values; for a
                        // timeout commandVals is null, so values is null.
                        if (result.state == RESULT_FAILURE) {
                            state = RESULT_SUCCESS;
                        }
                    } else if (result.operation == 14) {
                        // Command 14 reports only the state; values is null whether or not the
                        // device replied.
                        responseData = null;
                        if (result.state == RESULT_FAILURE) {
                            state = RESULT_SUCCESS;
                        }
                    } else if (result.state == RESULT_FAILURE) {
                        state = RESULT_SUCCESS;
                    }
                    com.responseListener.response(result.machine, result.operation, state, result.seq, responseData);
                }
            } else if (eventType == RESULT_UNKNOWN) { //状态上报
                // State reports pass through unchanged: the state is RESULT_SUCCESS when the first
                // value is 0, otherwise RESULT_FAILURE, and values is the raw report.
                if (com.responseListener != null) {
                    com.responseListener.response(result.machine, result.operation, result.state, result.seq, result.commandVals);
                }
            }
        }
    }

    /**
     * 指令结果.
     */
    private static class Result {

        String machine;
        int operation;
        int state;
        String seq;
        /**
         * Layout depends on the source: {motor state, row, column} for delivery timeouts, {fault,
         * row, column} for delivery replies, {row, column, device values} for lift replies, and
         * heights for storey replies.
         */
        int[] commandVals;

        public Result(
                String machine,
                int operation,
                int state,
                String seq,
                int... commandVals) {
            this.machine = machine;
            this.operation = operation;
            this.state = state;
            this.seq = seq;
            this.commandVals = commandVals;
        }

        @Override
        public String toString() {
            return "Result{" +
                    "machine='" + machine + '\'' +
                    ", opration=" + operation +
                    ", state=" + state +
                    ", seq=" + seq +
                    ", commandVals=" + Arrays.toString(commandVals) +
                    '}';
        }
    }

    /**
     * 超时线程.
     * <p>
     * 循环检测 超时时间集合，当超时后没有收到回复，则判定该request超时，回调结果并从集合中移除
     */
    private static class TimeoutThread extends Thread {

        private WeakReference<GBSerialPort> portRef;

        private boolean stopped = false;

        public TimeoutThread(GBSerialPort com) {
            portRef = new WeakReference<>(com);
        }

        /**
         * Set by the thread itself before waiting and cleared by markActive from other threads;
         * volatile so the waiting loop sees the change.
         */
        private volatile boolean idle = false;

        void markIdle() {
            idle = true;
        }

        void markActive() {
            idle = false;
        }

        public void release() {
            if (portRef != null) {
                portRef.clear();
                portRef = null;
            }
        }

        @Override
        public void run() {

            while (!isInterrupted() && !stopped) {

                if (portRef == null || portRef.get() == null) {
                    break;
                }
                final GBSerialPort com = portRef.get();

                try {
                    if (com.responseDeadlines.size() > 0) {
                        // 轮询超时队列
                        Set<String> keys = new HashMap<>(com.responseDeadlines).keySet();
                        // Iterates over a copied key set while decode and completeTask may remove
                        // entries, so each key is looked up again in the live map first.
                        for (String key : keys) {
                            if (!com.responseDeadlines.containsKey(key)) {
                                continue;
                            }
                            Long deadline = com.responseDeadlines.get(key);
                            //判定是否超时
                            if (deadline != null
                                    && deadline <= System.currentTimeMillis()) {
                                if (com.pendingPackets.containsKey(key)) {
                                    byte[] data = com.pendingPackets.get(key).data;
                                    if (data != null) {
                                        logOfDebug("packet responseTimeout ：" + ByteUtils.byteArrayToHexStr(data));
                                        // The machine code is found from the port byte inside the
                                        // sent packet, and is an empty string when no queried
                                        // machine has that port.
                                        String machine = com.getMachineNumberByPort((byte) DeliverResultCodeParser.getMachinePort(data));
                                        byte cmd = DeliverResultCodeParser.getCommand(data);
                                        byte type = DeliverResultCodeParser.getDirection(data);
                                        // Query timeouts count as an answer, so the query-done
                                        // event still fires when some ports have no machine; keys
                                        // from an earlier, replaced query are ignored.
                                        if (DeliverResultCodeParser.isQueryMachineCommand(type, cmd)) {
                                            // 查询命令进行超时触发查询完毕事件
                                            if (com.queryingSeqKeys.contains(key)) {
                                                com.queryMachineNumberFinish(key + "");
                                            } else {
                                                logOfDebug("查询超时，非当前机器查询seq，不予处理");
                                            }
                                        } else if (DeliverResultCodeParser.isSpringDeliverCommand(type, cmd)
                                                || DeliverResultCodeParser.isTrackDeliverCommand(type, cmd)) {
                                            if (com.responseListener != null) {
                                                int[] responseData;
                                                // Starts as the timed-out key and switches to the
                                                // caller's original key when this attempt was a
                                                // resend.
                                                String pendingSeq = key;
                                                // 存在等待应答
                                                if (com.pendingPackets.containsKey(key)) {
                                                    // 处理重复包
                                                    if (com.resendMap.containsKey(key)) {
                                                        // 重复包存在，则使用原始要回复给用户的SEQ来回复
                                                        logOfDebug("出货超时，发现重复包");
                                                        pendingSeq = com.resendMap.get(key);
                                                        com.resendMap.remove(key);
                                                        logOfDebug("resendDeliverMap " + com.resendMap + "");
                                                    }
                                                    // The state comes from what decode recorded on the
                                                    // packet, for example 4024 after an acknowledgement
                                                    // request, and is combined with the row and column
                                                    // read from the sent bytes.
                                                    LCMotorPacket pend = (LCMotorPacket) com.pendingPackets.get(key);
                                                    int state = pend.state;
                                                    int[] originalValues = DeliverResultCodeParser.getRowAndColumn(data);
                                                    responseData = new int[]{
                                                            state,
                                                            originalValues[0],
                                                            originalValues[1]};
                                                } else {
                                                    continue;
                                                }
                                                mainHandler.post(new ResponseDispatcher(
                                                        com,
                                                        RESULT_SUCCESS,
                                                        new Result(machine, 1, RESULT_SUCCESS, pendingSeq, responseData)));
                                            }
                                        } else if (DeliverResultCodeParser.isLiftDeliverCommand(type, cmd)) {
                                            if (com.responseListener != null) {
                                                int[] responseData;
                                                if (com.pendingPackets.containsKey(key)) {
                                                    LCMotorPacket pend = (LCMotorPacket) com.pendingPackets.get(key);
                                                    // Command 0x51 (81) adds row and column to the
                                                    // state; other lift commands report the state alone.
                                                    if (cmd == 0x51) {
                                                        int[] originalValues = DeliverResultCodeParser.getRowAndColumn(data);
                                                        responseData = new int[]{
                                                                pend.state,
                                                                originalValues[0],
                                                                originalValues[1]};
                                                    } else {
                                                        responseData = new int[]{pend.state};
                                                    }
                                                } else {
                                                    continue;
                                                }
                                                mainHandler.post(new ResponseDispatcher(com, RESULT_ERROR, new Result(machine, cmd, RESULT_SUCCESS, key, responseData)));
                                            }
                                        } else if (DeliverResultCodeParser.isSetAllStoreyCommand(type, cmd) ||
                                                DeliverResultCodeParser.isQueryAllStoreyCommand(type, cmd) ||
                                                DeliverResultCodeParser.isResetStoreyCommand(type, cmd) ||
                                                DeliverResultCodeParser.isSetSingleStoreyCommand(type, cmd) ||
                                                DeliverResultCodeParser.isOpenDoorCommand(type, cmd)) {
                                            // Storey and door timeouts carry Result.state
                                            // RESULT_SUCCESS and null values, which
                                            // ResponseDispatcher reports as listener state
                                            // RESULT_FAILURE.
                                            if (!com.pendingPackets.containsKey(key)) {
                                                continue;
                                            }
                                            mainHandler.post(new ResponseDispatcher(com, RESULT_ERROR, new Result(machine, cmd, RESULT_SUCCESS, key, null)));
                                        }
                                        // Every expired key that still has a packet is removed
                                        // here, whatever branch it took; if it was the current
                                        // delivery this unblocks SendThread.
                                        com.completeTask(key);
                                    }
                                }
                            }
                        }
                        keys.clear();
                        // A 1 ms pause between scans while requests are pending, so deadlines are
                        // checked about once per millisecond plus scan time.
                        sleep(1);
                    } else {
                        // With nothing pending the thread marks itself idle and checks every 200
                        // ms until markActive is called or a new deadline appears.
                        markIdle();
                        while (idle && !stopped && com != null && com.responseDeadlines.size() == 0) {
                            sleep(200);
                        }
                    }
                } catch (InterruptedException e) {
                    GBSerialPort.logOfError("TimeOutCheckThread exception ", e);
                    break;
                }
            }
        }
    }

    /**
     * 发送线程.
     * <p>
     * 循环检测 待发送队列，当发送队列中有数据等待发送时，发送指令到串口
     */
    private static class SendThread extends Thread {

        private boolean stopped = false;

        private WeakReference<GBSerialPort> portRef;

        public SendThread(GBSerialPort com) {
            portRef = new WeakReference<>(com);
        }

        private volatile boolean idle = false;

        void markIdle() {
            idle = true;
        }

        void markActive() {
            idle = false;
        }

        public void release() {
            if (portRef != null) {
                portRef.clear();
                portRef = null;
            }
        }

        @Override
        public void run() {

            while (!isInterrupted() && !stopped) {

                if (portRef == null || portRef.get() == null) {
                    break;
                }
                final GBSerialPort com = portRef.get();

                try {
                    // A null outputStream, after recycle or a failed init, ends the thread.
                    if (com.outputStream != null) {
                        if (com.sendQueue.size() > 0) {
                            // One queued command at a time: the next leaves only when no
                            // currentPacket is outstanding and deliverIntervalMs (1200 ms) has
                            // passed since the last completion. A reply at t=10 000 holds the next
                            // delivery until after t=11 200, rechecking every 80 ms.
                            if (com.currentPacket == null
                                    && (com.lastSendTime + deliverIntervalMs) < System.currentTimeMillis()) {
                                byte[] data = com.sendQueue.remove(0);
                                com.currentPacket = com.parsePacket(data);
                                // The key is rebuilt from the seq and port read back out of the
                                // packet, matching the key sendDeliveryPacketMsg returned.
                                String pendingSeq = com.makeSeqKey(DeliverResultCodeParser.getSeq(data), (byte) DeliverResultCodeParser.getMachinePort(data));
                                com.currentSeqKey = pendingSeq;
                                byte commandKey = DeliverResultCodeParser.getCommand(data);
                                // 获取超时时间,当超时时间集合没有关于 commandKey 的值的时候，会使用默认的超时时间 DEFAULT_TIMEOUT_MS
                                int timeOut = DEFAULT_TIMEOUT_MS;
                                // A command byte with no configured deadline keeps
                                // DEFAULT_TIMEOUT_MS (12 s).
                                if (com.timeoutConfig.containsKey(commandKey)) {
                                    timeOut = com.timeoutConfig.get(commandKey);
                                }
                                // Deadline and pending entry are registered before the write, so a
                                // reply that arrives during writeToPort already finds its key.
                                com.responseDeadlines.put(pendingSeq, System.currentTimeMillis() + timeOut);
                                if (com.currentPacket != null) {
                                    com.pendingPackets.put(pendingSeq, com.currentPacket);
                                }
                                com.writeToPort(data);
                                com.timeoutThread.markActive();
                            } else {
                                Thread.sleep(80);
                                continue;
                            }
                        } else {
                            // The idle wait ends when enqueueCommand calls markActive or the queue
                            // becomes non-empty.
                            markIdle();
                            while (idle && !stopped && com != null && com.sendQueue.size() == 0) {
                                Thread.sleep(200);
                            }
                        }
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    GBSerialPort.logOfError("SendMsgThread exception ", e);
                    break;
                }
            }
        }
    }

    /**
     * 往串口发送数据的任务.
     */
    protected static class SendMsgRunnable implements Runnable {

        private WeakReference<GBSerialPort> portRef;

        private byte[] bytes;

        public SendMsgRunnable(GBSerialPort com, byte[] data) {
            portRef = new WeakReference<>(com);
            bytes = data;
        }

        public void release() {
            if (portRef != null) {
                portRef.clear();
                portRef = null;
            }
            bytes = null;
        }

        @Override
        public void run() {
            // Each task writes its bytes once and then drops both references; a second run only
            // logs.
            if (portRef != null && portRef.get() != null) {
                final GBSerialPort com = portRef.get();
                com.writeToPort(bytes);
                portRef.clear();
                portRef = null;
                bytes = null;
            } else {
                logOfDebug("直接发送出错，reference：" + portRef + "为空");
            }
        }
    }

    /**
     * 删除seq任务信息.
     *
     * @param seqKey 工号key
     */
    private void removeTask(String seqKey) {
        // Removing both entries stops TimeoutThread from reporting this key; resendMap entries are
        // left for the reply handlers to consume.
        logOfDebug("任务完结 " + seqKey);
        pendingPackets.remove(seqKey);
        responseDeadlines.remove(seqKey);
    }

    /**
     * 写入数据到串口.
     *
     * @param data byte[] data
     */
    private synchronized void writeToPort(byte[] data) {
        // synchronized, so writes from SendThread and pool threads do not interleave bytes of two
        // packets. The 5 ms sleep inside the lock keeps consecutive packets at least that far
        // apart.
        try {
            if (outputStream != null) {
                outputStream.write(data, 0, data.length);
                if (logListener != null) {
                    logListener.log("Send：" + ByteUtils.byteArrayToHexStr(data));
                }
                logOfDebug("thread id :" + Thread.currentThread().getId() + "  send packet " + ByteUtils.byteArrayToHexStr(data));
                Thread.sleep(5);
            }
        } catch (Exception e) {
            // Write failures are only printed; the pending entry stays, so the request ends
            // through its timeout.
            e.printStackTrace();
        }
    }

    private static class ReadThread extends Thread {

        private boolean stopped = false;

        private WeakReference<GBSerialPort> portRef;

        public ReadThread(GBSerialPort com) {
            portRef = new WeakReference<>(com);
        }

        public void release() {
            if (portRef != null) {
                portRef.clear();
                portRef = null;
            }
        }

        @Override
        public void run() {
            // Reads up to 35 bytes per pass; longer packets arrive over several passes and are
            // joined in receiveBuffer.
            byte[] data = new byte[35];
            while (!isInterrupted() && !stopped) {
                if (portRef == null || portRef.get() == null) {
                    break;
                }
                final GBSerialPort com = portRef.get();
                try {
                    // 当串口还在打开状态时，尝试从串口读取数据
                    InputStream in = com.inputStream;
                    if (in != null) {
                        int size = 0;
                        // available() is checked first so read does not block; with no data the
                        // thread sleeps 1 ms and polls again.
                        if (in.available() > 0) {
                            size = in.read(data);
                        }
                        if (stopped) {
                            break;
                        }
                        if (size <= 0) {
                            try {
                                sleep(1);
                            } catch (InterruptedException e) {
                                GBSerialPort.logOfError("ReadMsgThread InterruptedException ", e);
                            }
                            continue;
                        } else {
                            logOfDebug("接收数据，长度为： " + size);
                            logOfDebug("thread id :" + Thread.currentThread().getName() + "  receiver thread id " +
                                    Thread.currentThread().getId() + "\nreceiver packet : " + ByteUtils.byteArrayToHexStr(data));
                            //将读入的数据拼接到之前的数据中去
                            com.receiveBuffer.append(new String(data, 0, size, CHARSET_NAME));
                            // The bytes were stored as ISO-8859-1 characters, which map each byte
                            // 0 to 255 to one char and back, so processBuffer recovers the raw
                            // bytes.
                            com.processBuffer();
                        }
                    } else {
                        break;
                    }
                } catch (IOException e) {
                    GBSerialPort.logOfError("ReadMsgThread exception ", e);
                    break;
                }
            }
        }
    }

    /**
     * 拼接处理缓冲区中的数据.
     *
     * @throws UnsupportedEncodingException UnsupportedEncodingException UnsupportedEncodingException
     */
    private void processBuffer() throws UnsupportedEncodingException {
        // Fewer than 5 buffered bytes are left for the next read.
        byte[] data = receiveBuffer.toString().getBytes(CHARSET_NAME);
        if (data == null || data.length < 5) {
            return;
        }
        // Headers are found as text matches in the hex string, not by scanning bytes.
        String str = ByteUtils.byteArrayToHexStr(data);
        logOfDebug("拼接处理，当前数据：" + str);
        int headCount = getHeadCount(str, 0, 0);
        // If no header is found and at least 10 bytes are buffered, the buffer is emptied; fewer
        // are kept in case a header arrives split across reads.
        if (headCount > 0) {
            // Bytes before the first header are discarded; for 00 11 FD CA FF ... the index is 2
            // and two bytes are removed.
            int headIndex = getHeadIndex(str, 0);
            if (headIndex > 0) {
                //不是包头开头，丢弃包头之前的数据
                receiveBuffer.replace(0, headIndex, "");
                data = receiveBuffer.toString().getBytes(CHARSET_NAME);
                str = ByteUtils.byteArrayToHexStr(data);
            }
            // With more than one header the remainder is processed again after this packet is
            // removed.
            boolean needProcessAgain = headCount > 1;
            int len = 0;
            int type = checkPacketType(data);
            // On a CRC error, data up to the second header is dropped, or the whole buffer when
            // there is only one header.
            if (type == 2) {
                logOfDebug("数据验证不通过");
                if (headCount > 1) {
                    //存在多包头，跳过一个包头
                    len = getHeadIndex(str, 1);
                } else {
                    len = receiveBuffer.length();
                }
            } else if (type == 3) {
                logOfDebug("数据验证通过");
                // For a valid packet with length byte 3 this is 11. With 15 bytes buffered, the
                // first 11 are decoded and removed, and the remaining 4 are processed again.
                len = expectedPacketLength(data);
                if (len == -1) {
                    logOfDebug("数据正确，但在数据处理时出现问题");
                    len = 0;
                } else {
                    // A buffer longer than the packet forces another pass even with a single
                    // header match.
                    needProcessAgain = len == data.length ? needProcessAgain : true;
                    decode(receiveBuffer.subSequence(0, len).toString().getBytes(CHARSET_NAME));
                }
            } else {
                // Incomplete data with a later header: if that later header starts a valid packet
                // the first part is dropped as broken; otherwise nothing is removed and the buffer
                // waits for more bytes.
                if (headCount > 1) {
                    len = getHeadIndex(str, 1);
                    data = receiveBuffer.subSequence(len, receiveBuffer.length()).toString().getBytes(CHARSET_NAME);
                    type = checkPacketType(data);
                    if (type == 3) {
                        logOfDebug("拼接数据，第一个数据存在异常，进行清理");
                    } else {
                        logOfDebug("拼接数据，数据不全，不做处理 ");
                        needProcessAgain = false;
                        len = 0;
                    }
                } else {
                    logOfDebug("拼接数据，数据不全，不做处理 ");
                    len = 0;
                }
            }
            // len is 0 when waiting for more data, which leaves the buffer unchanged.
            receiveBuffer.replace(0, len, "");
            if (needProcessAgain) {
                processBuffer();
            }
        } else if (data.length >= 10) {
            //没有包头且长度达到10字节,清空
            receiveBuffer.setLength(0);
        }
    }

    /**
     * 校验是否符合数据标准.
     *
     * @param data data
     * @return 1 数据不完整或无效，2 CRC 错误，3 校验通过
     */
    private int checkPacketType(byte[] data) {
        // Returns 1 for too short, wrong header bytes, a non-positive length or fewer than length
        // + 8 bytes, 2 for a CRC mismatch and 3 for a valid packet; processBuffer waits for more
        // data on 1.
        if ((data == null) || (data.length <= 5)) {
            return 1;
        }
        if (data[0] != (byte) 0xFD
                || data[2] != (byte) 0xFF) {
            logOfDebug("接收到无效包： " + ByteUtils.byteArrayToHexStr(data));
            return 1;
        }
        // The length byte counts the command byte and its data; the packet adds eight bytes around
        // it.
        int fmLength = DeliverResultCodeParser.getDataLength(data);
        if ((fmLength <= 0) || (data.length < fmLength + 5 + 3)) {
            return 1;
        }
        // The CRC covers length + 5 bytes from byte 2 and sits right after them; for length 3 it
        // covers bytes 2 to 9, with the CRC at byte 10.
        byte[] dataInPacket = new byte[fmLength + 2 + 1 + 1 + 1];
        System.arraycopy(data, 2, dataInPacket, 0, dataInPacket.length);
        int packetCrc = ByteUtils.byteToPositive(data[2 + dataInPacket.length]);
        int testCrc = packetCheck.getPacketCrc(dataInPacket);
        if (testCrc != packetCrc) {
            return PACKET_CRC_ERROR;
        }

        return PACKET_VALID;
    }

    /**
     * 获取包长度.
     *
     * @param data data
     * @return 包长度，无法确定时为 -1
     */
    private static int expectedPacketLength(byte[] data) {
        if ((data == null) || (data.length <= 5)) {
            return -1;
        }
        int fmLength = DeliverResultCodeParser.getDataLength(data);

        if ((fmLength <= 0) || (data.length < fmLength + 5 + 3)) {
            return -1;
        }
        // Two leading bytes, the length + 5 checked bytes and the CRC byte; length 3 gives 11.
        return fmLength + 5 + 3;
    }

    /**
     * 获取指定数据中有 多少个包头 .
     *
     * @param str    原包的 16 进制字符串
     * @param begin1 未使用
     * @param len1   未使用
     * @return 包头个数 count
     */
    public static int getHeadCount(String str, int begin1, int len1) {
        // Counts non-overlapping regex matches in the hex string; begin1 and len1 do not affect
        // the result. The pattern is compiled on each call.
        int count = 0;
        Pattern pattern = Pattern.compile("FD((CA)|(CB)|(CC))FF");
        Matcher matcher = pattern.matcher(str);
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    /**
     * 获取从指定字符位置起第一个包头所在的字节索引.
     *
     * @param str   原包的 16 进制字符串
     * @param start 开始查找的字符位置
     * @return headIndex  包头索引，未找到时为 -1
     */
    public static int getHeadIndex(String str, int start) {
        // 构建正则表达式
        Pattern pattern = Pattern.compile("FD((CA)|(CB)|(CC))FF");
        // 按指定模式在字符串查找
        Matcher matcher = pattern.matcher(str);
        int index = -1;
        while (matcher.find()) {
            // Takes the first match at or after character offset start; processBuffer passes 1 to
            // skip a header at offset 0 and find the next.
            if (matcher.start() >= start) {
                index = matcher.start();
                break;
            }
        }
        if (index > -1) {
            // Two hex characters per byte, so offset 8 is byte 4; an odd offset such as 9 is
            // rounded up to byte 5.
            if ((index % 2) > 0) {
                index = index / 2 + 1;
            } else {
                index = index / 2;
            }
        }
        return index;
    }

    /**
     * 处理一段二进制数据包.
     *
     * @param data data
     */
    public void decode(byte[] data) {
        if (logListener != null) {
            logListener.log("Receiver：" + ByteUtils.byteArrayToHexStr(data));
        }
        // Command byte, direction, seq and port are read by DeliverResultCodeParser; the direction
        // and command pair picks one branch below.
        final byte operationWord = DeliverResultCodeParser.getCommand(data);
        // 发送方向
        final byte operationDirection = DeliverResultCodeParser.getDirection(data);
        //获取工号
        final int seq = DeliverResultCodeParser.getSeq(data);
        // 机器端口号
        final int machineCodePos = DeliverResultCodeParser.getMachinePort(data);

        //返回指令操作的状态码(不同命令对应不同含义)
        int stateCode;
        if (DeliverResultCodeParser.isQueryMachineReply(operationDirection, operationWord)) {
            //查询机器回复
            String pendingSeq = makeMachineSeqKey(seq, (byte) machineCodePos);
            //从未回复的包中移除该seq
            pendingPackets.remove(pendingSeq);
            // 不是查询的机器，不予处理
            if (!queryingSeqKeys.contains(pendingSeq)) {
                // The pending entry is dropped even for a reply to an earlier query, but only a
                // key of the current query goes on to update machineInfoMap.
                logOfDebug("非当前机器查询seq，不予处理 " + pendingSeq + "    " + queryingSeqKeys);
                return;
            }
            //正常处理
            responseDeadlines.remove(pendingSeq);
            //机器码数据长度
            int dataLength = DeliverResultCodeParser.getDataLength(data);
            // Data lengths 14 and 20 carry machine info, and 20 adds a machine type. Other lengths
            // still finish the query for that port but leave it out of the map.
            if (dataLength == 14 || dataLength == 20) {
                LCMachineInfo info = new LCMachineInfo();
                String machineCode = ByteUtils.byteArrayToHexStr(DeliverResultCodeParser.getMachineCode(data));
                info.setMcuid(machineCode);
                info.setPort((byte) machineCodePos);
                // The version is byte 18 of the reply, read directly rather than through the
                // parser.
                info.setVersion(data[18]);
                logOfDebug("machineInfo  ： " + info);
                if (dataLength == 20) {
                    info.setMachineType(DeliverResultCodeParser.getMachineType(data));
                }
                //解析值放入machineInfoMap
                machineInfoMap.put(machineCode, info);
            }
            // The map is keyed by machine code, so a code seen on two ports keeps the last port
            // that replied.
            logOfDebug("packet reply 查询到机器 ： " + machineInfoMap);
            queryMachineNumberFinish(pendingSeq);
        } else if (DeliverResultCodeParser.isDeliverFailureReply(operationDirection, operationWord)) {
            //出货失败
            String pendingSeqKey = makeSeqKey(seq, (byte) machineCodePos);
            // Delivery replies use the port_seq key from makeSeqKey, not the MACHINE_ form.
            if (!pendingPackets.containsKey(pendingSeqKey)) {
                logOfDebug("出货应答出货失败，未查询到seq");
                return;
            }
            //回复出货失败指令：
            byte[] replyData = wrapFrame(
                    (byte) machineCodePos,
                    buildFrame(
                            (byte) -1,
                            (byte) -18,
                            (byte) 6,
                            null), (byte) seq);
            // Acknowledges with command 6 and the same seq before anything else, even if a resend
            // follows.
            sendPromplyMsg(replyData);
            //记录马达状态
            if (pendingPackets.containsKey(pendingSeqKey)) {
                ((LCMotorPacket) pendingPackets.get(pendingSeqKey)).state = 4024;
            }
            // The two values after the header are the fault pair; a non-zero pair leads to a
            // resend with a fresh delivery seq.
            int[] faultCodes = DeliverResultCodeParser.getValues(data, 6);
            if (faultCodes != null && faultCodes.length == 2) {
                if (faultCodes[0] != 0 || faultCodes[1] != 0) { // 有故障

                    // 请求一个新的SEQ
                    if (!resendMap.containsKey(currentSeqKey)) {
                        // Skipped when the current key is already a resend, so a delivery whose
                        // current attempt is itself a resend is not sent again from this branch.
                        logOfDebug("出现已发送指令，seq自增并再次发送");
                        String machine = getMachineNumberByPort((byte) machineCodePos);
                        if (this.serialPortHolder == null
                                || this.sendThread == null
                                || TextUtils.isEmpty(machine)
                                || !this.machineInfoMap.containsKey(machine)) {
                            logOfDebug("出现已发送指令，seq自增并再次发送时检测到数据异常");
                            return;
                        }
                        // The old key's pending entry and deadline are removed first so
                        // TimeoutThread does not also report it; the resend keeps the original row
                        // and column.
                        if (pendingPackets.get(pendingSeqKey) != null) {
                            int[] vals = DeliverResultCodeParser.getRowAndColumn(pendingPackets.get(pendingSeqKey).data);
                            pendingPackets.remove(pendingSeqKey);
                            responseDeadlines.remove(pendingSeqKey);
                            resendDeliverPacket(machine, pendingSeqKey, vals[0], vals[1]);
                        }
                    }
                }
            }
        } else if (DeliverResultCodeParser.isDeliverSuccessReply(operationDirection, operationWord)) {
            //出货成功
            String pendingSeq = makeSeqKey(seq, (byte) machineCodePos);
            // Replies for keys that already finished or were cleared are ignored, so a duplicate
            // reply does not produce a second callback.
            if (!pendingPackets.containsKey(pendingSeq)) {
                logOfDebug("出货应答出货失败，未查询到seq");
                return;
            }
            //回复出货成功指令：
            byte[] replyData = wrapFrame((byte) machineCodePos,
                    buildFrame(
                            (byte) -1,
                            (byte) -18, (byte) 4,
                            null), (byte) seq);
            // Acknowledged with command 4 and the same seq before the result is reported.
            sendPromplyMsg(replyData);
            String orginalseq = pendingSeq;
            if (resendMap.containsKey(pendingSeq)) {
                //如果有重发记录，key使用的orginalseq
                orginalseq = resendMap.get(pendingSeq);
                resendMap.remove(pendingSeq);
            }
            // Values are {fault, row, column}, with the row and column taken from the stored
            // request bytes.
            int[] faultCodes = DeliverResultCodeParser.getValues(data, 6);
            int[] originalValues = DeliverResultCodeParser.getRowAndColumn(pendingPackets.get(pendingSeq).data);
            int[] responseData = new int[]{faultCodes[0], originalValues[0], originalValues[1]};
            String machine = getMachineNumberByPort((byte) machineCodePos);
            if (responseListener != null) {
                mainHandler.post(new ResponseDispatcher(
                        this,
                        RESULT_SUCCESS,
                        new Result(
                                machine,
                                OP_DELIVER,
                                (machine == null ? RESULT_ERROR : RESULT_FAILURE),
                                orginalseq, responseData)));
            }
            //记录最后一次出货成功时间, 延迟发送下一指令
            lastSendTime = System.currentTimeMillis();
            // lastSendTime is set first, so SendThread waits deliverIntervalMs after this
            // completion before the next queued command.
            completeTask(pendingSeq);
        } else if (DeliverResultCodeParser.isTrackMotorStartReply(operationDirection, operationWord)) {
            String pendingSeq = makeSeqKey(seq, (byte) machineCodePos);
            // Handled like the delivery-failure reply, but only a non-zero first fault value
            // triggers a resend.
            if (pendingPackets.containsKey(pendingSeq)) {
                byte[] replyData = wrapFrame(
                        (byte) machineCodePos,
                        buildFrame(
                                (byte) -1,
                                (byte) -18,
                                (byte) 6,
                                null),
                        (byte) seq);
                sendPromplyMsg(replyData);
                if (pendingPackets.containsKey(pendingSeq)) {
                    ((LCMotorPacket) pendingPackets.get(pendingSeq)).state = 4024;
                }
                // The motor state 4024 is recorded before the fault check, so a later timeout of
                // this key reports 4024.
                int[] faultCodes = DeliverResultCodeParser.getValues(data, 6);
                // 重发map中无当前序列号说明是第一次推送，则采取再次推送命令
                if (faultCodes != null && faultCodes.length == 2 && faultCodes[0] != 0) { // 有故障
                    // 请求一个新的SEQ
                    if (!resendMap.containsKey(currentSeqKey)) {
                        logOfDebug("出现已发送指令，seq自增并再次发送");
                        String machine = getMachineNumberByPort((byte) machineCodePos);
                        if (this.serialPortHolder == null
                                || this.sendThread == null
                                || TextUtils.isEmpty(machine)
                                || !this.machineInfoMap.containsKey(machine)) {
                            logOfError("出现已发送指令，seq自增并再次发送时检测到数据异常");
                            return;
                        }
                        if (pendingPackets.get(pendingSeq) != null) {
                            int[] vals = DeliverResultCodeParser.getRowAndColumn(pendingPackets.get(pendingSeq).data);
                            pendingPackets.remove(pendingSeq);
                            responseDeadlines.remove(pendingSeq);
                            resendDeliverPacket(machine, pendingSeq, vals[0], vals[1]);
                        }
                    }
                }
            }
        } else if (DeliverResultCodeParser.isTrackDeliverDoneReply(operationDirection, operationWord)) {
            String pendingSeq = makeSeqKey(seq, (byte) machineCodePos);
            // Completes a track delivery and reports it through the RESULT_FAILURE event, which
            // ResponseDispatcher maps with parseTrackFault.
            if (!pendingPackets.containsKey(pendingSeq)) {
                return;
            }
            byte[] replyData = wrapFrame((byte) machineCodePos,
                    buildFrame(
                            (byte) -1,
                            (byte) -18, (byte) 4,
                            null), (byte) seq);
            sendPromplyMsg(replyData);
            String orginalseq = pendingSeq;
            if (resendMap.containsKey(pendingSeq)) {
                //如果有重发记录，key使用的orginalseq
                orginalseq = resendMap.get(pendingSeq);
                resendMap.remove(pendingSeq);
            }
            int[] faultCodes = DeliverResultCodeParser.getValues(data, 6);
            // For command 36, any fault value other than 15 is replaced by 2 before it is
            // reported.
            if (operationWord == 36 && faultCodes[0] != 15) {
                faultCodes[0] = 2;
            }
            int[] originalValues = DeliverResultCodeParser.getRowAndColumn(pendingPackets.get(pendingSeq).data);
            int[] responseData = new int[]{faultCodes[0], originalValues[0], originalValues[1]};
            String machine = getMachineNumberByPort((byte) machineCodePos);
            if (responseListener != null) {
                mainHandler.post(new ResponseDispatcher(
                        this,
                        RESULT_FAILURE,
                        new Result(
                                machine,
                                OP_DELIVER,
                                (machine == null ? RESULT_ERROR : RESULT_FAILURE),
                                orginalseq, responseData)));
            }
            //记录最后一次出货成功时间, 延迟发送下一指令
            lastSendTime = System.currentTimeMillis();
            completeTask(pendingSeq);
        } else if (DeliverResultCodeParser.isCoordinateRequest(operationDirection, operationWord)) {
            //收到的是xy电机取货回复
            String pendingSeq = makeSeqKey(seq, (byte) machineCodePos);
            if (!pendingPackets.containsKey(pendingSeq)) {
                return;
            }
            // The first six coordinate bytes are echoed back in a command-86 acknowledgement. The
            // request stays pending, with motor state 4024 recorded for a later timeout report.
            byte[] temp = DeliverResultCodeParser.getCoordinates(data);
            byte[] xyData = new byte[]{temp[0], temp[1], temp[2], temp[3], temp[4], temp[5]};
            //回复 xy电机取货指令：
            byte[] replyData = wrapFrame((byte) machineCodePos,
                    buildFrame(
                            (byte) -1,
                            (byte) -18,
                            (byte) 86,
                            xyData), (byte) seq);
            sendPromplyMsg(replyData);
            //记录马达状态
            if (pendingPackets.containsKey(pendingSeq)) {
                ((LCMotorPacket) pendingPackets.get(pendingSeq)).state = 4024;
            }
        } else if (DeliverResultCodeParser.isMotorTakeFailureReply(operationDirection, operationWord)) {
            //接收到马达取货失败，上报给上层
            String pendingSeq = makeSeqKey(seq, (byte) machineCodePos);
            // Reported without removing the request, so it still ends through its completion reply
            // or its timeout.
            if (!pendingPackets.containsKey(pendingSeq)) {
                return;
            }
            int[] responseData;
            // Only the first value is passed on, as the single entry of commandVals.
            responseData = DeliverResultCodeParser.getValues(data, 6);
            if (responseListener != null) {
                String machine = getMachineNumberByPort((byte) machineCodePos);
                mainHandler.post(new ResponseDispatcher(
                        this,
                        RESULT_ERROR,
                        new Result(
                                machine,
                                operationWord,
                                RESULT_FAILURE, pendingSeq, responseData[0])));
            }
        } else if (DeliverResultCodeParser.isLiftDeliverDoneReply(operationDirection, operationWord)) {
            String pendingSeq = makeSeqKey(seq, (byte) machineCodePos);
            if (!pendingPackets.containsKey(pendingSeq)) {
                return;
            }
            // Six coordinate bytes are echoed in a command-84 acknowledgement before the lift
            // result is reported.
            byte[] temp = DeliverResultCodeParser.getCoordinates(data);
            byte[] xyData = new byte[]{temp[0], temp[1], temp[2], temp[3], temp[4], temp[5]};
            byte[] replyData = wrapFrame((byte) machineCodePos,
                    buildFrame(
                            (byte) -1,
                            (byte) -18, (byte) 84,
                            xyData), (byte) seq);
            sendPromplyMsg(replyData);
            String orginalseq = pendingSeq;
            if (resendMap.containsKey(pendingSeq)) {
                //如果有重发记录，key使用的orginalseq
                orginalseq = resendMap.get(pendingSeq);
                resendMap.remove(pendingSeq);
            }
            int[] temp2 = DeliverResultCodeParser.getValues(data, 6);
            int[] originalValues = DeliverResultCodeParser.getRowAndColumn(pendingPackets.get(pendingSeq).data);
            // Values are row, column and then every device value. Row 2, column 4 and values {0,
            // 7} give {2, 4, 0, 7}; sent as operation 81 so ResponseDispatcher's lift branch
            // handles it.
            int[] responseData = new int[temp2.length + 2];
            responseData[0] = originalValues[0];
            responseData[1] = originalValues[1];
            System.arraycopy(temp2, 0, responseData, 2, temp2.length);
            String machine = getMachineNumberByPort((byte) machineCodePos);
            if (responseListener != null) {
                mainHandler.post(new ResponseDispatcher(
                        this,
                        RESULT_ERROR,
                        new Result(
                                machine,
                                81,
                                (machine == null ? RESULT_ERROR : RESULT_FAILURE), orginalseq, responseData)));
            }
            //记录最后一次出货成功时间, 延迟发送下一指令
            lastSendTime = System.currentTimeMillis();
            completeTask(pendingSeq);
        } else if (DeliverResultCodeParser.isClawShakeRequest(operationDirection, operationWord)) {
            //收到爪子震动爪子回复
            String pendingSeq = makeSeqKey(seq, (byte) machineCodePos);
            if (!pendingPackets.containsKey(pendingSeq)) {
                return;
            }
            //回复爪子震动爪子指令：
            byte[] replyData = wrapFrame(
                    (byte) machineCodePos,
                    buildFrame(
                            (byte) -1,
                            (byte) -18,
                            (byte) 118, null),
                    (byte) seq);
            // Acknowledged with command 118; the request stays pending and motor state 4024 is
            // recorded for a later timeout report.
            sendPromplyMsg(replyData);
            //记录马达状态
            if (pendingPackets.containsKey(pendingSeq)) {
                ((LCMotorPacket) pendingPackets.get(pendingSeq)).state = 4024;
            }
        } else if (DeliverResultCodeParser.isClawShakeDoneReply(operationDirection, operationWord)) {
            //爪子震动爪子完成回复
            String pendingSeq = makeSeqKey(seq, (byte) machineCodePos);
            if (!pendingPackets.containsKey(pendingSeq)) {
                return;
            }
            byte[] replyData = wrapFrame(
                    (byte) machineCodePos,
                    buildFrame(
                            (byte) -1,
                            (byte) -18,
                            (byte) 116,
                            null),
                    (byte) seq);
            // Acknowledged with command 116, then reported like a deliver-success reply with
            // {value, row, column}.
            sendPromplyMsg(replyData);
            String orginalseq = pendingSeq;
            if (resendMap.containsKey(pendingSeq)) {
                //如果有重发记录，key使用的orginalseq
                orginalseq = resendMap.get(pendingSeq);
                resendMap.remove(pendingSeq);
            }
            int[] temp2 = DeliverResultCodeParser.getValues(data, 6);
            int[] originalValues = DeliverResultCodeParser.getRowAndColumn(pendingPackets.get(pendingSeq).data);
            int[] responseData = new int[]{temp2[0], originalValues[0], originalValues[1]};
            String machine = getMachineNumberByPort((byte) machineCodePos);
            if (responseListener != null) {
                mainHandler.post(new ResponseDispatcher(
                        this,
                        RESULT_SUCCESS,
                        new Result(
                                machine,
                                OP_DELIVER,
                                (machine == null ? RESULT_ERROR : RESULT_FAILURE), orginalseq, responseData)));
            }
            //记录最后一次出货成功时间, 延迟发送下一指令
            lastSendTime = System.currentTimeMillis();
            completeTask(pendingSeq);
        } else if (DeliverResultCodeParser.isQueryAllStoreyReply(operationDirection, operationWord)
                || DeliverResultCodeParser.isResetStoreyReply(operationDirection, operationWord)
                || DeliverResultCodeParser.isSetAllStoreyReply(operationDirection, operationWord)) {
            // 获取高度数据回复，无回复包
            String pendingSeq = makeMachineSeqKey(seq, (byte) machineCodePos);
            if (pendingPackets.containsKey(pendingSeq)) {
                if (responseListener != null) {
                    int[] temp2 = DeliverResultCodeParser.getValues(data, 6);
                    logOfDebug("获取层高数据：" + Arrays.toString(temp2));
                    // Values come in high and low byte pairs: {1, 44, 0, 200} gives heights {300,
                    // 200}. An odd trailing value is left out.
                    int countOfStorey = temp2.length / 2;
                    int[] heights = new int[countOfStorey];
                    for (int i = 0; i < countOfStorey; i++) {
                        heights[i] = (temp2[i * 2] << 8) + temp2[i * 2 + 1];
                    }
                    String machine = getMachineNumberByPort((byte) machineCodePos);
                    mainHandler.post(new ResponseDispatcher(
                            this,
                            RESULT_ERROR,
                            new Result(
                                    machine,
                                    operationWord,
                                    RESULT_FAILURE, pendingSeq, heights)));

                }
                // The request completes even when no listener is set, so TimeoutThread does not
                // report it later.
                completeTask(pendingSeq);
            }
        } else if (DeliverResultCodeParser.isSetSingleStoreyReply(operationDirection, operationWord)) {
            String pendingSeq = makeMachineSeqKey(seq, (byte) machineCodePos);
            if (pendingPackets.containsKey(pendingSeq)) {
                if (responseListener != null) {
                    int[] values = DeliverResultCodeParser.getValues(data, 6);
                    // A first value of 0 gives Result.state RESULT_FAILURE, which
                    // ResponseDispatcher reports as RESULT_SUCCESS; any other value gives
                    // RESULT_ERROR and the listener sees RESULT_FAILURE.
                    stateCode = (values[0] != 0x00 ? RESULT_ERROR : RESULT_FAILURE);
                    String machine = getMachineNumberByPort((byte) machineCodePos);
                    mainHandler.post(new ResponseDispatcher(this, RESULT_ERROR, new Result(machine, operationWord, stateCode, pendingSeq, values)));
                }
                completeTask(pendingSeq);
            }
        } else if (DeliverResultCodeParser.isOpenDoorReply(operationDirection, operationWord)) {
            String pendingSeq = makeMachineSeqKey(seq, (byte) machineCodePos);
            if (pendingPackets.containsKey(pendingSeq)) {
                // Same state rule as the single-storey reply, but the values are not passed on.
                int[] values = DeliverResultCodeParser.getValues(data, 6);
                stateCode = (values[0] != 0x00 ? RESULT_ERROR : RESULT_FAILURE);
                String machine = getMachineNumberByPort((byte) machineCodePos);
                mainHandler.post(new ResponseDispatcher(this, RESULT_ERROR, new Result(machine, operationWord, stateCode, pendingSeq, null)));
                completeTask(pendingSeq);
            }
        } else if (DeliverResultCodeParser.isStateReport(operationDirection, operationWord)) {
            //机器状态上报
            String machine = getMachineNumberByPort((byte) machineCodePos);
            // Unsolicited, so no pending entry is looked up or removed; the key is built only to
            // label the event.
            int[] values = DeliverResultCodeParser.getValues(data, 6);
            String pendingSeq = makeMachineSeqKey(seq, (byte) machineCodePos);
            stateCode = (values[0] == 0x00 ? RESULT_SUCCESS : RESULT_FAILURE);
            mainHandler.post(new ResponseDispatcher(this, RESULT_UNKNOWN, new Result(machine, operationWord, stateCode, pendingSeq, values)));
        }
    }

    /**
     * 获取所有设备.
     *
     * @return the currentPort
     */
    public HashMap<String, Byte> getCurrentMachineMap() {
        // Copies machine code to port into a new HashMap, so the query listener gets a snapshot
        // the read thread cannot change.
        Set<String> keys = machineInfoMap.keySet();
        HashMap<String, Byte> machineInfoHashMap = new HashMap<>();
        for (String key : keys) {
            machineInfoHashMap.put(key, machineInfoMap.get(key).getPort());
        }
        return machineInfoHashMap;
    }

    /**
     * 根据端口号获取机器.
     */
    public String getMachineNumberByPort(byte port) {
        // Linear scan; if several codes share a port the last one iterated wins, and an unknown
        // port gives an empty string.
        Set<String> keys = machineInfoMap.keySet();
        String targetMachinePosKey = "";
        for (String key : keys) {
            byte machineCodePos = machineInfoMap.get(key).getPort();
            if (machineCodePos == port) {
                targetMachinePosKey = key;
            }
        }
        return targetMachinePosKey;
    }

    /**
     * 获取指定 机器号/货机 的端口外键.
     *
     * @param machineNo
     * @return
     */
    public byte getMachinePortByNumber(String machineNo) {
        // Returns -1 for an empty or unqueried machine code; callers pass that on as the port
        // byte.
        return !TextUtils.isEmpty(machineNo) && machineInfoMap.containsKey(machineNo) ? machineInfoMap.get(machineNo).getPort() : (byte) -1;
    }

    /**
     * 根据机器号获取硬件版本.
     *
     * @param machine machine
     * @return int
     */
    public int getMachineVersionByNumber(String machine) {
        return !TextUtils.isEmpty(machine) && machineInfoMap.containsKey(machine) ? machineInfoMap.get(machine).getVersion() : -1;
    }

    /**
     * 根据端口获取硬件版本.
     *
     * @param machineCodePos machineCodePos
     * @return int
     */
    public int getMachineVersionByPort(byte machineCodePos) {
        int machineVersion = -1;
        Set<String> keys = machineInfoMap.keySet();
        for (String key : keys) {
            // As in getMachineNumberByPort, the last matching entry iterated wins, and -1 means no
            // queried machine uses the port.
            machineVersion = machineInfoMap.get(key).getPort() == machineCodePos ? machineInfoMap.get(key).getVersion() : machineVersion;
        }
        return machineVersion;
    }

    /**
     * Sets serial response listener.
     *
     * @param listener the listener
     */
    public void setSerialPortResponseListener(SerialPortResponseListener listener) {
        responseListener = listener;
    }

    /**
     * Sets serial message listener.
     *
     * @param listener the listener
     */
    public void setMessageListener(SerialLogListener listener) {
        logListener = listener;
    }

    /**
     * Sets machine query listener.
     *
     * @param listener the listener
     */
    public void setMachineQueryResponseListener(MachineQueryResponseListener listener) {
        queryListener = listener;
    }

    /**
     * 生成出货等指令的 seq key.
     *
     * @param seq            工号
     * @param machineCodePos 机器code
     * @return the seqKey
     */
    private String makeSeqKey(int seq, byte machineCodePos) {
        // The port is printed as a signed byte: port 1 and seq 42 give "1_42", and port 200 prints
        // as "-56_42".
        return machineCodePos + SEPARATOR + seq;
    }

    /**
     * The interface Serial response listener.
     */
    public interface SerialPortResponseListener {

        /**
         * 指令结果回调.
         *
         * @param machineNo  the machine no
         * @param operration the operration
         * @param state      the state
         * @param sSeq       the s seq
         * @param values     the values
         */
        void response(String machineNo, int operration, int state, String sSeq, int... values);
    }

    /**
     * The interface Machine query response listener.
     */
    public interface MachineQueryResponseListener {

        /**
         * Query listener.
         *
         * @param machineInfoMap the machine info map
         */
        void queryListener(Map<String, Byte> machineInfoMap);
    }

    /**
     * The interface Serial log listener.
     */
    public interface SerialLogListener {

        /**
         * Log.
         *
         * @param log the log
         */
        void log(String log);
    }

    /**
     * Log of debug.
     *
     * @param log the log
     */
    public static void logOfDebug(String log) {
        // showLog is static, so setShowLog on any instance turns debug output on or off for every
        // instance.
        if (showLog) {
            Log.d(LOG_TAG, log);
        }
    }

    /**
     * Log of error.
     *
     * @param log the log
     */
    public static void logOfError(String log) {
        // Errors are logged whatever the showLog setting.
        Log.e(LOG_TAG, log);
    }

    /**
     * Log of error.
     *
     * @param log the log
     * @param t   the t
     */
    public static void logOfError(String log, Throwable t) {
        Log.e(LOG_TAG, log, t);
    }

    /**
     * Sets su path.
     *
     * @param path the path
     */
    public static void setSuPath(String path) {
        // Static pass-through to YySerialPort.setSuPath; no state of this class changes.
        YySerialPort.setSuPath(path);
    }
}
