/*
 * Drives a cashless payment reader over a serial port. It builds framed command packets, queues
 * them on NayaxVposBJSerialport, and matches each reply in decode against the identity of the
 * packet at the head of the send queue. Replies move a state machine kept in currentState; during
 * device initialization a step counter, initStep, also chains the next request. Results reach the
 * registered listener through ResponseTask objects posted to the main looper, so callbacks run on
 * the UI thread. Frames that arrive while nothing is queued are reported as cancellations or
 * payment completion, and port timeouts map the pending packet's identity to a failure event.
 */
package com.solrovik.pmod.nayax;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class NayaxVposBJDispose implements INanayVposDispose, NayaxVposResponseListener {
    /**
     * Used only in decode: a cancel frame that arrives no more than 1200 ms after
     * sendTradingbegins stamped lastTransactionTime counts as a failed product choice, not as a
     * user payment cancel.
     */
    private static final int TRANSACTION_TIMEOUT_MS = 1200;    //交易超时时间
    /**
     * decode and timeout compare each identity string with the value serialPort.getPacketIdentity
     * gives for the packet at the head of the send queue, to decide which request a reply or
     * timeout belongs to.
     */
    private static String pollIdentity = "32_18";
    private static String settingsIdentity = "16_17_0";
    private static String resetIdentity = "32_16";
    private static String enableOperationIdentity = "32_23_4";
    private static String receivedMoneyIdentity = "16_17_1";
    private static String disableVposIdentity = "16_20_0";   //未使用
    private static String chooseProductsIdentity = "16_19_0";
    private static String cancelBuyIdentity = "16_19_1";
    private static String deliverySuccessfulIdentity = "16_19_2";    //未使用
    private static String deliveryFailureIdentity = "16_19_3";    //未使用
    private static String endSessionIdentity = "16_19_4";
    private static String readerEnableIdentity = "16_20_1";
    private static String cancelReadCardIdentity = "16_20_2";     //未使用
    private static String requestIdIdentity = "32_23_0";


    /**
     * Receives every result delivered by ResponseTask. While it is null, including after release,
     * posted results are dropped silently.
     */
    private NayaxDevicesResponseListener devicesListener; //设备响应回调
    //Nayax设备相关信息    设备型号  序列号等信息
    private NayaxDevicesInfo devicesInfo;
    /**
     * Set from the settings reply and reset to null by sendGetConfig. Its scaleFactor and decimial
     * convert between display prices and device units. getGoodsPrice returns 0,
     * sendCompleteCashTransaction returns false, and the other price and range senders return null
     * without sending while it is null.
     */
    private NayaxVposConfigInfo configInfo;   //vpos支持的相关配置
    private NayaxVposBJSerialport serialPort;
    /**
     * Read and written by decode, and also by initDevice, sendConnectTest and the ResponseTask
     * flow; it decides whether an ACK advances initialization or is reported as a standalone
     * result.
     */
    protected NayaxVposState currentState = NayaxVposState.UNINITIALIZED;


    private List<String> pendingMessages = new ArrayList<>();
    public volatile String currentTransaction;
    /**
     * Stamped by sendTradingbegins just before the transaction-begin packet is queued; decode
     * measures the age of a later cancel frame from it.
     */
    private long lastTransactionTime = 1L;    //交易开始的时间

    /**
     * Counts the acknowledged steps of initDevice. decode branches on it at 2, where the poll
     * after reset asks for config, and at 4, where the first money-range ACK asks for the device
     * id. Every other value takes the default path.
     */
    private int initStep = 0;   //初始化步骤计数

    /**
     * Shared by all instances; every listener callback is posted here so it runs on the main
     * thread, whatever thread called decode.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public NayaxVposBJDispose() {
        // The port object exists from construction, but the path and baud rate reach it only later
        // through init.
        initSerialPort();
    }

    //创建串口  注册串口回调
    private void initSerialPort() {
        serialPort = new NayaxVposBJSerialport();
        // Registers this object so the port can call back into decode and timeout.
        serialPort.setNayaxVposResponseListener(this);
    }

    //校验交易结构合法性
    public boolean checkTransactionValid(HashMap<String, Boolean> mapInfo) {
        boolean isValid = true;
        for (String key : mapInfo.keySet()) {
            if (TextUtils.isEmpty(key)) {
                isValid = false;
                break;
            }
        }
        return isValid;
    }


    @Override
    public void clearTask() {
        // Delegates to the port.
        serialPort.clearTask();
    }

    //构建命令数据包
    public byte[] createPacket(byte command, byte... content) {
        //构建除首尾外的nayax提供的数据格式
        byte[] nayaxContent = new byte[(content == null ? 0 : content.length) + 2];
        nayaxContent[0] = command;
        // The length is stored in a single byte, so it is only exact for up to 255 content bytes.
        // A null content array counts as zero length.
        nayaxContent[1] = (byte) (content == null ? 0 : content.length);
        for (int i = 2, j = 0, len = (content == null ? 0 : content.length); j < len; j++, i++) {
            nayaxContent[i] = content[j];
        }
        ByteUtils.byteArrayToHexStrLabel(nayaxContent);
        //获取校验信息
        byte[] crcBytes = NayaxVposCrcUtils.getCrc(nayaxContent);

        //创建满足通信规则的命令数据包
        byte[] sendBytes = new byte[(content == null ? 0 : content.length) + 6];
        sendBytes[0] = NayaxVposKey.PACKET_HEAD;
        System.arraycopy(nayaxContent, 0, sendBytes, 1, nayaxContent.length);
        // CRC bytes fill the two slots just before the end marker, so they land in the right place
        // for any content length.
        sendBytes[sendBytes.length - 3] = crcBytes[0];
        sendBytes[sendBytes.length - 2] = crcBytes[1];
        sendBytes[sendBytes.length - 1] = NayaxVposKey.PACKET_END;
        ByteUtils.byteArrayToHexStrLabel(sendBytes);
        return sendBytes;
    }

    /**
     * 主派发器
     *
     * @param bytes 接收到的数据包
     */
    @Override
    public void decode(byte[] bytes) {
        // Command byte of the received frame. Each branch below checks both this byte and the
        // content type before acting; a frame that matches neither leaves the queue head
        // unfinished.
        byte ibncValue = NayaxVposBJUtils.getCommand(bytes);
        //接收到回复数据时获取队列首的数据对象
        BasePacket queuePollBasePacket = serialPort.getCurrentSendQueuePacket();
        //***********************************未指定主动调用上位机方法的回调**************************************
        if (queuePollBasePacket == null) {
            //some transaction complete with vpos
            if (ibncValue == NayaxVposKey.COMMAND_CREIDT_CARD
                    && NayaxVposBJUtils.getCommandContentType(bytes) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_TRANSACTION_CANCEL) {
                // This branch acts only while waiting for cashless payment; in any other state the
                // cancel is ignored. Example: trade begun at t, cancel at t+800 ms gives
                // MSG_CHOOSE_PRODUCTS/FAIL, while a cancel at t+5000 ms gives
                // MSG_PAYMENT_CANCEL/SUCCESS. Both return to START_SELLING.
                if (currentState == NayaxVposState.WAIT_FOR_CASHLESS_PAYMENT && System.currentTimeMillis() - lastTransactionTime <= TRANSACTION_TIMEOUT_MS) {
                    currentState = NayaxVposState.START_SELLING;
                    mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_CHOOSE_PRODUCTS,  //构建交易结果返回
                            new NayaxVposResult(NayaxVposKey.FAIL, null)));
                } else if (currentState == NayaxVposState.WAIT_FOR_CASHLESS_PAYMENT) {
                    currentState = NayaxVposState.START_SELLING;
                    mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_PAYMENT_CANCEL,  //构建交易结果返回
                            new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                }
            } else if (ibncValue == NayaxVposKey.COMMAND_CREIDT_CARD
                    && NayaxVposBJUtils.getCommandContentType(bytes) == NayaxVposKey.NONCASH_CMD_OUT_OF_SEQUENCE) {   //乱序
                // An out-of-sequence notice is reported as a failed product choice, but only while
                // waiting for payment.
                if (currentState == NayaxVposState.WAIT_FOR_CASHLESS_PAYMENT) {
                    currentState = NayaxVposState.START_SELLING;
                    mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_CHOOSE_PRODUCTS,  //构建交易结果返回
                            new NayaxVposResult(NayaxVposKey.FAIL, null)));
                }
            } else if (ibncValue == NayaxVposKey.COMMAND_CREIDT_CARD
                    && NayaxVposBJUtils.getCommandContentType(bytes) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_COMPLETION_OF_PAYMENT) {
                // The state moves to WAIT_FOR_DELIVER only from WAIT_FOR_CASHLESS_PAYMENT, but the
                // completion callback with the frame's content bytes is posted in every state.
                if (currentState == NayaxVposState.WAIT_FOR_CASHLESS_PAYMENT) {
                    currentState = NayaxVposState.WAIT_FOR_DELIVER;  //交易结果通知 界面进入等待出货状态
                }
                byte[] vals = NayaxVposBJUtils.getCommandContent(bytes); //获取响应的命令值
                mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_ORDER_SYNCHRONIZATION_SUCCESSFUL, //发起回调
                        new NayaxVposResult(NayaxVposKey.SUCCESS, vals)));
            }
            // Unsolicited frames stop here; with no queued request there is nothing to pass to
            // finishMsg.
            return;     //响应逻辑结束
        }
        // The identity of the request still at the head of the queue selects which reply is
        // expected next.
        String commandMsg = serialPort.getPacketIdentity(queuePollBasePacket.data);  //获取握手信息
        //主动发出reset   接收到ack响应
        if (resetIdentity.equals(commandMsg)) {
            if (ibncValue == NayaxVposKey.COMMAND_VARIABLE_LENGHT
                    && NayaxVposBJUtils.getCommandContentType(bytes) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                // During initialization the reset ACK is step 1 and leads straight to a poll.
                // Outside it, a reset ACK puts the reader back to UNINITIALIZED and reports
                // MSG_GET_RESET.
                if (currentState == NayaxVposState.INIT_DEVICES) {
                    initStep += 1;
                    sendPoll();     //发起poll握手
                } else {
                    currentState = NayaxVposState.UNINITIALIZED; //状态调整到未初始化状态
                    mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_GET_RESET,  //构建交易结果返回
                            new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                }
                // Each matched branch ends by passing the request identity to finishMsg, so a
                // reply with the wrong command or type leaves the request pending.
                serialPort.finishMsg(commandMsg);
            }
        }
        //获取设备配置
        else if (settingsIdentity.equals(commandMsg)) {
            if (ibncValue == NayaxVposKey.COMMAND_CREIDT_CARD
                    && NayaxVposBJUtils.getCommandContentType(bytes) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_INIT) {
                // Replaces any earlier config. A null result means the settings reply could not be
                // parsed.
                configInfo = NayaxVposBJUtils.parsingConfigPacket(bytes);
                BaseSerialPort.printLog("成功获取配置信息：" + configInfo);
                if (currentState == NayaxVposState.INIT_DEVICES) {
                    initStep += 1;
                    // During init a failed parse reports MSG_INIT_DEVICE/FAIL, and the state stays
                    // INIT_DEVICES with no further request sent.
                    if (configInfo == null) {   //配置信息获取失败   失败响应
                        mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_INIT_DEVICE,  //初始化失败
                                new NayaxVposResult(NayaxVposKey.FAIL, null)));
                    } else {
                        // The range 0..65535 is in display units and is converted with the new
                        // config inside sendSetReceivedMoneyRange. This is init step 3.
                        sendSetReceivedMoneyRange(0, 65535);   //设置接受的金额范围
                    }
                } else {
                    if (configInfo == null) {
                        BaseSerialPort.printLog("获取nayax配置失败，重置设备");
                        // Outside init, a failed parse also queues a reset. Because the state is
                        // not INIT_DEVICES, that reset's ACK later sets UNINITIALIZED and reports
                        // MSG_GET_RESET.
                        sendReset();
                        mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_GET_SETTINGS,  //构建交易结果返回
                                new NayaxVposResult(NayaxVposKey.FAIL, null)));
                    } else {
                        mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_GET_SETTINGS,  //构建交易结果返回
                                new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                    }
                }
                serialPort.finishMsg(commandMsg);
            }
        }
        //设置可接受金额范围
        else if (receivedMoneyIdentity.equals(commandMsg)) {
            if (ibncValue == NayaxVposKey.COMMAND_CREIDT_CARD
                    && NayaxVposBJUtils.getCommandContentType(bytes) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                if (currentState == NayaxVposState.INIT_DEVICES) {
                    initStep += 1;
                    // The money-range ACK is seen twice during init: at step 4 it asks for the
                    // device id, and at step 7, after enable-operation has sent the range again,
                    // it enables the reader.
                    if (initStep == 4) {
                        sendRequestId();   //获取设备信息
                    } else {
                        sendReaderEnable();
                    }
                } else {
                    // Outside init, acknowledging a money range makes the reader IDLE.
                    currentState = NayaxVposState.IDLE; //状态调整到闲置IDLE状态
                    mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_SET_RECEIVERD_MONEY,  //构建交易结果返回
                            new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                }
                serialPort.finishMsg(commandMsg);
            }
        }
        //设置设备选项  设置请求Id获取请求设备信息
        else if (requestIdIdentity.equals(commandMsg)) {   //请求获取设备信息
            if (ibncValue == NayaxVposKey.COMMAND_VARIABLE_LENGHT
                    && NayaxVposBJUtils.getCommandContentType(bytes) == NayaxVposKey.NONCASH_CMD_REQUEST_ID) {
                //监听获取到机器Id信息
                byte[] contents = NayaxVposBJUtils.getCommandContent(bytes);
                //获取设备信息  解析设备信息
                devicesInfo = new NayaxDevicesInfo();
                // Content offsets: 1–3 manufacturer, 4–15 serial number, 16–27 model, each byte
                // cast straight to a char. At least 30 content bytes are needed, and byte 33 is
                // read only when present.
                devicesInfo.manufacturerCode = "" + ((char) contents[1]) + ((char) contents[2]) + ((char) contents[3]);
                devicesInfo.serialNumber = "" + ((char) contents[4]) + ((char) contents[5]) + ((char) contents[6]) + ((char) contents[7]) + ((char) contents[8]) + ((char) contents[9])
                        + ((char) contents[10]) + ((char) contents[11]) + ((char) contents[12]) + ((char) contents[13]) + ((char) contents[14]) + ((char) contents[15]);
                devicesInfo.modelNumber = "" + ((char) contents[16]) + ((char) contents[17]) + ((char) contents[18]) + ((char) contents[19]) + ((char) contents[20]) + ((char) contents[21])
                        + ((char) contents[22]) + ((char) contents[23]) + ((char) contents[24]) + ((char) contents[25]) + ((char) contents[26]) + ((char) contents[27]);
                // Big-endian 16-bit value; for example bytes 0x01, 0x02 give 258.
                devicesInfo.softwareVersion = ((contents[28] & 0xFF) << 8) + (contents[29] & 0xFF);
                if (contents.length > 33) {
                    devicesInfo.state = contents[33];
                }
                BaseSerialPort.printLog("nayax 设备信息：" + devicesInfo);
                // Outside init the device info is refreshed but no callback is posted. During init
                // this is step 5 and leads to enable-operation.
                if (currentState == NayaxVposState.INIT_DEVICES) {
                    initStep += 1;
                    sendEnableOperation();
                }
                serialPort.finishMsg(commandMsg);
            }
        }
        //设置可用操作  设备操作生效
        else if (enableOperationIdentity.equals(commandMsg)) {
            if (ibncValue == NayaxVposKey.COMMAND_VARIABLE_LENGHT
                    && NayaxVposBJUtils.getCommandContentType(bytes) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                if (currentState == NayaxVposState.INIT_DEVICES) {
                    initStep += 1;
                    // Step 6: the money range is sent a second time, now after operations are
                    // enabled.
                    sendSetReceivedMoneyRange(0, 65535);   //设置接受的金额范围
                } else {
                    // Outside init an enable-operation ACK is reported without changing state.
                    mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_ENABLE_OPERATION,  //构建交易结果返回
                            new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                }
                serialPort.finishMsg(commandMsg);
            }
        }
        //发起读卡许可授权
        else if (readerEnableIdentity.equals(commandMsg)) {
            if (ibncValue == NayaxVposKey.COMMAND_CREIDT_CARD
                    && NayaxVposBJUtils.getCommandContentType(bytes) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                if (currentState == NayaxVposState.INIT_DEVICES) {
                    initStep += 1;
                    // Step 8: the final poll, whose ACK completes initialization.
                    sendPoll();     //发起poll握手
                } else {
                    mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_READER_ENABLE,      //发起读卡许可授权API
                            new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                }
                serialPort.finishMsg(commandMsg);
            }
        }
        //发起Poll  获取最新设备状态信息
        else if (pollIdentity.equals(commandMsg)) {
            if (ibncValue == NayaxVposKey.COMMAND_VARIABLE_LENGHT
                    && NayaxVposBJUtils.getCommandContentType(bytes) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                if (currentState == NayaxVposState.INIT_DEVICES) {
                    initStep += 1;
                    //获取当前初始化步骤   如果是第2步
                    if (initStep == 2) {
                        sendGetConfig();
                    } else {
                        currentState = NayaxVposState.IDLE; //状态调整到闲置IDLE状态
                        mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_INIT_DEVICE,  //初始化成功
                                new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                    }
                } else {
                    // Outside init a poll ACK forces any initialized state to IDLE, including one
                    // waiting for payment. UNINITIALIZED is kept so a connect test does not look
                    // initialized.
                    if (currentState != NayaxVposState.UNINITIALIZED) {
                        currentState = NayaxVposState.IDLE; //状态调整到闲置IDLE状态
                    }
                    mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_POLL, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                }
                serialPort.finishMsg(commandMsg);
            }
        }
        //选择购买商品
        else if (chooseProductsIdentity.equals(commandMsg)) {
            if (ibncValue == NayaxVposKey.COMMAND_CREIDT_CARD
                    && NayaxVposBJUtils.getCommandContentType(bytes) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                // The product-choice ACK enters the payment wait whatever the previous state was;
                // unsolicited frames then decide the outcome.
                currentState = NayaxVposState.WAIT_FOR_CASHLESS_PAYMENT;  //等待支付状态
                mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_CHOOSE_PRODUCTS,  //选择购买商品
                        new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                serialPort.finishMsg(commandMsg);
            }
        }
        //取消购买指令
        else if (cancelBuyIdentity.equals(commandMsg)) {
            if (ibncValue == NayaxVposKey.COMMAND_CREIDT_CARD
                    && NayaxVposBJUtils.getCommandContentType(bytes) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                // Cancel-buy and end-session ACKs both return to IDLE and differ only in the event
                // reported.
                currentState = NayaxVposState.IDLE;  //闲置状态
                mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_SEND_CANCEL_THE_BUY,  //取消购买
                        new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                serialPort.finishMsg(commandMsg);
            }
        }
        //结束此次会话
        else if (endSessionIdentity.equals(commandMsg)) {
            if (ibncValue == NayaxVposKey.COMMAND_CREIDT_CARD
                    && NayaxVposBJUtils.getCommandContentType(bytes) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                currentState = NayaxVposState.IDLE;
                mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_END_SESSION,  //结束会话
                        new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                serialPort.finishMsg(commandMsg);
            }
        }
    }

    @Override
    public NayaxVposState getCurrentState() {
        return currentState;
    }

    @Override
    public NayaxDevicesInfo getDevicesInfo() {
        return devicesInfo;
    }

    /**
     * Reverses the price conversion used by sendTradingbegins. Bytes 1–2 are read big-endian,
     * multiplied by scaleFactor, and scaled by 10^-decimial. Example: 0x01, 0xF4 is 500; with
     * scale 1 and decimial 2 the result is 5.0.
     */
    public double getGoodsPrice(byte[] returnData) {
        if (configInfo == null) {
            return 0;
        }
        int price = ((returnData[1] & 0xFF) << 8) + (returnData[2] & 0xFF);
        return (price * configInfo.scaleFactor) * Math.pow(10, -configInfo.decimial);
    }

    @Override
    public NayaxVposConfigInfo getNayaxMachineInfo() {
        return configInfo;
    }

    /**
     * 初始化串口
     *
     * @param path 串口路径
     * @param b    波特率
     */
    @Override
    public void init(String path, int b) {
        // Passes the serial path and baud rate to the port.
        serialPort.init(path, b);
    }

    /**
     * 初始化设备   （调用之前需要注册设备响应监听，不然会收不到初始化响应）
     */
    @Override
    public void initDevice() {
        // initStep must start at zero so that the checks for 2 and 4 in decode line up with the
        // reply sequence. Setting INIT_DEVICES makes every ACK branch chain the next request and
        // makes any timeout report MSG_INIT_DEVICE/FAIL.
        initStep = 0;
        currentState = NayaxVposState.INIT_DEVICES;
        sendReset();
    }


    @Override
    public boolean isInitFinish() {
        return serialPort.isInitFinish();
    }

    @Override
    public boolean isNormalRunning() {
        return serialPort.isNormalRunning();
    }

    @Override
    public void release() {
        // Tasks already posted still run after release but find no listener.
        serialPort.release();
        devicesListener = null;
    }

    /**
     * 应答
     */
    public String sendACK() {
        // The ACK type byte is sent twice as content, giving a two-byte payload.
        return serialPort.sendQueueMsg(new BasePacket(createPacket(NayaxVposKey.COMMAND_VARIABLE_LENGHT,
                NayaxVposKey.NONCASH_COMMAND_TYPE_ACK, NayaxVposKey.NONCASH_COMMAND_TYPE_ACK)));
    }

    /**
     * 发起取消VPOS读卡
     */
    @Override
    public void sendCancelVposReadCard() {
        // Control sub-codes as used here: 0x0 disable, 0x1 reader enable, 0x2 cancel read card.
        // Each is followed by fifteen zero bytes, and this method drops the returned id.
        serialPort.sendQueueMsg(new BasePacket(createPacket(NayaxVposKey.COMMAND_CREIDT_CARD,
                NayaxVposKey.NONCASH_COMMAND_TYPE_CONTROL, (byte) 0x2, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0)));
    }

    /**
     * 交易取消
     */
    @Override
    public String sendCancelledTransaction() {
        // Transaction sub-codes as used in this class: 0x0 begin, 0x1 cancel, 0x2 delivery
        // success, 0x3 delivery failure, 0x4 end session, 0x5 cash sale.
        return serialPort.sendQueueMsg(new BasePacket(createPacket(NayaxVposKey.COMMAND_CREIDT_CARD,
                NayaxVposKey.NONCASH_COMMAND_TYPE_TRANSACTION, (byte) 0x1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0)));
    }

    @Override
    public boolean sendCompleteCashTransaction(double price, int totalAmount) {
        boolean isSend = false;
        if (configInfo != null) {
            byte[] tbs = ByteUtils.splitIntBits(totalAmount);

            // Display price to device units: divide by scaleFactor, multiply by 10^decimial, then
            // truncate toward zero when cast to int. Example: 2.5 with scale 1 and decimial 2
            // becomes 250.
            price = (price / configInfo.scaleFactor) * Math.pow(10, configInfo.decimial);   //转小数点表示的实际值

            byte[] pbs = ByteUtils.splitIntBits((int) price);
            serialPort.sendQueueMsg(new BasePacket(createPacket(NayaxVposKey.COMMAND_CREIDT_CARD,
                    NayaxVposKey.NONCASH_COMMAND_TYPE_TRANSACTION, (byte) 0x5, pbs[0], pbs[1],
                    tbs[0], tbs[1], (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0)));
            // The result only says the packet was queued; the reader's reply is not tracked by
            // this method.
            isSend = true;
        }
        return isSend;
    }

    @Override
    public void sendConnectTest() {
        // Forcing UNINITIALIZED makes the poll ACK report MSG_POLL without moving the state to
        // IDLE.
        currentState = NayaxVposState.UNINITIALIZED;
        sendPoll();
    }

    @Override
    public String sendDeliveryFailure() {
        return serialPort.sendQueueMsg(new BasePacket(createPacket(NayaxVposKey.COMMAND_CREIDT_CARD,
                NayaxVposKey.NONCASH_COMMAND_TYPE_TRANSACTION, (byte) 0x3, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0)));
    }

    /**
     * 交易成功
     *
     * @param totalAmount 交易总数量
     */
    @Override
    public String sendDeliverySuccessful(int totalAmount) {
        // Only the first two bytes from splitIntBits are sent, followed by twelve zero bytes.
        byte[] byteAmount = ByteUtils.splitIntBits(totalAmount);
        return serialPort.sendQueueMsg(new BasePacket(createPacket(NayaxVposKey.COMMAND_CREIDT_CARD,
                NayaxVposKey.NONCASH_COMMAND_TYPE_TRANSACTION, (byte) 0x2, byteAmount[0], byteAmount[1],
                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0)));
    }

    @Override
    public String sendDisableVpos() {
        return serialPort.sendQueueMsg(new BasePacket(createPacket(NayaxVposKey.COMMAND_CREIDT_CARD,
                NayaxVposKey.NONCASH_COMMAND_TYPE_CONTROL, (byte) 0x0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0)));
    }

    @Override
    public String sendEnableOperation() {
        byte value = (byte) 0x39;  //0 0 1 1 1 0 0 1
        // The content is the type byte, sub-code 0x4, three zero bytes and the option mask; its
        // ACK is matched against enableOperationIdentity.
        return serialPort.sendQueueMsg(new BasePacket(createPacket(NayaxVposKey.COMMAND_VARIABLE_LENGHT,
                NayaxVposKey.NONCASH_COMMAND_TYPE_ENABLE_OPERATION, (byte) 0x4, (byte) 0, (byte) 0, (byte) 0, value)));
    }

    /**
     * 结束会话
     */
    @Override
    public String sendEndSession() {
        return serialPort.sendQueueMsg(new BasePacket(createPacket(NayaxVposKey.COMMAND_CREIDT_CARD,
                NayaxVposKey.NONCASH_COMMAND_TYPE_TRANSACTION, (byte) 0x4, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0)));
    }

    @Override
    public String sendGetConfig() {
        String id;
        //重置配置信息
        configInfo = null;
        byte currencyA = (byte) 0;
        byte currencyB = (byte) 3;
        // The returned packet id lets callers tell this request apart in the queue.
        id = serialPort.sendQueueMsg(new BasePacket(createPacket(NayaxVposKey.COMMAND_CREIDT_CARD,
                NayaxVposKey.NONCASH_COMMAND_TYPE_INIT, currencyA, currencyB, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0)));

        return id;
    }

    /**
     * 发起轮询
     */
    @Override
    public String sendPoll() {
        // A poll carries only its type byte, so the frame is seven bytes long.
        return serialPort.sendQueueMsg(new BasePacket(createPacket(NayaxVposKey.COMMAND_VARIABLE_LENGHT,
                NayaxVposKey.NONCASH_COMMAND_TYPE_POLL)));
    }

    @Override
    public String sendPromplyMsg(BasePacket promolyMessage) {
        // Passes the packet unchanged to the port's prompt-send path.
        return serialPort.sendPromplyMsg(promolyMessage);
    }

    /**
     * 读卡许可授权 --  激活数据通讯
     */
    @Override
    public void sendReaderEnable() {
        serialPort.sendQueueMsg(new BasePacket(createPacket(NayaxVposKey.COMMAND_CREIDT_CARD,
                NayaxVposKey.NONCASH_COMMAND_TYPE_CONTROL, (byte) 0x1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0)));
    }

    @Override
    public String sendRequestId() {
        String id = null;
        // The type byte here is the literal 0x17 followed by a fixed content block; the reply is
        // parsed by the request-id branch of decode.
        id = serialPort.sendQueueMsg(new BasePacket(createPacket(NayaxVposKey.COMMAND_VARIABLE_LENGHT, (byte) 0x17,
                (byte) 0, (byte) 0x59, (byte) 0x55,
                (byte) 0x4e, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0)));
        return id;
    }

    @Override
    public String sendReset() {
        // A reset carries only its type byte. Its ACK is handled according to whether
        // initialization is running.
        return serialPort.sendQueueMsg(new BasePacket(createPacket(NayaxVposKey.COMMAND_VARIABLE_LENGHT, NayaxVposKey.NONCASH_COMMAND_TYPE_RESET
        )));
    }

    @Override
    public String sendSetReceivedMoneyRange(double minValue, double maxValue) {
        String id = null;
        if (configInfo != null) {
            // Same conversion as the trade price, truncated to long. Example: 65535 with scale 1
            // and decimial 0 stays 65535. The packet carries max before min, two bytes each.
            long min = (long) (minValue * 1 / configInfo.scaleFactor * Math.pow(10, configInfo.decimial));
            long max = (long) (maxValue * 1 / configInfo.scaleFactor * Math.pow(10, configInfo.decimial));

            byte[] minByte = ByteUtils.splitIntBits(min);
            byte[] maxByte = ByteUtils.splitIntBits(max);
            BaseSerialPort.printLog("最小接收面额：" + min + "   最大接收面额:" + max);
            id = serialPort.sendQueueMsg(new BasePacket(createPacket(NayaxVposKey.COMMAND_CREIDT_CARD,
                    NayaxVposKey.NONCASH_COMMAND_TYPE_INIT, (byte) 0x1, maxByte[0], maxByte[1], minByte[0], minByte[1])));
        }
        return id;
    }

    @Override
    public String sendSetReceivedMoneyRange(double minValue, double maxValue, byte[] ibnc42Cmd) {
        String id = null;
        if (configInfo != null) {
            // This overload sends four bytes each for max and min, then two caller bytes under
            // COMMAND_VARIABLE_LENGHT. ibnc42Cmd must have at least two elements.
            long min = (long) (1.0 * minValue / configInfo.scaleFactor * Math.pow(10, configInfo.decimial));
            long max = (long) (1.0 * maxValue / configInfo.scaleFactor * Math.pow(10, configInfo.decimial));

            byte[] minByte = ByteUtils.intToByteFour(min);
            byte[] maxByte = ByteUtils.intToByteFour(max);
            BaseSerialPort.printLog("最小接收面额：" + min + "   " + Arrays.toString(minByte) + "   最大接收面额:" + max + "    " + Arrays.toString(maxByte));
            id = serialPort.sendQueueMsg(new BasePacket(createPacket(NayaxVposKey.COMMAND_VARIABLE_LENGHT,
                    NayaxVposKey.NONCASH_COMMAND_TYPE_INIT, (byte) 0x1, maxByte[0], maxByte[1], maxByte[2], maxByte[3], minByte[0], minByte[1], minByte[2],
                    minByte[3], ibnc42Cmd[0], ibnc42Cmd[1])));
        }
        return id;
    }


    /**
     * 交易开始   （在此时设置选择的商品以及总金额信息）
     *
     * @param price       商品金额
     * @param totalAmount 商品总数量
     */
    @Override
    public String sendTradingbegins(double price, int totalAmount) {
        BaseSerialPort.printLog("配置信息：" + configInfo);
        String packetId;
        if (configInfo != null) {
            // The timestamp is taken before queuing, so the 1200 ms cancel window in decode is
            // measured from the request, not from its ACK.
            lastTransactionTime = System.currentTimeMillis();
            byte[] tbs = ByteUtils.splitIntBits(totalAmount);
            BaseSerialPort.printLog("价格换算，价格 " + price + "  缩放系数：" + configInfo.scaleFactor + "  小数点：" + configInfo.decimial + "   结果：" + ((1.0 * price) / configInfo.scaleFactor * Math.pow(10, configInfo.decimial)));

            // Example: price 2.0 with scaleFactor 1 and decimial 2 becomes 200.0, then 200 after
            // the int cast. The quantity bytes follow the price bytes in the packet.
            price = ((1.0 * price) / configInfo.scaleFactor) * Math.pow(10, configInfo.decimial);   //转小数点表示的实际值


            byte[] pbs = ByteUtils.splitIntBits((int) price);

            BaseSerialPort.printLog("设置商品价格：" + Arrays.toString(pbs));
            packetId = serialPort.sendQueueMsg(new BasePacket(createPacket(NayaxVposKey.COMMAND_CREIDT_CARD,
                    NayaxVposKey.NONCASH_COMMAND_TYPE_TRANSACTION, (byte) 0x0, pbs[0], pbs[1], tbs[0], tbs[1])));
        } else {
            // Without config nothing is sent and lastTransactionTime is left unchanged.
            packetId = null;
        }
        return packetId;
    }

    /**
     * 设置vpos响应回调接口
     */
    @Override
    public void setNayaxDevicesResponseListener(NayaxDevicesResponseListener listener) {
        // Must be set before initDevice, or the init result posted by decode reaches no one.
        devicesListener = listener;
    }

    //超时处理  按数据包标识返回失败结果
    @Override
    public void timeout(BasePacket queuePollBasePacket) {
        if (serialPort == null) {
            return;
        }
        // During init, any timed-out packet fails the whole initialization, whichever step it was.
        // The state stays INIT_DEVICES until initDevice is called again.
        if (currentState == NayaxVposState.INIT_DEVICES) {
            mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_INIT_DEVICE,  //初始化失败
                    new NayaxVposResult(NayaxVposKey.FAIL, null)));
            return;
        }


        // Outside init the timed-out packet's identity picks the failure event. Identities not
        // listed, such as the request-id one, post nothing.
        String commandMsg = serialPort.getPacketIdentity(queuePollBasePacket.data);  //获取握手信息
        String tempEvent = null;
        if (resetIdentity.equals(commandMsg)) {
            tempEvent = NayaxVposManager.MSG_GET_RESET;
        } else if (settingsIdentity.equals(commandMsg)) {
            tempEvent = NayaxVposManager.MSG_GET_SETTINGS;
        } else if (receivedMoneyIdentity.equals(commandMsg)) {
            tempEvent = NayaxVposManager.MSG_SET_RECEIVERD_MONEY;
        } else if (enableOperationIdentity.equals(commandMsg)) {
            tempEvent = NayaxVposManager.MSG_ENABLE_OPERATION;
        } else if (readerEnableIdentity.equals(commandMsg)) {
            tempEvent = NayaxVposManager.MSG_READER_ENABLE;
        } else if (pollIdentity.equals(commandMsg)) {
            tempEvent = NayaxVposManager.MSG_POLL;
        } else if (chooseProductsIdentity.equals(commandMsg)) {
            tempEvent = NayaxVposManager.MSG_CHOOSE_PRODUCTS;
        } else if (cancelBuyIdentity.equals(commandMsg)) {
            tempEvent = NayaxVposManager.MSG_SEND_CANCEL_THE_BUY;
        } else if (endSessionIdentity.equals(commandMsg)) {
            tempEvent = NayaxVposManager.MSG_END_SESSION;
        } else {
            tempEvent = null;
        }
        if (tempEvent != null) {
            mainHandler.post(new ResponseTask(this, tempEvent,   //构建交易结果返回
                    new NayaxVposResult(NayaxVposKey.FAIL, null)));
        }
    }

    //**************************交易相关********************************
    protected void transactionOperation(String transactionId, boolean isCancel) {
        if (TextUtils.isEmpty(currentTransaction)) {
        }
    }

    /**
     * 发送通告者(UI回调)  在主线程中回调设备响应
     */
    static class ResponseTask implements Runnable {
        /**
         * Event name handed to the listener together with the result's status and content bytes.
         */
        private String message;
        private NayaxVposResult result;
        /**
         * A weak reference, so a pending post does not keep the dispose object alive; if it has
         * been collected, run does nothing.
         */
        private WeakReference<NayaxVposBJDispose> responseWeakRef;

        public ResponseTask(NayaxVposBJDispose vposResponseListener, String message, NayaxVposResult result) {
            responseWeakRef = new WeakReference<NayaxVposBJDispose>(vposResponseListener);
            this.result = result;
            this.message = message;
        }

        @Override
        public void run() {
            // Runs at most once with effect: after the first delivery the reference and result are
            // cleared, so a repeated run does nothing.
            if (responseWeakRef != null && responseWeakRef.get() != null) {
                NayaxVposBJDispose vposResponseListener = responseWeakRef.get();
                int nullLength = result == null || result.commandVals == null ? 0 : result.commandVals.length;
                int[] resulrInts = new int[nullLength];
                if (vposResponseListener.devicesListener != null) {
                    vposResponseListener.devicesListener.nayaxVposResponse(message, result.status, result.commandVals);
                }
                // Drops the reference and result once delivered, so the finished task holds
                // nothing.
                responseWeakRef.clear();
                responseWeakRef = null;
                result = null;
            }
        }
    }

}
