/*
 * Runs one serial port with three background threads and a thread pool, while a subclass supplies
 * the protocol through the IPacketOperator methods. The reader thread polls the input stream and
 * hands raw chunks to joinPacket. The queue thread sends queued packets one at a time, and the
 * pool sends immediate packets without waiting. Each packet that needs a reply is stored under its
 * getPacketIdentity key in two maps, one for the deadline and one for the packet; the timeout
 * thread scans them and calls receiverTimeout and then finishMsg. Construct, then init opens the
 * port and starts the threads; release stops everything.
 */
package com.solrovik.serialportsdk.base;

import android.text.TextUtils;
import android.util.Log;

import com.solrovik.serialportsdk.SerialportEventListener;
import com.solrovik.serialportsdk.utils.ByteUtils;
import com.solrovik.serialportsdk.utils.ExceptionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 串口通信
 */
public abstract class BaseSerialPort implements IPacketOperator {

    /**
     * ISO-8859-1 maps every byte value 0–255 to exactly one char and back, so binary data survives
     * a String round trip.
     */
    public static final String charset = "ISO-8859-1";
    protected static String TAG = BaseSerialPort.class.getSimpleName();
    /**
     * Gates only printLog debug output; printErrorLog logs regardless of this flag.
     */
    public static boolean isShowLog = true;
    private static final int defaultTimeoutMs = 12 * 1000;
    /**
     * in and out
     */
    private InputStream inputStream;
    private OutputStream outputStream;
    protected volatile ReadMsgThread readMsgThread;
    protected SerialPortHolder serialPortHolder;
    protected volatile SendMsgQueueThread sendMsgThread;
    protected volatile TimeOutCheckThread timeOutCheckThread;
    /**
     * Packets waiting for the queue thread, oldest at index 0; synchronizedList lets sendQueueMsg
     * add while the queue thread removes.
     */
    protected volatile List<BasePacket> sendQueueList;
    /**
     * Identity to absolute deadline in epoch milliseconds (send time plus operation timeout); the
     * timeout thread scans only this map.
     */
    protected volatile ConcurrentHashMap<String/* 序列号 */, Long> sentTimeRecordMap;
    /**
     * Identity to the packet still awaiting a reply; this is the packet handed to receiverTimeout
     * when its deadline passes.
     */
    protected volatile ConcurrentHashMap<String/* 序列号 */, BasePacket> sentPacketMap;
    /**
     * Non-null while a queued packet is in flight; the queue thread sends nothing more from the
     * queue until finishMsg or clearTask nulls it.
     */
    protected volatile BasePacket currentSendQueuePacket;
    protected volatile String currentSendQueuePacketSeq;
    /**
     * Per-command overrides in milliseconds; commands not present fall back to getDefaultTiemout.
     */
    protected HashMap<Byte/* 命令 */, Integer/* 多少毫秒算超时 */> operationTimeoutMap;

    protected String serialPortPath; // 串口地址
    protected int baudrate;// 波特率
    /**
     * Minimum gap in ms after queueLastSendOverTime before the next queued send; with both at 0
     * the gap check passes at once.
     */
    protected int queueSendInerval = 0;// 发送间隔
    protected long queueLastSendOverTime = 0;// 上一条发送完成时间

    /**
     * Set true only after init has opened the port and started all three threads; release resets
     * it.
     */
    protected boolean isInitFinish = false;// 是否初始化结束

    protected String serialportAliasName;// 别名

    private SerialportEventListener eventListener; // 监听接口

    protected ThreadPoolExecutor threadPoolExecutor;


    public BaseSerialPort() {
        // With an unbounded LinkedBlockingQueue the pool never grows past its 5 core threads;
        // further tasks wait in the queue.
        threadPoolExecutor = new ThreadPoolExecutor(5, 15, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Building the threads and collections here lets sendQueueMsg and addOperationTimeout be
        // used before init; queued packets wait until init starts the queue thread.
        initObj();
    }

    public void addOperationTimeout(byte command, int timeoutMillSeconds) {
        operationTimeoutMap.put(command, timeoutMillSeconds);
    }

    public void clearReceivedCacheData() {
    }

    /**
     * Drops queued packets and all timeout tracking without calling receiverTimeout; the threads
     * keep running, and nulling the current packet lets the queue thread send the next new packet
     * at once.
     */
    public void clearTask() {
        if (sendQueueList != null)
            sendQueueList.clear();
        if (sentTimeRecordMap != null)
            sentTimeRecordMap.clear();
        if (sentPacketMap != null)
            sentPacketMap.clear();
        currentSendQueuePacket = null;
        currentSendQueuePacketSeq = null;
    }

    /**
     * 执行发送一条消息  同步操作
     *
     * @param buffer
     */
    protected synchronized void executeSendPacket(byte[] buffer) {
        // Synchronized, so writes from pool threads and the queue thread never interleave; the 5
        // ms sleep inside the lock spaces consecutive writes by at least 5 ms. Any exception,
        // including one from a null stream before init or after release, is caught, logged and
        // reported to the listener, so callers never see it.
        try {
            outputStream.write(buffer, 0, buffer.length);
            BaseSerialPort.printLog("VendingMachine Transport " + ByteUtils.byteArrayToHexStrLabel(buffer));
            sendData("VendingMachine Transport " + ByteUtils.byteArrayToHexStrLabel(buffer));

            Thread.sleep(5);
        } catch (Exception e) {
            BaseSerialPort.printLog("发送数据异常:" + e);
            sendData("VendingMachine Transport exception " + ByteUtils.byteArrayToHexStrLabel(buffer) + " \n" + ExceptionUtils.getThrowableMsg(e));
            e.printStackTrace();
        }
    }

    /**
     * Removing both entries means the timeout thread will not report seq later; seq must be
     * non-null because of seq.equals below.
     */
    protected void finishMsg(String seq) {
        BaseSerialPort.printLog("任务完结 " + seq + "   " + currentSendQueuePacketSeq);
        sentPacketMap.remove(seq);
        sentTimeRecordMap.remove(seq);

        // Only finishing the in-flight queued packet frees the queue; finishing an immediate-send
        // identity leaves currentSendQueuePacket untouched.
        if (seq.equals(currentSendQueuePacketSeq)) {
            currentSendQueuePacketSeq = null;
            currentSendQueuePacket = null;
        }
    }

    public int getBaudrate() {
        return baudrate;
    }

    /**
     * 获取当前发送队列中的包
     *
     * @return
     */
    public BasePacket getCurrentSendQueuePacket() {
        return currentSendQueuePacket;
    }

    /**
     * 获取当前发送队列中的包的序列号
     *
     * @return
     */
    public String getCurrentSendQueuePacketSeq() {
        return currentSendQueuePacketSeq;
    }

    /**
     * 默认400毫秒超时
     *
     * @return
     */
    protected long getDefaultTiemout() {
        return 400;
    }

    /**
     * 不同操作不同延时
     *
     * @param packet
     * @return
     */
    @Override
    public long getPacketOperationTimeOut(BasePacket packet) {
        byte command = getPacketCommand(packet);
        // Example: after addOperationTimeout((byte) 0x10, 2000), a packet whose getPacketCommand
        // returns 0x10 gets 2000 ms; any other command gets 400 ms.
        return operationTimeoutMap.containsKey(command) ? operationTimeoutMap.get(command) : getDefaultTiemout();
    }

    public String getSerialPortAliasName() {
        // This name prefixes every event sent to the listener, so unnamed ports are identified by
        // their device path.
        return TextUtils.isEmpty(serialportAliasName) ? serialPortPath : serialportAliasName;
    }

    public String getSerialPortPath() {
        return serialPortPath;
    }

    public void init(String path, int baudrate) {
        // These defaults are passed unchanged through SerialPortHolder to YySerialPort.
        init(path, baudrate, false, 0, 0, '0');
    }

    public void init(String path, int baudrate, boolean enableFlag, int dataBits, int stopBits, char parity) {
        // The holder opens the port and the streams are taken before any thread starts, so the
        // reader and sender see non-null streams. Only IOException is caught, leaving isInitFinish
        // false; the IllegalArgumentException SerialPortHolder throws for a missing path reaches
        // the caller.
        try {
            this.serialPortPath = path;
            this.baudrate = baudrate;
            serialPortHolder = new SerialPortHolder(path, baudrate, enableFlag, dataBits, stopBits, parity);
            inputStream = serialPortHolder.getSerialPort().getInputStream();
            outputStream = serialPortHolder.getSerialPort().getOutputStream();
            // release nulls the thread fields, so a later init builds fresh threads; a Thread
            // object can be started only once.
            if (timeOutCheckThread == null)
                timeOutCheckThread = new TimeOutCheckThread(this);
            timeOutCheckThread.start();
            if (readMsgThread == null)
                readMsgThread = new ReadMsgThread(this);
            readMsgThread.start();
            if (sendMsgThread == null)
                sendMsgThread = new SendMsgQueueThread(this);
            sendMsgThread.start();

            this.isInitFinish = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the maps and list with new empty instances, discarding any earlier entries.
     */
    protected void initObj() {
        sendMsgThread = new SendMsgQueueThread(this);
        timeOutCheckThread = new TimeOutCheckThread(this);
        readMsgThread = new ReadMsgThread(this);
        sentTimeRecordMap = new ConcurrentHashMap<>();
        sentPacketMap = new ConcurrentHashMap<>();
        sendQueueList = Collections.synchronizedList(new LinkedList<BasePacket>());
        operationTimeoutMap = new HashMap<>();
    }

    public boolean isContainsOfSendPacketMap(String seq) {
        return sentPacketMap.containsKey(seq);
    }

    public boolean isContainsOfSendTimeRecordMap(String seq) {
        return sentTimeRecordMap.containsKey(seq);
    }

    public boolean isInitFinish() {
        return isInitFinish;
    }

    /**
     * 是否正常运行 初始化过 且数据接收线程还存在
     *
     * @return
     */
    public boolean isNormalRunning() {
        // True only after init created the holder and before release nulls the threads; it does
        // not check whether the threads are still alive.
        return sendMsgThread != null && serialPortHolder != null && timeOutCheckThread != null && readMsgThread != null;
    }

    public static void printErrorLog(String msg, Throwable throwable) {
        Log.e(TAG, msg, throwable);
    }

    public static void printLog(String msg) {
        if (isShowLog)
            Log.d(TAG, msg);
    }

    protected void receivedData(String data) {
        sendData("Received " + data);
    }

    /**
     * Each thread gets its stop flag set and its weak reference cleared, so its loop ends at the
     * next check, within about 1 ms for the reader and about 60 ms for the others; the threads are
     * not joined. The port is closed last, after the streams are dropped.
     */
    public void release() {
        if (sendMsgThread != null) {
            sendMsgThread.stopRun();
            sendMsgThread.release();
            sendMsgThread = null;
        }

        if (timeOutCheckThread != null) {
            timeOutCheckThread.stopRun();
            timeOutCheckThread.release();
            timeOutCheckThread = null;
        }

        if (readMsgThread != null) {
            readMsgThread.stopRun();
            readMsgThread.release();
            readMsgThread = null;
        }

        // shutdown lets already submitted sends finish; nulling the field makes sendImmediatelyMsg
        // build a new pool later.
        if (threadPoolExecutor != null && !threadPoolExecutor.isShutdown()) {
            threadPoolExecutor.shutdown();
            threadPoolExecutor = null;
        }

        if (sendQueueList != null)
            sendQueueList.clear();
        if (sentTimeRecordMap != null)
            sentTimeRecordMap.clear();
        if (sentPacketMap != null)
            sentPacketMap.clear();
        currentSendQueuePacket = null;
        currentSendQueuePacketSeq = null;
        if (inputStream != null)
            inputStream = null;
        if (outputStream != null)
            outputStream = null;
        if (serialPortHolder != null) {
            serialPortHolder.closeSerialPort();
        }
        isInitFinish = false;
    }

    protected void sendData(String data) {
        // Without a listener, events are dropped.
        if (eventListener != null)
            eventListener.serialportEvent(getSerialPortAliasName() + " " + data);
    }

    public void sendImmediatelyMsg(BasePacket packet) {
        sendImmediatelyMsg(packet, false);
    }

    public void sendImmediatelyMsg(BasePacket packet, boolean logTimeOut) {
        // A pool recreated after release has max 10, but with the unbounded queue it still runs at
        // most 5 threads.
        if (threadPoolExecutor == null)
            threadPoolExecutor = new ThreadPoolExecutor(5, 10, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Bypasses the queue: it neither checks nor sets currentSendQueuePacket, so it can go out
        // while a queued packet still awaits its reply.
        threadPoolExecutor.execute(new SendMsgRunnable(this, packet, logTimeOut));
    }

    /**
     * 立即发送 不记录超时时间 交给发送线程池执行
     *
     * @param packet 数据
     * @return 返回序列号
     */
    public String sendPromplyMsg(BasePacket packet) {
        return sendPacketAndGetIdentity(packet, false);
    }

    public String sendPromplyMsgAndRecordTimeout(BasePacket packet) {
        return sendPacketAndGetIdentity(packet, true);
    }

    private String sendPacketAndGetIdentity(BasePacket packet, boolean logTimeout) {
        // The identity is computed on the caller's thread while the send runs on the pool, so it
        // can return before the write and, with logTimeout, before the map entries exist.
        sendImmediatelyMsg(packet, logTimeout);
        return getPacketIdentity(packet.data);
    }

    /**
     * 发送队列数据，里面的包遵循串口的忙队列原则
     *
     * @param packet
     * @return 返回序列号  用于判定是否超时使用
     */
    public String sendQueueMsg(BasePacket packet) {
        // Adding before setResume means the woken thread finds the packet; even without setResume,
        // its wait loop sees the non-empty list within 60 ms.
        sendQueueList.add(packet);
        sendMsgThread.setResume();
        return getPacketIdentity(packet.data);
    }

    public void setSerialPortAliasName(String alisaName) {
        this.serialportAliasName = alisaName;
    }

    public void setSerialportEventListener(SerialportEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Holds the port only weakly so the thread does not keep it reachable; the loop ends on
     * release, stopRun, collection of the port or an IOException.
     */
    protected static class ReadMsgThread extends Thread {
        private volatile WeakReference<BaseSerialPort> portRef;
        private boolean stopped = false;

        public ReadMsgThread(BaseSerialPort port) {
            this.portRef = new WeakReference<>(port);
        }

        public void release() {
            if (portRef != null) {
                portRef.clear();
                portRef = null;
            }
        }

        @Override
        public void run() {
            // At most 35 bytes per read, so a longer frame reaches joinPacket in pieces; for
            // example, 50 available bytes arrive as 35 and then 15.
            byte[] buffer = new byte[35];
            while (!isInterrupted() && !stopped && portRef != null && portRef.get() != null) {
                BaseSerialPort serialPort = portRef.get();
                if (serialPort == null)
                    break;
                try {
                    InputStream in = serialPort.inputStream;
                    if (in == null) break;
                    int size = 0;
                    // Reading only when available() is positive keeps read from blocking, so the
                    // loop keeps checking the stop conditions; otherwise size stays 0 and the
                    // thread sleeps 1 ms.
                    if (in.available() > 0)
                        size = in.read(buffer);

                    // Bytes read after stopRun are discarded rather than decoded.
                    if (!stopped) {
                        if (size > 0) {
                            // The buffer is reused on the next pass, so joinPacket gets its own
                            // exact-length copy.
                            byte[] msg = new byte[size];
                            System.arraycopy(buffer, 0, msg, 0, size);
                            BaseSerialPort.printLog("接收到数据,长度为 " + size + "  " + ByteUtils.byteArrayToHexStrLabel(msg));
                            serialPort.receivedData(ByteUtils.byteArrayToHexStrLabel(msg));

                            serialPort.joinPacket(msg);
                        } else {
                            try {
                                sleep(1);
                            } catch (InterruptedException e) {
                                printErrorLog("ReadMsgThread InterruptedException ", e);
                            }
                        }
                    } else {
                        break;
                    }
                } catch (
                        IOException e)

                {
                    // An IOException ends the reader for good; the readMsgThread field stays set,
                    // so isNormalRunning still returns true.
                    break;
                }
            }
        }

        public void stopRun() {
            stopped = true;
        }
    }

    /**
     * One-shot task for the pool; it optionally registers the packet for timeout checks, then
     * writes it.
     */
    protected static class SendMsgRunnable implements Runnable {
        private volatile WeakReference<BaseSerialPort> portRef;
        private BasePacket packet;
        private boolean logTimeoutRequest;

        public SendMsgRunnable(BaseSerialPort port, BasePacket packet) {
            this(port, packet, false);
        }

        public SendMsgRunnable(BaseSerialPort port, BasePacket packet, boolean logTimeoutrequest) {
            this.portRef = new WeakReference<>(port);
            this.packet = packet;
            this.logTimeoutRequest = logTimeoutrequest;
        }

        @Override
        public void run() {
            if (portRef != null && portRef.get() != null) {
                BaseSerialPort port = portRef.get();
                if (port != null) {
                    if (logTimeoutRequest) {
                        // Entries are stored before the write, so they exist before any reply
                        // bytes can be read.
                        String seq = port.getPacketIdentity(packet.data);
                        long timeOut = port.getPacketOperationTimeOut(packet);
                        port.sentTimeRecordMap.put(seq, timeOut + System.currentTimeMillis());
                        port.sentPacketMap.put(seq, packet);
                    }
                    port.executeSendPacket(packet.data);
                    // Wakes the timeout thread, which may be parked because the deadline map was
                    // empty.
                    if (port.timeOutCheckThread != null)
                        port.timeOutCheckThread.setResume();
                }

                // Dropping both references lets the task hold neither the port nor the packet once
                // it has run.
                portRef.clear();
                portRef = null;
                packet = null;
            }
        }
    }

    /**
     * Sends queued packets strictly one at a time, each tracked as the current packet with a
     * deadline.
     */
    public static class SendMsgQueueThread extends Thread {
        private volatile WeakReference<BaseSerialPort> portRef;
        private boolean stopped = false;
        private volatile boolean suspended = false;

        public SendMsgQueueThread(BaseSerialPort port) {
            this.portRef = new WeakReference<>(port);
        }

        public void release() {
            if (portRef != null) {
                portRef.clear();
                portRef = null;
            }
        }

        @Override
        public void run() {
            while (!isInterrupted() && !stopped && portRef != null && portRef.get() != null) {
                try {
                    BaseSerialPort port = portRef.get();
                    if (port != null && port.sendQueueList.size() > 0) {
                        // 第一位数为最老的数据 取出来
                        if (port.currentSendQueuePacket == null
                                && port.queueLastSendOverTime + port.queueSendInerval < System.currentTimeMillis()) {
                            BasePacket packet = port.sendQueueList.remove(0);
                            port.currentSendQueuePacket = packet;
                            String seq = port.getPacketIdentity(packet.data);
                            port.currentSendQueuePacketSeq = seq;
                            long timeOut = port.getPacketOperationTimeOut(packet);
                            // The deadline and packet are stored before the write so the reply
                            // path and the timeout thread can find them.
                            port.sentTimeRecordMap.put(seq, timeOut + System.currentTimeMillis());
                            if (port.currentSendQueuePacket != null)
                                port.sentPacketMap.put(seq, port.currentSendQueuePacket);
                            port.executeSendPacket(packet.data);
                            if (port.timeOutCheckThread != null)
                                port.timeOutCheckThread.setResume();
                        } else {
                            Thread.sleep(60);
                        }
                    } else {
                        setSuspended();
                        // The wait ends when setResume runs, stopRun runs or the list becomes
                        // non-empty, polling every 60 ms.
                        while (suspended && !stopped && (port == null || port.sendQueueList.isEmpty())) {
                            Thread.sleep(60);
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged; throwing InterruptedException clears the flag,
                    // so isInterrupted does not end the loop.
                    e.printStackTrace();
                }
            }
        }

        public void setResume() {
            suspended = false;
        }

        public void setSuspended() {
            suspended = true;
        }

        public void stopRun() {
            stopped = true;
        }
    }

    /**
     * Reports packets whose deadlines have passed, then finishes them so the queue can move on.
     */
    protected static class TimeOutCheckThread extends Thread {
        private volatile WeakReference<BaseSerialPort> portRef;
        private boolean stopped = false;
        private volatile boolean suspended = false;

        public TimeOutCheckThread(BaseSerialPort port) {
            this.portRef = new WeakReference<>(port);
        }

        public void release() {
            if (portRef != null) {
                portRef.clear();
                portRef = null;
            }
        }

        @Override
        public void run() {
            while (!isInterrupted() && !stopped && portRef != null && portRef.get() != null) {
                BaseSerialPort port = portRef.get();
                try {
                    if (port != null && port.sentTimeRecordMap.size() > 0) {
                        // Iterating a snapshot keeps concurrent puts and removes from disturbing
                        // the loop; each key is rechecked against the live map.
                        HashMap<String, Long> tempMap = new HashMap<>(port.sentTimeRecordMap);
                        Set<String> seqs = tempMap.keySet();
                        for (String seq : seqs) {
                            // 这里做进一步处理看看里面是否有 之前有没有被取走 如果取走了就不处理
                            if (port.isContainsOfSendTimeRecordMap(seq)) {
                                Long val = port.sentTimeRecordMap.get(seq);
                                // 超时了
                                if (val != null && val <= System.currentTimeMillis()) {
                                    // 检查是否还在已发送包记录中
                                    if (port.isContainsOfSendPacketMap(seq)) {
                                        BasePacket packet = port.sentPacketMap.get(seq);
                                        if (packet != null) {
                                            // receiverTimeout runs before finishMsg, so the
                                            // entries still exist while the subclass handles the
                                            // timeout.
                                            port.receiverTimeout(packet);
                                            printLog("任务超时：" + seq);
                                            port.finishMsg(seq);
                                        }
                                    }
                                }
                            }
                        }
                        seqs.clear();
                        tempMap.clear();
                        // Pauses 1 ms between scans while anything is tracked.
                        Thread.sleep(1);
                    } else {
                        setSuspended();
                        while (suspended && !stopped && (port == null || port.sentTimeRecordMap.isEmpty())) {
                            Thread.sleep(60);
                        }
                    }
                } catch (InterruptedException e) {
                    // Unlike the queue thread, an interrupt ends this thread.
                    break;
                }
            }

        }

        public void setResume() {
            suspended = false;
        }

        public void setSuspended() {
            suspended = true;
        }

        public void stopRun() {
            stopped = true;
        }
    }

}
