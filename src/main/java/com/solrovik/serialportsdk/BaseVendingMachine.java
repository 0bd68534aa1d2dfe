/*
 * Drives a vending machine over a serial port in two frame layouts, chosen by baud rate, and can
 * hand the port over to a lower-computer upgrade. init sets coreDataStartPosition, which picks the
 * head regex and is passed to every VendingMachineUtils call. joinPacket appends bytes to
 * dataBuffer. disposePacket first asks upgradeController whether the data starts an upgrade; if it
 * does not, parseReceivedData discards bytes before a head, cuts whole frames, validates them and
 * calls decode. Parallel packets are queued per port in parallelQueueTaskMap, and the head of each
 * queue is tracked by identity in currentExecuteParallelTaskMap. finishMsg removes the finished
 * task and sends the next, with taskLock guarding updates across the two maps.
 */
package com.solrovik.serialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BaseVendingMachine extends BaseSerialPort implements VendingMachineLowerComputerUpgrade.CountDownListener{

    /**
     * Set in init to 2 at 115200 baud and to 0 at 57600.
     */
    protected int coreDataStartPosition;
    /**
     * While true, disposePacket no longer parses frames and leaves the buffer to the upgrade
     * controller; release resets it.
     */
    protected boolean isOpenUpgradeModel = false;
    private Lock taskLock = new ReentrantLock();
    private VendingMachineLowerComputerUpgrade upgradeController;
    /**
     * One queue per port byte; the entry at index 0 is the one sent next or already in flight.
     */
    protected ConcurrentHashMap<Byte, List<BasePacket>> parallelQueueTaskMap = new ConcurrentHashMap<>();
    /**
     * Maps an identity to the parallel packet sent for it, so finishMsg can find that packet's
     * port queue.
     */
    protected ConcurrentHashMap<String, BasePacket> currentExecuteParallelTaskMap = new ConcurrentHashMap<>();
    protected StringBuffer dataBuffer = new StringBuffer();

    @Override
    public boolean checkValidData(byte[] packet) {
        return VendingMachineUtils.checkPacket(packet, coreDataStartPosition);
    }

    @Override
    public void clearReceivedCacheData() {
        dataBuffer.setLength(0);
    }

    @Override
    public void clearTask() {
        // Parallel queues and in-flight records are dropped as well as the parent's tasks.
        super.clearTask();
        parallelQueueTaskMap.clear();
        currentExecuteParallelTaskMap.clear();
    }

    @Override
    public void countdownFinish(boolean state) {
        enterNormalMode();
    }

    @Override
    public void decode(byte[] packet) {

    }

    protected void disposePacket() throws UnsupportedEncodingException {
        printLog("当前升级状态 " +  isOpenUpgradeModel );
        byte[] dataSource = dataBuffer.toString().getBytes("ISO-8859-1");
        String hex = ByteUtils.byteArrayToHexStr(dataSource);
        printLog("是否是升级内容  " + upgradeController.checkUpgradeCondition(hex) + "    "+ hex);
        // Detection only runs outside upgrade mode, and the buffer is cleared so the triggering
        // bytes are not parsed as a frame.
        if (!isOpenUpgradeModel && upgradeController.checkUpgradeCondition(hex)) {
            isOpenUpgradeModel = true;
            dataBuffer.setLength(0);
            enterUpgradeMode();
        }
        if (isOpenUpgradeModel){
            if(hex.endsWith("") || hex.endsWith("")){
                if(!upgradeController.parseReceiverPacket(dataSource, hex) && hex.endsWith("")
                        || hex.endsWith("")){
                    clearReceivedCacheData();
                }
            }
        }else {
            parseReceivedData(dataSource, hex);
        }
    }

    private void parseReceivedData(byte[] dataSource, String hex) throws UnsupportedEncodingException {
        int headCount = VendingMachineUtils.getHeadCount(hex,
                getHeadRegexStr());
        if (headCount > 0) {
            int packetStart = VendingMachineUtils.getHeadIndex(hex, getHeadRegexStr(), 0);
            // packetStart is used as a byte count: leading bytes before the head are dropped and
            // parsing starts again at the head.
            if(packetStart>0){
                dataBuffer.replace(0, packetStart, "");
                disposePacket();
            }else if(packetStart == 0){
                // If the length is unknown or more than is buffered, nothing is removed and
                // parsing waits for the next joinPacket.
                int packetEnd = VendingMachineUtils.checkDataLength(dataSource, coreDataStartPosition);
                if (packetEnd > 0 && dataSource.length >= packetEnd) {
                    byte[] buf = new byte[packetEnd];
                    System.arraycopy(dataSource, 0, buf, 0, packetEnd);
                    boolean isCanPacket = checkValidData(buf);
                    if (isCanPacket) {
                        // The frame is removed before decode, so the recursive call starts at the
                        // following frame.
                        dataBuffer.replace(0, packetEnd, "");
                        decode(buf);
                        disposePacket();
                    } else {
                        printLog("" + ByteUtils.byteArrayToHexStr(buf));
                        // Only 3 bytes are dropped, so the next head search resumes just inside
                        // the rejected frame and can still find a head located within it.
                        dataBuffer.replace(0, 3, "");
                        disposePacket();
                    }
                }
            }
        } else {
            // Without any head, the whole buffer is discarded once it exceeds 200 characters.
            if(dataBuffer.length() > 200){
                dataBuffer.setLength(0);
            }
        }
    }

    protected void enterNormalMode() {

    }

    protected void enterUpgradeMode() {
        upgradeController.startUpgrade();
    }

    @Override
    protected void finishMsg(String identity) {
        // Only parallel tasks take this branch; every identity still reaches super.finishMsg
        // afterwards.
        if (currentExecuteParallelTaskMap.containsKey(identity)) {
            taskLock.lock();
            try {
                BasePacket p = currentExecuteParallelTaskMap.get(identity);
                // The port is derived the same way as in sendParallelPacket, so the lookup finds
                // the queue the packet was added to.
                byte portId = VendingMachineUtils.getMachinePortOfPacket(p.data,
                        coreDataStartPosition);

                if (parallelQueueTaskMap.containsKey(portId)) {
                    List<BasePacket> list = parallelQueueTaskMap.get(portId);
                    if (list.contains(p)) {
                        boolean b =
                                list.remove(p);
                        printLog("删除并行任务  result = " + b + "  data = " + p);
                    }
                }
                currentExecuteParallelTaskMap.remove(identity);
            } finally {
                taskLock.unlock();
                // Runs in finally, so the next queued task for each port is sent even if the
                // removal above throws.
                checkCurrentParallelTask();
            }

        }
        super.finishMsg(identity);
    }

    private void checkCurrentParallelTask() {
        taskLock.lock();
        try {
            printLog("检查并行任务  checkCurrentParallelTask  并行任务  " + parallelQueueTaskMap + "\n当前并行任务 " + currentExecuteParallelTaskMap);
            Iterator<Byte> iterator = parallelQueueTaskMap.keySet().iterator();
            while (iterator.hasNext()) {
                byte key = iterator.next();
                // The head of each port queue is sent only if its identity is not already in
                // flight, which stops it from being sent twice.
                if ((parallelQueueTaskMap.get(key) != null) && (parallelQueueTaskMap.get(key).size() > 0)) {
                    BasePacket p = parallelQueueTaskMap.get(key).get(0);
                    if(!currentExecuteParallelTaskMap.containsKey(getPacketIdentity(p.data))) {
                        currentExecuteParallelTaskMap.put(getPacketIdentity(p.data), p);
                        printLog("发送并行任务  checkCurrentParallelTask data =  " + p);
                        sendPromplyMsgAndRecordTimeout(p);
                    }
                }
            }
        }finally {
            taskLock.unlock();
        }
    }

    public String getHeadRegexStr(){
        // 115200 baud uses a three-byte head pattern, and 57600 uses a two-byte one.
        return coreDataStartPosition == 2 ? "FD(CA|CB|CC|CD)FF"
                :"FF(EE|55)";
    }

    @Override
    public byte getPacketCommand(BasePacket basePacket) {
        return VendingMachineUtils.getOperation(basePacket, coreDataStartPosition);
    }

    @Override
    public String getPacketIdentity(byte[] packet) {
        return null;
    }

    protected int getQueueSendInerval(){
        // Read once in the constructor into queueSendInerval.
        return 1200;
    }

    @Override
    public void init(String serialPortPath, int baudrate) {
        init(serialPortPath, baudrate, false, 0, 0, '0');
    }

    @Override
    public void init(String serialPortPath, int baudrate, boolean isHeadUseSoh, int stuxCommand, int sohCommand, char separateChar) {
        // Any other baud rate throws before super.init is called.
        if(baudrate != 115200 && baudrate !=57600){
            throw new IllegalArgumentException("Wrong baudrate ,Should be 115200 or 57600," +
                    "  baudrate " + baudrate +  "   serialPortPath " +serialPortPath);
        }
        if(baudrate == 115200){
            coreDataStartPosition = 2;
        }else{
            coreDataStartPosition = 0;
        }
        super.init(serialPortPath, baudrate, isHeadUseSoh, stuxCommand, sohCommand, separateChar);
    }

    @Override
    public void joinPacket(byte[] response) {
        try {
            // Each byte is stored as one character so offsets in dataBuffer match byte offsets.
            String str = new String(response, "ISO-8859-1");
            dataBuffer.append(str);
            disposePacket();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void receiverTimeout(BasePacket basePacket) {

    }

    @Override
    public void release() {
        super.release();
        // Leaving upgrade mode here makes later data go through the frame parser again.
        isOpenUpgradeModel = false;
        upgradeController.stopUpgrade();
    }

    public BaseVendingMachine() {
        // Because this is called from the constructor, an override runs before the subclass's
        // field initialisers and sees their default values.
        queueSendInerval = getQueueSendInerval();
        upgradeController = new VendingMachineLowerComputerUpgrade(this, this);
    }

    public String sendParallelPacket(BasePacket vendingPacket){
        taskLock.lock();
        try {
            byte portId = VendingMachineUtils.getMachinePortOfPacket(vendingPacket.data, coreDataStartPosition);
            // The first packet for a port creates its queue, a synchronized list.
            if (!parallelQueueTaskMap.containsKey(portId)) {
                printLog("判断并行任务  未发现 port = " + (int) portId + "");
                List<BasePacket> list = Collections.synchronizedList(new ArrayList<BasePacket>());
                parallelQueueTaskMap.put(portId, list);
            }
            printLog("加入并行任务  sendParallelPacket data =  " + vendingPacket);
            parallelQueueTaskMap.get(portId).add(vendingPacket);
        } finally {
            taskLock.unlock();
        }

        // Called after unlocking: if this port's head is already in flight, the new packet waits
        // until finishMsg removes that head.
        checkCurrentParallelTask();
        // The returned identity is the key that finishMsg later uses to close this task.
        return getPacketIdentity(vendingPacket.data);
    }
}
