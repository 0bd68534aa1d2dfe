/*
 * Drives a cashless payment reader over an MDB serial link. The send methods wrap command bytes in
 * an MDBPacket addressed with deviceId and queue them on NayaxVposWFSerialport. The port calls
 * reply with each response, uplink with frames the device sends on its own, and responseTimeout
 * when a queued packet gets no answer. reply reads the packet at the head of the send queue and
 * branches on its command type and operation byte; it then updates currentState, configInfo or
 * devicesInfo, and releases the entry with finishMsg only when the response matches. initDevice
 * starts a chain in which each acknowledged step sends the next command and initStep counts the
 * steps, and every outcome reaches the listener on the main looper through ResponseDispatcher.
 */
package com.solrovik.pmod.nayax;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.solrovik.pmod.mdb.MDBSerialport;
import com.solrovik.pmod.mdb.entity.MDBPacket;
import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Description: VPOS  无现金设备 处理逻辑
 * =====================================================
 */

public class NayaxVposWFDispose implements MDBSerialport.MDBDataListener,INanayVposDispose {
    public volatile String currentTransaction ;
    /**
     * Address byte that createPacket puts on every outgoing packet; uplink ignores frames whose
     * address differs from it.
     */
    private byte deviceId;
    /**
     * Owns the send queue; reply reads its head packet to learn which command a response answers.
     */
    private NayaxVposWFSerialport serialPort;
    //Main线程的handler
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Both the port's peripheral address and deviceId are set to 0x10, so outgoing packets and
     * uplink filtering use the same address.
     */
    public NayaxVposWFDispose() {
        initSerialPort();
        setDeviceId((byte) 0x10);
    }

    /**
     * Receives every dispatched result; release sets it to null, after which dispatchers already
     * posted deliver nothing.
     */
    private NayaxDevicesResponseListener responseListener;

    /**
     * volatile, so a state written while handling a response or uplink is seen by getCurrentState
     * callers on other threads.
     */
    protected volatile NayaxVposState currentState = NayaxVposState.UNINITIALIZED;
    //设备信息
    private NayaxDevicesInfo devicesInfo;
    //VPOS配置信息
    private NayaxVposConfigInfo configInfo;
    private List<String> identityList = new ArrayList<>();

    private void initSerialPort() {
        serialPort = new NayaxVposWFSerialport();
        serialPort.setPeripheralAddress((byte) 0x10);
        // Registers this object with the port, so reply, uplink and responseTimeout are called on
        // it.
        serialPort.setMdbDataListener(this);
    }

    @Override
    public void init(String serialName, int baudRate) {
        serialPort.init(serialName,baudRate);
    }

    @Override
    public boolean isNormalRunning() {
        return serialPort.isNormalRunning();
    }

    @Override
    public boolean isInitFinish() {
        return serialPort.isInitFinish();
    }

    @Override
    public void uplink(byte address, byte[] data) {
        // data[1] holds the frame type, so an accepted frame must have at least two bytes.
        if (address != getDeviceId()) return;
        byte ft = data[1];
        if (ft == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_TRANSACTION_CANCEL) {
            // A cancel within TRANSACTION_TIMEOUT_MS of sendTradingbegins is reported as the vend
            // request failing. For a trade sent at 10000 ms, a cancel at 10800 gives 800 ≤ 1200
            // and MSG_CHOOSE_PRODUCTS FAIL; a cancel at 11500 gives 1500, and the next branch
            // reports MSG_PAYMENT_CANCEL.
            if (currentState == NayaxVposState.WAIT_FOR_CASHLESS_PAYMENT && (System.currentTimeMillis() - lastTradeTime) <= TRANSACTION_TIMEOUT_MS) {
                currentState = NayaxVposState.START_SELLING;
                mainHandler.post(new ResponseDispatcher(this, NayaxVposManager.MSG_CHOOSE_PRODUCTS, new NayaxVposResult(NayaxVposKey.FAIL, null)));
                // The return keeps the same cancel from also being reported as a payment cancel
                // below.
                return;
            }
            // A cancel that arrives in any state other than WAIT_FOR_CASHLESS_PAYMENT produces no
            // callback.
            if (currentState == NayaxVposState.WAIT_FOR_CASHLESS_PAYMENT) {
                currentState = NayaxVposState.START_SELLING;
                mainHandler.post(new ResponseDispatcher(this, NayaxVposManager.MSG_PAYMENT_CANCEL, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
            }
        } else if (ft == NayaxVposKey.NONCASH_CMD_OUT_OF_SEQUENCE) {
            // An out-of-sequence frame while waiting for payment is reported in the same way as a
            // rejected vend request.
            if (currentState == NayaxVposState.WAIT_FOR_CASHLESS_PAYMENT) {
                currentState = NayaxVposState.START_SELLING;
                mainHandler.post(new ResponseDispatcher(this, NayaxVposManager.MSG_CHOOSE_PRODUCTS, new NayaxVposResult(NayaxVposKey.FAIL, null)));
            }
        } else if (ft == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_COMPLETION_OF_PAYMENT) {
            // Only a pending payment moves on to WAIT_FOR_DELIVER; other states are kept.
            if (currentState == NayaxVposState.WAIT_FOR_CASHLESS_PAYMENT) {
                currentState = NayaxVposState.WAIT_FOR_DELIVER;
            }
            // Posted whatever the state, with the raw frame as the result's command values.
            mainHandler.post(new ResponseDispatcher(this, NayaxVposManager.MSG_ORDER_SYNCHRONIZATION_SUCCESSFUL, new NayaxVposResult(NayaxVposKey.SUCCESS, data)));
        }
    }

    @Override
    public void reply(byte[] data) {
        // Responses are matched to the packet at the head of the send queue; with nothing queued
        // the response is ignored. When no branch matches, finishMsg is not called and the packet
        // is not released here.
        BasePacket packet = serialPort.getCurrentSendQueuePacket();
        if (packet == null) return;
        String identity = serialPort.getPacketIdentity(packet.data);
        // The first payload byte is the command type; for the ENABLE_OPERATION and TRANSACTION
        // types the second byte selects the operation.
        byte type = packet.data[0];
        if (type == NayaxVposKey.NONCASH_COMMAND_TYPE_RESET) {
            if (NayaxVposWFUtils.getCommandContentType(data) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                if (currentState == NayaxVposState.INIT_DEVICES) {
                    // Init step 0 to 1: the reset is acknowledged, and a poll is sent next.
                    initStep++;
                    sendPoll();
                } else {
                    // Outside init, an acknowledged reset returns the state to UNINITIALIZED.
                    currentState = NayaxVposState.UNINITIALIZED;
                    mainHandler.post(new ResponseDispatcher(this, NayaxVposManager.MSG_GET_RESET, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                }
                serialPort.finishMsg(identity);
            }
        } else if (type == NayaxVposKey.NONCASH_COMMAND_TYPE_INIT && NayaxVposWFUtils.getCommandContentType(data) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_INIT) {
            // Parsed before the state check, so configInfo is refreshed both during init and for a
            // separate settings request; a null result counts as failure in both paths.
            configInfo = NayaxVposWFUtils.parsingConfigPacket(data);
            BaseSerialPort.printLog(""+configInfo);
            if (currentState == NayaxVposState.INIT_DEVICES) {
                // Step 2 to 3. A null config ends the sequence with MSG_INIT_DEVICE FAIL, sends
                // nothing further and leaves the state at INIT_DEVICES.
                initStep++;
                if (configInfo == null) {
                    mainHandler.post(new ResponseDispatcher(this, NayaxVposManager.MSG_INIT_DEVICE, new NayaxVposResult(NayaxVposKey.FAIL, null)));
                } else {
                    // Sent only after configInfo is set, because the range method scales amounts
                    // with it and returns null without sending when it is null.
                    sendSetReceivedMoneyRange(0.0d, 65535.0d);
                }
            } else {
                if (configInfo == null) {
                    BaseSerialPort.printLog("");
                    // A failed settings read queues a reset before the failure is reported.
                    sendReset();
                    mainHandler.post(new ResponseDispatcher(this, NayaxVposManager.MSG_GET_SETTINGS, new NayaxVposResult(NayaxVposKey.FAIL, null)));
                } else {
                    mainHandler.post(new ResponseDispatcher(this, NayaxVposManager.MSG_GET_SETTINGS, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                }
            }
            serialPort.finishMsg(identity);
        } else if (type == NayaxVposKey.NONCASH_COMMAND_TYPE_INIT) {
            // An INIT response with ACK content lands here, because the branch above needs INIT
            // content.
            if (NayaxVposWFUtils.getCommandContentType(data) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                if (currentState == NayaxVposState.INIT_DEVICES) {
                    initStep++;
                    // The first range acknowledgment takes initStep from 3 to 4 and leads to the
                    // identity request. Any other count during init, such as after the range is
                    // sent again by the operation-4 branch, goes on to enable the reader.
                    if(initStep == 4){
                        sendRequestId();
                    }else{
                        sendReaderEnable();
                    }
                } else {
                    // Outside init, an INIT acknowledgment, for example to a range the caller set,
                    // moves to IDLE and reports MSG_INIT_DEVICE SUCCESS.
                    currentState = NayaxVposState.IDLE;
                    mainHandler.post(new ResponseDispatcher(this, NayaxVposManager.MSG_INIT_DEVICE, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                }
                serialPort.finishMsg(identity);
            }
        } else if (type == NayaxVposKey.NONCASH_COMMAND_TYPE_ENABLE_OPERATION) {
            byte operation = packet.data[1];
            if (operation == 0) {
                // Only a reply with REQUEST_ID content is parsed and finished.
                if (NayaxVposWFUtils.getCommandContentType(data) == NayaxVposKey.NONCASH_CMD_REQUEST_ID) {
                    // Layout from index 1: a 3-byte manufacturer code, a 12-byte serial number and
                    // a 12-byte model number, each byte cast to a char. A big-endian 16-bit
                    // software version follows at indices 28 and 29, which leaves i at 30.
                    int i = 1;
                    devicesInfo = new NayaxDevicesInfo();
                    devicesInfo.manufacturerCode =
                            ((char ) data[i++])+""+
                                    ((char ) data[i++])+""+
                                    ((char ) data[i++]);
                    devicesInfo.serialNumber =
                            ((char ) data[i++])+""+
                                    ((char ) data[i++])+""+
                                    ((char ) data[i++])+""+
                                    ((char ) data[i++])+""+
                                    ((char ) data[i++])+""+
                                    ((char ) data[i++])+""+
                                    ((char ) data[i++])+""+
                                    ((char ) data[i++])+""+
                                    ((char ) data[i++])+""+
                                    ((char ) data[i++])+""+
                                    ((char ) data[i++])+""+
                                    ((char ) data[i++]) ;
                    devicesInfo.modelNumber =
                            ((char ) data[i++])+""+
                                    ((char ) data[i++])+""+
                                    ((char ) data[i++])+""+
                                    ((char ) data[i++])+""+
                                    ((char ) data[i++])+""+
                                    ((char ) data[i++])+""+
                                    ((char ) data[i++])+""+
                                    ((char ) data[i++])+""+
                                    ((char ) data[i++])+""+
                                    ((char ) data[i++])+""+
                                    ((char ) data[i++])+""+
                                    ((char ) data[i++]) ;
                    // 高字节在前
                    devicesInfo.softwareVersion = ((data[i++] & 0xFF) << 8) + (data[i++] & 0xFF);
                    // Index 33 is read only when present, so a shorter reply leaves state at its
                    // default.
                    if(data.length > 33){
                        devicesInfo.state = data[33];
                    }

                    BaseSerialPort.printLog(""+devicesInfo);

                    // During init, step 4 to 5 continues with sendEnableOperation; outside init
                    // the info is stored with no callback.
                    if (currentState == NayaxVposState.INIT_DEVICES) {
                        initStep++;
                        sendEnableOperation();
                    }
                    serialPort.finishMsg(identity);
                }
            } else if (operation == 4) {
                if (NayaxVposWFUtils.getCommandContentType(data) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                    if (currentState == NayaxVposState.INIT_DEVICES) {
                        initStep++;
                        // During init the money range is sent again; its acknowledgment comes back
                        // through the INIT branch.
                        sendSetReceivedMoneyRange(0.0d, 65535.0d);
                    } else {
                        mainHandler.post(new ResponseDispatcher(this, NayaxVposManager.MSG_ENABLE_OPERATION, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                    }
                    serialPort.finishMsg(identity);
                }
            }
        } else if (type == NayaxVposKey.NONCASH_COMMAND_TYPE_READER) {
            if (NayaxVposWFUtils.getCommandContentType(data) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                if (currentState == NayaxVposState.INIT_DEVICES) {
                    initStep++;
                    // The reader step is followed by a final poll, whose acknowledgment ends the
                    // sequence.
                    sendPoll();
                } else {
                    mainHandler.post(new ResponseDispatcher(this, NayaxVposManager.MSG_READER_ENABLE, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                }
                serialPort.finishMsg(identity);
            }
        } else if (type == NayaxVposKey.NONCASH_COMMAND_TYPE_POLL) {
            if (NayaxVposWFUtils.getCommandContentType(data) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                if (currentState == NayaxVposState.INIT_DEVICES) {
                    initStep++;
                    // initStep reaches 2 on the poll that follows the reset, which leads to the
                    // config request. A poll acknowledged at any other count during init ends the
                    // sequence with IDLE and MSG_INIT_DEVICE SUCCESS.
                    if(initStep == 2){
                        sendGetConfig();
                    }else{
                        currentState = NayaxVposState.IDLE;
                        mainHandler.post(new ResponseDispatcher(this, NayaxVposManager.MSG_INIT_DEVICE, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                    }
                } else {
                    // Any state except UNINITIALIZED, including one waiting for payment, becomes
                    // IDLE. sendConnectTest sets UNINITIALIZED first, so a connection test posts
                    // MSG_POLL and keeps that state.
                    if (currentState != NayaxVposState.UNINITIALIZED) {
                        //初始化完成进入空闲模式
                        currentState = NayaxVposState.IDLE;
                    }
                    mainHandler.post(new ResponseDispatcher(this, NayaxVposManager.MSG_POLL, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                }
                serialPort.finishMsg(identity);
            } else {
                // A non-ACK poll reply queues another poll without finishing the current one.
                sendPoll();
            }
        } else if (type == NayaxVposKey.NONCASH_COMMAND_TYPE_TRANSACTION) {
            byte operation = packet.data[1];
            if (operation == 0) {
                if (NayaxVposWFUtils.getCommandContentType(data) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                    // Vend request accepted; uplink now acts on completion, cancel and
                    // out-of-sequence frames in this state.
                    currentState = NayaxVposState.WAIT_FOR_CASHLESS_PAYMENT;
                    mainHandler.post(new ResponseDispatcher(this, NayaxVposManager.MSG_CHOOSE_PRODUCTS, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                    serialPort.finishMsg(identity);
                }
            } else if (operation == 1) {
                if (NayaxVposWFUtils.getCommandContentType(data) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                    // Operation 1 is the cancel sent by sendCancelledTransaction.
                    currentState = NayaxVposState.IDLE;
                    mainHandler.post(new ResponseDispatcher(this, NayaxVposManager.MSG_SEND_CANCEL_THE_BUY, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                    serialPort.finishMsg(identity);
                }
            } else if (operation == 4) {
                if (NayaxVposWFUtils.getCommandContentType(data) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                    // Operation 4 is the end of session sent by sendEndSession.
                    currentState = NayaxVposState.IDLE;
                    mainHandler.post(new ResponseDispatcher(this, NayaxVposManager.MSG_END_SESSION, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                    serialPort.finishMsg(identity);
                }
            }
        }
    }

    @Override
    public void clearTask() {
        serialPort.clearTask();
    }

    @Override
    public void release() {
        // The port is released before the listener is cleared; dispatchers already posted then
        // find no listener and drop their results.
        serialPort.release();
        responseListener = null;
    }

    @Override
    public NayaxDevicesInfo getDevicesInfo() {
        return this.devicesInfo;
    }

    @Override
    public NayaxVposState getCurrentState() {
        return currentState;
    }

    @Override
    public void setNayaxDevicesResponseListener(NayaxDevicesResponseListener listener) {
        responseListener = listener;
    }

    /**
     * Returns false as soon as any key is null or empty; an empty map returns true, and values are
     * never read.
     */
    public boolean checkTransactionValid(HashMap<String, Boolean> transactionCash) {
        for (String s : transactionCash.keySet()) {
            if (TextUtils.isEmpty(s)) {
                return false;
            }
        }
        return true;
    }

    // 发送初始化设备
    @Override
    public void initDevice() {
        // initStep must be reset before the reset command, because reply compares it with 2 and 4
        // to choose the next step.
        initStep = 0;
        currentState = NayaxVposState.INIT_DEVICES;
        sendReset();
    }

    /**
     * Counts acknowledged steps of the init sequence; volatile, because it is written in reply and
     * initDevice and read to branch.
     */
    private volatile int initStep = 0;
    /**
     * Time of the last sendTradingbegins. It starts at 1, so a cancel before any trade always
     * falls outside the window.
     */
    private long lastTradeTime = 1l;
    /**
     * Window in milliseconds in which a cancel after a vend request counts as a failed request.
     */
    private static final int TRANSACTION_TIMEOUT_MS = 1200;


    // region 发送数据

    /**
     * 设置设备接收钱的范围
     *
     * @param min 最小金额
     * @param max 最大金额
     */
    @Override
    public String sendSetReceivedMoneyRange(double min, double max, byte[] cur) {
        // Without config the amounts cannot be scaled, so null is returned and nothing is sent.
        if (configInfo == null) return null;

        // Amount divided by scaleFactor, times 10^decimial, truncated to long. With scaleFactor 5
        // and decimial 2, min 2.5 gives 2.5 / 5 × 100 = 50.
        long minReceLong = (long) (min * 1 / configInfo.scaleFactor * (Math.pow(10, configInfo.decimial)));
        long maxReceLong = (long) (max * 1 / configInfo.scaleFactor * (Math.pow(10, configInfo.decimial)));
        // Four bytes per amount. The packet puts max before min and then the first two bytes of
        // cur, so cur needs at least two elements.
        byte[] minRece = ByteUtils.intToByteFour(minReceLong);
        byte[] maxRece = ByteUtils.intToByteFour(maxReceLong);
        BaseSerialPort.printLog("最小接收面额：" + minReceLong + "   " + Arrays.toString(minRece) + "   最大接收面额:" + maxReceLong + "    " + Arrays.toString(maxRece));
        return serialPort.sendQueueMsg(createPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_INIT, 1,
                maxRece[0], maxRece[1], maxRece[2], maxRece[3],
                minRece[0], minRece[1], minRece[2], minRece[3],
                cur[0], cur[1]}));
    }
    /**
     * 设置设备接收钱的范围
     *
     * @param min 最小金额
     * @param max 最大金额
     */
    @Override
    public String sendSetReceivedMoneyRange(double min, double max) {
        if (configInfo == null) return null;
        // Same scaling as the four-byte variant. With scaleFactor 1 and decimial 0, the 65535.0
        // used during init stays 65535.
        long minReceLong = (long) (min * 1 / configInfo.scaleFactor * (Math.pow(10, configInfo.decimial)));
        long maxReceLong = (long) (max * 1 / configInfo.scaleFactor * (Math.pow(10, configInfo.decimial)));
        // Only the first two bytes that splitIntBits returns for each amount are put in the
        // packet.
        byte[] minRece = ByteUtils.splitIntBits(minReceLong);
        byte[] maxRece = ByteUtils.splitIntBits(maxReceLong);
        BaseSerialPort.printLog("最小接收面额："+minReceLong+"   最大接收面额:"+maxReceLong);
        // INIT command with operation 1, max before min; reply handles its ACK in the INIT branch.
        return serialPort.sendQueueMsg(createPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_INIT, 1, maxRece[0], maxRece[1], minRece[0], minRece[1]}));
    }

    // 发送复位
    @Override
    public String sendReset() {
        // Its ACK continues the init chain during INIT_DEVICES, or resets the state to
        // UNINITIALIZED otherwise.
        return serialPort.sendQueueMsg(createPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_RESET}));
    }

    @Override
    public String sendPoll() {
        // reply treats its ACK either as an init step or as a plain poll result.
        return serialPort.sendQueueMsg(createPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_POLL}));


    }

    // 发送消息是否收到的回复
    public String sendACK() {
        return serialPort.sendQueueMsg(createPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_ACK}));
    }

    // 发送交易不成功
    @Override
    public String sendCancelledTransaction() {
        // TRANSACTION operation 1; its ACK moves the state to IDLE and posts
        // MSG_SEND_CANCEL_THE_BUY.
        return serialPort.sendQueueMsg(createPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_TRANSACTION, 1}));
    }

    // 发送交易结束
    @Override
    public String sendEndSession() {
        // TRANSACTION operation 4; its ACK moves the state to IDLE and posts MSG_END_SESSION.
        return serialPort.sendQueueMsg(createPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_TRANSACTION, 4}));
    }

    @Override
    public String sendPromplyMsg(BasePacket packet) {

        // The caller's packet is passed on as given, without createPacket, so it keeps the address
        // the caller set.
        return serialPort.sendPromplyMsg(packet);
    }

    // 发送交易送货失败
    @Override
    public String sendDeliveryFailure() {
        // TRANSACTION operation 3. The TRANSACTION branch of reply handles operations 0, 1 and 4
        // only.
        return serialPort.sendQueueMsg(createPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_TRANSACTION, 3}));
    }

    // 发送交易送货成功
    @Override
    public String sendDeliverySuccessful(int goodsIndex) {
        // TRANSACTION operation 2 followed by the goods index as two bytes.
        byte[] midd = ByteUtils.splitIntBits(goodsIndex);
        return serialPort.sendQueueMsg(createPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_TRANSACTION, 2, midd[0], midd[1]}));
    }

    /**
     *
     * @param price     商品价格
     * @param goodsIndex 商品序号
     */
    @Override
    public String sendTradingbegins(double price, int goodsIndex) {
        BaseSerialPort.printLog(""+configInfo);
        // Without config the price cannot be scaled, so no request is sent, null is returned and
        // lastTradeTime keeps its value.
        if (configInfo == null) return null;

        // Stamped before sending, so the cancel window in uplink starts from this request.
        lastTradeTime = System.currentTimeMillis();

        byte[] num = ByteUtils.splitIntBits(goodsIndex);

        BaseSerialPort.printLog(""+price+""+configInfo.scaleFactor+""+configInfo.decimial+""+(price/configInfo.scaleFactor*(Math.pow(10, configInfo.decimial))));
        // Scaled like the money range but cast to int and split into two bytes. Price 2.5 with
        // scaleFactor 5 and decimial 2 becomes 50.
        byte[] tmpPrices = ByteUtils.splitIntBits((int) (price / configInfo.scaleFactor * (Math.pow(10, configInfo.decimial))));
        BaseSerialPort.printLog(""+Arrays.toString(tmpPrices));

        // TRANSACTION operation 0, price then goods index; its ACK moves the state to
        // WAIT_FOR_CASHLESS_PAYMENT.
        return serialPort.sendQueueMsg(createPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_TRANSACTION, 0, tmpPrices[0], tmpPrices[1], num[0], num[1]}));
    }

    /**
     * 发送支出完成交易
     *
     * @param numberProductsSold 卖出的产品数
     */
    @Override
    public boolean sendCompleteCashTransaction(double price, int numberProductsSold) {
        // Returns false only when configInfo is missing.
        if (configInfo == null) return false;

        byte[] num = ByteUtils.splitIntBits(numberProductsSold);

        // Same scaling and truncation as sendTradingbegins; the packet uses operation 5, price,
        // then the product count.
        byte[] tmpPrices = ByteUtils.splitIntBits((int) (price / configInfo.scaleFactor * (Math.pow(10, configInfo.decimial))));

        serialPort.sendQueueMsg(createPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_TRANSACTION, 5, tmpPrices[0], tmpPrices[1], num[0], num[1]}));
        // true means the packet was handed to the queue; the value returned by sendQueueMsg is not
        // checked.
        return true;
    }

    /**
     * 发送取回设备信息
     */
    @Override
    public String sendEnableOperation() {
        // Queues an empty payload addressed with deviceId; during init this is the step after the
        // device info is parsed.
        return serialPort.sendQueueMsg(createPacket(new byte[]{}));
    }

    /**
     * 发送取回配置信息
     */
    @Override
    public String sendGetConfig() {
        // configInfo is cleared first, so until a config reply is parsed the price and range
        // methods return null, false or 0.
        configInfo = null;
        return serialPort.sendQueueMsg(createPacket(new byte[]{}));
    }

    @Override
    public void sendConnectTest() {
        // With UNINITIALIZED set, the poll acknowledgment posts MSG_POLL but does not move the
        // state to IDLE.
        currentState = NayaxVposState.UNINITIALIZED;
        sendPoll();
    }


    protected void transactionOperation(String identity, boolean translaction) {
        if (TextUtils.isEmpty(currentTransaction)) return;
    }

    //*******************无现金*******************************************************
    /**
     * 请求设备信息
     */
    @Override
    public String sendRequestId() {
        // ENABLE_OPERATION with operation 0 and a fixed, mostly zero-filled payload; a reply with
        // REQUEST_ID content fills devicesInfo.
        return serialPort.sendQueueMsg(createPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_ENABLE_OPERATION, 0, 89, 85, 78, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
    }

    @Override
    public void sendCancelVposReadCard() {
        // CONTROL command with operation byte 2; it has the same command type as sendReaderEnable
        // and sendDisableVpos.
        serialPort.sendQueueMsg(createPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_CONTROL, 2}));

    }

    @Override
    public void responseTimeout(MDBPacket mdbPacket) {
        if (serialPort == null) return;
        // During init any timeout is reported as MSG_INIT_DEVICE FAIL, whichever step it hit, and
        // the state stays INIT_DEVICES. Otherwise the timed-out packet's identity is used as the
        // message key.
        if (currentState == NayaxVposState.INIT_DEVICES) {
            mainHandler.post(new ResponseDispatcher(this, NayaxVposManager.MSG_INIT_DEVICE, new NayaxVposResult(NayaxVposKey.FAIL, null)));
        } else {
            mainHandler.post(new ResponseDispatcher(this, serialPort.getPacketIdentity(mdbPacket.data), new NayaxVposResult(NayaxVposKey.FAIL, null)));
        }
    }


    @Override
    public void sendReaderEnable() {
        // CONTROL command with operation byte 1; during init this is the step after the second
        // range acknowledgment.
        serialPort.sendQueueMsg(createPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_CONTROL, 1}));
    }

    @Override
    public String sendDisableVpos() {
        // CONTROL command with operation byte 0.
        return serialPort.sendQueueMsg(createPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_CONTROL, 0}));
    }

    public void setDeviceId(byte idx) {
        deviceId = idx;
    }

    public byte getDeviceId() {
        return deviceId;
    }

    @Override
    public NayaxVposConfigInfo getNayaxMachineInfo() {
        return configInfo;
    }

    /**
     * 获取商品金额
     * @param data
     * @return
     */
    public double getGoodsPrice(byte[] data) {
        // Reads a big-endian 16-bit amount from data[1] and data[2] and reverses the send-side
        // scaling: 50 × 5 × 10^-2 = 2.5. Returns 0 without config.
        if (configInfo == null) return 0;
        int prode = (data[1] & 0xFF) << 8;
        prode += data[2] & 0xFF;
        return prode * configInfo.scaleFactor * Math.pow(10, -configInfo.decimial);
    }

    MDBPacket createPacket(byte[] data) {
        // Every command built here carries the current deviceId.
        return new MDBPacket(getDeviceId(), data);
    }

    /**
     * 消息发送回调
     */
    static class ResponseDispatcher implements Runnable {
        /**
         * Weak reference, so a dispatcher waiting on the main looper does not keep the dispose
         * object alive.
         */
        private WeakReference<NayaxVposWFDispose> disposeRef;
        /**
         * Message key handed to the listener: a MSG_ constant from NayaxVposManager, or a packet
         * identity from responseTimeout.
         */
        private String identity;
        private NayaxVposResult result;

        public ResponseDispatcher(NayaxVposWFDispose dispose, String identity, NayaxVposResult res) {
            disposeRef = new WeakReference<>(dispose);
            result = res;
            this.identity = identity;
        }

        @Override
        public void run() {
            // Delivers at most once: references are cleared after delivery, so a second run finds
            // disposeRef null and does nothing.
            if (disposeRef != null && disposeRef.get() != null) {
                NayaxVposWFDispose dispose = disposeRef.get();
                int[] tmp = new int[result == null || result.commandVals == null ? 0 : result.commandVals.length];

                // The listener is checked at run time, not when posting, so results posted before
                // release are dropped once release has cleared it.
                if (dispose.responseListener != null) {
                    dispose.responseListener.nayaxVposResponse(identity, result.status, result.commandVals);
                }
                disposeRef.clear();
                disposeRef = null;
                result = null;
            }
        }
    }
}
