/*
 * Drives vending machine controllers over a serial link. It builds command frames for delivery,
 * lift, door, temperature and light operations and sends them through inherited queued, immediate
 * or parallel send paths. Each reply or timeout is routed to a parser: request parsers in
 * parseList are tried first, then parsers keyed by machine type in machineParseList, chosen
 * through the port in the frame and machineNewMap. Every command method finds its target port in
 * machineNewMap, which machine discovery fills, so a machine must be known there before commands
 * can address it. Results reach callers through ResponseTask runnables posted to a main-looper
 * Handler, which also drives a single delayed resend of delivery packets.
 */
package com.solrovik.serialportsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.entity.LCMachineInfo;
import com.solrovik.serialportsdk.entity.LCMotorPacket;
import com.solrovik.serialportsdk.utils.ByteUtils;
import com.solrovik.serialportsdk.utils.DateUtils;
import com.solrovik.serialportsdk.utils.LiftUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class VendingMachineMananger extends BaseVendingMachine implements BaseVendingMachineParse.IVendingMachineParseListener, Handler.Callback {

    /**
     * Timeout values in milliseconds that the constructor assigns to operation codes in
     * operationTimeoutMap; for example thirtySecondTimeoutMs is 30 * 1000 = 30000.
     */
    private static final int defaultTimeoutMs2 = 12000;
    private static final int thirtySecondTimeoutMs = 30 * 1000;
    private static final int mediumTimeoutMs = 20000;
    private static final int slowTimeoutMs = 70000;
    private static final int longTimeoutMs = 90000;
    private static final int liftTimeoutMs = 80000;
    private static final int veryLongTimeoutMs = 180000;
    /**
     * At 150 ms this is by far the shortest timeout, and the constructor gives it only to
     * operation 7.
     */
    private static final int shortTimeoutMs = 150;
    private static final int defaultRetryLimit = 30;
    /**
     * Delay before the one-time resend of a delivery packet that executeSendPacket schedules.
     */
    private static final int resendDelayMs = 1000;
    /**
     * Handler message code (the what field) for the resend, not a duration; handleMessage acts
     * only on this value.
     */
    private static final int msgResendPacket = 2000;

    protected VendingmachineResponseListener mSerialPortResponseListener;/** 串口任务处理回调 */
    protected MachineQueryResponseListener mMachineQueryResponseListener;/** 串口查询的回调 */
    /**
     * Request parsers, tried before any machine-type parser in parseReceiverData, receiverTimeout
     * and getPacketIdentity; initParse puts one machine-query parser here.
     */
    protected List<BaseVendingMachineParse> parseList = new ArrayList<>();
    /**
     * Maps a machine type number, as returned by LCMachineInfo.getMachineType, to the parser for
     * that machine family.
     */
    protected Map<Integer,BaseVendingMachineParse > machineParseList = new HashMap<>();
    private Context context;/** 上下文 */
    /**
     * Bound to the main looper with this class as callback, so ResponseTask callbacks and the
     * delivery resend run on the main thread whichever thread posted them.
     */
    private Handler handler = new Handler(Looper.getMainLooper(),this);
    /**
     * Sequence labels of machine-query packets still waiting for a reply; the synchronized wrapper
     * lets the pool thread in sendQueryMachineMsg add while queryMachineNumberFinish removes.
     */
    protected volatile List<String> machineQueryList = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Keyed by machine number; each port lookup in this class scans this map, so a machine missing
     * here cannot be addressed by number.
     */
    protected volatile ConcurrentHashMap<String,LCMachineInfo> machineNewMap = new ConcurrentHashMap<>();/** 下位机数据信息 */
    /**
     * PackageIdentity 出货包标识，整数指令的Type
     */
    protected volatile ConcurrentHashMap<String, Integer> deliverPacketAisleTypeMap = new ConcurrentHashMap<>();
    /**
     * Receives diagnostic text: every received frame as hex in decode, outgoing data in sendData
     * and status lines from the delivery methods; when null all of these are skipped.
     */
    private DeliverEventListener deliverEventListener;/** 出货的回调信息 */

    /**
     * 构造方法
     */
    public VendingMachineMananger(Context context) {
        // 设置各指令的超时执行时长
        this.context = context;
        // Timeouts are keyed by the operation byte of a command; negative keys are codes above 127
        // cast to byte, for example 0xB5 used by sendS6LiftMachineUnitsControl is 181 - 256 = -75,
        // which gets 12000 ms. setOperationTimeout can override any entry later.
        operationTimeoutMap.put((byte) 7, shortTimeoutMs);
        operationTimeoutMap.put((byte) 1, defaultTimeoutMs2);
        operationTimeoutMap.put((byte) 81, longTimeoutMs);
        operationTimeoutMap.put((byte) 113, mediumTimeoutMs);
        operationTimeoutMap.put((byte) 11, defaultTimeoutMs2);
        operationTimeoutMap.put((byte) 13, defaultTimeoutMs2);
        operationTimeoutMap.put((byte) 12, defaultTimeoutMs2);
        operationTimeoutMap.put((byte) 14, thirtySecondTimeoutMs);
        operationTimeoutMap.put((byte) 10, defaultTimeoutMs2);
        operationTimeoutMap.put((byte) 49, veryLongTimeoutMs);
        operationTimeoutMap.put((byte) 28, defaultTimeoutMs2);
        operationTimeoutMap.put((byte) 29, defaultTimeoutMs2);
        operationTimeoutMap.put((byte) 30, liftTimeoutMs);
        operationTimeoutMap.put((byte) 46, liftTimeoutMs);
        operationTimeoutMap.put((byte) 34, thirtySecondTimeoutMs);
        operationTimeoutMap.put((byte) 35, defaultTimeoutMs2);
        operationTimeoutMap.put((byte) -8, mediumTimeoutMs);
        operationTimeoutMap.put((byte) -15, liftTimeoutMs);
        operationTimeoutMap.put((byte) 42, defaultTimeoutMs2);
        operationTimeoutMap.put((byte) -75, defaultTimeoutMs2);
        operationTimeoutMap.put((byte) -79, slowTimeoutMs);

        // Parsers are registered after the timeout table, once per instance; release clears both
        // parser collections and nothing in this class registers them again.
        initParse();
    }

    /**
     * 初始化请求解析器和按机器类型区分的解析器
     */
    protected void initParse() {
        printLog("下位机添加请求解析对象");
        // The query parser goes into parseList, so it gets the first chance at every reply,
        // timeout and identity lookup.
        parseList.add(new VendingMachineParseQueryMachine(this));
        // Keys are machine type numbers; 230 and 231 use the same parser class but each gets its
        // own instance, and 255 maps to the common parser.
        machineParseList.put(224, new VendingMachineParseDeliverGeneral(this));
        machineParseList.put(225, new VendingMachineParseDeliverLift(this));
        machineParseList.put(227, new VendingMachineParseDeliverLiftXY(this));
        machineParseList.put(228, new VendingMachineParseDeliverInstantDrink(this));
        machineParseList.put(229, new VendingMachineParseDeliverDepartmentStore(this));
        machineParseList.put(230, new VendingMachineParseDeliverFreshEating(this));
        machineParseList.put(231, new VendingMachineParseDeliverFreshEating(this));
        machineParseList.put(234, new VendingMachineParseDeliverMedicine(this));
        machineParseList.put(196, new VendingMachineParseDeliverLiftStep(this));
        machineParseList.put(255, new VendingMachineParseCommon(this));
    }

    /**
     * 发送数据后，对处于出货执行状态的出货包延时补发一次
     */
    @Override
    protected synchronized void executeSendPacket( byte[] data) {
        // The frame is written by the base class first; a resend is scheduled afterwards, and only
        // when the operation byte is not -1 and the tracked packet is an LCMotorPacket whose state
        // is 3005.
        super.executeSendPacket(data);
        // 只对出货执行中的包进行补发
        if (VendingMachineUtils.getOperation(data,coreDataStartPosition) != -1) {
            String packetIdentity = getPacketIdentity(data);
            // Looked up by the identity derived from the same bytes, so a packet not present in
            // sentPacketMap at this moment is never scheduled for resend.
            BasePacket packet = sentPacketMap.get(packetIdentity);
            if (packet != null && packet instanceof LCMotorPacket) {
                LCMotorPacket motorPacket = (LCMotorPacket) packet;
                if (motorPacket.state == 3005) {
                    // The LCMotorPacket itself travels in msg.obj, so handleMessage sees its state
                    // as it is one second later, not as it was when scheduled.
                    handler.sendMessageDelayed(handler.obtainMessage(msgResendPacket, motorPacket), resendDelayMs);
                }
            }
        }
    }

    /**
     * 处理出货补发消息
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the main thread. The resend happens only if the packet is still in
        // sentPacketMap, its state is still 3005 and repeat is false, so a packet finished or
        // moved on within the delay is not sent again.
        if (msg.what == msgResendPacket) {
         LCMotorPacket  repeatPacket = (LCMotorPacket) msg.obj;
            String packetIdentity = getPacketIdentity(repeatPacket.data);
            if (sentPacketMap.containsKey(packetIdentity)) {
                if (!repeatPacket.repeat && repeatPacket.state == 3005) {
                    repeatPacket.repeat = true; // 出货补发只做一次
                    // Because repeat is set before sending, any later resend message for this
                    // packet is ignored, so each delivery packet is resent at most once.
                    sendPromplyMsg(repeatPacket);
                    printLog("执行出货补发包 " + packetIdentity + "   " + ByteUtils.byteArrayToHexStrLabel(repeatPacket.data));
                }
            }
        }
        // Returning true tells Handler every message was handled, including codes other than
        // msgResendPacket.
        return true;
    }

    /**
     * 判断是否存在解析器
     */
    public boolean hasParseReceiver() {
        // True when either parser collection holds an entry; after release both are empty, so
        // decode then only logs.
        return (parseList != null && parseList.size() > 0 ) || (machineParseList != null && machineParseList.size() > 0);
    }

    public void setDeliverEventListener(DeliverEventListener deliverEventListener) {
        this.deliverEventListener = deliverEventListener;
    }

    /**
     * 解析接收到的数据，先匹配请求解析器，再按机器类型匹配，最后遍历所有解析器
     */
    public boolean parseReceiverData( byte[] data) {
        // Dispatch order: request parsers, then the parser for the machine type found by port,
        // then every machine-type parser in turn; the first one that accepts the operation and
        // index consumes the frame and the method returns true.
        byte operation = VendingMachineUtils.getOperation(data,coreDataStartPosition);
        byte index = VendingMachineUtils.getInnerHeadIndexTwo(data,coreDataStartPosition);
        for (BaseVendingMachineParse parse : parseList) {
            // 找到解析器再继续往下走
            if (parse.isCanParseCommand(index, operation,data)) {
                // A request parser that accepts the frame still ignores it unless its sequence
                // label is in sentPacketMap, and the method then returns false without trying
                // other parsers; replies to commands not currently tracked are dropped this way.
                if (sentPacketMap.containsKey(parse.getSeqLabel(data))) {
                    printLog("" + parse.getClass().getSimpleName() + "");
                    parse.parseReceiverPacket(data);
                    return true;
                }
                printLog("找到解析器，但seq未查询到不予处理\n" + parse.getSeqLabel(data) + "\n" + sentPacketMap.keySet());
                return false;
            }
        }

        // 按机器类型查找解析器
        LCMachineInfo info = getMachineInfoByPort(VendingMachineUtils.getMachinePortOfPacket(data,coreDataStartPosition));
        if (info != null && machineParseList.containsKey(info.getMachineType())) {
            printLog("" + info.getMachineType() + "" + machineParseList.get(info.getMachineType()) + "");
            // Unlike the request-parser path, no sentPacketMap check is made here; matching the
            // frame to a sent command is left to the machine-type parser.
            if (machineParseList.get(info.getMachineType()).isCanParseCommand(index, operation,data)) {
                machineParseList.get(info.getMachineType()).parseReceiverPacket(data);
                return true;
            }
            printLog("" + machineParseList.get(info.getMachineType()) + "");
        }

        // 遍历所有解析器
        printLog("进行常规解析");
        // Fallback when the port matched no known machine or its type parser declined; it iterates
        // in HashMap order rather than the order of initParse, and the first parser that accepts
        // wins.
        for (BaseVendingMachineParse parse : machineParseList.values()) {
            if (parse.isCanParseCommand(index, operation,data)) {
                parse.parseReceiverPacket(data);
                return true;
            }
        }
        // False means no parser accepted the frame; decode only logs this outcome.
        return false;
    }

    /**
     * 机器查询完成，全部完成后回调查询结果
     */
    @Override
    public synchronized void queryMachineNumberFinish(String number) {
        // Called with the label of a finished query; synchronized so the removal and the size
        // check happen as one step for each call.
        machineQueryList.remove(number);
        if (machineQueryList.size() == 0 && mMachineQueryResponseListener != null) {
            // Once the last pending label is gone, a type-1 ResponseTask hands the full machine
            // list to the query listener on the main thread; with no listener nothing is posted. A
            // call for a label that is not pending still posts when the list is already empty.
            handler.post(new ResponseTask(this,1,null));
        }
    }

    /**
     * 刷新队列最后发送时间
     */
    @Override
    public void refreshQueueLastSendOverTime(){
        // Stores the current wall-clock time in milliseconds in the inherited
        // queueLastSendOverTime.
        queueLastSendOverTime = System.currentTimeMillis();
    }

    /**
     * 完成消息
     */
    @Override
    public void finishMsg(String packetIdentity) {
        super.finishMsg(packetIdentity);
    }

    /**
     * 接收到串口数据并解析
     */
    @Override
    public void decode(byte[] data) {
        // Every received frame is echoed as hex to the deliver event listener before any parsing,
        // so it shows up even when no parser takes it.
        if (deliverEventListener != null) {
            deliverEventListener.deliverEvent("VendingMachine Received：" + ByteUtils.byteArrayToHexStrLabel(data));
        }
        // All three outcomes only log; decode reports nothing back to its caller.
        if (hasParseReceiver()) {
            if (parseReceiverData(data)) {
                printLog("");
            } else {
                printLog("");
            }
        } else {
            printLog("");
        }
    }

    /**
     * 超时的回调
     */
    @Override
    public void receiverTimeout(BasePacket packet) {
        // Timeout dispatch differs from parseReceiverData: after the request parsers it tries
        // every machine-type parser before the type-specific one, and no sentPacketMap check is
        // made. The first parser that accepts the operation and index gets parsePacketOfTimeout.
        printLog("");
        // 首先进行请求的查询
        byte operation = VendingMachineUtils.getOperation(packet,coreDataStartPosition);
        // The operation is read from the packet object and the index from its data array, both at
        // the coreDataStartPosition offset.
        byte index = VendingMachineUtils.getInnerHeadIndexTwo(packet.data,coreDataStartPosition);
        if (parseList != null && parseList.size() > 0) {
            for (BaseVendingMachineParse parse : parseList) {
                // 找到解析器再继续往下走
                if (parse.isCanParseCommand(index, operation,packet.data)) {
                    parse.parsePacketOfTimeout(packet.data);
                    return;
                }
            }
        }
        for (BaseVendingMachineParse parse : machineParseList.values()) {
            if (parse.isCanParseCommand(index, operation,packet.data)) {
                parse.parsePacketOfTimeout(packet.data);
                return;
            }
        }
        // 按机器类型查找解析器
        LCMachineInfo info = getMachineInfoByPort(VendingMachineUtils.getMachinePortOfPacket(packet.data,coreDataStartPosition));
        if (info != null && machineParseList.containsKey(info.getMachineType())) {
            printLog("" + machineParseList.get(info.getMachineType()) + "解析器进行解析");
            machineParseList.get(info.getMachineType()).parsePacketOfTimeout(packet.data);
            return;
        }
        // With no match at all the timeout is only logged and the packet gets no timeout handling
        // here.
        printLog("" + parseList.size() + "   machineParseList  " + machineParseList.size());
    }

    /**
     * 添加机器
     */
    @Override
    public void addMachineInfo(String key, LCMachineInfo value) {
        // A later entry for the same machine number replaces the earlier one.
        machineNewMap.put(key, value);
    }

    /**
     * 修改出货包的状态
     */
    @Override
    public void changeDeliverPacketState(String packetIdentity, int state) {
        // The state is set only on a tracked LCMotorPacket; unknown identities and other packet
        // types are ignored. executeSendPacket and handleMessage read this state to decide on the
        // resend.
        if (sentPacketMap != null && sentPacketMap.containsKey(packetIdentity) && sentPacketMap.get(packetIdentity) instanceof LCMotorPacket) {
            ((LCMotorPacket) sentPacketMap.get(packetIdentity)).state = state;
        }
    }

    /**
     * 获取出货包的货道类型
     */
    @Override
    public int getDeliverPacketType(String packetIdentity) {
        // The identity must still be in deliverPacketAisleTypeMap; ResponseTask removes entries
        // once a result arrives, and a missing entry makes the unboxing throw
        // NullPointerException.
        return deliverPacketAisleTypeMap.get(packetIdentity).intValue();
    }

    /**
     * 获取当前所有机器信息
     */
    public List<LCMachineInfo> getCurrentMachineMap() {
        // Builds a new list on each call, so callers can change it without touching machineNewMap;
        // the LCMachineInfo objects themselves are shared, and the order follows the map's
        // iteration.
        List<LCMachineInfo> list = new ArrayList<>();
        for (LCMachineInfo info : machineNewMap.values()) {
            list.add(info);
        }
        return list;
    }

    /**
     * 根据端口获取机器信息
     */
    public LCMachineInfo getMachineInfoByPort(byte port) {
        // Two lookups: port to machine number by scanning machineNewMap, then number to info;
        // returns null when nothing is stored under the resulting number.
        return machineNewMap.get(getMachineNumberByPort(port));
    }

    /**
     * 根据机器号获取端口，不存在时返回 -53
     */
    public byte getMachinePortByNumber(String machineNumber) {
        // For an empty or unknown number -53 is returned; command methods such as
        // queryAllStoreyOfLiftMachine do not check for it and build their frame with -53 as the
        // port.
        if (!TextUtils.isEmpty(machineNumber) && machineNewMap.containsKey(machineNumber)) {
            return machineNewMap.get(machineNumber).getPort();
        }
        return (byte) -53;
    }

    /**
     * 获取机器版本
     */
    public int getMachineVersionByNumber(String machineNumber) {
        // -1 stands for an empty or unknown machine number.
        if (!TextUtils.isEmpty(machineNumber) && machineNewMap.containsKey(machineNumber)) {
            return machineNewMap.get(machineNumber).getVersion();
        }
        return -1;
    }

    /**
     * 判断机器号是否存在
     */
    public boolean isExistMachineNumber(String machineNumber) {
        return !TextUtils.isEmpty(machineNumber) && machineNewMap.containsKey(machineNumber);
    }

    @Override
    public String getPacketIdentity(byte[] data) {
        // Finds the sequence label in the same parser order as receiverTimeout: request parsers,
        // every machine-type parser, the parser for the machine type found by port, and finally
        // the general label from VendingMachineUtils. The result is the key looked up in
        // sentPacketMap and deliverPacketAisleTypeMap, so it must come out the same for a sent
        // frame and for its later lookups.
        byte operation = VendingMachineUtils.getOperation(data,coreDataStartPosition);
        byte index = VendingMachineUtils.getInnerHeadIndexTwo(data,coreDataStartPosition);
        String identity = null;
        // hasParseReceiver guards only the request-parser loop; the machine-type loop below always
        // runs, and an empty map makes it do nothing.
        if (hasParseReceiver()) {
            for (BaseVendingMachineParse parse : parseList) {
                // 找到解析器再继续往下走
                if (parse.isCanParseCommand(index, operation,data)) {
                    identity = parse.getSeqLabel(data);
                    return identity;
                }
            }
        }
        for (BaseVendingMachineParse parse : machineParseList.values()) {
            if (parse.isCanParseCommand(index, operation,data)) {
                identity = parse.getSeqLabel(data);
                return identity;
            }
        }
        // 按机器类型查找解析器
        LCMachineInfo info = getMachineInfoByPort(VendingMachineUtils.getMachinePortOfPacket(data,coreDataStartPosition));
        // Reached only when no parser accepted the frame; the type's parser is then asked for a
        // label anyway.
        if (info != null && machineParseList.containsKey(info.getMachineType())) {
            return machineParseList.get(info.getMachineType()).getSeqLabel(data);
        }
        // 都找不到时使用通用的标识
        identity = VendingMachineUtils.getSeqLabelOfGeneral(data,coreDataStartPosition);
        return identity;
    }

    /**
     * 根据序号标识获取已发送的包
     */
    @Override
    public BasePacket getPacketBySeqLabel(String seqLabel) {
        // Returns null for a label that was never sent or is no longer tracked in sentPacketMap.
        return sentPacketMap.get(seqLabel);
    }

    /**
     * 清理任务
     */
    @Override
    public void clearTask() {
        super.clearTask();
    }

    /**
     * 获取包头的正则字符串
     */
    @Override
    public String getHeadRegexStr() {
        // The head pattern follows the frame layout: core data starting at position 2 selects the
        // first pattern, any other start position the second.
        return (coreDataStartPosition == 2) ? "FD(CA|CB|CC|CD)FF" : "FF(EE|55)";
    }

    /**
     * 获取到核心数据的位置
     */
    @Override
    public int getCoreDataStatposition() {
        return coreDataStartPosition;
    }

    /**
     * 根据端口获取机器号，没有匹配时返回空字符串
     */
    @Override
    public String getMachineNumberByPort(byte port) {
        // Scans every machine and keeps the last key whose port matches, so if two machines share
        // a port the result depends on keySet order; with no match the empty string is returned.
        String number = "";
        Set<String> keySet = machineNewMap.keySet();
        for (String key : keySet) {
            LCMachineInfo info = machineNewMap.get(key);
            number = info.getPort() == port ? key : number;
        }
        return number;
    }

    /**
     * 初始化串口并初始化序号生成器
     */
    @Override
    public void init(String path, int baudRate, boolean enable, int dataBits, int stopBits, char parity) {
        // The base class opens the port first; the sequence generator is then initialised for this
        // serial path with the context kept from the constructor.
        super.init(path, baudRate, enable, dataBits, stopBits, parity);
        LCSeqGenerate.getInstance().init(context, path);
    }

    /**
     * 进入正常工作模式，波特率 57600
     */
    @Override
    protected void enterNormalMode() {
        // Uses the base release, not this class's release, so parsers and listeners stay in place;
        // the port is reopened at 57600 baud and discovery runs again, which clears both machine
        // collections first.
        super.release();
        init(serialPortPath, 57600);
        sendQueryMachineMsg();
    }

    /**
     * 进入升级模式，波特率 115200
     */
    @Override
    protected void enterUpgradeMode() {
        // isOpenUpgradeModel is set before the base upgrade step and before reopening at 115200
        // baud; sendQueryMachineMsg checks it and sends no queries while it is true.
        super.release();
        isOpenUpgradeModel = true;
        super.enterUpgradeMode();
        init(serialPortPath, 115200);
    }

    /**
     * 释放串口对象及所有解析器
     */
    @Override
    public void release() {
        // Machine state is cleared first; the two response listeners are dropped only when upgrade
        // mode was entered, otherwise they survive release.
        machineQueryList.clear();
        machineNewMap.clear();
        if (isOpenUpgradeModel) {
            mMachineQueryResponseListener = null;
            mSerialPortResponseListener = null;
        }
        context = null;
        super.release();
        // Each parser is released before its collection is cleared, for both collections;
        // afterwards hasParseReceiver returns false.
        for (BaseVendingMachineParse parse : parseList) {
            parse.release();
        }
        parseList.clear();
        for (BaseVendingMachineParse parse : machineParseList.values()) {
            parse.release();
        }
        machineParseList.clear();
        printLog("释放下位机串口对象");
    }

    @Override
    protected void sendData(String data) {
        // Here sendData only forwards the text to the deliver event listener and does nothing when
        // none is set.
        if (deliverEventListener != null) {
            deliverEventListener.deliverEvent(data);
        }
    }

    /**
     * 发送出货指令
     * row 行
     * column 列
     */
    public String sendDeliveryPacketMsg(String machineNumber, int row, int column) {
        // Passes type 0x01 and a trailing 0, so the varargs form receives four values; type 1
        // builds a plain operation-1 frame from row and column.
        return sendDeliveryPacketMsg(machineNumber, row, column, 0x01, 0x0);
    }

    /**
     * 指定货道类型出货
     */
    public String sendDeliveryPacketMsg(String machineNumber, int row, int column, int type) {
        // The trailing 0 fills values[3], which type 20 and the generic branch on type-230
        // machines read as their extra byte.
        return sendDeliveryPacketMsg(machineNumber, row, column, type, 0x0);
    }

    /**
     * 下位机通过多个数据进行特定业务包的生成
     */
    public String sendDeliveryPacketMsg(String machineNumber, int... values
    ) {
        // values is read as row, column, type, then optional extras; fewer than three values
        // throws ArrayIndexOutOfBoundsException before any check runs.
        printLog("出货信息：machineNumber：" + machineNumber + "     " + Arrays.toString(values));
        int row = values[0];
        int column = values[1];
        int type = values[2];
        BasePacket packet = null;
        String packetIdentity;
        // Each failure branch returns a random identity from getRAM and posts a type-2
        // ResponseTask carrying 1002 and a branch code: 3002 when the port holder or send thread
        // is absent, 3003 for an unknown machine, 3006 for an unlisted type. These branches record
        // nothing in deliverPacketAisleTypeMap.
        if (serialPortHolder == null || sendMsgThread == null) {
            printLog("GBSerialPort未初始化或已经释放");
            int ram = VendingMachineUtils.getRAM();
            packetIdentity = ram + "";
            handler.post(new ResponseTask(this, 2, new Result(machineNumber, 1002, packetIdentity, type, 3002, row, column)));
            printLog("内部对象未初始化");
            if (deliverEventListener != null) {
                deliverEventListener.deliverEvent("VendingMachine uninitialized ，serialPortHolder == " + serialPortHolder + "  sendMsgThread ==  " + sendMsgThread);
            }
        } else if (TextUtils.isEmpty(machineNumber) || !machineNewMap.containsKey(machineNumber)) {
            printLog("出货设备不存在");
            packetIdentity = VendingMachineUtils.getRAM() + "";
            handler.post(new ResponseTask(this, 2, new Result(machineNumber, 1002, packetIdentity, type, 3003, row, column)));
            if (deliverEventListener != null) {
                deliverEventListener.deliverEvent("VendingMachine Deliver fail ，not found device");
            }
        } else if (Arrays.binarySearch(VendingMachineKey.MACHINE_AISLE_TYPE_ARRAYS, type) <= -1) {
            packetIdentity = VendingMachineUtils.getRAM() + "";
            handler.post(new ResponseTask(this, 2, new Result(machineNumber, 1002, packetIdentity, type, 3006, row, column)));
            printLog("出货类型不存在");
            if (deliverEventListener != null) {
                deliverEventListener.deliverEvent("VendingMachine Deliver fail ，Deliver Type not found");
            }
        } else {
            printLog("生成出货包：machineNumber：" + machineNumber + "" + row + "  column：" + column + " type：" + type + "   " + Arrays.toString(values));
            byte port = getMachinePortByNumber(machineNumber);
            // The port as text is the per-machine key for delivery sequence numbers, e.g. port 3
            // gives key "3"; packetIdentity is replaced by the real label once a packet is built.
            packetIdentity = port + "";
            int seq = LCSeqGenerate.getInstance().getSeqDeliver(packetIdentity);
            // Short frames: type 5 uses operation 113, types 1 and 2 use operation 1 with row and
            // column, and type 20 uses operation 1 with values[3] appended as an extra byte.
            if (type == 5) {
                byte[] content = VendingMachineUtils.createPacket(new byte[]{}, (byte) 113, (byte) seq, (byte) row, (byte) column);
                packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(content,coreDataStartPosition, port));
            }
            else if (type == 2 || type == 1) {
                byte[] content = VendingMachineUtils.createPacket(new byte[]{}, (byte) 1, (byte) seq, (byte) row, (byte) column);
                packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(content,coreDataStartPosition, port));

            } else if (type == 20) {
                byte factor = (byte) values[3];
                byte[] content = VendingMachineUtils.createPacket(new byte[]{}, (byte) 1, (byte) seq, (byte) row, (byte) column, factor);
                packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(content,coreDataStartPosition, port));

            } else if (Arrays.binarySearch(VendingMachineKey.HAS_DATA_PACKET_OLD, type) > -1) {
                // Types in HAS_DATA_PACKET_OLD carry the current time as six bytes, the year as
                // two digits; the aisle byte comes from getAisleTypeOfLift.
                byte year = (byte) DateUtils.getDoubleDigitOfYear();
                byte month = (byte) DateUtils.getMonth();
                byte day = (byte) DateUtils.getDay();
                byte hour = (byte) DateUtils.getHour();
                byte minute = (byte) DateUtils.getMinute();
                byte second = (byte) DateUtils.getSecond();
                byte aisleType = VendingMachineUtils.getAisleTypeOfLift(type);
                // Types in MACHINE_AISLE_TYPE_LEFT_ARRAYS win over type 13 and the generic branch:
                // operation 81, row and column before the aisle byte, and no trailing sequence
                // byte.
                if (Arrays.binarySearch(VendingMachineKey.MACHINE_AISLE_TYPE_LEFT_ARRAYS, type) > -1) {
                    // 这种类型的有特殊需求，所以采取分开判断
                    byte[] content = VendingMachineUtils.createPacket(new byte[]{}, (byte) 81, (byte) seq, (byte) row, (byte) column, aisleType, (byte) -1, (byte) 0
                            , year, month, day, hour, minute, second);
                    packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(content,coreDataStartPosition, port));
                }
                // 类型 13 需要额外的两个参数
                else if (type == 0x0D) {
                    byte heatingType = (byte) (values[3]);
                    byte time = (byte) (values[4]);
                    // Operation-49 frames put the aisle byte before row and column and repeat seq
                    // as the last byte.
                    byte[] content = VendingMachineUtils.createPacket(new byte[]{}, (byte) 49, (byte) seq, aisleType, (byte) row, (byte) column, heatingType, time
                            , year, month, day, hour, minute, second, (byte) seq);
                    packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(content,coreDataStartPosition, port));
                } else {
                    byte[] content;
                    // Machines of type 230 take values[3] followed by 0 in these two positions;
                    // all other machines get -1, -1.
                    if (machineNewMap.get(machineNumber).getMachineType() == 230) {
                        byte aisleParam = (byte) (values[3]);
                        content = VendingMachineUtils.createPacket(new byte[]{}, (byte) 49, (byte) seq, aisleType, (byte) row, (byte) column, aisleParam, (byte) 0
                                , year, month, day, hour, minute, second, (byte) seq);
                    } else {
                        content = VendingMachineUtils.createPacket(new byte[]{}, (byte) 49, (byte) seq, aisleType, (byte) row, (byte) column, (byte) -1, (byte) -1
                                , year, month, day, hour, minute, second, (byte) seq);
                    }
                    packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(content,coreDataStartPosition, port));
                }
            }
            // On success the real label replaces the port key, the packet is queued, and then the
            // type is recorded under that label for getDeliverPacketType and for removal by
            // ResponseTask.
            if (packet != null) {
                packetIdentity = getPacketIdentity(packet.data);
                sendQueueMsg(packet);
                deliverPacketAisleTypeMap.put(packetIdentity, type);
                if (deliverEventListener != null) {
                    deliverEventListener.deliverEvent("VendingMachine Deliver info add queue");
                }
            } else {
                // A null packet means the type passed the list check but matched no branch; it is
                // reported with 3006 like an unlisted type and a fresh random identity is
                // returned.
                packetIdentity = VendingMachineUtils.getRAM() + "";
                handler.post(new ResponseTask(this, 2, new Result(machineNumber, 1002, packetIdentity, type, 3006, row, column)));
                printLog("出货类型没有被处理");
                if (deliverEventListener != null) {
                    deliverEventListener.deliverEvent("VendingMachine Deliver fail ，Deliver Type not dispose");
                }
            }
        }
        return packetIdentity;
    }

    /**
     * 生成测试出货包，ecodeType 为 true 时方向参数为 1，否则为 -1
     */
    public String sendDeliveryTestPacketMsg(String machineNumber, boolean ecodeType, int... values
    ) {
        // Same checks and frame layouts as sendDeliveryPacketMsg, except that each branch queues
        // its own packet, ecodeType sets one parameter byte, and the type is recorded in
        // deliverPacketAisleTypeMap in every branch, failures included.
        int row = values[0];
        int column = values[1];
        int type = values[2];
        BasePacket packet = null;
        String packetIdentity;
        if (serialPortHolder == null || sendMsgThread == null) {
            printLog("GBSerialPort未初始化或已经释放");
            int ram = VendingMachineUtils.getRAM();
            packetIdentity = ram + "";
            deliverPacketAisleTypeMap.put(packetIdentity, type);
            handler.post(new ResponseTask(this, 2, new Result(machineNumber, 1002, packetIdentity, type, 3002, row, column)));
            printLog("内部对象未初始化");
            if (deliverEventListener != null) {
                deliverEventListener.deliverEvent("VendingMachine uninitialized ，serialPortHolder == " + serialPortHolder + "  sendMsgThread ==  " + sendMsgThread);
            }
        } else if (TextUtils.isEmpty(machineNumber) || !machineNewMap.containsKey(machineNumber)) {
            printLog("出货设备不存在");
            packetIdentity = VendingMachineUtils.getRAM() + "";
            deliverPacketAisleTypeMap.put(packetIdentity, type);
            handler.post(new ResponseTask(this, 2, new Result(machineNumber, 1002, packetIdentity, type, 3003, row, column)));
            if (deliverEventListener != null) {
                deliverEventListener.deliverEvent("VendingMachine Deliver fail ，not found device");
            }
        } else if (Arrays.binarySearch(VendingMachineKey.MACHINE_AISLE_TYPE_ARRAYS, type) <= -1) {
            int ram = VendingMachineUtils.getRAM();
            packetIdentity = ram + "";
            deliverPacketAisleTypeMap.put(packetIdentity, type);
            // The same random number is returned as the identity and sent in the posted result.
            handler.post(new ResponseTask(this, 2, new Result(machineNumber, 1002, ram + "", type, 3006, row, column)));
            printLog("出货类型不存在");
            if (deliverEventListener != null) {
                deliverEventListener.deliverEvent("VendingMachine Deliver fail ，Deliver Type not found");
            }
        } else {
            printLog("生成出货包：machineNumber：" + machineNumber + "" + row + "  column：" + column + " type：" + type + "   " + Arrays.toString(values));
            byte port = getMachinePortByNumber(machineNumber);
            packetIdentity = port + "";
            int seq = LCSeqGenerate.getInstance().getSeqDeliver(packetIdentity);
            if (type == 5) {
                byte[] content = VendingMachineUtils.createPacket(new byte[]{}, (byte) 113, (byte) seq, (byte) row, (byte) column);
                packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(content,coreDataStartPosition, port));
                sendQueueMsg(packet);
            }
            else if (type == 2 || type == 1) {
                byte[] content = VendingMachineUtils.createPacket(new byte[]{}, (byte) 1, (byte) seq, (byte) row, (byte) column);
                packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(content,coreDataStartPosition, port));
                sendQueueMsg(packet);
            } else if (type == 20) {
                byte factor = (byte) values[3];
                byte[] content = VendingMachineUtils.createPacket(new byte[]{}, (byte) 1, (byte) seq, (byte) row, (byte) column, factor);
                packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(content,coreDataStartPosition, port));
                sendQueueMsg(packet);
            } else if (Arrays.binarySearch(VendingMachineKey.HAS_DATA_PACKET_OLD, type) > -1) {
                byte year = (byte) DateUtils.getDoubleDigitOfYear();
                byte month = (byte) DateUtils.getMonth();
                byte day = (byte) DateUtils.getDay();
                byte hour = (byte) DateUtils.getHour();
                byte minute = (byte) DateUtils.getMinute();
                byte second = (byte) DateUtils.getSecond();
                byte aisleType = VendingMachineUtils.getAisleTypeOfLift(type);
                // ecodeType false gives -1, the byte sendDeliveryPacketMsg writes in that
                // position; true gives 1. It is used in the operation-81 frame and in the
                // operation-49 frame for machines not of type 230, not for type 13.
                byte temp = ecodeType ? (byte) 1 : (byte) -1;
                if (Arrays.binarySearch(VendingMachineKey.MACHINE_AISLE_TYPE_LEFT_ARRAYS, type) > -1) {
                    // 这种类型的有特殊需求，所以采取分开判断
                    byte[] content = VendingMachineUtils.createPacket(new byte[]{}, (byte) 81, (byte) seq, (byte) row, (byte) column, aisleType, temp, (byte) 0
                            , year, month, day, hour, minute, second);
                    packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(content,coreDataStartPosition, port));
                    sendQueueMsg(packet);
                }
                // 类型 13 需要额外的两个参数
                else if (13 == type) {
                    byte heatingType = (byte) (values[3]);
                    byte time = (byte) (values[4]);
                    byte[] content = VendingMachineUtils.createPacket(new byte[]{}, (byte) 49, (byte) seq, aisleType, (byte) row, (byte) column, heatingType, time
                            , year, month, day, hour, minute, second, (byte) seq);
                    packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(content,coreDataStartPosition, port));
                    sendQueueMsg(packet);
                } else {
                    byte[] content;
                    if (machineNewMap.get(machineNumber).getMachineType() == 230) {
                        byte aisleParam = (byte) (values[3]);
                        content = VendingMachineUtils.createPacket(new byte[]{}, (byte) 49, (byte) seq, aisleType, (byte) row, (byte) column, aisleParam, (byte) 0
                                , year, month, day, hour, minute, second, (byte) seq);
                    } else {
                        content = VendingMachineUtils.createPacket(new byte[]{}, (byte) 49, (byte) seq, aisleType, (byte) row, (byte) column, temp, (byte) -1
                                , year, month, day, hour, minute, second, (byte) seq);
                    }
                    packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(content,coreDataStartPosition, port));
                    sendQueueMsg(packet);
                }
            }
            // When no branch built a packet, no failure response is posted; the caller just gets a
            // random identity, under which the type is still recorded.
            if (packet != null) {
                packetIdentity = getPacketIdentity(packet.data);
            } else {
                int ram = VendingMachineUtils.getRAM();
                packetIdentity = ram + "";
            }
            deliverPacketAisleTypeMap.put(packetIdentity, type);
            if (deliverEventListener != null) {
                deliverEventListener.deliverEvent("VendingMachine Deliver info add queue");
            }
        }
        return packetIdentity;
    }

    //<editor-fold desc="出货的并行队列区块">

    /**
     * 并行队列直接处理
     */
    public String sendParallelDeliveryPacketMsg(String machineNumber, int row, int column, int type) {
        // Parallel delivery accepts only types 1, 2, 5, 14, 15 and 16 and sends through
        // sendParallelPacket instead of the queue; types 14 to 16 always use the timestamped
        // operation-49 frame with -1, -1 parameters, whatever the machine type.
        printLog("并行出货信息：machineNumber：" + machineNumber + "    row = " + row + "  column =  " + column + "   type " + type);
        BasePacket packet = null;
        String packetIdentity = null;
        if (serialPortHolder == null || sendMsgThread == null) {
            printLog("GBSerialPort未初始化或已经释放");
            int ram = VendingMachineUtils.getRAM();
            packetIdentity = ram + "";
            deliverPacketAisleTypeMap.put(packetIdentity, type);
            handler.post(new ResponseTask(this, 2, new Result(machineNumber, 1002, ram + "", type, 3002, row, column)));
            printLog("内部对象未初始化");
            if (deliverEventListener != null) {
                deliverEventListener.deliverEvent("VendingMachine uninitialized ，serialPortHolder == " + serialPortHolder + "  sendMsgThread ==  " + sendMsgThread);
            }
        } else if (TextUtils.isEmpty(machineNumber) || !machineNewMap.containsKey(machineNumber)) {
            printLog("出货设备不存在");
            packetIdentity = VendingMachineUtils.getRAM() + "";
            deliverPacketAisleTypeMap.put(packetIdentity, type);
            handler.post(new ResponseTask(this, 2, new Result(machineNumber, 1002, packetIdentity, type, 3003, row, column)));
            if (deliverEventListener != null) {
                deliverEventListener.deliverEvent("VendingMachine Deliver fail ，not found device");
            }
        } else if (
                1 != type
                        && 2 != type
                        && 5 != type
                        && 14 != type
                        && 15 != type
                        && 16 != type) {
            // This branch returns a random identity without recording the type, unlike the two
            // failure branches above it.
            int ram = VendingMachineUtils.getRAM();
            packetIdentity = ram + "";
            handler.post(new ResponseTask(this, 2, new Result(machineNumber, 1002, ram + "", type, 3006, row, column)));
            printLog("出货类型不存在");
            if (deliverEventListener != null) {
                deliverEventListener.deliverEvent("VendingMachine Deliver fail ，Deliver Type not found");
            }
        } else {
            printLog("生成出货包：machineNumber：" + machineNumber + "" + row + "  column：" + column + " type：" + type + "   ");
            byte port = getMachinePortByNumber(machineNumber);
            packetIdentity = port + "";
            int seq = LCSeqGenerate.getInstance().getSeqDeliver(packetIdentity);
            if (type == 5) {
                // 0x71 equals 113, the operation the other delivery methods use for type 5.
                byte[] content = VendingMachineUtils.createPacket(new byte[]{}, (byte)0x71, (byte) seq, (byte) row, (byte) column);
                packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(content,coreDataStartPosition, port));
            }
            else if (type == 2 || type == 1) {
                byte[] content = VendingMachineUtils.createPacket(new byte[]{}, (byte) 1, (byte) seq, (byte) row, (byte) column);
                packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(content,coreDataStartPosition, port));

            } else if (14 == type
                    || 15 == type
                    || 16 == type) {
                byte year = (byte) DateUtils.getDoubleDigitOfYear();
                byte month = (byte) DateUtils.getMonth();
                byte day = (byte) DateUtils.getDay();
                byte hour = (byte) DateUtils.getHour();
                byte minute = (byte) DateUtils.getMinute();
                byte second = (byte) DateUtils.getSecond();

                byte aisleType = VendingMachineUtils.getAisleTypeOfLift(type);
                byte[] content = VendingMachineUtils.createPacket(new byte[]{}, (byte) 49, (byte) seq, aisleType, (byte) row, (byte) column, (byte) -1, (byte) -1
                        , year, month, day, hour, minute, second, (byte) seq);
                packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(content,coreDataStartPosition, port));

            }
            if (packet != null) {
                packetIdentity = getPacketIdentity(packet.data);
                // Here the type is recorded before sendParallelPacket, so the entry exists before
                // the packet goes out.
                deliverPacketAisleTypeMap.put(packetIdentity, type);
                sendParallelPacket(packet);
                if (deliverEventListener != null) {
                    deliverEventListener.deliverEvent("VendingMachine Deliver info add queue");
                }
            } else {
                packetIdentity = VendingMachineUtils.getRAM() + "";
                handler.post(new ResponseTask(this, 2, new Result(machineNumber, 1002, packetIdentity, type, 3006, row, column)));
                printLog("出货类型没有被处理");
                if (deliverEventListener != null) {
                    deliverEventListener.deliverEvent("VendingMachine Deliver fail ，Deliver Type not dispose");
                }
            }

        }
        return packetIdentity;
    }
    // </editor-fold>

    //<editor-fold desc="微超出货的并行队列区块">

    // 微超出货指令
    public String sendParallelDeliveryStepPacketMsg(String machineNumber, int opt, int aislesId, int colon, int row,int badge, int... status){
        // Micro-step delivery has no type check and reports through ResponseTask type 8, whose
        // result also carries opt. The frame is operation -15 (80000 ms in the timeout table), a
        // fixed 0x31 byte, the aisle byte, opt, colon, row, badge, a limit byte, the time and seq
        // again.
        printLog("并行 微超出货信息：machineNumber：" + machineNumber + "  optType" + opt + "    row = " + colon + "  column =  " + row + "   type " + aislesId + "   hottime "+ badge);
        BasePacket packet = null;
        String packetIdentity = null;

        if (serialPortHolder == null || sendMsgThread == null) {
            printLog("GBSerialPort未初始化或已经释放");
            int ram = VendingMachineUtils.getRAM();
            packetIdentity = ram + "";
            deliverPacketAisleTypeMap.put(packetIdentity, aislesId);
            // Both failure branches record aislesId under the random identity and post type-8
            // results with codes 3002 or 3003.
            handler.post(new ResponseTask(this, 8, new Result(machineNumber, 1002, ram + "", aislesId, 3002, colon,row, opt)));
            printLog("内部对象未初始化");
            if (deliverEventListener != null) {
                deliverEventListener.deliverEvent("VendingMachine uninitialized ，serialPortHolder == " + serialPortHolder + "  sendMsgThread ==  " + sendMsgThread);
            }
        } else if (TextUtils.isEmpty(machineNumber) || !machineNewMap.containsKey(machineNumber)) {
            printLog("出货设备不存在");
            packetIdentity = VendingMachineUtils.getRAM() + "";
            deliverPacketAisleTypeMap.put(packetIdentity, aislesId);
            handler.post(new ResponseTask(this, 8, new Result(machineNumber, 1002, packetIdentity, aislesId, 3003, colon, row,opt)));
            if (deliverEventListener != null) {
                deliverEventListener.deliverEvent("VendingMachine Deliver fail ，not found device");
            }
        } else {
            byte port = getMachinePortByNumber(machineNumber);
            packetIdentity = port + "";
            int seq = LCSeqGenerate.getInstance().getSeqDeliver(packetIdentity);

            byte aisle = VendingMachineUtils.getAisleTypeOfLift(aislesId);

            byte year = (byte) DateUtils.getDoubleDigitOfYear();
            byte month = (byte) DateUtils.getMonth();
            byte day = (byte) DateUtils.getDay();
            byte hour = (byte) DateUtils.getHour();
            byte minute = (byte) DateUtils.getMinute();
            byte second = (byte) DateUtils.getSecond();
            // The limit byte depends on the aisle byte: for aisle 7 it is status[0] when given,
            // otherwise 15; every other aisle sends -1. Example: aisle 7 with status {20} sends
            // 20, aisle 7 with no status sends 15.
            byte max = 15;
            if (aisle == 0x07){
                if (null == status || status.length == 0){
                    max = 15;
                }else{
                    max = (byte) status[0];
                }
            }else{
                max = (byte)-1;
            }
            byte[] body = VendingMachineUtils.createPacket(new byte[]{}, (byte) -15, (byte) seq, (byte) 0x31, aisle, (byte)opt, (byte) colon, (byte) row,(byte) badge,max, year, month, day, hour, minute, second, (byte) seq);
            packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(body,coreDataStartPosition, port));
            // The packet is sent first; its identity is derived and the aisle type recorded only
            // afterwards.
            sendParallelPacket(packet);
            packetIdentity = getPacketIdentity(packet.data);
            deliverPacketAisleTypeMap.put(packetIdentity, aislesId);
        }
        return packetIdentity;
    }

    //</editor-fold>

    /**
     * 发送完成消息回调
     */
    @Override
    public synchronized void sendFinishMsg(VendingMachineReturn ret) {
        // Wraps the returned message type and result in a ResponseTask for the main thread; with
        // no response listener nothing is posted, so the aisle-type entry for that result is not
        // removed either.
        if (mSerialPortResponseListener != null) {
            handler.post(new ResponseTask(this,ret));
        }
    }

    /**
     * 发送查询机器的消息
     */
    public void sendQueryMachineMsg() {
        // Needs the port holder and send thread; otherwise it returns before clearing anything.
        // Both machine collections are cleared before the upgrade-mode check, so in upgrade mode
        // known machines are dropped and no query is sent.
        if (serialPortHolder == null || sendMsgThread == null) {
            printLog("GBSerialPort未初始化或已经释放");
            return;
        }
        machineQueryList.clear();
        machineNewMap.clear();
        if (isOpenUpgradeModel) {
           return;
        }
        // Queries run on the pool thread, so the 10 ms pauses between packets do not block the
        // caller.
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (BasePacket packet : VendingMachineUtils.getQueryMachinePacket(coreDataStartPosition)) {

                    String temp = VendingMachineUtils.getSeqLabelOfGeneral(packet.data,coreDataStartPosition); // 先解析出包标识，记录为未收到

                    // Each label enters machineQueryList before its packet goes out, so it is
                    // already pending when queryMachineNumberFinish counts that reply off.
                    machineQueryList.add(temp);
                    sendPromplyMsgAndRecordTimeout(packet);
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // An interrupt only prints the stack trace; the loop goes on with the next
                        // packet.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 查询升降机所有层
     */
    public String queryAllStoreyOfLiftMachine(String machineNumber) {
        // Operation 13 with no payload; like most command methods it takes a fresh normal sequence
        // number and returns whatever sendPromplyMsgAndRecordTimeout returns. An unknown machine
        // number yields port -53.
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) 13, (byte) seqNormal, null);
        return sendPromplyMsgAndRecordTimeout(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    /**
     * 查询 XY 升降机所有层
     */
    public String queryAllStoreyOfLiftXYMachine(String machineNumber) {
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        // Same shape as queryAllStoreyOfLiftMachine, with operation 29.
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) 29, (byte) seqNormal, null);
        return sendPromplyMsgAndRecordTimeout(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    /**
     * 查询 XY 升降机指定层的层高和坐标
     */
    public String queryStoreyAndCoordOfLiftXYMachine(String machineNumber, int storey) {
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        // Payload is machine type, 2, storey; setStoreyAndCoordOfLiftXYMachine writes 1 in the
        // second position. The machine must be in machineNewMap, or get returns null and this line
        // throws NullPointerException.
        byte[] message = {(byte) machineNewMap.get(machineNumber).getMachineType(), 2, (byte) storey};
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) 28, (byte) seqNormal, message);
        return sendPromplyMsgAndRecordTimeout(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    /**
     * 重置升降机层数
     */
    public String resetStoreyOfLiftMachine(String machineNumber) {
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        // Operation 12 with no payload; the constructor gives it 12000 ms.
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) 12, (byte) seqNormal, null);
        return sendPromplyMsgAndRecordTimeout(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    public String sendAutoQueryAllStoreyOfLiftMachine(String machineNumber, byte value) {
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        // Operation 30 variants differ only in payload: value alone here, value, 0, -1 for the XY
        // query, and value, 1, -1 in sendGetAllStoreyOfLiftXYMachine.
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) 30, (byte) seqNormal, value);
        return sendPromplyMsgAndRecordTimeout(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    public String sendAutoQueryAllStoreyOfLiftXYMachine(String machineNumber, byte value) {
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) 30, (byte) seqNormal, value, (byte) 0, (byte) -1);
        return sendPromplyMsgAndRecordTimeout(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    public String sendAutoQueryColumnNumberOfLiftXYMachine(String machineNumber, byte value) {
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        // Operation 46 carries -1, 0 before value and shares the 80000 ms lift timeout with
        // operation 30.
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) 46, (byte) seqNormal, (byte) -1, (byte) 0, value);
        return sendPromplyMsgAndRecordTimeout(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    /**
     * 对所有机器发送清除序号指令
     */
    public void sendClearAllSeqMsg() {
        // Each known machine gets its own normal sequence number and an operation-23 frame; these
        // go through sendPromplyMsg, and operation 23 has no entry in the constructor's timeout
        // table.
        for (String machineNumber : machineNewMap.keySet()) {
            int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
            byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) 23, (byte) seqNormal, null);
            sendPromplyMsg(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
        }
    }

    /**
     * 发送清除序号指令
     */
    public void sendClearSeqMsg(String machineNumber) {
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) 23, (byte) seqNormal, null);
        sendPromplyMsg(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    public String sendControlLiftingPlatform(String machineNumber, byte value) {
        // These helpers and sendS2ExttraCommand all end in sendLiftUnitsCommand, so a unit number
        // builds the same frame in both families: unit 4 here matches
        // sendLiftPlatformLocationControl, and unit 2 in sendControlTakeTheWarehouseDoor matches
        // sendLiftPickUpDoorControl.
        return sendS2ExttraCommand(machineNumber, (byte) 4, value);
    }

    public String sendControlTakeTheWarehouseDoor(String machineNumber, byte value) {
        return sendS2ExttraCommand(machineNumber, (byte) 2, value);
    }

    /**
     * 控制传送带
     */
    public String sendControlTheConveyorBelt(String machineNumber) {
        // The action is fixed at 0; sendLiftConveyorBeltControl sends the same unit 5 with a
        // caller-chosen action.
        return sendS2ExttraCommand(machineNumber, (byte) 0x05, (byte) 0);
    }

    public String sendControlThermalInsulatingDoor(String machineNumber, byte value) {
        return sendS2ExttraCommand(machineNumber, (byte) 3, value);
    }

    public String sendExtraControlPickupPartition(String machineNumber, byte value) {
        return sendS2ExttraCommand(machineNumber, (byte) 1, value);
    }

    public String sendGetAllStoreyOfLiftXYMachine(String machineNumber, byte value) {
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) 30, (byte) seqNormal, value, (byte) 1, (byte) -1);
        return sendPromplyMsgAndRecordTimeout(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    public String sendLiftBottomMicrowaveHeatingControl(String machineNumber, byte value) {
        // Each of these wrappers fixes only the unit byte and passes the action byte through
        // unchanged.
        return sendLiftUnitsCommand(machineNumber, (byte) 17, value);
    }

    public String sendLiftBottomMicrowaveMoveControl(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, (byte) 8, value);
    }

    public String sendLiftBottomMicrowavePutterControl(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, (byte) 6, value);
    }

    public String sendLiftBottomMicrowaveSideDoorControl(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, (byte) 7, value);
    }

    public String sendLiftCarPutterControl(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, (byte) 13, value);
    }

    public String sendLiftConveyorBeltControl(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, (byte) 5, value);
    }

    public String sendLiftInsulationDoorControl(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, (byte) 3, value);
    }

    /**
     * 升降机移动到指定位置，params 为空时默认 {1, 1}
     */
    public String sendLiftMoveLocatoinCommand(String machineNumber, byte x, byte y, byte[] params) {
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        // A null params array becomes {1, 1}, so x = 3, y = 5 with null params sends the payload
        // {3, 5, 1, 1}; any other array, even an empty one, is appended after x and y as given.
        if (params == null) {
            params = new byte[]{1, 1};
        }
        byte[] message = new byte[params.length + 2];
        message[0] = x;
        message[1] = y;
        System.arraycopy(params, 0, message, 2, params.length);
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) 31, (byte) seqNormal, message);
        return sendPromplyMsgAndRecordTimeout(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    public String sendLiftPickUpDoorControl(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, (byte) 2, value);
    }

    public String sendLiftPlatformFastRestore(String machineNumber) {
        // Unit 18 with the action fixed at 0.
        return sendLiftUnitsCommand(machineNumber, (byte) 18, (byte) 0);
    }

    public String sendLiftPlatformLocationControl(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, (byte) 4, value);
    }

    public String sendLiftReset(String machineNumber) {
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        // Operation 34 takes a sub-code and -1: 1 here, 0 in sendQueryLiftResetState, 3, 2 and 4
        // in the door and warehouse status queries; the constructor gives 34 a 30000 ms timeout.
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) 34, (byte) seqNormal, (byte) 1, (byte) -1);
        return sendPromplyMsgAndRecordTimeout(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    public String sendLiftTopMicrowaveHeatingControl(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, (byte) 16, value);
    }

    public String sendLiftTopMicrowaveMoveControl(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, (byte) 11, value);
    }

    public String sendLiftTopMicrowavePutterControl(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, (byte) 9, value);
    }

    public String sendLiftTopMicrowaveSideDoorControl(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, (byte) 10, value);
    }

    public String sendLiftUnitsCombinationInstruction(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, (byte) 20, value);
    }

    /**
     * 升降机部件控制指令
     */
    public String sendLiftUnitsCommand(String machineNumber, byte unit, byte action) {
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        // Every unit command shares operation -8, 20000 ms in the timeout table, and the payload
        // unit, action, -1.
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) -8, (byte) seqNormal, unit, action, (byte) -1);
        return sendPromplyMsgAndRecordTimeout(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    public String sendLiftUnitsOperation(String machineNumber, byte unit, byte action) {
        return sendLiftUnitsCommand(machineNumber, unit, action);
    }

    public String sendLiftUnitsS6DoorLockControl(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, (byte) 21, value);
    }

    public String sendLiftUnitsYAxisControl(String machineNumber, byte value) {
        // Builds the same unit-19 packet as sendYAxisLiftPlatformControl.
        return sendLiftUnitsCommand(machineNumber, (byte) 19, value);
    }

    /**
     * 控制灯光亮度
     */
    public String sendLightBrightness(String machineNumber, byte level) {
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        byte[] message ;
        // The payload is always 1 followed by the level byte, sent as operation 2.
        int type1 = 1;
        byte lightState = level;
        message = new byte[]{(byte) type1, lightState};
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{},(byte) 2, (byte) seqNormal, message);
        return sendPromplyMsgAndRecordTimeout(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    public String sendMachineDoorLockControl(String machineNumber, byte value) {
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        // Operation 42 with a single value byte and a 12000 ms timeout.
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) 42, (byte) seqNormal, value);
        return sendPromplyMsgAndRecordTimeout(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    /**
     * 微步电机补货结束，values 长度必须为 3
     */
    public String sendMicroStepMotorReplenishEnd(String machineNumber, byte seq, byte... values) {
        // The caller supplies the sequence byte, so no new normal sequence number is taken;
        // exactly three values are required before anything is built.
        if (values.length != 3) {
            throw new IllegalArgumentException("The parameter length should be 3");
        }
        // Operation -78 frame with the three values then 1; it is sent with sendPromplyMsg, is not
        // stored in sentPacketMap here, and -78 has no timeout entry from the constructor.
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) -78, seq, values[0], values[1], values[2], (byte) 1);
        return sendPromplyMsg(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    /**
     * 微步电机补货结束，序号从 seqLabel 的 "_" 之后解析
     */
    public String sendMicroStepMotorReplenishEnd(String machineNumber, String seqLabel, byte... values) {
        // The label must contain _ after its first character; the number is the text between the
        // first and second _, e.g. "7_300" gives 300, which the byte cast turns into 300 - 256 =
        // 44. Non-numeric text throws NumberFormatException.
        if (seqLabel.indexOf("_") <= 0) {
            throw new IllegalArgumentException("The wrong seqlabel");
        }
        byte seq = (byte) Integer.parseInt(seqLabel.split("_")[1]);
        if (values.length != 3) {
            throw new IllegalArgumentException("The parameter length should be 3");
        }
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) -78, seq, values[0], values[1], values[2], (byte) 1);
        return sendPromplyMsg(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    /**
     * 微步电机补货开始，values 长度必须为 3
     */
    public String sendMicroStepMotorReplenishStart(String machineNumber, byte... values) {
        if (values.length != 3) {
            throw new IllegalArgumentException("The parameter length should be 3");
        }
        // Unlike the End variants, a fresh normal sequence number is used and the packet is stored
        // in sentPacketMap under the returned label, so it can be found by that label as
        // parseReceiverData and getPacketBySeqLabel do; operation -79 has the 70000 ms timeout.
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) -79, (byte) seqNormal, values[0], values[1], values[2], (byte) 1);
        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        String seqLabel = sendPromplyMsg(packet);
        sentPacketMap.put(seqLabel, packet);
        return seqLabel;
    }

    /**
     * 发送开门指令
     */
    public String sendOpenTheDoor(String machineNumber) {
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{},(byte) 10, (byte) seqNormal);
        // Goes through sendQueueMsg, unlike most command methods here, which use
        // sendPromplyMsgAndRecordTimeout; operation 10 carries no payload.
        return sendQueueMsg(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    public String sendQueryLiftResetState(String machineNumber) {
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) 34, (byte) seqNormal, (byte) 0, (byte) -1);
        // Sub-code 0 of operation 34, queued like sendOpenTheDoor rather than sent through
        // sendPromplyMsgAndRecordTimeout.
        return sendQueueMsg(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    public String sendQueryLiftSensor(String machineNumber, byte value) {
        // Unit 0 of the unit command, with the given action byte.
        return sendLiftUnitsCommand(machineNumber, (byte) 0, value);
    }

    public String sendQueryStatusOfDoor(String machineNumber) {
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) 34, (byte) seqNormal, (byte) 3, (byte) -1);
        return sendPromplyMsgAndRecordTimeout(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    public String sendQueryStatusOfS6PickUpDoor(String machineNumber) {
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) 34, (byte) seqNormal, (byte) 4, (byte) -1);
        return sendPromplyMsgAndRecordTimeout(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    public String sendQueryStatusOfTakeTheWareHourse(String machineNumber) {
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) 34, (byte) seqNormal, (byte) 2, (byte) -1);
        return sendPromplyMsgAndRecordTimeout(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    protected String sendS2ExttraCommand(String machineNumber, byte unit, byte action) {
        return sendLiftUnitsCommand(machineNumber, unit, action);
    }

    /**
     * S6 升降机部件控制
     */
    public String sendS6LiftMachineUnitsControl(String machineNumber, byte moveType, byte pres) {
        int seqNomal = LCSeqGenerate.getInstance().getSeqNormal();
        // 0xB5 is -75 as a byte, which the constructor maps to 12000 ms.
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{},(byte)0xB5, (byte) seqNomal, moveType, pres);
        return sendPromplyMsgAndRecordTimeout(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    public String sendTemperatureControlQueryInfo(String machineNumber) {
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        // Operation 35 sub-code 0 pads with eight -1 bytes, the same width as the eight data bytes
        // sendTemperatureControlSetInfo writes after sub-code 1.
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) 35, (byte) seqNormal, (byte) 0,
                (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1);
        return sendPromplyMsgAndRecordTimeout(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    public String sendTemperatureControlQueryState(String machineNumber) {
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        // Sub-code 2 pads with ten -1 bytes.
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) 35, (byte) seqNormal, (byte) 2,
                (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1,
                (byte) -1);
        return sendPromplyMsgAndRecordTimeout(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    /**
     * 设置温控信息，values 至少 8 个字节；首字节为 254 时发送 -2
     */
    public String sendTemperatureControlSetInfo(String machineNumber, byte... values) {
        // values needs at least eight bytes, or ArrayIndexOutOfBoundsException is thrown. The
        // first byte goes through byteToPositive: a result of 254 sends -2, any other non-negative
        // result sends the original byte, and a negative result has 128 added, e.g. -5 becomes
        // 123.
        int positive = ByteUtils.byteToPositive(values[0]);
        byte temperature;
        if (positive != 254) {
            if (positive >= 0) {
                temperature = values[0];
            } else {
                positive += 128;
                temperature = (byte) positive;
            }
        } else {
            temperature = -2;
        }
        byte value1 = values[1];
        byte value2 = values[2];
        byte value3 = values[3];
        byte value4 = values[4];
        byte value5 = values[5];
        byte value6 = values[6];
        byte value7 = values[7];
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) 35, (byte) seqNormal, (byte) 1, temperature, value1,
                value2, value3, value4, value5, value6, value7);
        return sendPromplyMsgAndRecordTimeout(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    public String sendTemperatureRemoteControl(String machineNumber, int value) {
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        // Sub-code 3 carries value cast to a byte and then -1; values above 127 wrap, e.g. 200
        // becomes -56.
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) 35, (byte) seqNormal, (byte) 3,
                (byte) value, (byte) -1);
        return sendPromplyMsgAndRecordTimeout(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    public String sendYAxisLiftPlatformControl(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, (byte) 19, value);
    }

    /**
     * 设置升降机所有层
     */
    public String setAllStoreyOfLiftMachine(String machineNumber, int[] storeys) {
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        // LiftUtils.conversionStorey turns the storey list into the operation-11 payload, which
        // has a 12000 ms timeout.
        byte[] message = LiftUtils.conversionStorey(storeys);
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) 11, (byte) seqNormal, message);
        return sendPromplyMsgAndRecordTimeout(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    public void setOperationTimeout(byte operation, int timeout) {
        // Adds or replaces the timeout for one operation code, overriding the constructor's value;
        // e.g. setOperationTimeout((byte) 49, 60000) shortens that operation's 180000 ms.
        operationTimeoutMap.put(operation, timeout);
    }

    /**
     * 设置升降机单层的高度
     */
    public String setSingleStoreyOfLiftMachine(String machineNumber, int storey, int height) {
        byte[] message = new byte[3];
        byte[] heightBytes = LiftUtils.splitIntBits(height);
        // Payload is the storey, then the first two bytes that splitIntBits returns for the
        // height.
        message[0] = (byte) storey;
        message[1] = heightBytes[0];
        message[2] = heightBytes[1];
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) 14, (byte) seqNormal, message);
        return sendPromplyMsgAndRecordTimeout(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    /**
     * 设置 XY 升降机指定层的层高和坐标，每个值转换为 3 个字节
     */
    public String setStoreyAndCoordOfLiftXYMachine(String machineNumber, int storey, int height, int[] coords) {
        // Each value becomes three bytes through intToByteOfstoreyHeight, so two coordinates give
        // six coordinate bytes placed after the height bytes.
        byte[] heightBytes = VendingMachineUtils.intToByteOfstoreyHeight(height);
        byte[] coordBytes = new byte[coords.length * 3];
        int index = 0;
        for (int i = 0; i < coords.length; i++) {
            byte[] bytes = VendingMachineUtils.intToByteOfstoreyHeight(coords[i]);
            coordBytes[index++] = bytes[0];
            coordBytes[index++] = bytes[1];
            coordBytes[index++] = bytes[2];
        }
        return setStoreyAndCoordOfLiftXYMachine(machineNumber, storey, heightBytes, coordBytes);
    }

    public String setStoreyAndCoordOfLiftXYMachine(String machineNumber, int storey, byte[] heightBytes, byte[] coordBytes) {
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        // Payload layout is machine type, 1, storey, height bytes, coordinate bytes; with three
        // height bytes and six coordinate bytes that is 3 + 3 + 6 = 12 bytes. The machine must be
        // in machineNewMap, or this line throws NullPointerException.
        int machineType = machineNewMap.get(machineNumber).getMachineType();
        byte[] message = new byte[heightBytes.length + 3 + coordBytes.length];
        message[0] = (byte) machineType;
        message[1] = 1;
        message[2] = (byte) storey;
        System.arraycopy(heightBytes, 0, message, 3, heightBytes.length);
        System.arraycopy(coordBytes, 0, message, heightBytes.length + 3, coordBytes.length);
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) 28, (byte) seqNormal, message);
        return sendPromplyMsgAndRecordTimeout(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    /**
     * 下位机升级指令
     */
    public String upgradeLowerComputer(String machineNumber, byte value1, byte value2) {
        int seqNormal = LCSeqGenerate.getInstance().getSeqNormal();
        // Operation 3 with two value bytes, sent with sendPromplyMsg; operation 3 has no entry in
        // the constructor's timeout table.
        byte[] contain = VendingMachineUtils.createPacket(new byte[]{}, (byte) 3, (byte) seqNormal, value1, value2);
        return sendPromplyMsg(new BasePacket(VendingMachineUtils.wrapPacket(contain,coreDataStartPosition, getMachinePortByNumber(machineNumber))));
    }

    /**
     * 设置机器查询回调
     */
    public void setMachineQueryResponseListener(MachineQueryResponseListener mMachineQueryResponseListener) {
        this.mMachineQueryResponseListener = mMachineQueryResponseListener;
    }

    public void setVendingmachineResponseListener( VendingmachineResponseListener vendingmachineResponseListener) {
        mSerialPortResponseListener = vendingmachineResponseListener;
    }

    /**
     * Receives the list from getCurrentMachineMap once every pending machine query has finished.
     */
    public interface MachineQueryResponseListener {
        void queryListener(List<LCMachineInfo> machines);
    }

    /**
     * msgType 2 is used by the delivery methods' own failure reports and 8 by the micro-step ones;
     * other values come from the VendingMachineReturn passed to sendFinishMsg.
     */
    public interface VendingmachineResponseListener {
        void response(final String machineNumber, int msgType,  int result, String seq, int... values);
    }

    /**
     * Receives plain diagnostic text, such as received frames in hex.
     */
    public interface DeliverEventListener {
        void deliverEvent(String msg);
    }

    /**
     * Delivers one result on the main thread. It holds the manager weakly, so a posted task does
     * not keep the manager alive, and run does nothing once the manager has been collected.
     */
    static class ResponseTask implements Runnable {

        private Result result;

        private WeakReference<VendingMachineMananger> managerRef;

        private int msgType;

        /**
         * Takes msgType and result from the VendingMachineReturn.
         */
        public ResponseTask(VendingMachineMananger manager, VendingMachineReturn vendingMachineReturn) {
            this(manager, vendingMachineReturn.msgType, vendingMachineReturn.result);
        }

        public ResponseTask(VendingMachineMananger manager, int msgType, Result result) {
            managerRef = new WeakReference<>(manager);
            this.result = result;
            this.msgType = msgType;
        }

        @Override
        public void run() {
            if (managerRef==null || managerRef.get() == null) {
                return;
            }

            VendingMachineMananger manager = managerRef.get();

            int[] vals;
            // When the result carries command values, the delivery type recorded for its seq is
            // removed before any listener check, so the entry goes even when no listener is set.
            if (result != null && result.commandVals != null) {
                vals = new int[result.commandVals.length];
                // 移除存在的出货type
                if (manager.deliverPacketAisleTypeMap.containsKey(result.seq)) {
                    manager.deliverPacketAisleTypeMap.remove(result.seq);
                }
            }else{
                vals = new int[0];
            }

            // Type 1 ignores result and reports the current machine list; type 8 calls the
            // response listener when present; every other type returns early when there is no
            // response listener.
            if (msgType == 1) {
                if (manager.mMachineQueryResponseListener != null) {
                    manager.mMachineQueryResponseListener.queryListener(manager.getCurrentMachineMap());
                }
            } else if (msgType == 8) {
                if (manager.mSerialPortResponseListener != null) {
                    manager.mSerialPortResponseListener.response(result.machine, msgType, result.state, result.seq, result.commandVals);
                }
            } else if (manager.mSerialPortResponseListener == null) {
                return;
            } else  if (msgType == 2) {
                // Type 2 also logs machine, state, seq and values before calling the listener.
                BaseSerialPort.printLog(""+result.machine + " , state = " + result.state + " , result.seq " + result.seq + " , commandVals "+ Arrays.toString(result.commandVals));
                manager.mSerialPortResponseListener.response(result.machine, msgType, result.state, result.seq, result.commandVals);
            } else if (msgType == 0x03) {
                manager.mSerialPortResponseListener.response(result.machine, msgType, result.state, result.seq, result.commandVals);
            } else if (msgType == 42) {
                int[] commandVals = result.commandVals;
                manager.mSerialPortResponseListener.response(result.machine, msgType, result.state, result.seq, commandVals);
            } else {
                manager.mSerialPortResponseListener.response(result.machine, msgType, result.state, result.seq, result.commandVals);
            }
            // The references are cleared after the callback, so running the same task again
            // returns at the null check; the early return for a missing response listener skips
            // this clearing.
            managerRef.clear();
            managerRef = null;
            result = null;
        }
    }
}
