/*
 * Drives a bill validator with a recycling module over a command-and-reply serial protocol. It
 * turns the device's replies into balance changes, escrow accept/reject decisions, refunds and
 * bill transfers. Each reply enters through decode, which takes the command from the packet last
 * sent and the status from the reply, then hands both to the handler for the current action.
 * Polling of commands 25, 29 and 32 continues through delayed Handler messages whose what equals
 * the command code, queued again after each answer while the matching active flag is set. Balances
 * and recycler contents live in BVMoneyManager, and every listener callback is made from
 * handleMessage on the main looper.
 */
package com.solrovik.pmod.itcbillvalidator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.solrovik.pmod.itcbillvalidator.entity.BVInfo;
import com.solrovik.pmod.itcbillvalidator.entity.BVRecyclingBillItem;
import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements Handler.Callback, so its own handleMessage receives both the internal MSG_*
 * notifications and the re-poll ticks posted to myHandler.
 */
public class BillValidatorHandler extends BaseBillValidator implements Handler.Callback {

    /**
     * 驱动执行状态
     */
    int actionTestConnection = 1000;// 测试连接
    /**
     * These codes are the only values stored in currentAction. decode, receiverTimeout and
     * handleBillEvents all branch on them, so an action with no branch in decode gets no routing
     * for its replies beyond the command-23 check.
     */
    int actionIdle = 1001;//空闲
    int actionInit = 1002;//初始化
    int actionRepairStack = 1003;//修复本地钞箱
    int actionReceiveMoney = 1004;//接收钞票
    int actionRefund = 1006;//退款ACTION
    int actionTransferAllOfBills = 1007;//退所有回收站
    int actionSpare = 1008;// 保留动作

    /**
     * 开始存钱
     */
    int actionDeposit = 1009;


   /**
    * Starts at 0, which matches none of the action codes, so no reply reaches a handler until
    * setCurrentAction has run.
    */
   private int currentAction;// 当前执行语句
    /**
     * Set by lockActionStatus and cleared by unlockActionStatus. executeRefundMoney,
     * executeTransferAllOfBills, openDepositMoney and testConnectionOfMachine refuse to start
     * while it is set. setReceiverMoney and initBillValidator do not check it.
     */
    protected volatile boolean lockStatus = false;//状态锁



    /**
     * 轮询间隔
     */

    private static final int POLL_DELAY_MS = 120;

    /**
     * HANDLER 处理句柄
     */
    private static final int MSG_INIT_FINISH = 20001;// 初始化完成
    /**
     * These what codes share one Handler with the re-poll ticks, which use the raw command numbers
     * 25, 29 and 32, so a new code must not take any of those three values.
     */
    private static final int MSG_INIT_ERROR = 20002;// 初始化失败
    private static final int MSG_IDLE_INIT_FINISH = 20003;// 复位完成
    private static final int MSG_RESERVED_30001 = 30001;// 保留
    private static final int MSG_GO_IDLE = 30002;// 进入空闲
    private static final int MSG_REFUND_ERROR_NOW = 30003;// 退款接口问题
    private static final int MSG_COMMUNICATION_STATUS = 30004;// 通讯状态回调
    private static final int MSG_EXCEPTION_STATUS = 30005;// 异常状态回调
    private static final int MSG_TRANSFER_FINISH = 30006;// 转移结束
    private static final int MSG_TRANSFER_ERROR = 30007;// 转移出错
    private static final int MSG_RUN_REFUND = 30008;// 执行退款命令
    /**
     * The codes from 2000 upward carry action results to bvActionListener and bvChangeOf*
     * listeners; MSG_RECEIPT_FAIL and MSG_REFUND_ERROR carry an Integer code in msg.obj.
     */
    private static final int MSG_RECEIPT_FINISH = 2000;// 接收完成
    private static final int MSG_RECEIPT_FAIL = 2001;// 接收失败
    private static final int MSG_REFUND_ERROR = 2002;// 退款错误
    private static final int MSG_REFUND_FINISH = 2003;// 退款完成
    private static final int MSG_CONSUMER_MONEY_CHANGE = 2004;// 当前用户余额发生变化
    private static final int MSG_RECYCLING_CHANGE = 2005; // 回收模块金额发生变化

    /**
     * HANDLER 句柄
     */
    protected Handler myHandler = new Handler(Looper.getMainLooper(), this);


    /**
     * Counted only in receiverTimeout while initializing, for poll timeouts. It is reset by
     * stopPolling and when the first poll reply arrives during init.
     */
    private int pollRetryCount;// Poll接口连续重试的次数
    /**
     * With POLL_DELAY_MS at 120, the 20th consecutive init poll timeout ends initialization with
     * MSG_INIT_ERROR; earlier timeouts queue another poll after 120 ms.
     */
    private int maxPollRetries = 20;// POLL重试次数

    /**
     * POLL命令控制标识
     */
    private boolean pollActive;

    /**
     * TRANSFER控制
     */
    private boolean transferMonitorActive;

    /**
     * DISPENSE控制
     */
    private boolean dispenseMonitorActive;

    /**
     * Each holds the rolling counter from byte 0 of the last reply to poll (25), dispense status
     * (29) or transfer status (32). The difference from the new counter gives the number of new
     * event slots to read.
     */
    private int lastPollCode;// POLL 接口-- 上一次计数码
    private int lastRefundCode;//REFUND 接口-- 上一次计数码
    private int lastTransferCode;//TRANSFER 接口-- 上一次计数码

    /**
     * 退款重试
     */
    private ArrayList<Byte> refundSteps;
    /**
     * Set when the device refuses or fails a refund step. It is consumed only by an FF 00 idle
     * event in handleBillEvents during a refund, which resends the current step.
     */
    private boolean refundRetry;

    /**
     * 是否转存到回收模块
     */
    private boolean toRecyclingModule;

    /**
     * Holds the bill popped off the recycler stack by a 03 event until the next 04 event (returned
     * to customer) or 05 event (moved to cash box) books it.
     */
    private BVRecyclingBillItem pendingMoneyItem;


    /**
     * Set through the public setters and nulled in release. Every call to them is null-checked
     * inside handleMessage.
     */
    protected BVActionListener bvActionListener;// 动作回调接口
    protected BVInfoListener bvInfoListener;// 信息回调接口
    protected BVChangeOfRecyclingModuleListener bvChangeOfRecyclingModuleListener;// 回收模块回调接口
    protected BVChangeOfConsumerMoneyListener bvChangeOfConsumerMoneyListener;// 客户余额变化回调接口


    /**
     * 异常信息
     * 101 接收金额大于设置的接收金额
     * 102 不能退款的金额，所以不进行接收
     * 103 退款状态，不接收
     * 104 回收站已满，不能接收
     */
    public static final int RECEIPT_FAIL_CODE_NUMBER_AMOUNT_IS_LARGE = 101;
    /**
     * Sent as msg.obj with MSG_RECEIPT_FAIL and passed unchanged to BVActionListener.receiptFail.
     */
    public static final int RECEIPT_FAIL_CODE_UNABLE_CHANGE = 102;
    public static final int RECEIPT_FAIL_CODE_NO_RECEIVER = 103;
    public static final int RECEIPT_FAIL_CODE_NO_RECYCLING_BILL_FULL = 104;

    /**
     * 退款状态下钞票入钱箱后，重新开始退款
     */
    private boolean refundPending = false;
    private int pendingCount;

    private int reserveCount = 5;

    /**
     * 当前退款状态执行状态
     */
    private boolean refundRequested;

    /**
     * Holds the consumer balance, the amount still to receive, the recycler stack and the cash box
     * total; this class reads and changes them only through it.
     */
    private BVMoneyManager moneyManager;


    /**
     * 纸币器信息
     */
    private BVInfo billInfo;




    /**
     * 初始化自定义DRIVER
     *
     * @param context
     */
    public BillValidatorHandler(Context context) {
        super(context);
        // Each handler owns its own manager, and release calls moneyManager.release.
        moneyManager = new BVMoneyManager(context);
        billInfo = new BVInfo();
    }

    /**
     * 通知客户金额变化
     */
    private void parseBuffer() {
        // Posting rather than calling the listener directly makes the callback run on the main
        // looper, and handleMessage reads the balance at dispatch time, so several quick changes
        // report the latest value.
        myHandler.sendEmptyMessage(MSG_CONSUMER_MONEY_CHANGE);
    }

    /**
     * 添加钱箱
     *
     * @param money
     */
    private void moveToMoneyBox(double money) {
        // Books the amount into the cash box, then posts MSG_RECYCLING_CHANGE so the recycler
        // listener refreshes as well.
        printLog("将" + money + "转入钱箱");

        moneyManager.addNumberToMoneyBox(money);
        notifyRecyclingChanged();

    }

    /**
     * Decides one escrowed bill while receiving money. The lock taken at the 00 escrow event is
     * released here on every reject path. On accept paths it stays set until a later store event
     * in handleBillEvents clears it.
     */
    private void decideEscrow(int billCode, double billValue) {

        // Once the needed amount has been reached, every further bill is rejected, whatever its
        // value.
        if (moneyManager.isReceiveMoneyComplete()) {
            // 已足够金额
            printLog("接收金额已足够-->拒收金额。\n当前需接收金额：" + moneyManager.getNeedReceiverMoney() + "，客户金额：" + moneyManager.getCurrentConsumerMoney() + ",当前接收锕  " + billValue);
            setDecisionOfEscrowAction(false);
            unlockActionStatus();
        } else {

            // A full recycler still accepts a bill when the whole prospective balance can be
            // refunded. toRecyclingModule stays false on this path, so the later 01 store event
            // books the bill into the cash box.
            if (moneyManager.isFull()) {

                if (moneyManager.isCanRefuntMoney(moneyManager.createAddTestConsumerMoney(billValue))) {
                    // 能够退款
                    printLog("回收箱已满，能够退款-->接收金额");
                    setDecisionOfEscrowAction(true);
                } else {
                    printLog("回收箱已满，不能够退款-->拒收金额");
                    setDecisionOfEscrowAction(false);
                    unlockActionStatus();

                    myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_UNABLE_CHANGE));
                }

            } else {

                // Example: needed 10 and a prospective balance of 11 from
                // createAddTestConsumerMoney. The bill completes the sale, so the overpayment 11 -
                // 10 = 1 must pass isCanRefuntMoney or the bill is rejected with code 102.
                if (moneyManager.getNeedReceiverMoney() <= moneyManager.createAddTestConsumerMoney(billValue)) {
                    // 已到达需要接收的金额

                    if (moneyManager.isCanRefuntMoney(moneyManager.createAddTestConsumerMoney(billValue) - moneyManager.getNeedReceiverMoney())) {

                        printLog("已达到接收金额，能够退款-->接受金额，标识金额进入回收箱\n当前需接收金额：" + moneyManager.getNeedReceiverMoney() + "，客户金额：" + moneyManager.getCurrentConsumerMoney() + ",当前接收锕  " + billValue);

                        // Sends the bill code for the recycler before accepting. toRecyclingModule
                        // then makes the later 01 store event book the bill into the recycler
                        // stack instead of the cash box.
                        sendRecyclingBillType((byte) billCode);

                        toRecyclingModule = true;
                        setDecisionOfEscrowAction(true);

                    } else {
                        // 不能退款--》拒收
                        printLog("已达到接收金额，不能够退款-->拒收金额。\n当前需接收金额：" + moneyManager.getNeedReceiverMoney() + "，客户金额：" + moneyManager.getCurrentConsumerMoney() + ",当前接收锕  " + billValue);

                        setDecisionOfEscrowAction(false);
                        unlockActionStatus();

                        myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_UNABLE_CHANGE));

                    }

                } else {
                    // 未到金额   -->  接收进入回收箱
                    printLog("未到足够金额-->接收金额,标识金额进入回收箱\n当前需接收金额：" + moneyManager.getNeedReceiverMoney() + "，客户金额：" + moneyManager.getCurrentConsumerMoney() + ",当前接收锕  " + billValue);

                    // No change check is needed here because the balance stays below the needed
                    // amount after this bill.
                    sendRecyclingBillType((byte) billCode);
                    toRecyclingModule = true;

                    setDecisionOfEscrowAction(true);

                }

            }
        }

    }

    /**
     * 退款后返回执行状态
     *
     * @param data
     */
    private void handleRefundStatus(byte[] data) {

        // Parses a dispense-status reply (command 29): byte 0 is a rolling counter and bytes 1 to
        // 6 hold step states. A counter of 0 resets the baseline, and a repeated counter is
        // ignored.
        int currentCode = ByteUtils.byteToPositive(data[0]);
        int needRunCount = 0;
        if (currentCode == 0) {
            lastRefundCode = 0;
        } else if (currentCode != 0 && lastRefundCode == currentCode) {
            // 不进行计算
        } else {

            // Wrap example: last 253 and current 2 give 255 - 253 + 2 = 4 new states. The count
            // skips 0, which the reset branch above handles.
            if (lastRefundCode >= 250 && currentCode <= 10) {
                // 超过最大值重复
                needRunCount = 255 - lastRefundCode + currentCode;
            } else {
                // If the counter goes backwards outside the wrap window, the difference is
                // negative and the loop reads nothing, but the baseline still moves to the new
                // counter.
                needRunCount = currentCode - lastRefundCode;
            }

            printLog("解析退款步骤，当前处理码：" + currentCode + "  需要处理步骤 " + needRunCount);

            // The reply holds six state bytes, so the loop never reads past data[6].
            if (needRunCount > 6) {
                // 每次最多需要处理6步
                needRunCount = 6;
            }
            // 记录本次更新
            lastRefundCode = currentCode;
            // States sit one byte each after the counter, so state i is data[i + 1].
            for (int i = 0; i < needRunCount; i++) {
                byte state = data[i + 1];
                // States 0x00 and 0x11 are skipped; only 0x22 and 0x33 change anything.
                if (state == 0 || state == 0x11) {
                    // 00H	无变化
                    // 11H  不理会
                } else if (state == 0x22) {
                    // 0x22  分发结束，继续执行下一步退款

                    stopDispenseMonitor();

                    // 0x22 stops dispense monitoring and runs the next step 400 ms later through
                    // MSG_RUN_REFUND. The finished step itself is removed from refundSteps by the
                    // 04 or 05 poll event, not here.
                    myHandler.sendEmptyMessageDelayed(MSG_RUN_REFUND, 400L);
                } else if (state == 0x33) {

                    // 0x33  不能退款
                    if (!refundRequested) {
                        // 第一次出现，标记重试退款
                        refundRequested = true;
                        // On the first 0x33, the step is retried at the next idle event. On the
                        // second, MSG_REFUND_ERROR with code 1 sends the driver idle.
                        // ignoreLockExeRefundMoney resets refundRequested for each new refund.
                        refundRetry = true;
                    } else {
                        // 再次出现，通知用户退款不正常
                        myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR, 1));
                    }

                }

            }

        }


    }

    /**
     * 解析transfer
     *
     * @param data
     * @param cmd
     * @param status
     */
    private void handleTransferCommand(byte[] data, byte cmd, byte status) {

        // Reply flow while transferring all bills. Command 27 brings the recycler count: 0
        // finishes at once, anything else sends transfer-all. Command 31 is that transfer's reply,
        // and 25 and 32 are the poll and transfer-status loops.
        if (cmd == 27) {
            if (data[0] == 0) {
                // 空数据
                myHandler.sendEmptyMessage(MSG_TRANSFER_FINISH);
            } else {
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
                sendTransferAllOfBills();
            }

        } else if (cmd == 31) {
            // Only status 1 starts polling and the transfer monitor; any other status starts
            // neither.
            if (status == 1) {
                startPolling();
                startTransferMonitor();
            }

        } else if (cmd == 25) {

            handleBillEvents(data);

            // The next poll is queued from the reply, so polling runs at POLL_DELAY_MS after each
            // answer and stops once stopPolling clears pollActive.
            if (pollActive) {
                myHandler.sendEmptyMessageDelayed(25, POLL_DELAY_MS);
            }

        } else if (cmd == 32) {

            handleTransferStatus(data);

            if (transferMonitorActive) {
                myHandler.sendEmptyMessageDelayed(32, POLL_DELAY_MS);
            }
        }
    }


    /**
     * The listener receives the stack amount and count as read when the message is dispatched.
     */
    private void notifyRecyclingChanged() {
        myHandler.sendEmptyMessage(MSG_RECYCLING_CHANGE);
    }


    /**
     * 进行具体退款操作
     *
     * @param needRefundMoney
     */
    private void startRefund(double needRefundMoney) {

        // The manager returns the steps as command bytes; executeRefundStep acts on 28 (dispense
        // one bill) and 30 (transfer one bill).
        List executeStep = moneyManager.getRefundExecuteStepList(needRefundMoney);
        printLog("进行退款，当前客户金额为：" + moneyManager.getCurrentConsumerMoney() + "   执行的退款步骤为：" + (executeStep == null ? "空步骤" : executeStep));

        // A null or empty plan reports refundError 5001, and handleMessage then puts the driver
        // idle.
        if (executeStep == null || executeStep.size() == 0) {
            myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR, 5001));
        } else {

            printLog("执行退款~~~");
            // The ArrayList copy constructor copies the plan, so refundSteps.remove(0) in
            // handleBillEvents leaves the manager's list untouched. Elements are unboxed as Byte
            // in executeRefundStep.
            refundSteps = new ArrayList<>(executeStep);

            executeRefundStep();

        }

    }

    /**
     * 解析转移结果
     *
     * @param data
     */
    private void handleTransferStatus(byte[] data) {

        // Parses a transfer-status reply (command 32) with the same counter rules as
        // handleRefundStatus, but with its own baseline lastTransferCode.
        int currentCode = ByteUtils.byteToPositive(data[0]);

        int needRunCount = 0;
        if (currentCode == 0) {
            lastTransferCode = 0;
        } else if (currentCode != 0 && lastTransferCode == currentCode) {
            // 不进行计算
        } else {

            // Example: last 252 and current 3 give 255 - 252 + 3 = 6 new states.
            if (lastTransferCode >= 250 && currentCode <= 10) {
                // 超过最大值重复
                needRunCount = 255 - lastTransferCode + currentCode;
            } else {
                needRunCount = currentCode - lastTransferCode;
            }

            printLog("当前处理码：" + currentCode + "  需要处理步骤 " + needRunCount);

            // The cap keeps reads within data[1] to data[6].
            if (needRunCount > 6) {
                needRunCount = 6;
            }
            // 记录本次更新
            lastTransferCode = currentCode;
            // Each state byte follows the counter in order, so state i is data[i + 1].
            for (int i = 0; i < needRunCount; i++) {
                byte state = data[i + 1];

                printLog("当前状态码：" + state);

                if (state == 0 || state == 0x11) {
                    // 00H	无变化
                    // 11H  不理会
                } else if (state == 0x22) {
                    printLog("金额转移完成");
                    stopTransferMonitor();
                    // What 0x22 triggers depends on the action. Transfer-all finishes after 600
                    // ms, repair clears the local stack and finishes init after 800 ms, and any
                    // other action, refund included, runs the next refund step after 600 ms.
                    if (currentAction == actionTransferAllOfBills) {
                        // Leftover local stack data is only logged; the transfer is still reported
                        // as finished.
                        if (moneyManager.hasNumberOfStack()) {
                            printLog("执行全部完成，但是本地回收站有数据，金额为：" + moneyManager.getAmountOfStack());
                        }
                        myHandler.sendEmptyMessageDelayed(MSG_TRANSFER_FINISH, 600L);
                    } else if (currentAction == actionRepairStack) {
                        printLog("金额修复完毕");
                        // The local stack record is dropped and the recycler listener notified
                        // before MSG_IDLE_INIT_FINISH puts the driver idle and reports initFinish.
                        moneyManager.clearStack();
                        notifyRecyclingChanged();
                        myHandler.sendEmptyMessageDelayed(MSG_IDLE_INIT_FINISH, 800L);
                    } else {
                        myHandler.sendEmptyMessageDelayed(MSG_RUN_REFUND, 600L);
                    }
                } else if (state == 0x33) {

                    // 0x33  不能退款
                    if (currentAction == actionRefund) {

                        if (!refundRequested) {
                            // 第一次出现，标记重试退款
                            refundRequested = true;
                            refundRetry = true;
                        } else {
                            // 再次出现，通知用户退款不正常
                            if (bvActionListener != null) {
                                // The second refusal is reported only when bvActionListener is set
                                // at parse time.
                                myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR, 1));
                            }
                        }
                    }
                }

            }

        }
    }

    /**
     * 解析退款返回
     *
     * @param data
     * @param cmd
     * @param status
     */
    private void handleRefundCommand(byte[] data, byte cmd, byte status) {

        // Reply flow during a refund. Command 28 is the dispense-one-bill reply and starts polling
        // plus the transfer and dispense monitors, whatever the status. Command 29 is dispense
        // status, and command 30 is the transfer-one-bill reply.
        if (cmd == 28) {
            startPolling();
            startTransferMonitor();
            startDispenseMonitor();
            if (status == 1) {
                printLog("发送退款指令成功~");
            } else if (status == 2) {
                printLog("发送退款指令失败~");
                // Status 2 means the step is resent on the next FF 00 idle event seen by
                // handleBillEvents.
                refundRetry = true;
            }
        } else if (cmd == 29) {
            // 开始收到退款回复
            handleRefundStatus(data);
            // The dispense-status loop continues until handleRefundStatus sees 0x22 and clears
            // dispenseMonitorActive.
            if (dispenseMonitorActive) {
                myHandler.sendEmptyMessageDelayed(29, POLL_DELAY_MS);
            }
        } else if (cmd == 30) {
            // A transfer step needs only the poll and transfer-status loops, so the dispense
            // monitor is not started here.
            startPolling();
            startTransferMonitor();
            if (status == 1) {
                printLog("发送转移金额指令成功~");
            } else if (status == 2) {
                printLog("发送转移金额指令失败~");
                refundRetry = true;
            }

        } else if (cmd == 25) {
            // 轮询结果
            handleBillEvents(data);

            // Polling keeps running through the refund so that the 03, 04 and 05 events can remove
            // finished steps.
            if (pollActive) {
                myHandler.sendEmptyMessageDelayed(25, POLL_DELAY_MS);
            }

        } else if (cmd == 32) {
            // 转移结果回调
            handleTransferStatus(data);

            if (transferMonitorActive) {
                myHandler.sendEmptyMessageDelayed(32, POLL_DELAY_MS);
            }
        }
    }

    /**
     * 执行退款步骤
     */
    private void executeRefundStep() {

        // Runs the head of refundSteps. The head is removed only by a 04 or 05 event, so calling
        // this again before then resends the same step. An empty list clears the customer data and
        // reports refundFinish.
        if (refundSteps == null) {
            printLog("执行退款步骤为空");
        } else if (refundSteps.size() == 0) {
            printLog("执行退款完成，无退款任务");
            resetClientData();
            myHandler.sendEmptyMessage(MSG_REFUND_FINISH);
        } else {

            // The bill-enable parameters are resent before each step.
            setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());

            // Only steps 28 and 30 send a command; any other byte sends nothing and the refund
            // waits.
            byte doAction = refundSteps.get(0);
            if (doAction == 28) {
                // Each step moves one bill, so a plan of N steps needs N dispense or transfer
                // round trips.
                setDispenseTheNumberOfBills((byte) 1);
            } else if (doAction == 30) {
                setTransferTheNumberOfBills((byte) 1);
            }

        }


    }


    /**
     * POLL 接口解析
     * 金额的接受入口
     * <p>
     * [0]计数码，之后每两个字节为 类型代码、值
     *
     * @param data
     */
    private void handleBillEvents(byte[] data) {

        // Parses a poll reply (command 25). Byte 0 is the rolling counter and each event is a pair
        // (type, value) after it. This is where bills enter, and where they leave the recycler
        // during refunds.
        int currentCode = ByteUtils.byteToPositive(data[0]);
        int needRunCount = 0;
        // A counter of 0 resets the baseline, so the next non-zero counter is measured from 0.
        if (currentCode == 0) {
            // 数据重置
            lastPollCode = 0;
        } else if (currentCode != 0 && lastPollCode == currentCode) {
            // 不进行计算
        } else {

            // 计算需要处理的步骤数
            if (lastPollCode >= 250 && currentCode <= 5) {
                // 超过最大值重复
                needRunCount = 255 - lastPollCode + currentCode;
            } else {
                // Here the wrap window ends at 5 instead of 10. Example: last 251 and current 3
                // give 255 - 251 + 3 = 7, which the cap below cuts to 6.
                needRunCount = currentCode - lastPollCode;
            }

            // Six pairs fill data[1] to data[12], the most the loop reads.
            if (needRunCount > 6) {
                // 每次最多需要处理6步
                needRunCount = 6;
            }
            printLog("当前处理码：" + currentCode + "  需要处理步骤 " + needRunCount);

            // 记录本次更新
            lastPollCode = currentCode;
            // i runs over 1, 3, 5 and so on. With 3 new events it reads pairs (1,2), (3,4) and
            // (5,6).
            for (int i = 1; i < (needRunCount * 2 + 1); i += 2) {
                byte eventType = data[i];
                byte eventValue = data[i + 1];
                // 00 is a bill held in escrow with a bill index of 1 to 16. Because eventValue is
                // a signed byte, the > 0 test also rules out 0x80 to 0xFF.
                if (eventType == 0x00 && eventValue > 0 && eventValue <= 0x10) {

                    // 00H  暂存钞票，决定接收或拒收
                    lockActionStatus();
                    // Cleared first, so only a path that calls sendRecyclingBillType routes the
                    // later store event to the recycler.
                    toRecyclingModule = false;
                    // The index is 1-based and reads the value table that init filled from the 16
                    // command-20 replies.
                    double receivedValue = billInfo.getBillTypeItem(eventValue - 1);

                    boolean isCanReceipt = BVPacketUtils.isCanReceiptMoney(billInfo.getBillType(), moneyManager.getReceiverMoneyType(), receivedValue);

                    // No direct unlock here: the lock from this event is released when
                    // handleMessage processes MSG_RECEIPT_FAIL, except during a refund.
                    if (!isCanReceipt) {
                        // 不能接收
                        setDecisionOfEscrowAction(false);
                        myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_NUMBER_AMOUNT_IS_LARGE));
                    } else {
                        // 可以接收
                        if (currentAction == actionRefund) { // 当前进行的是退款指令
                            // A refund rejects every bill, and the lock stays held because
                            // MSG_RECEIPT_FAIL does not unlock during a refund.
                            printLog("当前为退款状态，不接收纸币");
                            setDecisionOfEscrowAction(false);
                            myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_NO_RECEIVER));
                            if (moneyManager.getCurrentConsumerMoney() > 0) {
                                // If money is still owed, the current refund step is resent at the
                                // next idle event.
                                refundRetry = true;// 是否重试
                            }
                        } else if (currentAction == actionDeposit) {
                            // 开启存钱，接收金额
                            if (moneyManager.isFull()) {
                                // 回收站已满
                                setDecisionOfEscrowAction(false);
                                myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_NO_RECYCLING_BILL_FULL));
                            } else {
                                // Deposit bills are marked for the recycler, so their 02 store
                                // event adds them to the stack.
                                sendRecyclingBillType(eventValue);
                                toRecyclingModule = true;
                                setDecisionOfEscrowAction(true);
                            }
                        } else {
                            // 收款时由 decideEscrow 判断接收或拒收
                            decideEscrow(eventValue, receivedValue);
                        }
                    }

                } else if (eventType == 0x01 && eventValue > 0 && eventValue <= 0x10) {

                    // 0x01 接收入钱箱(stores)
                    double moveValue = billInfo.getBillTypeItem(eventValue - 1);

                    // A 01 store event in receive mode raises the balance first, then books the
                    // bill where toRecyclingModule says: the recycler stack or the cash box.
                    if (currentAction == actionReceiveMoney) {
                        addCurrentConsumerMoney(moveValue);

                        if (toRecyclingModule) {
                            pressMoneyOfRecylingModule(eventValue, moveValue);
                        } else {
                            moveToMoneyBox(moveValue);
                        }

                        // Example: needed 10 and balance now 12. The change check is made on the
                        // balance minus 10, and a pass reports receiptFinish.
                        if (moneyManager.isReceiveMoneyComplete()) { // 接收到需求金额

                            if (moneyManager.isCanRefuntMoney(moneyManager.createMinusTestConsumerMoney(moneyManager.getNeedReceiverMoney()))) {
                                // 能够退款
                                myHandler.sendEmptyMessage(MSG_RECEIPT_FINISH);
                                // continue skips both the unlock and the log, so the lock stays
                                // set after a completed receipt until goIntoIDLEMode or a refund
                                // clears it.
                                continue;
                            } else {
                                // 不能退款
                                myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_UNABLE_CHANGE));
                            }
                        }
                        // Reached when the sale is not yet complete or change cannot be given, so
                        // more bills can be offered.
                        unlockActionStatus();


                    } else if (currentAction == actionDeposit) {
                        // In deposit mode the consumer balance is not changed; only a
                        // recycler-bound bill is recorded.
                        if (toRecyclingModule) {
                            pressMoneyOfRecylingModule(eventValue, moveValue);
                        }
                    } else if (currentAction == actionRefund) {

                        // The flag is cleared before the call, so one store event restarts the
                        // refund with the full balance only once.
                        if (refundPending) {
                            refundPending = false;
                            startRefund(moneyManager.getCurrentConsumerMoney());
                        }
                    }
                    // Runs for every 01 event except a completed receipt.
                    printLog("将钱转入钱箱 ：" + moveValue + "，是否调整为转入回收模块:" + toRecyclingModule +
                            "    当前客户金额" + moneyManager.getCurrentConsumerMoney() + "   当前回收模块数据：" + moneyManager.getReceivingModuleData());

                } else if (eventType == 0x02 && eventValue > 0 && eventValue <= 0x10) {

                    // 02H	接收入回收站(recycle)

                    double moveValue = billInfo.getBillTypeItem(eventValue - 1);

                    // A 02 event stores the bill in the recycler; in receive mode it is booked to
                    // the stack and added to the balance.
                    if (currentAction == actionReceiveMoney) {

                        pressMoneyOfRecylingModule(eventValue, moveValue);
                        addCurrentConsumerMoney(moveValue);

                        if (moneyManager.isReceiveMoneyComplete()) {
                            // 接收到需求金额

                            if (moneyManager.isCanRefuntMoney(moneyManager.createMinusTestConsumerMoney(moneyManager.getNeedReceiverMoney()))) {
                                // 能够退款
                                myHandler.sendEmptyMessage(MSG_RECEIPT_FINISH);
                                // As with 01, continue leaves the lock set after a completed
                                // receipt.
                                continue;
                            } else {
                                // 不能退款
                                myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_UNABLE_CHANGE));
                            }
                        }
                    } else if (currentAction == actionDeposit) {
                        // In deposit mode the bill is booked to the stack but the balance is left
                        // unchanged.
                        pressMoneyOfRecylingModule(eventValue, moveValue);
                    }

                    // Every 02 event that does not complete a receipt unlocks, including those in
                    // refund or other actions.
                    unlockActionStatus();
                    printLog("将钱转入回收模块 ：" + moveValue + "    当前客户金额" + moneyManager.getCurrentConsumerMoney() + "   当前回收模块数据：" + moneyManager.getReceivingModuleData());
                } else if (eventType == 0x03 && eventValue == 0) {

                    // 03h	出库
                    pendingMoneyItem = moneyManager.popupMoney();
                    notifyRecyclingChanged();
                    lockActionStatus();
                } else if (eventType == 0x04 && eventValue == 0) {
                    // 04h	返回给客户
                    if (pendingMoneyItem != null) {
                        // 04 means the parked bill went to the customer, so its value leaves the
                        // balance. During a refund it also finishes the head step.
                        moneyManager.minusConsumerMoney(pendingMoneyItem.money);
                        printLog("将金额返回给客户  " + pendingMoneyItem.money);
                        if (currentAction == actionRefund) {
                            if (refundSteps != null && refundSteps.size() > 0) {
                                // Dropping the head is what lets the next MSG_RUN_REFUND move on
                                // to the following step or finish.
                                refundSteps.remove(0);
                            }
                        }

                        pendingMoneyItem = null;
                        notifyRecyclingChanged();
                        // The balance has dropped, so the balance listener is notified along with
                        // the recycler listener.
                        parseBuffer();// 客户金额已变化
                    } else {
                        // A 04 with no parked bill only logs, but still unlocks below.
                        printLog("本地栈数据转移出错");
                    }

                    unlockActionStatus();


                } else if (eventType == 0x05) {
                    // 05h	从回收站转入钱箱
                    if (pendingMoneyItem != null) {
                        // 05 means the parked bill moved from the recycler to the cash box; the
                        // customer balance is unchanged.
                        moveToMoneyBox(pendingMoneyItem.money);
                        printLog("从回收模块转入钱箱  " + pendingMoneyItem.money);

                        if (currentAction == actionRefund) {
                            if (refundSteps != null && refundSteps.size() > 0) {
                                refundSteps.remove(0);
                            }
                        }

                        pendingMoneyItem = null;

                    } else {
                        printLog("出现异常，出栈对象为null");
                    }

                    // Runs whether or not a bill was parked.
                    unlockActionStatus();

                } else if (eventType == (byte) 0xFF) {
                    // FF h	状态

                    printLog("FF指令 " + eventValue);

                    // FF events carry a device status; eventValue is a signed byte, so 0xFF
                    // compares as -1.
                    if (eventValue == 0) {
                        // 00h	空闲
                        if (currentAction == actionRefund && refundRetry) {
                            // 退款时出现空闲，并且需要重试退款
                            printLog("需要再进行退款");
                            // Cleared before resending, so one idle event resends the step once.
                            refundRetry = false;
                            executeRefundStep();
                        }
                    } else if (eventValue == 5) {
                        // Status 5 only releases the lock and is not reported to the listener.
                        unlockActionStatus();
                    } else if (eventValue >= 0 && eventValue <= 0x0B) {
                        // Statuses 1 to 0x0B, other than 5, are reported through
                        // exceptionStatusListener; 0 and 5 are caught above. Status 2 during a
                        // refund also flags the step for a resend.
                        if (eventValue == 2) {
                            // 需要重新执行退款命令
                            if (currentAction == actionRefund) {
                                refundRetry = true;
                            }
                        }
                        unlockActionStatus();
                        // The int is boxed into msg.obj as an Integer and cast back in
                        // handleMessage.
                        myHandler.sendMessage(myHandler.obtainMessage(MSG_EXCEPTION_STATUS, (int) eventValue));

                    } else if (eventValue == (byte) 0xFF && currentAction == actionTransferAllOfBills) {
                        // 不进行状态变更
                    }

                }
            }
        }

    }

    /**
     * 接收钞票时的回调
     *
     * @param data
     * @param cmd
     * @param status
     */
    private void handleSetupCommand(byte[] data, byte cmd, byte status) {

        // Receive-money flow. A successful 17 reply sends the bill-enable parameters, a successful
        // 21 reply starts polling, and from then on 25 replies drive handleBillEvents.
        if (cmd == 17) {
            if (status == 1) {
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
            }
        } else if (cmd == 21) {

            if (status == 1) {
                startPolling();
            } else {
                // Any status other than 1 resends the enable parameters, so this repeats with each
                // reply and has no limit.
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
            }
        } else if (cmd == 25) {
            handleBillEvents(data);
            if (pollActive) {
                myHandler.sendEmptyMessageDelayed(25, POLL_DELAY_MS);
            }

        }

    }

    /**
     * 开启轮询模式
     */
    private void startPolling() {
        // getPollStatus removes any queued 25 tick before sending, so starting polling never
        // leaves two poll loops.
        pollActive = true;
        getPollStatus();
    }

    /**
     * 初始化过程
     *
     * @param data
     * @param cmd
     * @param status
     */
    private void handleInitCommand(byte[] data, byte cmd, byte status) {

        // Init is a chain in which each reply sends the next query: reset 10, first poll 25, then
        // 11, 12, 13, 14, 15, 16, 19, sixteen 20 replies, 22, capacity set 33, capacity read 34,
        // and finally the recycler count 27.
        try {
            if (cmd == 10) { // 复位

                // A successful reset starts polling, and the first poll reply moves the chain on.
                if (status == 1) {
                    // 复位完成，开启POLL命令
                    startPolling();
                } else if (status == 2) {
                    printLog("调用重置方法失败");
                    // After a failed reset the escrow decision is sent and reset is sent again,
                    // with no retry limit.
                    setDecisionOfEscrowAction(true);
                    sendResetPacket();
                }

            } else if (cmd == 25) { // 轮询结果
                // 轮询完成后，开启查询制造商编号
                pollRetryCount = 0;// 重置重试次数
                // Init needs only one poll answer, so polling stops before the identity queries.
                stopPolling();// 停止轮询
                getManufacturerCode();
            } else if (cmd == 11) {
                // ISO-8859-1 maps each byte to one char, and every Java platform supports it, so
                // the catch below is not expected to run.
                billInfo.setManufacturerCode(new String(data, "ISO-8859-1"));
                getSerialNumber();
            } else if (cmd == 12) {
                // 序列号
                billInfo.setSerialNumber(new String(data, "ISO-8859-1"));
                getProductCode();
            } else if (cmd == 13) {
                // 产品代码
                billInfo.setProductCode(new String(data, "ISO-8859-1"));
                getCountryCode();
            } else if (cmd == 14) {
                // 国家代码
                billInfo.setCountryCode(new String(data, "ISO-8859-1"));
                getFirmwareInformation();
            } else if (cmd == 15) {
                // 固件信息
                billInfo.setFirmwareInformation(new String(data, "ISO-8859-1"));
                getModificationDate();
            } else if (cmd == 16) {
                // 更改时间
                billInfo.setModificationDate(new String(data, "ISO-8859-1"));
                getDecimalPlaces();
            } else if (cmd == 19) {
                // 小数位
                billInfo.setBillDecimal(data[0]);
                // The decimal count stored here scales every bill value read by the command-20
                // replies that follow.
                getBillTypeCredit();
            } else if (cmd == 20) {
                // 每一个数据代表一个纸币信息
                Log.d("money", "money " + Arrays.toString(data));
                // Each reply fills slot billTypeQueryCount with a label and a value.
                // Double.valueOf throws an unchecked NumberFormatException on non-numeric text,
                // which the catch below does not handle.
                String money = BVPacketUtils.getBillValues(data, billInfo.getBillDecimal());
                billInfo.setBillTypeLabelItem(billTypeQueryCount, money);
                billInfo.setBillTypeItem(billTypeQueryCount, Double.valueOf(money));
                billTypeQueryCount++;
                // The reply that brings the count to 16 moves the chain to the enable-parameter
                // read.
                if (billTypeQueryCount >= 16) {
                    getBillTypeEnableParameter();
                }
            } else if (cmd == 22) {
                // 读取接收允许或禁止货币的参数
                moneyManager.setCanReceiptBillType(data);
                // The received enable parameters are stored, then the recycler capacity is set to
                // 30 bills and read back through 33 and 34.
                setRecyclingModuleCapacity((byte) 30);
            } else if (cmd == 33) {
                getRecyclingModuleCapacity();
            } else if (cmd == 34) {
                // Stores the capacity as a signed byte from data[0], then asks for the device's
                // recycler bill count.
                moneyManager.setMaxCapacity(data[0]);
                getTheNumberOfRecyclingBill();
            } else if (cmd == 27) {

                // If the device's recycler count differs from the local stack count, a repair
                // transfer empties the recycler. The action switch makes later 25 and 32 replies
                // route to the repair branch of decode; a match finishes init.
                if (data[0] != moneyManager.getNumberOfStack()) {
                    // 不同 进行转移
                    setCurrentAction(actionRepairStack);

                    startTransferMonitor();
                    startPolling();

                    setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());

                    sendTransferAllOfBills();
                } else {
                    myHandler.sendEmptyMessage(MSG_INIT_FINISH);
                }

            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 切换为转移监视器状态
     */
    private void startTransferMonitor() {
        // Sets the flag before querying, so the first 32 reply queues the next tick.
        transferMonitorActive = true;
        getTransferMonitorStatus();
    }

    private void stopPolling() {
        // Clearing pollActive stops the loop at the next reply, tick or timeout, each of which
        // checks the flag.
        pollRetryCount = 0;// 重置重试次数
        pollActive = false;
    }

    /**
     * 开启分发监视
     */
    private void startDispenseMonitor() {
        // The flag must be set before the first 29 reply arrives, or that reply will not requeue
        // the loop.
        dispenseMonitorActive = true;
        getDispenseMonitorStatus();
    }

    private void stopDispenseMonitor() {
        // handleRefundStatus calls this on 0x22, and goIntoIDLEMode and release call it too.
        dispenseMonitorActive = false;
    }


    private void enableTransferMonitorFlag() {
        // Sets the flag without sending a query, so the 32 loop resumes only when a later 32 reply
        // or timeout arrives.
        transferMonitorActive = true;
    }


    private void stopTransferMonitor() {
        transferMonitorActive = false;
    }

    /**
     ************************************************* 驱动器方法 ****************************************************
     */

    public void addCurrentConsumerMoney(double value) {
        // Adds to the balance and notifies the balance listener through the main looper.
        moneyManager.addConsumerMoney(value);

        parseBuffer();
    }

    /**
     * 清除当前回收站的钱，转入钱箱
     */
    public boolean clearToCashBox() {
        // Delegates to the manager and does not notify the recycler listener.
        return moneyManager.clearToCashBox();
    }

    /**
     * 进行消费操作
     *
     * @param value
     * @return
     */
    public boolean consume(double value) {
        // No balance check is made and true is always returned; isCanConsume is the separate
        // check.
        printLog("进行消费：" + value);
        moneyManager.minusConsumerMoney(value);


        parseBuffer();
        return true;
    }

    /**
     * 接收index数据指令
     *
     * @param originalData 原始数据-没有解析
     */
    @Override
    public void decode(byte[] originalData) {

        // The payload is taken from the reply, but the command comes from the packet that was
        // sent, so an answer is only understood while currentSendQueuePacket is set. Without it
        // the reply is dropped and finishMsg is not called.
        byte[] data = BVPacketUtils.getPacketData(originalData);
        if (currentSendQueuePacket == null) {
            printLog("未找到发送原始发送数据");
        } else {
            byte cmd = BVPacketUtils.getCommand(currentSendQueuePacket.data);
            byte status = BVPacketUtils.getCommand(originalData);
            // A successful command 23 is handled for every action, before the routing below, by
            // reading back the recycler bill type.
            if (cmd == 23 && status == 1) {
                printLog("设置回收器接收类型成功");
                getRecyclingBillType();
            }
            printLog("当前ACTION  : " + currentAction);
            // Routes by currentAction; each action only understands the command numbers in its own
            // branch.
            if (currentAction == actionInit) {
                handleInitCommand(data, cmd, status);
            } else if (currentAction == actionReceiveMoney) {
                handleSetupCommand(data, cmd, status);
            } else if (currentAction == actionRefund) {
                // During a refund, the first reply to command 26 starts the refund with the whole
                // current balance.
                if (cmd == 26) {
                    // 执行退款
                    if (refundSteps == null) {
                        // Only the first command-26 reply starts a refund, because
                        // ignoreLockExeRefundMoney clears refundSteps to null and startRefund
                        // fills it.
                        startRefund(moneyManager.getCurrentConsumerMoney());
                    }
                } else {
                    handleRefundCommand(data, cmd, status);
                }

            } else if (currentAction == actionTransferAllOfBills) {
                handleTransferCommand(data, cmd, status);
            } else if (currentAction == actionTestConnection) {
                // Any reply to the manufacturer query counts as a working connection, whatever its
                // status.
                if (cmd == 11) {
                    myHandler.sendMessage(myHandler.obtainMessage(MSG_COMMUNICATION_STATUS, true));
                }
            } else if (currentAction == actionDeposit) {

                // Deposit flow. 17 sends the enable parameters, 21 reads them back, and the 22
                // reply starts polling; unlike receive mode, it reads the parameters back before
                // polling.
                if (cmd == 17) {
                    if (status == 1) {
                        setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
                    }
                } else if (cmd == 21) {
                    if (status == 1) {
                        // 设置接收参数成功
                        getBillTypeEnableParameter();
                    }
                } else if (cmd == 22) {
                    // 接收参数回调
                    startPolling();

                } else if (cmd == 25) {
                    // 轮询结果
                    handleBillEvents(data);

                    if (pollActive) {
                        myHandler.sendEmptyMessageDelayed(25, POLL_DELAY_MS);
                    }

                }
            } else if (currentAction == actionRepairStack) {
                // Repair runs only the transfer-status and poll loops; handleTransferStatus
                // finishes init once the transfer reports 0x22.
                if (cmd == 32) {
                    // 转移金额中
                    handleTransferStatus(data);

                    if (transferMonitorActive) {
                        myHandler.sendEmptyMessageDelayed(32, POLL_DELAY_MS);
                    }
                } else if (cmd == 25) {
                    // 轮询结果
                    handleBillEvents(data);

                    if (pollActive) {
                        myHandler.sendEmptyMessageDelayed(25, POLL_DELAY_MS);
                    }
                }

            }

            // 处理完毕
            finishMsg(cmd + "");
        }
    }

    /**
     * 进行退款操作
     */
    public boolean executeRefundMoney() {
        // Refuses while locked. An action already set to refund is accepted without a second
        // start; otherwise the lock is taken before the refund begins.
        boolean result = true;

        if (!isCanChangeAction()) {
            printLog("退款失败，状态锁定");
            result = false;
        } else if (currentAction == actionRefund) {
            printLog("正在执行退款");
            result = true;
        } else {
            lockActionStatus();
            printLog("执行退款");
            result = ignoreLockExeRefundMoney();
        }
        return result;
    }

    /**
     * 重置
     */
    public void executeReset() {
        // Sends reset without changing the action or the lock; its reply is handled only while the
        // action is actionInit.
        sendResetPacket();
    }

    /**
     * 执行所有纸币的转移
     */
    public boolean executeTransferAllOfBills() {
        boolean result = true;
        if (!isCanChangeAction()) {
            result = false;
        } else {

            // The action is set before the count request so the 27 reply routes to
            // handleTransferCommand.
            setCurrentAction(actionTransferAllOfBills);
            lockActionStatus();

            getTheNumberOfRecyclingBill();

        }


        return result;
    }

    /**
     * 获取钱箱金额
     *
     * @return
     */
    public double getAmountOfMoneyBox() {
        // Reads the cash box total from the manager, not from the device.
        return moneyManager.getAmountOfMoneyBox();
    }

    /**
     * 获取回收站总金额
     *
     * @return
     */
    public double getAmountOfReceivingModule() {
        return moneyManager.getAmountOfStack();
    }

    public BVInfo getBvInfo() {
        return billInfo;
    }

    /**
     * 获取国家代码
     *
     * @return
     */
    public String getCountryCodeLabel() {
        return billInfo.getCountryCode();
    }

    /**
     * 获取当前客户余额
     *
     * @return
     */
    public double getCurrentConsumerMoney() {
        return moneyManager.getCurrentConsumerMoney();
    }

    /**
     * 获取分发监视器回复
     *
     * @return
     */
    @Override
    public String getDispenseMonitorStatus() {
        // Removes a queued 29 tick so that a direct call and a pending tick do not both send a
        // query.
        myHandler.removeMessages(29);
        return super.getDispenseMonitorStatus();
    }

    /**
     * 回收站最大张数
     *
     * @return
     */
    public int getMaxCapacityOfReceivingModule() {
        return moneyManager.getMaxCapacity();
    }

    /**
     * 获取回收站张数
     *
     * @return
     */
    public int getNumberOfReceivingModule() {
        // A local count; init compares it with the device's count to decide on a repair.
        return moneyManager.getNumberOfStack();
    }

    /**
     * 刷新POLL状态
     *
     * @return
     */
    @Override
    public String getPollStatus() {
        // Removes a queued 25 tick first, so each call leaves at most the one loop fed by its own
        // reply.
        myHandler.removeMessages(25);
        return super.getPollStatus();
    }

    /**
     * 刷新转移状态
     *
     * @return
     */
    @Override
    public String getTransferMonitorStatus() {
        // Removes a queued 32 tick for the same reason as getPollStatus.
        myHandler.removeMessages(32);
        return super.getTransferMonitorStatus();
    }

    /**
     * 进入空闲模式
     */
    public void goIntoIDLEMode() {
        // The loop flags are cleared first so replies still in flight do not queue more ticks. {0,
        // 0} then disables every bill type, and the driver unlocks in idle.
        printLog("停止收取纸币");
        stopPolling();// 轮询
        stopDispenseMonitor();// 分发
        stopTransferMonitor();// 转移
        setBillTypeEnableParameter(new byte[]{0, 0});// 禁止接收所有货币
        setCurrentAction(actionIdle);// 行为设置为空闲
        unlockActionStatus();// 解锁
    }

    /**
     * Runs on the main looper, so every listener callback comes from that thread. Returning true
     * marks each message as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Init success unlocks, goes idle and reports initFinish.
        if (msg.what == MSG_INIT_FINISH) {
            unlockActionStatus();
            setCurrentAction(actionIdle);
            if (bvInfoListener != null) {
                bvInfoListener.initFinish();
            }
        }
        // 通讯状态回调
        else if (msg.what == MSG_COMMUNICATION_STATUS) {
            if (bvInfoListener != null) {
                bvInfoListener.isCanCommunication((boolean) msg.obj);
            }
        }

        // ---------------------  重新查询状态 ---------------------//
        else if (msg.what == 25) {

            // The flag is checked again because it may have been cleared after this tick was
            // queued.
            if (pollActive) {
                getPollStatus();
            }
        } else if (msg.what == 29) {
            if (dispenseMonitorActive) {
                getDispenseMonitorStatus();
            }
        } else if (msg.what == 32) {
            if (transferMonitorActive) {
                getTransferMonitorStatus();
            }
        }
        // ---------------------  重新查询状态 ---------------------//
        else if (msg.what == MSG_REFUND_FINISH) {

            // The driver goes idle before the listener is told, so the listener can start a new
            // action at once.
            goIntoIDLEMode();

            if (bvActionListener != null) {
                bvActionListener.refundFinish();
            }
        } else if (msg.what == MSG_REFUND_ERROR) {// 退款错误
            // Reached with code 1 (refused twice) or 5001 (no refund plan).
            goIntoIDLEMode();
            if (bvActionListener != null) {
                bvActionListener.refundError((int) msg.obj);
            }
        } else if (msg.what == MSG_RECEIPT_FINISH) {// 接收结束
            // Neither unlocks nor changes the action; the receive action stays locked until
            // goIntoIDLEMode or a refund.
            if (bvActionListener != null) {
                Log.d("TAG", "发送接收完成消息  " + "receiptFinish");
                bvActionListener.receiptFinish();
            }
        } else if (msg.what == MSG_INIT_ERROR) {// 初始化错误回调
            // Unlocks but leaves currentAction at actionInit.
            unlockActionStatus();
            if (bvInfoListener != null) {
                printLog("回调初始化失败方法");
                bvInfoListener.initError();
            }
        } else if (msg.what == MSG_INIT_FINISH) {
            unlockActionStatus();
            setCurrentAction(actionIdle);
            if (bvInfoListener != null) {
                bvInfoListener.initFinish();
            }
        } else if (msg.what == MSG_CONSUMER_MONEY_CHANGE) {
            if (bvChangeOfConsumerMoneyListener != null) {
                bvChangeOfConsumerMoneyListener.changeMoneyOfConsumer(moneyManager.getCurrentConsumerMoney());
            }
        } else if (msg.what == MSG_RECEIPT_FAIL) {
            // 接收状态失败

            if (currentAction != actionRefund) {
                // During a refund the lock is kept, so the refund cannot be interrupted by another
                // public action.
                unlockActionStatus();
            }
            if (bvActionListener != null) {
                bvActionListener.receiptFail((int) msg.obj);
            }
        } else if (msg.what == MSG_RESERVED_30001) {
            // 保留
        } else if (msg.what == MSG_GO_IDLE) {
            goIntoIDLEMode();
        } else if (msg.what == MSG_IDLE_INIT_FINISH) {
            // 进入空闲状态
            goIntoIDLEMode();
            // After a repair transfer the driver goes idle and reports initFinish, the same as a
            // matching count.
            if (bvInfoListener != null) {
                bvInfoListener.initFinish();
            }
        } else if (msg.what == MSG_REFUND_ERROR_NOW) {

            // 接口问题
            unlockActionStatus();

            // Reports refund error 0 and unlocks without going idle.
            if (bvActionListener != null) {
                bvActionListener.refundError(0);
            }

        } else if (msg.what == MSG_COMMUNICATION_STATUS) {
            if (bvInfoListener != null) {
                bvInfoListener.isCanCommunication((boolean) msg.obj);
            }
        } else if (msg.what == MSG_EXCEPTION_STATUS) {
            // 异常状态回调
            if (bvActionListener != null) {
                bvActionListener.exceptionStatusListener((int) msg.obj);
            }
        } else if (msg.what == MSG_TRANSFER_FINISH) {
            // Transfer-all ends in idle, with all loops stopped and bills disabled, before
            // transferFinish.
            goIntoIDLEMode();

            if (bvActionListener != null) {
                bvActionListener.transferFinish();
            }
        } else if (msg.what == MSG_TRANSFER_ERROR) {
            goIntoIDLEMode();

            if (bvActionListener != null) {
                bvActionListener.transferError((int) msg.obj);
            }
        } else if (msg.what == MSG_RECYCLING_CHANGE) {
            if (bvChangeOfRecyclingModuleListener != null) {
                // Amount and count are read from the manager when the message is dispatched.
                bvChangeOfRecyclingModuleListener.dataChange(moneyManager.getAmountOfStack(), moneyManager.getNumberOfStack());
            }
        } else if (msg.what == MSG_RUN_REFUND) {
            // Each MSG_RUN_REFUND runs exactly one step, or finishes when the list is empty.
            executeRefundStep();
        }
        return true;
    }

    /**
     * 执行退款计算操作，忽略锁定功能
     */
    public boolean ignoreLockExeRefundMoney() {
        // Starts a refund without checking the lock. A zero balance, tested with an exact double
        // comparison, finishes immediately. Otherwise the escrow decision is sent, and its reply
        // through decode's command-26 branch runs startRefund.
        printLog("调用无视锁退款操作");

        if (currentAction == actionRefund) {
            printLog("正在执行退款");
        } else {
            setCurrentAction(actionRefund);

            if (moneyManager.getCurrentConsumerMoney() == 0) {
                // 退款金额为0，直接转入完成态，不调用退款接口
                myHandler.sendEmptyMessage(MSG_REFUND_FINISH);
            } else {
                // 开启步骤
                refundRequested = false;
                // Null marks that no plan exists yet, and it is the condition decode's command-26
                // branch tests.
                refundSteps = null;
                setDecisionOfEscrowAction(false);
            }
        }
        return true;
    }

    public void initBillValidator() {
        // setCurrentAction always returns true, so init always starts; it does not check the lock.
        if (setCurrentAction(actionInit)) {
            pollRetryCount = 0;
            lockActionStatus();
            sendResetPacket();
        }

    }

    /**
     * 是否能够改变action
     *
     * @return
     */
    protected boolean isCanChangeAction() {
        return !lockStatus;
    }


    /**
     * 能否进行消费
     *
     * @param value
     * @return
     */
    public boolean isCanConsume(double value) {
        // Example: with a balance of 10, value 10 passes and value 11 fails. With a balance of 0,
        // even value 0 fails.
        return value <= moneyManager.getCurrentConsumerMoney() && moneyManager.getCurrentConsumerMoney() > 0;
    }

    /**
     * 状态是否锁定
     *
     * @return
     */
    public boolean isLockActionStatus() {
        return lockStatus;
    }

    /**
     * 锁定状态
     */
    protected void lockActionStatus() {
        // Set before the action starts so a second public call sees the lock.
        printLog("加锁");
        lockStatus = true;
    }

    /**
     * 开始存钱
     *
     * @return
     */
    public boolean openDepositMoney() {

        boolean result = true;

        if (!isCanChangeAction()) {
            result = false;
        } else {
            // The escrow parameter reply (17) starts the deposit chain in decode.
            setCurrentAction(actionDeposit);
            lockActionStatus();
            setEscrowParameter(true);
        }

        return result;
    }



    /**
     * 将金额投入回收模块
     *
     * @param cashCode
     * @param billValue
     */
    protected void pressMoneyOfRecylingModule(int cashCode, double billValue) {
        // Books the bill by code and value onto the recycler stack, then notifies the recycler
        // listener.
        moneyManager.pressMoney(cashCode, billValue);
        notifyRecyclingChanged();

    }

    /**
     * 超时数据处理
     *
     * @param originPacket
     */
    @Override
    public void receiverTimeout(BasePacket originPacket) {
        // Clears the in-flight packet references first, then decides how to resume from the
        // command that timed out and the current action.
        printLog("超时请求  " + originPacket);

        currentSendQueuePacketSeq = null;
        currentSendQueuePacket = null;// 重置
        // 解析具体内容
        byte command = BVPacketUtils.getCommand(originPacket.data);
        if (currentAction == actionInit) {

            // During init, a poll timeout retries while pollActive is set; a poll sent without it,
            // after a reset timeout, fails init at once.
            if (command == 25) {// POLL命令
                if (pollActive) {
                    // 启动后持续进行
                    pollRetryCount++;
                    // Example: the 20th consecutive timeout makes 20 <= 20 true, so init fails
                    // instead of retrying.
                    if (maxPollRetries <= pollRetryCount) {
                        myHandler.sendEmptyMessage(MSG_INIT_ERROR);
                    } else {
                        myHandler.sendEmptyMessageDelayed(25, POLL_DELAY_MS);
                    }
                } else {
                    myHandler.sendEmptyMessage(MSG_INIT_ERROR);
                }
            } else if (command == 10) {
                // A reset timeout moves straight to a poll; a poll answer then continues init as
                // if the reset had succeeded.
                getPollStatus();// 循环
            } else {
                // A timeout on any other init query goes idle and reports initError.
                goIntoIDLEMode();
                myHandler.sendEmptyMessage(MSG_INIT_ERROR);
            }
        } else if (currentAction == actionTestConnection) {
            // Only a manufacturer-query timeout is reported as lost communication; other timeouts
            // in this action do nothing.
            if (command == 11) {
                // 通讯失败
                myHandler.sendMessage(myHandler.obtainMessage(MSG_COMMUNICATION_STATUS, false));
            }
        } else if (command == 29) {// 分发命令
            // 退款dispense接口，需要重新获取状态
            if (dispenseMonitorActive) {
                // A dispense-status timeout queries again at once, without the delay used for 32
                // and 25.
                getDispenseMonitorStatus();
            }
        } else if (command == 32) {// 转移命令
            if (transferMonitorActive) {
                myHandler.sendEmptyMessageDelayed(32, POLL_DELAY_MS);
            }
        } else {
            // A timeout of any other command keeps the poll loop alive if it is running.
            if (pollActive) {
                // 除上述命令外 启动后持续进行
                myHandler.sendEmptyMessageDelayed(25, POLL_DELAY_MS);
            }
        }
    }

    /**
     * 释放内容
     */
    @Override
    public void release() {
        // Loops are stopped and queued ticks removed before super.release, so no tick sends a
        // command after release.
        stopPolling();
        stopDispenseMonitor();
        stopTransferMonitor();
        myHandler.removeCallbacksAndMessages(null);
        super.release();

        if (moneyManager != null) {
            moneyManager.release();
        }
        if (bvActionListener != null) {
            this.bvActionListener = null;
        }
        if (bvInfoListener != null) {
            this.bvInfoListener = null;
        }
        if (bvChangeOfRecyclingModuleListener != null) {
            this.bvChangeOfRecyclingModuleListener = null;
        }
        if (bvChangeOfConsumerMoneyListener != null) {
            bvChangeOfConsumerMoneyListener = null;
        }
    }

    /**
     * 重置退款相关
     */
    public void resetClientData() {
        // Clears the needed amount and the customer balance without notifying the balance
        // listener.
        printLog("清空用户数据");
        moneyManager.setNeedReceiverMoney(0.0);// 清空需要接收金额数据
        moneyManager.clearConsumerMoney();
    }

    /**
     * 设置动作监听
     *
     * @param listener
     */
    public void setBvActionListener(BVActionListener listener) {
        this.bvActionListener = listener;
    }

    public void setBvChangeOfConsumerMoneyListener(BVChangeOfConsumerMoneyListener bvChangeOfConsumerMoneyListener) {
        this.bvChangeOfConsumerMoneyListener = bvChangeOfConsumerMoneyListener;
    }

    public void setBvChangeOfRecyclingModuleListener(BVChangeOfRecyclingModuleListener bvChangeOfRecyclingModuleListener) {
        this.bvChangeOfRecyclingModuleListener = bvChangeOfRecyclingModuleListener;
    }

    /**
     * 设置信息监听
     *
     * @param listener
     */
    public void setBvInfoListener(BVInfoListener listener) {
        this.bvInfoListener = listener;
    }

    /**
     * 切换ACTION
     *
     * @param act
     * @return
     */
    protected boolean setCurrentAction(int act) {
        // Stores any value without checking and always returns true.
        currentAction = act;
        return true;
    }

    /**
     * 设置当前接收币种
     *
     * @param index
     * @return
     */
    public boolean setCurrentReceiverMoneyType(int index) {
        return moneyManager.setCurrentReceiverMoneyType(index);
    }

    /**
     * 设置接收的金额
     *
     * @param moneyValue
     * @return
     */
    public boolean setReceiverMoney(double moneyValue) {
        // Sets the action without checking the lock. The escrow parameter reply (17) then starts
        // the receive chain in handleSetupCommand.
        setCurrentAction(actionReceiveMoney);


        moneyManager.setNeedReceiverMoney(moneyValue);
        setEscrowParameter(true);
        // May finish the receipt at once if the existing balance already covers the new amount.
        updateReceiverMoney(moneyValue);

        return true;
    }

    /**
     * 设置接收的币种信息
     *
     * @param hex32
     * @param hex10H
     */
    public void setReceiverMoneyType(byte hex32, byte hex10H) {
        moneyManager.setReceiverMoneyType(hex32, hex10H);
    }

    /**
     * 设置当前禁止接收货币
     */
    public void stopReceiveBill() {
        // Disables all bill types but leaves the action, the lock and the loops unchanged.
        setBillTypeEnableParameter(new byte[]{0, 0});
    }


    /**
     * 测试连接
     *
     * @return
     */
    public boolean testConnectionOfMachine() {
        boolean result = true;
        if (!isCanChangeAction()) {

            // 状态锁
            result = false;
        } else {
            // The lock is not taken; the 11 reply or its timeout reports the result, and the
            // action stays actionTestConnection afterwards.
            setCurrentAction(actionTestConnection);
            getManufacturerCode();
        }

        return result;
    }

    /**
     * 解锁
     */
    public void unlockActionStatus() {
        printLog("解锁");
        // Public, so callers can release the lock without going idle.
        lockStatus = false;
    }

    /**
     * 更新接收金额
     *
     * @param moneyValue
     * @return
     */
    public boolean updateReceiverMoney(double moneyValue) {
        // A negative amount is stored as 0. With 0 needed, any balance already covers it, so the
        // check below runs at once.
        if (moneyValue <= 0) {
            moneyManager.setNeedReceiverMoney(0);
        } else {
            moneyManager.setNeedReceiverMoney(moneyValue);
        }

        // Example: balance 15 and needed 10. The change check runs on the balance minus 10, then
        // receiptFinish or receiptFail 102 is posted.
        if (moneyManager.getCurrentConsumerMoney() >= moneyManager.getNeedReceiverMoney()) {

            if (moneyManager.isCanRefuntMoney(moneyManager.createMinusTestConsumerMoney(moneyManager.getNeedReceiverMoney()))) {
                // 能够退款
                myHandler.sendEmptyMessage(MSG_RECEIPT_FINISH);
            } else {
                // 不能退款
                myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_UNABLE_CHANGE));
            }
        }
        return true;
    }

    /**
     * Called only from handleMessage. initFinish fires after a matching count at init and again
     * after a repair transfer.
     */
    public interface BVInfoListener {

        /**
         * 是否能够通信,测试连接接口才有
         *
         * @param isConnect true 能够连接
         */
        void isCanCommunication(boolean isConnect);

        /**
         * 初始化完成
         */
        void initFinish();

        /**
         * 初始化失败
         */
        void initError();
    }

    public interface BVChangeOfRecyclingModuleListener {
        /**
         * totalAmount and billNumber are the stack amount and count read when the message is
         * dispatched.
         */
        void dataChange(double totalAmount, int billNumber);
    }

    public interface BVChangeOfConsumerMoneyListener {
        /**
         * Receives the balance as read when the message is dispatched, not the value at the moment
         * it changed.
         */
        void changeMoneyOfConsumer(double customerMoney);
    }

    /**
     * receiptFail gets codes 101 to 104. refundError gets 1 (refused twice), 5001 (no refund plan)
     * or 0. exceptionStatusListener gets device statuses 1 to 11 other than 5.
     */
    public interface BVActionListener {
        /**
         * 异常状态机
         */
        void exceptionStatusListener(int code);

        /**
         * 接收成功
         */
        void receiptFinish();

        /**
         * 接收失败
         */
        void receiptFail(int code);

        /**
         * 退款成功
         */
        void refundFinish();

        /**
         * 退款失败
         */
        void refundError(int errorCode);

        /**
         * Called after the driver has already gone idle, from MSG_TRANSFER_FINISH.
         */
        void transferFinish();

        /**
         * Called after going idle, with the Integer sent in MSG_TRANSFER_ERROR's msg.obj.
         */
        void transferError(int errorCode);
    }


}
