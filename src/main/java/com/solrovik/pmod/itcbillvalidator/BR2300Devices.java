/*
 * Drives a recycling bill validator over a serial link as a state machine keyed by currentAction.
 * Each public entry point (init, receive, deposit, refund, transfer) sets the action and sends a
 * first command. decode() then routes every reply, by the command of the last sent packet, to a
 * per-action handler that sends the next command. Repeating poll (0x19), dispense (0x1D) and
 * transfer (0x20) queries are scheduled on a main-looper Handler that uses those command bytes as
 * message codes, and each loop stops when its enable flag is cleared. Parsed events update
 * customer money, the money box and the local recycling stack in BVMoneyManager, and listener
 * callbacks are posted as Handler messages so they run on the main thread.
 */
package com.solrovik.pmod.itcbillvalidator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.solrovik.pmod.DevicesInitListener;
import com.solrovik.pmod.IDevices;
import com.solrovik.pmod.cash.CashDevicesManager;
import com.solrovik.pmod.cash.IReceiverDevice;
import com.solrovik.pmod.cash.IRefunderDevice;
import com.solrovik.pmod.cash.ReceiveEvenListener;
import com.solrovik.pmod.cash.RefundEvenListener;
import com.solrovik.pmod.itcbillvalidator.entity.BVInfo;
import com.solrovik.pmod.itcbillvalidator.entity.BVRecyclingBillItem;
import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BR2300纸币器设备
 */
public class BR2300Devices extends BaseBillValidator implements Handler.Callback, IDevices,
        IReceiverDevice, IRefunderDevice {
    /**
     * Handler codes for outcomes reported to listeners; handleMessage dispatches on them.
     */
    private static final int MSG_RECEIPT_FINISH = 2000, MSG_RECEIPT_FAIL = 2001,
            MSG_REFUND_ERROR = 2002, MSG_REFUND_FINISH = 2003, MSG_CONSUMER_MONEY_CHANGED = 2004,
            MSG_RECYCLING_DATA_CHANGED = 2005;

    /**
     * Receipt-failure codes passed through MSG_RECEIPT_FAIL to BVActionListener.receiptFail: 101
     * for a bill the receivable check refuses, 103 for a bill inserted during a refund, and 104
     * when deposit finds the manager full.
     */
    public static final int RECEIPT_FAIL_CODE_NUMBER_AMOUNT_IS_LARGE = 101,
            RECEIPT_FAIL_CODE_UNABLE_CHANGE = 102,
            RECEIPT_FAIL_CODE_NO_RECEIVER = 103, RECEIPT_FAIL_CODE_NO_RECYCLING_BILL_FULL = 104;
    /**
     * Delay between repeated status queries. During init the first 19 consecutive poll timeouts
     * each reschedule the poll after this delay, and the 20th posts MSG_INIT_FAIL.
     */
    private static final int POLL_DELAY_MS = 200;
    /**
     * Consecutive poll timeouts during init; reset by a poll reply, by disablePolling and by
     * initBillValidator.
     */
    private int pollRetryCount;
    private int pollRetryLimit = 20;
    /**
     * Action codes held in currentAction; decode, receiverTimeout and the poll-event parser branch
     * on them, so the same reply is interpreted differently depending on which flow is active.
     */
    int ACTION_QUERY_INFO = 1000;
    int ACTION_IDLE = 1001;
    int ACTION_INIT = 1002;
    int ACTION_RESYNC = 1003;
    int ACTION_RECEIVE = 1004;
    int ACTION_REFUND = 1006;
    int ACTION_TRANSFER = 1007;
    int ACTION_RESET = 1008;
    int ACTION_DEPOSIT = 1009;
    private int currentAction;

    /**
     * Internal message codes. They share one Handler with the 0x19, 0x1D and 0x20 command bytes
     * used as message codes (25, 29, 32), so all values must stay distinct.
     */
    private static final int MSG_INIT_SUCCESS = 20001, MSG_INIT_FAIL = 20002, MSG_INIT_FINISH = 20003,
            MSG_IGNORED = 30001, MSG_GO_IDLE = 30002, MSG_REFUND_FAILED = 30003,
            MSG_COMMUNICATION_STATUS = 30004, MSG_EXCEPTION_STATUS = 30005,
            MSG_TRANSFER_FINISH = 30006, MSG_TRANSFER_ERROR = 30007,
            MSG_EXECUTE_REFUND_STEP = 30008, MSG_MONEY_RECEIVED = 30009,
            MSG_MONEY_RECEIVING = 30010, MSG_MONEY_REJECTED = 30011;

    protected BVChangeOfRecyclingModuleListener bvChangeOfRecyclingModuleListener;
    protected BVChangeOfConsumerMoneyListener bvChangeOfConsumerMoneyListener;
    protected BVActionListener bvActionListener;
    protected BVInfoListener bvInfoListener;
    protected DevicesInitListener devicesInitListener;
    /**
     * Volatile so a lock set on one thread is seen by isCanChangeAction on another. That check
     * guards executeRefundMoney, executeTransferAllOfBills, openDepositMoney and
     * testConnectionOfMachine.
     */
    protected volatile boolean lockStatus = false;
    /**
     * Bound to the main looper, so handleMessage and every listener callback it makes run on the
     * main thread, whatever thread posts the message.
     */
    protected Handler myHandler = new Handler(Looper.getMainLooper(), this);
    /**
     * Holds customer money, the money box total and a local stack mirroring the bills in the
     * recycling module; init compares the stack count with the device's.
     */
    private BVMoneyManager moneyManager;
    private boolean pollEnabled;// 是否处理接收轮询返回，当轮询不被启用的时候，任何回复的轮询节点将被忽略
    private boolean transferMonitorEnabled;// 是否处理转移金额监控返回， 不被启用的时候也被忽略
    private boolean dispenseMonitorEnabled;// 是否处理出钞金额监控返回， 同上
    /**
     * Last event counter seen in a poll reply. The difference to the next counter says how many
     * new (type, value) pairs to process, and a zero counter resets it.
     */
    private int lastReceiveCode;
    /**
     * Last counter of the dispense monitor, used the same way as lastReceiveCode but with one
     * event byte per entry.
     */
    private int lastRefundCode;
    /**
     * Last counter of the transfer monitor, same scheme as lastRefundCode.
     */
    private int lastTransferCode;
    private boolean transferToRecycling;// 是否将收到的纸币转移到回收模块 true 是  false 否
    private BVRecyclingBillItem poppedMoney;// 从本地栈中取出的待处理纸币
    private BVInfo deviceInfo;
    /**
     * Pending refund steps as command bytes. The head is sent by executeNextRefundStep (0x1C
     * dispenses one bill, 0x1E transfers one) and is removed when a poll reports the popped bill
     * returned (0x04) or moved to the box (0x05); null means no plan has been built for this
     * refund yet.
     */
    private ArrayList<Byte> refundStepQueue;

    /**
     * Armed when a step must be repeated; a poll 0xFF/0 event during a refund consumes it and
     * resends the current head step.
     */
    private boolean needRefundRetry;
    private int spareCounter;
    /**
     * False until the first 0x33 monitor entry of a refund; that first entry only arms a retry,
     * and any later one fails the refund with code 1.
     */
    private boolean refundStarted;

    private ReceiveEvenListener receiveListener;
    private RefundEvenListener refundListener;

    /**
     * The serial alias is the device name "BR2300"; the port path and baud rate come later from
     * setInitParse.
     */
    public BR2300Devices(Context context) {
        super(context);
        moneyManager = new BVMoneyManager(context);
        deviceInfo = new BVInfo();
        setSerialPortAliasName(getDevicesName());
    }

    /**
     * 通知客户金额发生变化
     */
    private void parseBuffer() {
        // Only posts the message; the listener reads the current amount when the main thread
        // handles it.
        myHandler.sendEmptyMessage(MSG_CONSUMER_MONEY_CHANGED);
    }

    /**
     * 将接收的钱转入钱箱
     *
     * @param money
     */
    private void depositToMoneyBox(double money) {
        printLog("将" + money + "转入钱箱");
        // Adds to the money box total only, not to customer money, then notifies the recycling
        // listener.
        moneyManager.addNumberToMoneyBox(money);
        notifyRecyclingDataChanged();
    }

    /**
     * 决定当前是否继续接收
     *
     * @param valuetype 接收类型编号
     * @param money     接收类型金额
     */
    private void decideEscrowAction(int valuetype, double money) {
        if (moneyManager.isReceiveMoneyComplete()) {// 1. 首先判断接收金额是否已达到接收限额，如果达到直接拒收，否则进行下一步
            printLog("接收金额已足够-->拒收金额。\n当前需接收金额：" + moneyManager.getNeedReceiverMoney() + "，客户金额：" +
                    moneyManager.getCurrentConsumerMoney() + ",当前接收锕  " + money);
            setDecisionOfEscrowAction(false);
            unlockActionStatus();// 由于是拒收，这里解锁
        } else {
            transferToRecycling = false;
            printLog("当前回收箱面额为：" + (int) deviceInfo.getBillTypeItem(moneyManager.getCurrentReceiverMoneyType() - 1));
            if (moneyManager.createAddTestConsumerMoney(money) > moneyManager.getNeedReceiverMoney()) {// 接收金额大于需接收金额
                if (moneyManager.isBigBalanceOfCosume(valuetype,
                        (int) money, (int) deviceInfo.getBillTypeItem(moneyManager.getCurrentReceiverMoneyType() - 1))) {// 3. 当需接收钱的金额大于当前的提供找零
                    setDecisionOfEscrowAction(false);
                } else {
                    setDecisionOfEscrowAction(true);
                }
            } else {
                setDecisionOfEscrowAction(true);
            }
        }
    }

    /**
     * 解析出钞监控状态
     *
     * @param packetData 有效载荷
     */
    private void parseRefundStatus(byte[] packetData) {
        // Byte 0 is a rolling event counter and bytes 1 onward hold one event code per entry.
        int status = ByteUtils.byteToPositive(packetData[0]);
        // A zero counter resets the baseline, so the next nonzero counter is counted from 0.
        if (status == 0) {
            lastRefundCode = 0;
        } else if (status == 0 || lastRefundCode != status) {
            int checkCount;
            // Counter wrap: last 253 and status 2 give 255 - 253 + 2 = 4. Without wrap, last 3 and
            // status 5 give 2. A counter that moves backwards outside this window gives a negative
            // count, so no entries are read, but it still becomes the new baseline.
            if (lastRefundCode >= 250 && status <= 10) {
                checkCount = 0xFF - lastRefundCode + status;
            } else {
                checkCount = status - lastRefundCode;
            }
            printLog("解析退款步骤，当前处理码：" + status + "  需要处理步骤 "
                    + checkCount);
            // At most six entries are read, so the reply must carry at least seven bytes whenever
            // the counter jumps by six or more.
            if (checkCount > 6) {
                checkCount = 6;
            }
            lastRefundCode = status;
            for (int i = 0; i < checkCount; i++) {
                byte temp = packetData[i + 1];
                if (temp == 0X00 || temp == 0X11) {
                    // 无需处理
                } else if (temp == 0X22) {// 出钞完毕，执行下一个退款步骤
                    disableDispenseMonitor();
                    // The dispense monitor is stopped first so no further 0x1D queries are
                    // scheduled; the next step follows after 400 ms.
                    myHandler.sendEmptyMessageDelayed(MSG_EXECUTE_REFUND_STEP, 400);
                } else if (temp == 0X33) {
                    if (!refundStarted) {
                        refundStarted = true;
                        needRefundRetry = true;
                    } else {
                        myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR, Integer.valueOf(1)));
                    }
                }
            }
        }
    }

    /**
     * Handles replies while currentAction is ACTION_TRANSFER. A 0x1B bill count of zero finishes
     * at once; otherwise bill types are enabled and all bills are moved. A 0x1F reply with status
     * 1 starts polling and the transfer monitor, whose 0x22 event later posts MSG_TRANSFER_FINISH.
     */
    private void handleRefundCommand(byte[] packetData, byte cmd, byte status) {
        if (cmd == (byte) 0x1B) {// 回收模块中纸币数量
            if (packetData[0] == 0) {// 回收模块中没有纸币
                myHandler.sendEmptyMessage(MSG_TRANSFER_FINISH);
            } else {
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
                sendTransferAllOfBills();
            }
        } else if (cmd == (byte) 0x1F) {
            if (status == 1) {
                enablePolling();// 开启轮询
                enableTransferMonitor();// 开启转移状态监控
            }
        } else if (cmd == 0x19) {// 轮询状态
            parseReceiveStatus(packetData);
            if (pollEnabled) {
                // Each poll or monitor reply schedules the next query only while its flag is set,
                // which is how clearing a flag ends the loop.
                myHandler.sendEmptyMessageDelayed(0x19, POLL_DELAY_MS);
            }
        } else if (cmd == 0x20) {// 转移状态监控
            parseTransferStatus(packetData);
            if (transferMonitorEnabled) {
                myHandler.sendEmptyMessageDelayed(0x20, POLL_DELAY_MS);
            }
        }
    }

    /**
     * 回收模块的金额发生变化
     */
    private void notifyRecyclingDataChanged() {
        myHandler.sendEmptyMessage(MSG_RECYCLING_DATA_CHANGED);
    }

    /**
     * Builds the step plan for the given amount. A null or empty plan goes idle and posts refund
     * error 5001; otherwise the plan is copied into an ArrayList so removals here leave the
     * manager's list alone, and the first step is sent.
     */
    private void startRefund(double money) {
        List<Byte> data = moneyManager.getRefundExecuteStepList(money);
        printLog("进行退款，当前客户金额为：" + moneyManager.getCurrentConsumerMoney() + "   执行的退款步骤为：" + (data == null ? "空步骤" : data));
        if (data == null || data.size() == 0) {
            goIntoIDLEMode();
            myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR,
                    Integer.valueOf(5001)));
        } else {
            printLog("执行退款~~~");
            refundStepQueue = new ArrayList<>(data);
            executeNextRefundStep();
        }
    }

    /**
     * Same counter scheme as parseRefundStatus. The effect of a 0x22 entry depends on the action:
     * transfer finishes after 600 ms, resync clears the local stack and posts MSG_INIT_FINISH
     * after 800 ms, and anything else runs the next refund step after 600 ms.
     */
    private void parseTransferStatus(byte[] packetData) {
        int status = ByteUtils.byteToPositive(packetData[0]);

        if (status == 0) {
            lastTransferCode = 0;
        } else if (status == 0 || lastTransferCode != status) {
            int checkCount;
            if (lastTransferCode >= 250 && status <= 10) {
                checkCount = 0xFF - lastTransferCode + status;
            } else {
                checkCount = status - lastTransferCode;
            }
            printLog("当前处理码：" + status + "  需要处理步骤 " + checkCount);
            if (checkCount > 6) {
                checkCount = 6;
            }
            lastTransferCode = status;
            for (int i = 0; i < checkCount; i++) {
                byte temp = packetData[i + 1];
                printLog("当前状态码：" + temp);
                if (temp == 0X00 || temp == 0X11) {
                    // 无需处理
                } else if (temp == 0X22) {

                    printLog("金额转移完成");
                    disableTransferMonitor();
                    if (currentAction == ACTION_TRANSFER) {
                        if (moneyManager.hasNumberOfStack()) {
                            // Only logged; the transfer still finishes even if the local stack
                            // still counts bills.
                            printLog("执行全部完成，但是本地回收站有数据，金额为：" + moneyManager.getAmountOfStack());
                        }
                        myHandler.sendEmptyMessageDelayed(MSG_TRANSFER_FINISH, 600);
                    } else if (currentAction == ACTION_RESYNC) {
                        printLog("金额修复完毕");
                        moneyManager.clearStack();
                        notifyRecyclingDataChanged();
                        myHandler.sendEmptyMessageDelayed(MSG_INIT_FINISH, 800);
                    } else {// 转移完成后，执行下一步
                        myHandler.sendEmptyMessageDelayed(MSG_EXECUTE_REFUND_STEP, 600);
                    }
                } else if (temp == 0X33) {
                    // 0x33 only counts during a refund, and the refund error is posted only if
                    // bvActionListener is set.
                    if (currentAction == ACTION_REFUND) {
                        if (!refundStarted) {
                            refundStarted = true;
                            needRefundRetry = true;
                        } else if (bvActionListener != null) {
                            myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR,
                                    Integer.valueOf(1)));
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies while currentAction is ACTION_REFUND, except 0x1A, which decode handles.
     * Replies to the per-step dispense (0x1C) and transfer (0x1E) commands restart the status
     * loops, and status 2 arms needRefundRetry so the step is resent on the next 0xFF/0 poll
     * event.
     */
    private void handleTransferCommand(byte[] packetData, byte cmd, byte status) {
        if (cmd == (byte) 0X1C) {
            enablePolling();
            enableTransferMonitor();
            enableDispenseMonitor();
            if (status == 1) {
                printLog("发送退款指令成功~");
            } else if (status == 2) {
                printLog("发送退款指令失败~");
                needRefundRetry = true;
            }
        } else if (cmd == (byte) 0X1D) {
            parseRefundStatus(packetData);
            if (dispenseMonitorEnabled) {
                myHandler.sendEmptyMessageDelayed(0x1D, POLL_DELAY_MS);
            }
        } else if (cmd == (byte) 0X1E) {
            enablePolling();
            enableTransferMonitor();
            if (status == 1) {
                printLog("发送转移金额指令成功~");
            } else if (status == 2) {
                printLog("发送转移金额指令失败~");
                needRefundRetry = true;
            }
        } else if (cmd == (byte) 0X19) {// 轮询状态
            parseReceiveStatus(packetData);
            if (pollEnabled) {
                myHandler.sendEmptyMessageDelayed(0x19, POLL_DELAY_MS);
            }
        } else if (cmd == (byte) 0X20) {// 转移状态监控
            parseTransferStatus(packetData);
            if (transferMonitorEnabled) {
                myHandler.sendEmptyMessageDelayed(0x20, POLL_DELAY_MS);
            }
        }
    }

    /**
     * 执行下一个步骤
     */
    private void executeNextRefundStep() {
        // A null queue sends nothing. An empty queue means poll events have removed every step, so
        // the needed amount is cleared and MSG_REFUND_FINISH is posted.
        if (refundStepQueue == null) {
            printLog("执行退款步骤为空");
        } else {
            if (refundStepQueue.size() == 0) {// 所有退款步骤已完成
                printLog("执行退款完成，无退款任务");
                resetClientData();
                myHandler.sendEmptyMessage(MSG_REFUND_FINISH);
            } else {
                // Bill types are re-enabled before each step. The head is read here but not
                // removed, so a retry resends the same step.
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
                byte temp = refundStepQueue.get(0);// 从步骤里面取出要执行的步骤
                if (temp == 0X1C) {
                    setDispenseTheNumberOfBills((byte) 1);
                } else if (temp == 0X1E) {
                    setTransferTheNumberOfBills((byte) 1);
                }
            }
        }
    }

    /**
     * 解析接收轮询状态
     *
     * @param packetData
     */
    private void parseReceiveStatus(byte[] packetData) {
        // Byte 0 is a rolling counter, followed by up to six (type, value) pairs. With last 3 and
        // status 5, checkCount is 2, so the pairs at indices 1-2 and 3-4 are read.
        int status = ByteUtils.byteToPositive(packetData[0]);
        int type, value, checkCount;
        if (status == 0) {
            lastReceiveCode = 0;
        } else if (status == 0 || lastReceiveCode != status) {
            // The wrap window is narrower here: last 252 and status 4 give 255 - 252 + 4 = 7,
            // which is capped to 6 below.
            if (lastReceiveCode >= 250 && status <= 5) {
                checkCount = 0xFF - lastReceiveCode + status;
            } else {
                checkCount = status - lastReceiveCode;
            }
            if (checkCount > 6) {
                checkCount = 6;
            }

            printLog("当前处理码：" + status + "  需要处理步骤 " + checkCount);
            lastReceiveCode = status;
            for (int i = 1; i < 1 + checkCount * 2; i = i + 2) {
                // Bytes are sign-extended to int, so a 0xFF type byte arrives as -1 and is matched
                // by the type == -1 branch further down.
                type = packetData[i];
                value = packetData[i + 1];
                // Values 1 to 16 select a bill type; deviceInfo's table is indexed from 0, hence
                // value - 1.
                if (type == 0x00 && (value > 0x00 && value <= 0x10)) {// 开始接受
                    // The action lock is taken while a bill sits in escrow and is released by the
                    // later stacked, recycled or 0xFF events.
                    lockActionStatus();
                    transferToRecycling = false;
                    double money = deviceInfo.getBillTypeItem(value - 1);
                    if (BVPacketUtils.isCanReceiptMoney(deviceInfo.getBillType(), moneyManager.getReceiverMoneyType(), money)) {
                        // During a refund the bill is returned and reported as fail 103 and
                        // rejection type 3. If money is still owed, the refund retries its current
                        // step on the next 0xFF/0 event.
                        if (currentAction == ACTION_REFUND) {
                            printLog("当前为退款状态，不接收纸币");
                            setDecisionOfEscrowAction(false);
                            myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL,
                                    RECEIPT_FAIL_CODE_NO_RECEIVER));
                            if (moneyManager.getCurrentConsumerMoney() > 0) {// 接收过程中接收到退款指令，只退一次
                                needRefundRetry = true;
                            }
                            myHandler.sendMessage(myHandler.obtainMessage(MSG_MONEY_REJECTED, new BR2300RejectionMsg(3, money)));
                        } else if (currentAction == ACTION_DEPOSIT) {
                            // Deposit keeps only bills of the selected type. A full manager
                            // rejects with fail 104, and the MSG_RECEIPT_FAIL handler then
                            // releases the lock.
                            if (moneyManager.isFull()) {
                                setDecisionOfEscrowAction(false);
                                myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL,
                                        RECEIPT_FAIL_CODE_NO_RECYCLING_BILL_FULL));
                            } else {
                                if (value == moneyManager.getCurrentReceiverMoneyType()) {
                                    transferToRecycling = false;
                                    setDecisionOfEscrowAction(true);
                                } else {
                                    setDecisionOfEscrowAction(false);
                                    unlockActionStatus();
                                }
                            }
                        } else {
                            // Outside refund and deposit no escrow decision is made here: the
                            // amount is reported through receivingMoney, and the caller answers
                            // with receiveMoney or rejectionMoney.
                            lastBillValue = money;
                            myHandler.sendMessage(myHandler.obtainMessage(MSG_MONEY_RECEIVING, money));
                        }
                    } else {
                        // A bill that is not receivable is returned and reported as fail 101
                        // with rejection type 1.
                        setDecisionOfEscrowAction(false);
                        myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL,
                                RECEIPT_FAIL_CODE_NUMBER_AMOUNT_IS_LARGE));
                        myHandler.sendMessage(myHandler.obtainMessage(MSG_MONEY_REJECTED, new BR2300RejectionMsg(1, money)));
                    }
                } else if (type == 0x01 && (value > 0x00 && value <= 0x10)) { // 接受成功
                    // In receive mode a type 1 bill is credited to the recycling stack or the
                    // money box and reported, and the lock is released.
                    double money = deviceInfo.getBillTypeItem(value - 1);
                    if (currentAction == ACTION_RECEIVE) {
                        if (transferToRecycling) {
                            pressMoneyOfRecylingModule(value, money);
                        } else {
                            depositToMoneyBox(money);
                        }
                        myHandler.sendMessage(myHandler.obtainMessage(MSG_MONEY_RECEIVED, money));
                        unlockActionStatus();
                    } else if (currentAction == ACTION_DEPOSIT) {
                        if (transferToRecycling) {
                            pressMoneyOfRecylingModule(value, money);
                        }
                    } else if (currentAction == ACTION_REFUND) {
                        if (pendingRefund) {
                            pendingRefund = false;
                            startRefund(moneyManager.getCurrentConsumerMoney());
                        }
                    }
                    printLog("将钱转入钱箱 ：" + money + "，是否调整为转入回收模块:" + transferToRecycling + "    当前客户金额" + moneyManager.getCurrentConsumerMoney() + "   当前回收模块数据：" + moneyManager.getReceivingModuleData());
                } else if (type == 0x02 && (value > 0x00 && value <= 0x10)) { // 纸币进入回收模块
                    // The bill entered the recycling module. It is pushed onto the local stack in
                    // receive and deposit modes and reported only in receive mode; the lock is
                    // released in every mode.
                    double money = deviceInfo.getBillTypeItem(value - 1);
                    if (currentAction == ACTION_RECEIVE) {
                        pressMoneyOfRecylingModule(value, money);
                        myHandler.sendMessage(myHandler.obtainMessage(MSG_MONEY_RECEIVED, money));
                    } else if (currentAction == ACTION_DEPOSIT) {
                        pressMoneyOfRecylingModule(value, money);
                    }
                    unlockActionStatus();
                    printLog("将钱转入回收模块 ：" + money + "    当前客户金额" + moneyManager.getCurrentConsumerMoney()
                            + "   当前回收模块数据：" + moneyManager.getReceivingModuleData());
                } else if (type == 0x03 && (value == 0x00)) { // 从回收模块取出纸币
                    // A bill leaving the recycling module is popped from the local stack and held
                    // in poppedMoney until a 0x04 or 0x05 event says where it went; the lock stays
                    // held meanwhile.
                    poppedMoney = moneyManager.popupMoney();
                    notifyRecyclingDataChanged();
                    lockActionStatus();
                } else if (type == 0x04 && (value == 0x00)) { // 退给客户
                    // Returned to the customer: the popped amount is deducted from customer money.
                    // During a refund the current step is done and removed, so the next
                    // executeNextRefundStep sends the following one.
                    if (poppedMoney != null) {
                        moneyManager.minusConsumerMoney(poppedMoney.money);
                        printLog("将金额返回给客户  " + poppedMoney.money);
                        if (currentAction == ACTION_REFUND) { // 退回给客户，退款一条目已完成
                            if (refundStepQueue != null && refundStepQueue.size() > 0) {
                                refundStepQueue.remove(0);
                            }
                        }
                        poppedMoney = null;
                        notifyRecyclingDataChanged();
                        parseBuffer();
                    } else {
                        printLog("本地栈数据转移出错");
                    }
                    unlockActionStatus();
                } else if (type == 0x05) {// 回收模块回退钱箱
                    // Moved to the money box instead: the amount goes to the box total and
                    // customer money is unchanged. During a refund the step still counts as done.
                    if (poppedMoney != null) {
                        depositToMoneyBox(poppedMoney.money);
                        printLog("从回收模块转入钱箱  " + poppedMoney.money);
                        if (currentAction == ACTION_REFUND) { // 转入钱箱，退款一条目已完成
                            if (refundStepQueue != null && refundStepQueue.size() > 0) {
                                refundStepQueue.remove(0);
                            }
                        }
                        poppedMoney = null;
                    } else {
                        printLog("出现异常，出栈对象为null");
                    }
                    unlockActionStatus();
                } else if (type == -1) {
                    printLog("FF指令 " + value);
                    if (value == 0) {
                        if (currentAction == ACTION_REFUND) {
                            if (needRefundRetry) {
                                printLog("需要再进行退款");
                                needRefundRetry = false;
                                executeNextRefundStep();// 当出现退款错误时，结束当前错误，进行下一个退款
                            }
                        }
                    } else if (value == 5) {
                        unlockActionStatus();
                    } else if (value >= 0x00 && value <= 0x0B) {
                        if (value == 0x02 && currentAction == ACTION_REFUND) {
                            needRefundRetry = true;
                        }
                        unlockActionStatus();
                        myHandler.sendMessage(myHandler.obtainMessage(MSG_EXCEPTION_STATUS, value));
                    } else if (value == (byte) 0xFF) {
                        if (currentAction == ACTION_TRANSFER) {

                        }
                    }
                }
            }
        }
    }

    /**
     * Receive setup chain. A 0x11 reply with status 1 sends the bill-type enable mask, and a
     * successful 0x15 reply starts polling. A failed 0x15 resends the mask with no retry count.
     */
    private void handleReceiveCommand(byte[] packetData, byte cmd, byte status) {
        if (cmd == (byte) 0x11) {
            if (status == 1) {
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
            }
        } else if (cmd == (byte) 0x15) {
            if (status == 1) {// 设置钞票使能成功
                enablePolling();// 开启轮询
            } else {
                // 设置不成功，重新设置钞票使能
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
            }
        } else if (cmd == (byte) 0x19) {// 轮询状态
            parseReceiveStatus(packetData);
            if (pollEnabled) {
                myHandler.sendEmptyMessageDelayed(0x19, POLL_DELAY_MS);
            }
        }
    }

    /**
     * The flag is set before sending so the reply handler schedules the next poll; getPollStatus
     * also drops any poll message already scheduled.
     */
    private void enablePolling() {
        pollEnabled = true;
        getPollStatus();
    }

    /**
     * Init is a chain in which each reply triggers the next query. The order is: reset, poll until
     * the first answer, manufacturer, serial, product, country, firmware, modification date,
     * decimal places, sixteen bill credits, enable parameters, set recycling capacity 30, read
     * capacity, and finally the recycling bill count.
     */
    private void handleInitCommand(byte[] packetData, byte cmd, byte status) {
        try {
            if (cmd == (byte) 0X0A) {// 复位
                if (status == 1) {// 复位成功
                    enablePolling();
                } else if (status == 2) {
                    printLog("调用重置方法失败");
                    setDecisionOfEscrowAction(true);
                    sendResetPacket();// 发送重置指令
                }
            } else if (cmd == (byte) 0X19) {// 轮询（中断）回复了
                // The first poll reply only shows that the device answers; polling stops and the
                // identity queries begin.
                pollRetryCount = 0;
                disablePolling();
                getManufacturerCode();
            } else if (cmd == (byte) 0X0B) {
                // ISO-8859-1 maps every byte to one char, and Java always supports this charset,
                // but the checked exception must still be caught.
                deviceInfo.setManufacturerCode(new String(packetData, "ISO-8859-1"));
                getSerialNumber();
            } else if (cmd == (byte) 0X0C) {
                deviceInfo.setSerialNumber(new String(packetData, "ISO-8859-1"));
                getProductCode();
            } else if (cmd == (byte) 0X0D) {
                deviceInfo.setProductCode(new String(packetData, "ISO-8859-1"));
                getCountryCode();
            } else if (cmd == (byte) 0X0E) {
                deviceInfo.setCountryCode(new String(packetData, "ISO-8859-1"));
                getFirmwareInformation();
            } else if (cmd == (byte) 0X0F) {
                deviceInfo.setFirmwareInformation(new String(packetData, "ISO-8859-1"));
                getModificationDate();
            } else if (cmd == (byte) 0X10) {
                deviceInfo.setModificationDate(new String(packetData, "ISO-8859-1"));
                getDecimalPlaces();
            } else if (cmd == (byte) 0X13) {
                // The decimal count is stored before the credits are queried, because each credit
                // reply is converted with it.
                deviceInfo.setBillDecimal(packetData[0]);
                getBillTypeCredit();
            } else if (cmd == (byte) 0X14) {// 得到金额
                String money = BVPacketUtils.getBillValues(packetData, deviceInfo.getBillDecimal());
                // billTypeQueryCount is the slot of the credit just received. After the sixteenth
                // reply, once the count reaches 16, the chain moves on to the enable parameters.
                deviceInfo.setBillTypeLabelItem(billTypeQueryCount, money);
                deviceInfo.setBillTypeItem(billTypeQueryCount, Double.valueOf(money));
                billTypeQueryCount++;
                Log.d("money", "money " + Arrays.toString(packetData) + "    " + billTypeQueryCount);
                if (billTypeQueryCount >= 16) {
                    getBillTypeEnableParameter();
                }
            } else if (cmd == (byte) 0X16) {
                // The enable-parameter reply sets which bill types the manager accepts.
                moneyManager.setCanReceiptBillType(packetData);
                setRecyclingModuleCapacity((byte) 30);
            } else if (cmd == (byte) 0X21) {// 设置回收模块容量后，获取回收模块容量
                getRecyclingModuleCapacity();
            } else if (cmd == (byte) 0X22) {
                // The capacity read back from the device, not the 30 just written, becomes the
                // manager's maximum.
                moneyManager.setMaxCapacity(packetData[0]);

                getTheNumberOfRecyclingBill();
            } else if (cmd == (byte) 0X1B) {// 回收模块中纸币数量
                // 比较本地存储的回收数据与纸币器上的是否相等， 相等：初始化完成，不等：将回收模块的纸币全部转移
                printLog("对比回收箱金额  " + packetData[0] + "    " + moneyManager.getNumberOfStack());
                // Init succeeds only if the device's bill count equals the local stack count and
                // the manager reports matching amounts. Otherwise the flow switches to
                // ACTION_RESYNC and empties the module; parseTransferStatus then clears the local
                // stack and re-runs init through MSG_INIT_FINISH.
                if (packetData[0] == moneyManager.getNumberOfStack() && moneyManager.isSameRecyleMoney()) {
                    myHandler.sendEmptyMessage(MSG_INIT_SUCCESS);
                } else {
                    printLog("对比回收箱金额  " + (packetData[0] != moneyManager.getNumberOfStack()) + "  " + (moneyManager.isSameRecyleMoney() ? false : true));
                    setCurrentAction(ACTION_RESYNC);
                    enableTransferMonitor();
                    enablePolling();
                    setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
                    sendTransferAllOfBills();
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like enablePolling: the flag is set first so the reply reschedules the next transfer query.
     */
    private void enableTransferMonitor() {
        transferMonitorEnabled = true;
        getTransferMonitorStatus();
    }

    /**
     * Only clears flags. A poll already in flight still has its reply parsed, but no further poll
     * is scheduled, and a queued 0x19 message is skipped by handleMessage.
     */
    private void disablePolling() {
        pollRetryCount = 0;
        pollEnabled = false;
    }

    private void enableDispenseMonitor() {
        dispenseMonitorEnabled = true;
        getDispenseMonitorStatus();
    }

    private void disableDispenseMonitor() {
        dispenseMonitorEnabled = false;
    }

    private void markTransferMonitorOn() {
        transferMonitorEnabled = true;
    }

    private void disableTransferMonitor() {
        transferMonitorEnabled = false;
    }

    /**
     * 增加当前客户金额
     *
     * @param money
     */
    public void addCurrentConsumerMoney(double money) {
        moneyManager.addConsumerMoney(money);
        parseBuffer();
    }

    /**
     * 计算退款金额
     *
     * @param money
     * @return
     */
    @Override
    public double calcRefundAmount(double money) {
        return moneyManager.calcBalanceOfRefund(money);
    }

    @Override
    public void checkConnected() {
        testConnectionOfMachine();
    }

    /**
     * 清空到钱箱
     *
     * @return
     */
    public boolean clearToCashBox() {
        return moneyManager.clearToCashBox();
    }

    /**
     * 对客户金额进行消费处理
     *
     * @param money
     * @return
     */
    public boolean consume(double money) {
        // Deducts without checking the balance and always returns true; isCanConsume is the
        // separate check.
        printLog("进行消费：" + money);
        moneyManager.minusConsumerMoney(money);
        parseBuffer();
        return true;
    }

    /**
     * 根据上一条发送的指令和当前动作解析回复数据
     *
     * @param data
     */
    @Override
    public void decode(byte[] data) {
        // The reply carries a status byte where a command would be, so the command is taken from
        // the packet last sent. With no packet pending, the reply is dropped.
        byte[] packetData = BVPacketUtils.getPacketData(data);
        if (currentSendQueuePacket == null) {// 没有上个指令
            printLog("未找到发送原始发送数据");
        } else {
            byte cmd = BVPacketUtils.getCommand(currentSendQueuePacket.data);// 还是拿上一个发的数据
            byte tempStatus = BVPacketUtils.getCommand(data);// 返回的状态值
            // A successful 0x17 reply triggers getRecyclingBillType whatever the current action,
            // before the action routing below.
            if (cmd == (byte) 0X17 && tempStatus == (byte) 0X01) {
                printLog("设置回收器接收类型成功");
                getRecyclingBillType();
            }
            printLog("当前ACTION  : " + currentAction);

            if (currentAction == ACTION_INIT) {
                handleInitCommand(packetData, cmd, tempStatus);
            } else if (currentAction == ACTION_RECEIVE) {
                handleReceiveCommand(packetData, cmd, tempStatus);
            } else if (currentAction == ACTION_REFUND) {
                // The first 0x1A reply of a refund, while no plan exists, builds the plan from the
                // current customer money; later 0x1A replies are ignored.
                if (cmd == (byte) 0x1A) {
                    if (refundStepQueue == null) {
                        startRefund(moneyManager.getCurrentConsumerMoney());
                    }
                } else {
                    handleTransferCommand(packetData, cmd, tempStatus);
                }
            } else if (currentAction == ACTION_TRANSFER) {
                handleRefundCommand(packetData, cmd, tempStatus);
            } else if (currentAction == ACTION_QUERY_INFO) {
                if (cmd == (byte) 0X0B) {
                    myHandler.sendMessage(myHandler.obtainMessage(MSG_COMMUNICATION_STATUS, true));
                }
            } else if (currentAction == ACTION_DEPOSIT) {
                // Deposit setup chain: 0x11 sends the enable mask, 0x15 reads it back, and the
                // 0x16 reply starts polling.
                if (cmd == (byte) 0X11) {
                    if (tempStatus == 1) {
                        setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
                    }
                } else if (cmd == (byte) 0X15) {
                    if (tempStatus == 1) {
                        getBillTypeEnableParameter();
                    }
                } else if (cmd == (byte) 0X16) {
                    enablePolling();
                } else if (cmd == (byte) 0x19) {
                    parseReceiveStatus(packetData);
                    if (pollEnabled) {
                        myHandler.sendEmptyMessageDelayed(0x19, POLL_DELAY_MS);
                    }
                }
            } else if (currentAction == ACTION_RESYNC) {
                if (cmd == (byte) 0x20) {
                    parseTransferStatus(packetData);
                    if (transferMonitorEnabled) {
                        myHandler.sendEmptyMessageDelayed(0x20, POLL_DELAY_MS);
                    }
                } else if (cmd == (byte) 0x19) {
                    parseReceiveStatus(packetData);
                    if (pollEnabled) {
                        myHandler.sendEmptyMessageDelayed(0x19, POLL_DELAY_MS);
                    }
                }
            }
            // finishMsg is called for every reply that had a pending packet, whatever the action.
            finishMsg("" + (int) cmd);
        }
    }

    /**
     * 执行退款方法
     *
     * @return
     */
    public boolean executeRefundMoney() {
        // Returns false while locked and true if a refund is already running; otherwise it locks
        // and starts one. goIntoIDLEMode releases the lock on finish or error.
        boolean result;
        if (!isCanChangeAction()) {
            printLog("退款失败，状态锁定");
            return false;
        }
        if (currentAction == ACTION_REFUND) {
            printLog("正在执行退款");
            result = true;
        } else {
            lockActionStatus();
            printLog("执行退款");
            result = ignoreLockExeRefundMoney();
        }
        return result;
    }

    public void executeReset() {
        sendResetPacket();
    }

    /**
     * 转移回收模块中的全部纸币
     * @return
     */
    public boolean executeTransferAllOfBills() {
        // Starts the transfer flow by asking for the bill count; handleRefundCommand continues
        // from the reply.
        boolean result = false;
        if (!isCanChangeAction()) {
            result = false;
        } else {
            setCurrentAction(ACTION_TRANSFER);
            lockActionStatus();
            getTheNumberOfRecyclingBill();
            result = true;
        }
        return result;
    }

    /**
     * 获取钱箱的金额
     *
     * @return
     */
    public double getAmountOfMoneyBox() {
        return moneyManager.getAmountOfMoneyBox();
    }

    /**
     * 获取接收模块的金额
     * @return
     */
    public double getAmountOfReceivingModule() {
        return moneyManager.getAmountOfStack();
    }

    /**
     * 获取余额
     * @return
     */
    @Override
    public double getBalance() {
        // Balance and change amount are both the local recycling stack total, separate from the
        // money box total returned by getCashTheAmount.
        return getAmountOfReceivingModule();
    }

    public String[] getBillTypeLabel() {
        return deviceInfo.getBillTypeLabel();
    }

    /**
     * 获取钱箱中现金的总额
     *
     * @return
     */
    @Override
    public double getCashTheAmount() {
        return moneyManager.getAmountOfMoneyBox();
    }

    /**
     * 获取找零的金额
     * @return
     */
    @Override
    public double getChangeTheAmount() {
        return moneyManager.getAmountOfStack();
    }

    public String getCountryCodeLabel() {
        return deviceInfo.getCountryCode();
    }

    public double getCurrentConsumerMoney() {
        return moneyManager.getCurrentConsumerMoney();
    }

    @Override
    public String getDevicesName() {
        return "BR2300";
    }

    @Override
    public String getDispenseMonitorStatus() {
        // Removing pending 0x1D messages before each query keeps at most one dispense loop alive
        // when a query is also started directly.
        myHandler.removeMessages(0x1D);
        return super.getDispenseMonitorStatus();
    }



    public int getMaxCapacityOfReceivingModule() {
        return moneyManager.getMaxCapacity();
    }

    public int getNumberOfReceivingModule() {
        return moneyManager.getNumberOfStack();
    }

    @Override
    public String getPollStatus() {
        // Same as the dispense query: pending 0x19 messages are dropped so enablePolling never
        // starts a second poll loop.
        myHandler.removeMessages(0x19);
        return super.getPollStatus();
    }

    @Override
    public String getTransferMonitorStatus() {
        myHandler.removeMessages(0x20);
        return super.getTransferMonitorStatus();
    }

    /**
     * 全部禁用或重置纸币和回收操作
     */
    public void goIntoIDLEMode() {
        // 进入空闲状态，禁止操作
        printLog("停止收取纸币");
        // Stops all three status loops and sends an all-zero enable mask to stop taking bills,
        // then unlocks. Refund, transfer and resync completion all pass through here.
        disablePolling();
        disableDispenseMonitor();
        disableTransferMonitor();
        setBillTypeEnableParameter(new byte[]{0x00, 0x00});
        setCurrentAction(ACTION_IDLE);
        unlockActionStatus();
    }

    /**
     * 处理所有的回调， 由UI线程发送消息， 然后统一进行处理回调
     *
     * @param msg
     * @return
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Success unlocks and goes idle without sending the disable mask that goIntoIDLEMode
        // sends.
        if (msg.what == MSG_INIT_SUCCESS) {
            unlockActionStatus();
            setCurrentAction(ACTION_IDLE);
            if (bvInfoListener != null) {
                bvInfoListener.initFinish();
            }
            if (bvInfoListener != null) {
                bvInfoListener.isCanCommunication(true);
            }
            if (devicesInitListener != null) {
                devicesInitListener.initSuccess(this);
                devicesInitListener.initFinish(this);
            }
        } else if (msg.what == MSG_COMMUNICATION_STATUS) {
            if (bvInfoListener != null) {
                bvInfoListener.isCanCommunication((Boolean) msg.obj);
            }
            if (devicesInitListener != null) {
                if ((Boolean) msg.obj) {
                    devicesInitListener.initSuccess(this);
                    devicesInitListener.initFinish(this);
                } else {
                    devicesInitListener.initFail(this);
                }
            }
        } else if (msg.what == 0x19) {
            if (pollEnabled) {
                getPollStatus();
            }
        } else if (msg.what == 0x1D) {
            if (dispenseMonitorEnabled) {
                getDispenseMonitorStatus();
            }
        } else if (msg.what == 0x20) {
            if (transferMonitorEnabled) {
                getTransferMonitorStatus();
            }
        } else if (msg.what == MSG_REFUND_FINISH) {
            goIntoIDLEMode();
            if (bvActionListener != null) {
                bvActionListener.refundFinish();
            }
            if (refundListener != null) {
                // The refunded amount is the start amount minus what is still owed, cast to int:
                // start 50 with 10 left reports 40.
                refundListener.refundSuccess(this, (int) (refundStartAmount - moneyManager.getCurrentConsumerMoney()));
            }
        } else if (msg.what == MSG_REFUND_ERROR) {
            goIntoIDLEMode();
            if (bvActionListener != null) {
                bvActionListener.refundError((Integer) msg.obj);
            }
            if (refundListener != null) {
                refundListener.refundError(this, (Integer) msg.obj, refundStartAmount, (refundStartAmount - moneyManager.getCurrentConsumerMoney()));
            }
        } else if (msg.what == MSG_RECEIPT_FINISH) {
            if (bvActionListener != null) {
                Log.d("TAG", "发送接收完成消息  receiptFinish");
                bvActionListener.receiptFinish();
            }
        } else if (msg.what == MSG_INIT_FAIL) {
            unlockActionStatus();
            printLog("回调初始化失败方法");
            if (bvInfoListener != null) {
                bvInfoListener.initError();
            }
            if (bvInfoListener != null) {
                bvInfoListener.isCanCommunication(false);
            }
            if (devicesInitListener != null) {
                devicesInitListener.initFail(this);
            }
        } else if (msg.what == MSG_CONSUMER_MONEY_CHANGED) {
            if (bvChangeOfConsumerMoneyListener != null) {
                bvChangeOfConsumerMoneyListener.changeMoneyOfConsumer(moneyManager.getCurrentConsumerMoney());
            }
        } else if (msg.what == MSG_RECEIPT_FAIL) {
            // During a refund the lock stays held so the refund can complete.
            if (currentAction != ACTION_REFUND) {
                unlockActionStatus();
            }
            if (bvActionListener != null) {
                bvActionListener.receiptFail((Integer) msg.obj);
            }
        } else if (msg.what == MSG_IGNORED) {

        } else if (msg.what == MSG_GO_IDLE) {
            goIntoIDLEMode();
        } else if (msg.what == MSG_INIT_FINISH) {
            // After a resync the device is initialised again from scratch through
            // testConnectionOfMachine, which works because goIntoIDLEMode has just unlocked.
            goIntoIDLEMode();
            if (bvInfoListener != null) {
                bvInfoListener.initFinish();
            }
            testConnectionOfMachine();
        } else if (msg.what == MSG_REFUND_FAILED) {
            unlockActionStatus();
            if (bvActionListener != null) {
                bvActionListener.refundError(0);
            }
        } else if (msg.what == MSG_COMMUNICATION_STATUS) {
            if (bvInfoListener != null) {
                bvInfoListener.isCanCommunication((Boolean) msg.obj);
            }
        } else if (msg.what == MSG_EXCEPTION_STATUS) {
            if (bvActionListener != null) {
                bvActionListener.exceptionStatusListener((Integer) msg.obj);
            }
        } else if (msg.what == MSG_TRANSFER_FINISH) {
            goIntoIDLEMode();
            if (bvActionListener != null) {
                bvActionListener.transferFinish();
            }
        } else if (msg.what == MSG_TRANSFER_ERROR) {
            goIntoIDLEMode();
            if (bvActionListener != null) {
                bvActionListener.transferError((Integer) msg.obj);
            }
        } else if (msg.what == MSG_RECYCLING_DATA_CHANGED) {
            if (bvChangeOfRecyclingModuleListener != null) {
                bvChangeOfRecyclingModuleListener.dataChange(
                        moneyManager.getAmountOfStack(), moneyManager.getNumberOfStack());
            }
        } else if (msg.what == MSG_EXECUTE_REFUND_STEP) {
            executeNextRefundStep();
        } else if (msg.what == MSG_MONEY_RECEIVED) {
            if (receiveListener != null) {
                // Amounts travel as boxed numbers in msg.obj and are parsed back from their string
                // form.
                receiveListener.receivedMoneySuccess(this, CashDevicesManager.CURRENCY_TYPE_BILL, Double.valueOf("" + msg.obj));
            }
        } else if (msg.what == MSG_MONEY_RECEIVING) {
            if (receiveListener != null) {
                receiveListener.receivingMoney(this, Double.valueOf("" + msg.obj));
            }
        } else if (msg.what == MSG_MONEY_REJECTED) {
            if (receiveListener != null) {
                BR2300RejectionMsg rejectionMsg = (BR2300RejectionMsg) msg.obj;
                receiveListener.rejectionMoney(this, rejectionMsg.type, rejectionMsg.money);
            }
        }
        return true;
    }

    /**
     * 忽略锁定状态执行退款操作
     * @return
     */
    public boolean ignoreLockExeRefundMoney() {
        // Skips the lock check. A zero balance finishes at once; otherwise the refund state is
        // reset and a rejecting escrow decision is sent. decode builds the plan when a 0x1A reply
        // arrives while refundStepQueue is null.
        printLog("调用无视锁退款操作");

        if (currentAction == ACTION_REFUND) {
            printLog("正在执行退款");
        } else {
            setCurrentAction(ACTION_REFUND);
            if (moneyManager.getCurrentConsumerMoney() == 0) {// 钱数为0， 不进行后面的退款步骤
                myHandler.sendEmptyMessage(MSG_REFUND_FINISH);
            } else {
                refundStarted = false;
                refundStepQueue = null;
                setDecisionOfEscrowAction(false);
            }
        }
        return true;
    }

    /**
     * 初始化纸币器
     */
    public void initBillValidator() {
        // Resets the poll retry count and locks before sending the reset; MSG_INIT_SUCCESS,
        // MSG_INIT_FAIL or goIntoIDLEMode releases the lock.
        if (setCurrentAction(ACTION_INIT)) {
            pollRetryCount = 0;
            lockActionStatus();
            sendResetPacket();// 发送复位指令
        }
    }

    @Override
    public void initDevice() {
        // setInitParse must be called first, since init uses the stored path and baud rate.
        init(serialportPath, baudrate);
        initBillValidator();
    }

    protected boolean isCanChangeAction() {
        return !lockStatus;
    }

    /**
     * 是否可以消费
     * @param money
     * @return
     */
    public boolean isCanConsume(double money) {
        // With customer money 20, any amount up to 20 passes. With 0, even an amount of 0 fails.
        return (money <= moneyManager.getCurrentConsumerMoney())
                && (moneyManager.getCurrentConsumerMoney() > 0);
    }

    /**
     * 是否初始化完成
     * @return
     */
    @Override
    public boolean isInitDevices() {
        return isInitFinish();
    }

    public boolean isLockActionStatus() {
        return lockStatus;
    }

    public boolean isOpenEasyInto() {
        return moneyManager.isOpenEasyInto();
    }

    public boolean isSaveOnlyReceiverMoneyType() {
        return moneyManager.isSaveOnlyReceiverMoneyType();
    }

    protected void lockActionStatus() {
        printLog("加锁");
        lockStatus = true;
    }

    /**
     * 开启存钱模式
     * @return
     */
    public boolean openDepositMoney() {
        // Returns false while locked; otherwise it sends the recycling bill type, and decode's
        // deposit chain continues from the replies.
        boolean result = true;
        if (!isCanChangeAction()) {
            result = false;
        } else {
            setCurrentAction(ACTION_DEPOSIT);
            lockActionStatus();
            sendRecyclingBillType((byte) (moneyManager.getCurrentReceiverMoneyType()));
            setEscrowParameter(true);
        }
        return result;
    }

    protected void pressMoneyOfRecylingModule(int type, double money) {
        moneyManager.pressMoney(type, money);
        notifyRecyclingDataChanged();
    }


    @Override
    public void receiveMoney() {
        // Answers a receivingMoney report by accepting the escrowed bill; the lock is released
        // when the stacked or recycled event follows.
        setDecisionOfEscrowAction(true);
    }


    /**
     * 请求超时处理
     *
     * @param data
     */
    @Override
    public void receiverTimeout(BasePacket data) {
        // Clears the pending packet, so decode drops any late reply, then recovers according to
        // the action and the command that timed out.
        printLog("超时请求  " + data + "   " + ByteUtils.byteArrayToHexStrLabel(data.data) + "    currentAction " + currentAction);
        currentSendQueuePacketSeq = null;
        currentSendQueuePacket = null;
        byte cmd = BVPacketUtils.getCommand(data.data);
        if (currentAction == ACTION_INIT) {
            if (cmd == (byte) 0X19) { // 轮询超时
                if (pollEnabled) {
                    pollRetryCount++;
                    if (pollRetryLimit <= pollRetryCount) {
                        myHandler.sendEmptyMessage(MSG_INIT_FAIL);
                    } else {
                        myHandler.sendEmptyMessageDelayed(0x19, POLL_DELAY_MS);
                    }
                } else {
                    // Polling was off, so the poll was a single check after a reset timeout, and
                    // init fails at once.
                    myHandler.sendEmptyMessage(MSG_INIT_FAIL);
                }
            } else if (cmd == 0x0A) {
                // 复位无响应，查询一下轮询状态
                getPollStatus();// 查询一下
            } else {
                goIntoIDLEMode();
                myHandler.sendEmptyMessage(MSG_INIT_FAIL);
            }
        } else if (currentAction == ACTION_QUERY_INFO) {
            if (cmd == (byte) 0X0B) {
                myHandler.sendMessage(myHandler.obtainMessage(MSG_COMMUNICATION_STATUS, false));
            }
        } else if (cmd == (byte) 0X1D) {// 出钞状态监控
            if (dispenseMonitorEnabled) {
                getDispenseMonitorStatus();
            }
        } else if (cmd == (byte) 0X20) {
            if (transferMonitorEnabled) {
                myHandler.sendEmptyMessageDelayed(0x20, POLL_DELAY_MS);
            }
        } else {
            if (pollEnabled) {// 其他的如果超时，待会再来处理
                myHandler.sendEmptyMessageDelayed(0x19, POLL_DELAY_MS);
            }
        }
    }

    /**
     * 执行加了锁的退款操作
     * @param money
     */
    @Override
    public void refundMoney(double money) {
        // Replaces customer money with the requested amount. refundStartAmount is truncated, so
        // 12.5 becomes 12, and later refund reports are computed from it.
        refundStartAmount = (int) money;
        moneyManager.clearConsumerMoney();
        moneyManager.addConsumerMoney(money);
        executeRefundMoney();
    }

    @Override
    public void rejectionMoney(int type, double money) {
        // Returns the escrowed bill and reports it to receiveListener with the caller's rejection
        // type.
        setDecisionOfEscrowAction(false);

        myHandler.sendMessage(myHandler.obtainMessage(
                MSG_MONEY_REJECTED, new BR2300RejectionMsg(type, money)));
    }

    /**
     * 释放当前的所有数据操作
     */
    @Override
    public void release() {
        // Flags are cleared and every queued message is removed before super.release, so no
        // scheduled query runs afterwards.
        disablePolling();
        disableDispenseMonitor();
        disableTransferMonitor();
        myHandler.removeCallbacksAndMessages(null);
        super.release();

        if (moneyManager != null) {
            moneyManager.release();
        }
        if (bvActionListener != null) {
            bvActionListener = null;
        }
        if (bvInfoListener != null) {
            bvInfoListener = null;
        }
        if (bvChangeOfRecyclingModuleListener != null) {
            bvChangeOfRecyclingModuleListener = null;
        }
        if (bvChangeOfConsumerMoneyListener != null) {
            bvChangeOfConsumerMoneyListener = null;
        }
    }

    @Override
    public void releaseDevice() {
        release();
    }

    public void resetClientData() {
        printLog("清空用户数据");
        // Clears only the needed amount; customer money is untouched.
        moneyManager.setNeedReceiverMoney(0);
    }

    public void setBvActionListener(BVActionListener bvActionListener) {
        this.bvActionListener = bvActionListener;
    }

    public void setBvChangeOfConsumerMoneyListener(BVChangeOfConsumerMoneyListener bvChangeOfConsumerMoneyListener) {
        this.bvChangeOfConsumerMoneyListener = bvChangeOfConsumerMoneyListener;
    }

    public void setBvChangeOfRecyclingModuleListener(BVChangeOfRecyclingModuleListener bvChangeOfRecyclingModuleListener) {
        this.bvChangeOfRecyclingModuleListener = bvChangeOfRecyclingModuleListener;
    }

    public void setBvInfoListener(BVInfoListener bvInfoListener) {
        this.bvInfoListener = bvInfoListener;
    }

    protected boolean setCurrentAction(int action) {
        currentAction = action;
        return true;
    }

    public boolean setCurrentReceiverMoneyType(int type) {
        return moneyManager.setCurrentReceiverMoneyType(type);
    }

    @Override
    public void setDevicesInitListener(DevicesInitListener devicesInitListener) {
        this.devicesInitListener = devicesInitListener;
    }

    @Override
    public void setInitParse(String serialportPath, int baudrate) {
        this.serialportPath = serialportPath;
        this.baudrate = baudrate;
    }

    /**
     * 开启快速放钱方式
     * @param openEasyInto
     * @return
     */
    public boolean setOpenEasyInto(boolean openEasyInto) {
        return moneyManager.setOpenEasyInto(openEasyInto);
    }

    @Override
    public void setReceiveEvenListener(ReceiveEvenListener receiveListener) {
        this.receiveListener = receiveListener;
    }

    /**
     * 将会设置当前接收状态
     */
    public boolean setReceiverMoney(double money) {
        // Unlike startReceive, this also sets the required amount and may post MSG_RECEIPT_FINISH
        // at once if customer money already covers it. The lock is not checked.
        setCurrentAction(ACTION_RECEIVE);
        moneyManager.setNeedReceiverMoney(money);
        setEscrowParameter(true);
        sendRecyclingBillType(((byte) moneyManager.getCurrentReceiverMoneyType()));
        updateReceiverMoney(money);
        return true;
    }

    /**
     * 设置最高最低限额
     * @param minType
     * @param maxType
     */
    public void setReceiverMoneyType(byte minType, byte maxType) {
        moneyManager.setReceiverMoneyType(minType, maxType);
    }

    @Override
    public void setRefundEvenListener(RefundEvenListener refundListener) {
        this.refundListener = refundListener;
    }

    public boolean setSaveOnlyReceiverMoneyType(boolean saveOnlyReceiverMoneyType) {
        return moneyManager.setSaveOnlyReceiverMoneyType(saveOnlyReceiverMoneyType);
    }

    /**
     * 开始接收
     */
    @Override
    public void startReceive() {
        setCurrentAction(ACTION_RECEIVE);
        setEscrowParameter(true);
        sendRecyclingBillType((byte) moneyManager.getCurrentReceiverMoneyType());
    }

    @Override
    public void stopReceive() {
        goIntoIDLEMode();
    }

    public void stopReceiveBill() {
        setBillTypeEnableParameter(new byte[]{0x00, 0x00});
    }

    /**
     * 测试设备是否正常或是否连接
     *
     * @return
     */

    public boolean testConnectionOfMachine() {
        boolean result = false;
        if (!isCanChangeAction()) {
            result = false;
        } else {
            initBillValidator();
            result = true;
        }
        return result;
    }

    public void unlockActionStatus() {
        printLog("解锁");
        lockStatus = false;
    }

    /**
     * 接收纸币的调用的方式
     * @param money
     * @return
     */
    public boolean updateReceiverMoney(double money) {
        // Non-positive amounts become 0, so with 0 customer money the finish message is posted
        // immediately, since 0 >= 0.
        if (money <= 0) {
            moneyManager.setNeedReceiverMoney(0);
        } else {
            moneyManager.setNeedReceiverMoney(money);
        }
        if (moneyManager.getCurrentConsumerMoney() >= moneyManager.getNeedReceiverMoney()) {
            myHandler.sendEmptyMessage(MSG_RECEIPT_FINISH);
        }
        return true;
    }

    private boolean pendingRefund = false;

    private double refundStartAmount;// 需要退回的钱

    /**
     * Set by setInitParse and read by initDevice.
     */
    protected int baudrate;
    protected String serialportPath;

    private int unusedLimit = 5;

    /**
     * Amount of the last bill offered in escrow outside refund and deposit.
     */
    private double lastBillValue;

    /**
     * Payload of MSG_MONEY_REJECTED. type is 1 for a bill failing the receivable check, 3 during a
     * refund, or whatever rejectionMoney was given.
     */
    public class BR2300RejectionMsg {
        public int type;
        public double money;

        public BR2300RejectionMsg(int type, double money) {
            this.type = type;
            this.money = money;
        }
    }

    /**
     * Init results. isCanCommunication(false) follows initError, and isCanCommunication(true)
     * follows initFinish on success.
     */
    public interface BVInfoListener {
        void initError();

        void initFinish();

        void isCanCommunication(boolean canCommunication);
    }

    /**
     * dataChange receives the local recycling stack total and its bill count.
     */
    public interface BVChangeOfRecyclingModuleListener {
        void dataChange(double amount, int number);
    }

    public interface BVChangeOfConsumerMoneyListener {
        void changeMoneyOfConsumer(double money);
    }

    /**
     * exceptionStatusListener receives poll 0xFF values 1-4 and 6-11; refundError codes posted
     * here include 1 and 5001.
     */
    public interface BVActionListener {
        void exceptionStatusListener(int status);

        void receiptFail(int code);

        void receiptFinish();

        void refundError(int code);

        void refundFinish();

        void transferError(int code);

        void transferFinish();
    }
}
