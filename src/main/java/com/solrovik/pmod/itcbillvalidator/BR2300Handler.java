/*
 * Drives a serial bill validator with a recycling module through request and reply exchanges, and
 * keeps a local ledger of the customer balance, the recycled-bill stack and the cash box in
 * BVMoneyManager. A public call picks an operation (init, receive, deposit, refund, transfer-all
 * or connection test), sets currentAction and sends the first request. decode then routes each
 * reply by currentAction and request command, and most replies send the next request, so each
 * operation runs as a chain. Poll, dispense-status and transfer-status queries repeat every 120 ms
 * through delayed messages while their flags stay set. Listeners are called only from
 * handleMessage, on the main thread.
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
 * executeRefundMoney, executeTransferAllOfBills, openDepositMoney and testConnectionOfMachine
 * refuse to start while lockStatus is set. initBillValidator, setReceiverMoney and
 * ignoreLockExeRefundMoney do not check it.
 */
public class BR2300Handler extends BaseBillValidator implements Handler.Callback {

    /**
     * Spaces a status reply from the next query of the same kind, and spaces retries after a
     * timeout.
     */
    private static final int    POLL_DELAY_MS            = 0x78; // 轮询间隔，120ms

    // 状态码
    public static final int     RECEIPT_FAIL_CODE_NUMBER_AMOUNT_IS_LARGE = 0x65;  // 接收失败，该面额不可接收
    /**
     * Each RECEIPT_FAIL code travels as msg.obj of MSG_RECEIPT_FAIL and reaches
     * BVActionListener.receiptFail unchanged.
     */
    public static final int     RECEIPT_FAIL_CODE_UNABLE_CHANGE = 0x66;  // 不允许找零兑换，钱太大，无法找零
    public static final int     RECEIPT_FAIL_CODE_NO_RECEIVER = 0x67;  // 当前为退款状态，不接收纸币
    public static final int     RECEIPT_FAIL_CODE_NO_RECYCLING_BILL_FULL = 0x68;  // 回收模块已满，无法接收更多钱了
    /**
     * These are message codes for myHandler. The poll, dispense-status and transfer-status chains
     * use the request command bytes 0x19, 0x1D and 0x20 as their message codes, and no constant
     * here has one of those values.
     */
    private static final int    MSG_TRANSFER_FINISH      = 0x7536;  // 转移完成
    private static final int    MSG_TRANSFER_ERROR       = 0x7537;  // 转移失败
    private static final int    MSG_EXECUTE_REFUND_STEP  = 0x7538;  // 执行退款
    private static final int    MSG_EXCEPTION_STATUS     = 0x7535;  // 异常状态
    private static final int    MSG_GO_IDLE              = 0x7532;  // 进入闲置状态
    private static final int    MSG_REFUND_FAILED        = 0x7533;  // 退款失败
    private static final int    MSG_COMMUNICATION_STATUS = 0x7534;  // 通信状态
    private static final int    MSG_INIT_FINISH          = 0x4E21;  // 模块初始化完成
    private static final int    MSG_INIT_ERROR           = 0x4E22;  // 初始化失败
    private static final int    MSG_IDLE_INIT_FINISH     = 0x4E23;  // 金额修复后初始化完成
    private static final int    MSG_UNUSED_30001         = 0x7531;
    private static final int    MSG_RECEIPT_FINISH       = 0x7D0;   // 接收成功
    private static final int    MSG_RECEIPT_FAIL         = 0x7D1;   // 接收失败
    private static final int    MSG_REFUND_ERROR         = 0x7D2;   // 退款错误
    private static final int    MSG_REFUND_FINISH        = 0x7D3;   // 退款完成标识
    private static final int    MSG_CONSUMER_MONEY_CHANGE = 0x7D4;   // 客户金额更改（钱被接收了）
    private static final int    MSG_RECYCLING_DATA_CHANGE = 0x7D5;


    /**
     * Holds the customer balance, the amount still needed, the allowed bill types and the local
     * recycled-bill stack; the money changes made in this class go through it.
     */
    private BVMoneyManager moneyManager; // 纸币控制
    /**
     * Filled by the init chain with identity strings, the decimal count and 16 bill values,
     * indexed by bill type minus one.
     */
    private BVInfo         billInfo;     // 模块信息

    /**
     * Values for currentAction; decode and handleBillEvents branch on them to decide what a reply
     * means.
     */
    int                        ACTION_CONNECTION_TEST   = 0x3E8; // 测试连接
    int                        ACTION_IDLE              = 0x3E9; // 闲置
    int                        ACTION_INIT              = 0x3EA; // 初始化动作
    int                        ACTION_AMOUNT_REPAIR     = 0x3EB; // 金额修正（把回收模块中的钱转到钱箱）
    int                        ACTION_RECEIVE           = 0x3EC; // 接收纸币
    int                        ACTION_REFUND            = 0x3EE; // 退钱
    int                        ACTION_TRANSFER_ALL      = 0x3EF; // 转移所有金额到钱箱
    int                        ACTION_RESERVED_1008     = 0x3F0;
    int                        ACTION_DEPOSIT           = 0x3F1; // 存入纸币

    /**
     * Decides how decode reads each reply, and is written only by setCurrentAction.
     */
    private int currentAction;                       // 内部状态码
    /**
     * Volatile, so a write is seen by the next read on any thread.
     */
    protected volatile boolean                    lockStatus               = false;            // 锁状态。加锁的状态禁止切换接收控制器的状态
    /**
     * Built on the main Looper with this class as its Callback, so handleMessage, every delayed
     * query and every listener call run on the main thread.
     */
    protected Handler                        myHandler                =
            new Handler(Looper.getMainLooper(), this);
    protected BVInfoListener                 bvInfoListener;                                          // 信息更新回调
    protected BVActionListener               bvActionListener;                                        // 动作回调
    protected BVChangeOfRecyclingModuleListener bvChangeOfRecyclingModuleListener;
    protected BVChangeOfConsumerMoneyListener   bvChangeOfConsumerMoneyListener;
    /**
     * Read by a cash-box event during a refund: if it is set, it is cleared and the refund is
     * started from the current balance.
     */
    private   boolean                           refundRequested          = false;            // 是否需要在纸币进入钱箱后立即执行退款
    private   int                               defaultRetryLimit        = 5;
    /**
     * Set by event 3 when a bill is popped from the local stack. Event 4 (bill returned to the
     * customer) or event 5 (bill moved to the cash box) uses it and then clears it.
     */
    private   BVRecyclingBillItem               poppedBillItem;                                     // 出栈的对象
    private   int                               pollRetryCount;                                     // 初始化时轮询超时次数，超过maxPollRetries则初始化失败
    private   int                               maxPollRetries           = 20;

    // 转移金额查询状态和退钱查询状态的状态码，因为状态码会累加，所以使用这个解析最新的请求响应
    private boolean    transferToRecyclingModule; // 纸币确认接收后，是否转入回收模块
    /**
     * Pending refund operations, each 0x1C (dispense one bill) or 0x1E (transfer one bill). Null
     * means no plan exists yet, which lets the 0x1A reply in refund mode build one.
     */
    private ArrayList<Byte> refundSteps;
    private boolean    needRefundRetry;           // 状态字段，如果为true，则需要再次发送退款数据，一般用于退款模块响应错误后补偿操作
    /**
     * Reset only when a refund starts, so the second 0x33 status seen during one refund ends it
     * with error 1, whether it arrives in a dispense-status or a transfer-status reply.
     */
    private boolean    waitingForConfirm;         // 状态字段，首次收到状态码0x33时置为true，再次收到则报告退款错误
    /**
     * Last counter byte seen in poll, dispense-status and transfer-status replies. The difference
     * between a reply's first byte and this value gives the number of new records in the reply,
     * and a zero counter resets it.
     */
    private int      lastPollCode;
    private int      lastRefundStatusCode;
    private int      lastTransferStatusCode;
    private int      pendingCount;
    /**
     * Enable flags for the three repeating query chains. Clearing a flag stops its chain at the
     * next reply, because the reply handlers and handleMessage reschedule a query only while its
     * flag is set.
     */
    private boolean                           pollEnabled;
    private boolean                           dispenseMonitorEnabled;
    private boolean                           transferMonitorEnabled;

    ////////////////////////////////////////接口部分
    // 信息回调函数
    public interface BVInfoListener {

        void initError(); // 初始化错误

        void initFinish(); // 初始化完成

        /**
         * Called with true after a reply to request 0x0B in connection-test mode, and with false
         * when that request times out.
         */
        void isCanCommunication(boolean isCanByConnection);
    }

    // 动作函数回调
    public interface BVActionListener {

        void receiptFinish(); // 纸币接收完成函数

        /**
         * code is one of the RECEIPT_FAIL constants.
         */
        void receiptFail(int code); // 接收纸币失败

        void refundFinish(); // 退钱动作完成

        /**
         * This class reports code 1 for a repeated 0x33 status, 5001 for an empty refund plan and
         * 0 for MSG_REFUND_FAILED.
         */
        void refundError(int code); // 退款错误，退款无法完成

        void transferFinish(); // 转移完成

        void transferError(int code); // 转移错误

        /**
         * pollCode is the state byte of a 0xFF poll event: 1 to 11, except 5.
         */
        void exceptionStatusListener(int pollCode); // 异常状态
    }

    /**
     * Receives the stack total and bill count after each local stack or box change, posted through
     * MSG_RECYCLING_DATA_CHANGE.
     */
    public interface BVChangeOfRecyclingModuleListener {

        void dataChange(double amountOfStack, int num);
    }

    /**
     * Receives the customer balance each time MSG_CONSUMER_MONEY_CHANGE is delivered.
     */
    public interface BVChangeOfConsumerMoneyListener {

        void changeMoneyOfConsumer(double amount);
    }
    /////////////////////////////////////////////////////////////////////

    public BR2300Handler(Context context) {
        // billInfo starts empty; its bill values and labels mean something only after the init
        // chain fills them.
        super(context);
        moneyManager = new BVMoneyManager(context);
        billInfo = new BVInfo();
    }

    ///////////////////////////////////状态码修改
    protected boolean isCanChangeAction() {
        // Only the lock decides here; currentAction is not checked.
        return !lockStatus;
    }

    protected boolean setCurrentAction(int action) {
        // Always returns true, so a caller that branches on the result always takes the success
        // path.
        this.currentAction = action;
        return true;
    }

    protected void lockActionStatus() {
        printLog("加锁");
        lockStatus = true;
    }


    public void unlockActionStatus() {
        printLog("解锁");
        lockStatus = false;
    }

    public boolean isLockActionStatus(){
        return lockStatus;
    }

    protected void pressMoneyOfRecylingModule(int currentBillType, double number) {
        // Pushes a bill of the given type and value onto the local recycled-bill stack, then posts
        // a panel refresh.
        moneyManager.pressMoney(currentBillType, number);
        notifyRecyclingDataChanged();
    }

    private void moveMoneyToBox(double number) {
        // Adds the value to the local cash-box total and posts the same refresh as a stack change.
        printLog("将" + number + "转入钱箱");
        moneyManager.addNumberToMoneyBox(number);
        notifyRecyclingDataChanged();
    }


    public double getAmountOfMoneyBox(){
        return moneyManager.getAmountOfMoneyBox();
    }

    /////////////////////////
    /**********************************************解析相关部分************************************/
    private void parseBuffer() {
        // Only posts MSG_CONSUMER_MONEY_CHANGE. The listener reads the balance at delivery time on
        // the main thread, so it sees the value current then, not the value at posting.
        myHandler.sendEmptyMessage(MSG_CONSUMER_MONEY_CHANGE);
    }

    /**
     * 检查是否达到接收数量，如果达到，则拒收；如果没有达到，则根据是否需要找零决定接收或拒收
     */
    private void checkReceiveLimit(int type, double value) {
        // Decides on a bill held in escrow during ordinary receiving. Once the target is met, each
        // further bill is rejected and the lock is released. Otherwise the bill is accepted if the
        // total returned by createAddTestConsumerMoney stays within the target. If the bill would
        // overshoot the target, isBigBalanceOfCosume decides, using the face value of the
        // configured recycling type, and a refusal is reported with
        // RECEIPT_FAIL_CODE_UNABLE_CHANGE. An accepted bill keeps the lock until event 1 or 2
        // reports it stacked.
        if (moneyManager.isReceiveMoneyComplete()) { // 接收资金超过
            // 拒收
            printLog("接收金额已足够-->拒收金额。\n" +
                    "当前需接收金额：" + moneyManager.getNeedReceiverMoney() + "，客户金额：" +
                    moneyManager.getCurrentConsumerMoney() + ",当前接收\u9515  " +
                    value);
            // 处理拒收动作
            setDecisionOfEscrowAction(false);
            unlockActionStatus();
        } else {
            transferToRecyclingModule = false;
            // Bill types count from 1 while billInfo indexes from 0, so type 3 reads slot 2. The
            // int cast drops any fraction, so 2.5 becomes 2.
            int faceValue = (int) billInfo.getBillTypeItem(moneyManager.getCurrentReceiverMoneyType() - 1);
            printLog("当前回收箱面额为：" + faceValue);
            // 加入本张纸币后超过需接收金额时，判断差额是否过大
            if (moneyManager.createAddTestConsumerMoney(value) > moneyManager.getNeedReceiverMoney()) {
                // 本次需要接收的面额属于找零。
                // 需要找零，并判断是否允许找零
                if (moneyManager.isBigBalanceOfCosume(type, (int) value, faceValue) == false) {// 可以找零
                    setDecisionOfEscrowAction(true);
                } else { // 不允许找零
                    setDecisionOfEscrowAction(false);
                    myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL,
                            RECEIPT_FAIL_CODE_UNABLE_CHANGE));
                }
            } else {  //  可以接收
                setDecisionOfEscrowAction(true);
            }
        }
    }


    /**
     * 解析退款（分配）状态码
     */
    private void handleRefundStatus(byte[] datas) {
        // Reads a dispense-status reply: byte 0 is a rolling counter, followed by one status byte
        // per record. A zero counter only resets the baseline, and a counter equal to the previous
        // one means there is nothing new. Status 0x22 ends the dispense monitor and runs the next
        // refund step after 400 ms. The first 0x33 arms a retry and the second ends the refund
        // with error 1.
        int firstByte = 0;
        int pollCode = ByteUtils.byteToPositive(datas[firstByte]);
        if (pollCode == 0) {
            lastRefundStatusCode = 0;
            return;
        } else {
            if (pollCode != 0 && lastRefundStatusCode == pollCode) {
                return;
            }
        }
        int pollStatusNum;
        // Handles the counter wrapping around. Example: previous 0xFD (253) and now 2 gives 255 -
        // 253 + 2 = 4 new records. Without a wrap, previous 4 and now 7 gives 3.
        if (lastRefundStatusCode >= 0xFA && pollCode <= 0xA) {
            pollStatusNum = 0xFF - lastRefundStatusCode + pollCode;
        } else {
            pollStatusNum = pollCode - lastRefundStatusCode;
        }
        printLog("解析退款步骤，当前处理码：" + pollCode + "  需要处理步骤 " + pollStatusNum);
        // At most 6 records are read, so a jump from 0 to 0x30 reads only datas[1] to datas[6].
        if (pollStatusNum > 6) {
            pollStatusNum = 6;
        }
        // Stored before the records are handled, so if the same counter arrives again it is
        // skipped.
        lastRefundStatusCode = pollCode;
        for (int i = 0; i < pollStatusNum; i++) {
            byte info = datas[i + 1];
            if (info == 0x22) { // 通告分配循环完成
                stopDispenseMonitor();
                myHandler.sendEmptyMessageDelayed(MSG_EXECUTE_REFUND_STEP, 400);
            } else if (info == 0x33) {
                if (waitingForConfirm == false) {
                    waitingForConfirm = true;
                    needRefundRetry = true;
                } else {
                    myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR, 1));
                }
            }
        }
    }

    /**
     * 转移全部金额时，处理串口数据
     */
    private void handleRefundCommand(byte[] datas, byte command, byte result) {
        // Handles replies during ACTION_TRANSFER_ALL. If the bill-count reply (0x1B) shows an
        // empty module, the transfer finishes at once; otherwise bill types are enabled and the
        // device is asked to move every recycled bill. A successful 0x1F reply starts the poll and
        // transfer-status chains, and handleTransferStatus detects the end of the transfer.
        if (command == 0x1B) { // 回收模块钞票数量
            if (datas[0] == 0x00) { // 回收模块中没有钞票，直接完成转移
                myHandler.sendEmptyMessage(MSG_TRANSFER_FINISH);
            } else { // 执行金额转移
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
                sendTransferAllOfBills();
            }
        } else if (command == 0x1F) {
            if (result == 0x01) {
                startPolling(); // 开始轮询
                // 开始查询，转移动作相关状态码
                startTransferMonitor();
            }
        } else if (command == 0x19) { // 轮询
            handleBillEvents(datas);
            // 如果轮询激活，则进行发送查询步骤
            if (pollEnabled) {
                // Sent as a delayed message rather than directly, so queries are spaced by
                // POLL_DELAY_MS; handleMessage checks the flag again before sending.
                myHandler.sendEmptyMessageDelayed(0x19, POLL_DELAY_MS);
            }
        } else if (command == 0x20) { // 转移状态查询
            handleTransferStatus(datas);
            if (transferMonitorEnabled) {
                myHandler.sendEmptyMessageDelayed(0x20, POLL_DELAY_MS);
            }
        }
    }

    /**
     * The flag is set before the first query so that the reply handler keeps the chain going.
     */
    private void startPolling() {
        pollEnabled = true;
        getPollStatus();
    }

    private void startTransferMonitor() {
        transferMonitorEnabled = true;
        getTransferMonitorStatus();
    }

    /**
     * 停止轮询
     */
    private void stopPolling() {
        // Also resets the init timeout count. A 0x19 message still queued finds the flag off and
        // sends nothing.
        pollRetryCount = 0;
        pollEnabled = false; // 停止进行轮询操作
    }

    private void startDispenseMonitor() {
        dispenseMonitorEnabled = true;
        getDispenseMonitorStatus();
    }

    private void stopDispenseMonitor() {
        dispenseMonitorEnabled = false;
    }

    private void enableTransferMonitor() {
        transferMonitorEnabled = true;
    }

    private void disableTransferMonitor() {
        transferMonitorEnabled = false;
    }

    /**
     * 解析转移状态码
     *
     * @param datas 状态数据
     */
    private void handleTransferStatus(byte[] datas) {
        // Reads a transfer-status reply with the same counter rules as handleRefundStatus. On
        // status 0x22 the transfer monitor stops, and currentAction decides what comes next:
        // transfer-all finishes after 600 ms; amount repair clears the local stack and completes
        // init after 800 ms; any other action runs the next refund step after 600 ms. Status 0x33
        // counts toward a refund error only in refund mode.
        int firstByte = 0;
        int pollCode = ByteUtils.byteToPositive(datas[firstByte]);
        if (pollCode == 0) {
            lastTransferStatusCode = 0;
            return;
        } else {
            if (pollCode != 0 && lastTransferStatusCode == pollCode) {
                return;
            }
        }
        int pollStatusNum;
        if (lastTransferStatusCode >= 0xFA && pollCode <= 0xA) {
            pollStatusNum = 0xFF - lastTransferStatusCode + pollCode;
        } else {
            pollStatusNum = pollCode - lastTransferStatusCode;
        }
        printLog("当前处理码：" + pollCode + "  需要处理步骤 " + pollStatusNum);
        if (pollStatusNum > 6) {
            pollStatusNum = 6;
        }
        lastTransferStatusCode = pollCode;

        for (int i = 0; i < pollStatusNum; i++) {
            byte info = datas[i + 1];
            printLog("当前状态码：" + info);
            if (info == 0x22) {
                printLog("金额转移完成");
                disableTransferMonitor();
                if (currentAction == ACTION_TRANSFER_ALL) { // 转移所有纸币

                    // The local stack is only logged here and left as it is.
                    if (moneyManager.hasNumberOfStack()) {
                        printLog("执行全部完成，但是本地回收站有数据，金额为：" + moneyManager.getAmountOfStack());
                    }
                    myHandler.sendEmptyMessageDelayed(MSG_TRANSFER_FINISH, 600);
                } else if (currentAction == ACTION_AMOUNT_REPAIR) { // 结束修复金额
                    printLog("金额修复完毕");
                    // The delayed MSG_IDLE_INIT_FINISH idles the device and then calls initFinish.
                    moneyManager.clearStack();
                    notifyRecyclingDataChanged();
                    myHandler.sendEmptyMessageDelayed(MSG_IDLE_INIT_FINISH, 800);
                } else { // 转移单一金额
                    myHandler.sendEmptyMessageDelayed(MSG_EXECUTE_REFUND_STEP, 600);
                }
            } else if (info == 0x33 && currentAction == ACTION_REFUND) {
                if (waitingForConfirm == false) {
                    waitingForConfirm = true;
                    needRefundRetry = true;
                } else if (bvActionListener != null) {
                    myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR, 1));
                }
            }
        }
    }


    /**
     * 处理退款时，串口数据
     * @param datas
     * @param command
     * @param result
     */
    private void handleTransferCommand(byte[] datas, byte command, byte result) {
        // 根据请求的命令码，进行下一步操作
        if (command == 0x1C) { // 启动支出指令命令码
            // Handles replies during ACTION_REFUND. Acknowledgements of a dispense (0x1C) or
            // transfer (0x1E) request start polling and the status monitors whatever the result.
            // Result 0x02 arms needRefundRetry, so the same step is sent again on the next normal
            // 0xFF/0x00 poll event. Status replies go to handleRefundStatus or
            // handleTransferStatus and poll replies go to handleBillEvents, and each chain
            // reschedules its own query while enabled.
            startPolling(); // 进行轮询操作
            startTransferMonitor();
            startDispenseMonitor();

            if (result == 0x01) {
                printLog("发送退款指令成功~");
            } else if (result == 0x02) {
                printLog("发送退款指令失败~");
                needRefundRetry = true;
            }
        } else if (command == 0x1D) { // 分配状态查询
            handleRefundStatus(datas);
            if (dispenseMonitorEnabled) {
                myHandler.sendEmptyMessageDelayed(0x1D, POLL_DELAY_MS);
            }
        } else if (command == 0x1E) { // 转移金额命令码
            startPolling();
            startTransferMonitor();
            if (result == 0x01) {
                printLog("发送转移金额指令成功~");
            } else if (result == 0x02) {
                printLog("发送转移金额指令失败~");
                needRefundRetry = true;
            }
        } else if (command == 0x19) { // 轮询命令码
            handleBillEvents(datas);
            if (pollEnabled) {
                myHandler.sendEmptyMessageDelayed(0x19, POLL_DELAY_MS);
            }
        } else if (command == 0x20) { // 转移状态查询
            handleTransferStatus(datas);
            if (transferMonitorEnabled) {
                myHandler.sendEmptyMessageDelayed(0x20, POLL_DELAY_MS);
            }
        }
    }

    private void notifyRecyclingDataChanged() {
        myHandler.sendEmptyMessage(MSG_RECYCLING_DATA_CHANGE);
    }

    /**
     * 执行下一轮的退款步骤，根据refundSteps数组中的值进行选择转账或者退钱动作
     */
    private void executeNextRefundStep() {
        // Sends the operation at the head of refundSteps for one bill without removing it. The
        // head is removed only when a poll reports the popped bill returned (event 4) or moved to
        // the box (event 5), so calling this again repeats the same step. An empty list means the
        // plan is done: the target is zeroed and MSG_REFUND_FINISH idles the device and calls
        // refundFinish. Bill types are re-enabled before each step, and an unknown step byte sends
        // nothing.
        if (refundSteps == null) {
            printLog("执行退款步骤为空");
            return;
        } else if (refundSteps.size() == 0) {

            printLog("执行退款完成，无退款任务");
            // 退款结束，将操作逻辑恢复，闲置
            resetClientData();
            myHandler.sendEmptyMessage(MSG_REFUND_FINISH); // 发送消息，告诉handler退款动作完成后的处理逻辑
            return;
        }
        setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
        switch (refundSteps.get(0)) {
            case 0x1C: // 退钱给客户
                setDispenseTheNumberOfBills((byte) 0x01);
                break;
            case 0x1E: // 执行转移金额
                setTransferTheNumberOfBills((byte) 0x01);
                break;
            default:
                break;
        }
    }

    /**
     * Reads a poll reply: byte 0 is a rolling counter, and each new record is an event byte
     * followed by a state byte. For events 0 to 2 the state is a bill type from 1 to 16: event 0
     * is a bill waiting in escrow, 1 a bill stacked into the cash box, and 2 a bill stored in the
     * recycling module. Events 3 to 5 follow a bill popped from the recycling stack. Event 0xFF
     * (byte -1) carries device status. currentAction decides how each event is handled.
     */
    private void handleBillEvents(byte[] data) {
        int pollCode = ByteUtils.byteToPositive(data[0]);
        if (pollCode == 0) {
            lastPollCode = 0;
            return;
        } else {
            if (pollCode != 0 && lastPollCode == pollCode) {
                return;
            }
        }

        int pollStatusNum;
        // The wrap threshold here is 5, not 10 as in the status handlers. Example: previous 0xFE
        // (254) and now 1 gives 255 - 254 + 1 = 2 records.
        if (lastPollCode >= 0xFA && pollCode <= 0x5) {
            pollStatusNum = 0xFF - lastPollCode + pollCode;
        } else {
            pollStatusNum = pollCode - lastPollCode;
        }
        if (pollStatusNum > 6) {
            pollStatusNum = 6;
        }
        printLog("当前处理码：" + pollCode + "  需要处理步骤 " + pollStatusNum);

        lastPollCode = pollCode;
        // Records are the pairs data[1],data[2], then data[3],data[4], and so on. Three new
        // records read data[1] to data[6], and the cap of 6 records stops reading at data[12].
        for (int i = 1; i < pollStatusNum * 2 + 1; i += 2) {
            byte event = data[i];
            byte state = data[i + 1];

            // Java bytes are signed, so this test accepts only types 1 to 16. The lock taken here
            // stays until the bill is stacked or rejected.
            if (event == 0 && state > 0 && state <= 0x10) { // 有钱接收器
                lockActionStatus();
                transferToRecyclingModule = false;
                double number = billInfo.getBillTypeItem(state - 1);
                // Checked first for every action, so a bill type that the allowed-type settings
                // exclude is rejected with 0x65 even during a refund or a deposit.
                if (BVPacketUtils.isCanReceiptMoney(billInfo.getBillType(), moneyManager.getReceiverMoneyType(), number) == false) {
                    // 指定接收器无法接收此种类型的钞票，拒收
                    setDecisionOfEscrowAction(false);
                    myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL,
                            RECEIPT_FAIL_CODE_NUMBER_AMOUNT_IS_LARGE));
                } else { // 指定可以接收当前类型钞票
                    // A bill inserted during a refund is rejected, and MSG_RECEIPT_FAIL leaves the
                    // lock held in refund mode. If a balance remains, the retry flag sends the
                    // current refund step again at the next normal status event.
                    if (currentAction == ACTION_REFUND) { // 当前为退款状态，直接拒收纸币
                        printLog("当前为退款状态，不接收纸币");
                        setDecisionOfEscrowAction(false);
                        myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL,
                                RECEIPT_FAIL_CODE_NO_RECEIVER));

                        if (moneyManager.getCurrentConsumerMoney() > 0) { // 客户仍有金额，需要再次退款
                            needRefundRetry = true;
                        }
                    } else if (currentAction == ACTION_DEPOSIT) { // 是否是存入操作
                        if (moneyManager.isFull()) { // 回收箱满
                            setDecisionOfEscrowAction(false);
                            myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL,
                                    RECEIPT_FAIL_CODE_NO_RECYCLING_BILL_FULL));
                        } else {  // 未满操作
                            if (state == moneyManager.getCurrentReceiverMoneyType()) { // 因为只接收指定类型纸币
                                transferToRecyclingModule = false;
                                setDecisionOfEscrowAction(true);
                            } else {
                                setDecisionOfEscrowAction(false);
                                unlockActionStatus();
                            }
                        }
                    } else { // 检查可以接不能接
                        checkReceiveLimit(state, number);
                    }
                }
            } else if (event == 1 && state > 0 && state <= 0x10) { // 钱箱盒相关
                double number = billInfo.getBillTypeItem(state - 1);
                // Only ordinary receiving credits the customer here. The lock from the escrow
                // event is released, and MSG_RECEIPT_FINISH is posted whenever the balance meets
                // the target after stacking.
                if (currentAction == ACTION_RECEIVE) {
                    addCurrentConsumerMoney(number);
                    if (transferToRecyclingModule) { // 转向回收模块
                        pressMoneyOfRecylingModule(state, number);
                    } else {
                        moveMoneyToBox(number);
                    }
                    // 判断是否接收完成
                    if (moneyManager.isReceiveMoneyComplete()) {
                        myHandler.sendEmptyMessage(MSG_RECEIPT_FINISH);
                    }
                    unlockActionStatus();
                } else if (currentAction == ACTION_DEPOSIT) {
                    if (transferToRecyclingModule) { // 转向回收模块
                        pressMoneyOfRecylingModule(state, number);
                    }
                } else if (currentAction == ACTION_REFUND && refundRequested) {
                    refundRequested = false;
                    startRefund(moneyManager.getCurrentConsumerMoney());
                }
                printLog("将钱转入钱箱 ：" + number + "，是否调整为转入回收模块:" + transferToRecyclingModule + "    当前客户金额" + moneyManager.getCurrentConsumerMoney() + "   当前回收模块数据：" + moneyManager.getReceivingModuleData());

            } else if (event == 2 && state > 0 && state <= 0x10) { // 回收模块
                // Stored in the recycling module: the bill is pushed onto the local stack in
                // receive and deposit mode, and credited to the customer only in receive mode. The
                // lock is released for every action.
                double number = billInfo.getBillTypeItem(state - 1);
                if (currentAction == ACTION_RECEIVE) {
                    pressMoneyOfRecylingModule(state, number);
                    addCurrentConsumerMoney(number);
                    if (moneyManager.isReceiveMoneyComplete()) {
                        myHandler.sendEmptyMessage(MSG_RECEIPT_FINISH);
                    }
                } else if (currentAction == ACTION_DEPOSIT) {
                    pressMoneyOfRecylingModule(state, number);
                }
                unlockActionStatus();
                printLog("将钱转入回收模块 ：" + number + "    当前客户金额" + moneyManager.getCurrentConsumerMoney() + "   当前回收模块数据：" + moneyManager.getReceivingModuleData());
            } else if (event == 3 && state == 0) { // 出栈指令码
                // Popped before the device reports where the bill went, so the stack count drops
                // at once, and the lock holds until event 4 or 5 arrives.
                poppedBillItem = moneyManager.popupMoney(); // 执行出栈操作
                notifyRecyclingDataChanged();
                lockActionStatus();
            } else if (event == 4 && state == 0) { // 退回客户动作命令
                // Event 4 means the popped bill went to the customer: its value leaves the
                // balance, and in refund mode the finished step leaves the plan. If no bill was
                // popped, nothing is deducted, but the lock is still released.
                if (poppedBillItem != null) {
                    // 从客户资金中扣除相应金额
                    moneyManager.minusConsumerMoney(poppedBillItem.money);
                    printLog("将金额返回给客户  " + poppedBillItem.money);
                    if (currentAction == ACTION_REFUND) { // 退款情况下
                        if (refundSteps != null && refundSteps.size() > 0) { // 将堆栈的步骤删除
                            refundSteps.remove(0);
                        }
                    }
                    poppedBillItem = null;
                    notifyRecyclingDataChanged();
                    parseBuffer();
                } else {
                    printLog("本地栈数据转移出错");
                }
                unlockActionStatus();
            } else if (event == 5) { // 回收模块
                // Event 5 is accepted with any state byte. It adds the popped bill's value to the
                // local box total and leaves the customer balance unchanged.
                if (poppedBillItem != null) {
                    // 执行转入钱箱操作
                    moveMoneyToBox(poppedBillItem.money);
                    printLog("从回收模块转入钱箱  " + poppedBillItem.money);
                    if (currentAction == ACTION_REFUND) { // 退款情况下

                        if (refundSteps != null && refundSteps.size() > 0) { // 将堆栈的步骤删除
                            refundSteps.remove(0);
                        }
                    }
                    poppedBillItem = null;
                } else {
                    printLog("出现异常，出栈对象为null");
                }
                unlockActionStatus();
            } else if (event == -1) {
                // State 0 is the normal state, and it is where a pending refund retry sends the
                // head step again. State 5 only unlocks. Other states from 1 to 11 unlock and go
                // to exceptionStatusListener, and state 2 also arms a refund retry.
                printLog("FF指令 " + state);
                if (state == 0x00) { // 正常状态
                    if (currentAction == ACTION_REFUND) { // 当前处于退款状态，且需要再次重新请求退款
                        if (needRefundRetry) { // 需要进行下一步退款
                            printLog("需要再进行退款");
                            needRefundRetry = false;
                            // 进行转账步骤
                            executeNextRefundStep();
                        }
                    }
                } else if (state == 0x05) {
                    unlockActionStatus();
                } else if (state >= 0x00 && state <= 0x0B) { // 异常情况
                    if (state == 0x02) {
                        if (currentAction == ACTION_REFUND) {
                            needRefundRetry = true;
                        }
                    }
                    unlockActionStatus();
                    myHandler.sendMessage(myHandler.obtainMessage(MSG_EXCEPTION_STATUS, (int) state));
                } else if (state == -1) {
                    if (currentAction == ACTION_TRANSFER_ALL) {
                    }
                }
            }
        }
    }

    /***********************************核心功能区**************************************************/

    /**
     * 增加客户资金
     *
     * @param number 金额
     */
    public void addCurrentConsumerMoney(double number) {
        // Public, so the balance can be credited from outside as well as by bill events; each call
        // posts a balance change.
        moneyManager.addConsumerMoney(number);
        parseBuffer();
    }

    public boolean clearToCashBox() {
        return moneyManager.clearToCashBox();
    }


    /**
     * 进行消费金额
     */
    public boolean consume(double value) {
        // Deducts without checking the balance and always returns true; isCanConsume is the
        // separate check.
        printLog("进行消费：" + value);
        moneyManager.minusConsumerMoney(value);
        parseBuffer();
        return true;
    }

    /**
     * Entry point for each reply. The reply is matched against currentSendQueuePacket, the request
     * still outstanding, and a reply with no outstanding request is dropped before finishMsg. The
     * request's command chooses the handling, and the reply's command byte serves as a result code
     * (0x01 success, 0x02 failure in the handlers). A successful reply to 0x17 triggers
     * getRecyclingBillType in every action, and then currentAction picks the handler.
     */
    @Override
    public void decode(byte[] data) {
        byte[] realData = BVPacketUtils.getPacketData(data);

        if (currentSendQueuePacket == null) { // 获取当前发送队列的request值，类型为null，直接返回退出。
            printLog("未找到发送原始发送数据");
            return;
        }

        // 当前需要发送的数据包
        byte requestCommand = BVPacketUtils.getCommand(currentSendQueuePacket.data);
        byte command = BVPacketUtils.getCommand(data); // 发送后，响应的命令

        if (requestCommand == 0x17 && command == 0x01) { // 设置接收纸币类型成功
            // 设置回收类型成功
            printLog("设置回收器接收类型成功");
            // 请求可回收类型
            getRecyclingBillType();
        }

        printLog("当前ACTION  : " + currentAction);

        if (currentAction == ACTION_INIT) { // 控制器初始化，将所有数据读入后，进行保存
            handleInitResponse(realData, requestCommand, command);
        } else if (currentAction == ACTION_RECEIVE) { // 接收指令码
            handleReceiveCommand(realData, requestCommand, command);
        } else if (currentAction == ACTION_REFUND) { // 退款
            // In refund mode the first response to request 0x1A is what starts the refund steps,
            // using the current balance.
            if (requestCommand == 0x1A) {
                // Only the first 0x1A reply builds the plan; later replies find refundSteps set
                // and do nothing. ignoreLockExeRefundMoney resets it to null when a refund starts.
                if (refundSteps == null) {
                    startRefund(moneyManager.getCurrentConsumerMoney());
                }
            } else {
                handleTransferCommand(realData, requestCommand, command);
            }
        } else if (currentAction == ACTION_TRANSFER_ALL) {
            handleRefundCommand(realData, requestCommand, command);
        } else if (currentAction == ACTION_CONNECTION_TEST) { // 测试连接，查询厂商命令码返回值，回调bvInfoListener的isCanCommunication方法
            // Only a reply proves communication; the false result comes from receiverTimeout.
            if (requestCommand == 0x0B) { // 厂商编码
                // 通知可以通信
                myHandler.sendMessage(myHandler.obtainMessage(MSG_COMMUNICATION_STATUS, true));
            }
        } else if (currentAction == ACTION_DEPOSIT) {
            // Deposit chain: a successful 0x11 reply enables bill types, a successful 0x15 reply
            // calls getBillTypeEnableParameter, and the reply to request 0x16 starts polling.
            if (requestCommand == 0x11) {
                if (command == 0x01) {
                    setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
                }
            } else if (requestCommand == 0x15) {
                if (command == 0x01) { // 命令执行成功，查询可用接收类型
                    getBillTypeEnableParameter();
                }
            } else if (requestCommand == 0x16) {
                // 开始轮询
                startPolling();
            } else if (requestCommand == 0x19) {
                handleBillEvents(realData);
                if (pollEnabled) { // 继续发送相关指令。
                    myHandler.sendEmptyMessageDelayed(0x19, POLL_DELAY_MS);
                }
            }
        } else if (currentAction == ACTION_AMOUNT_REPAIR) {

            // Amount repair follows only transfer-status and poll replies; handleTransferStatus
            // detects the end.
            if (requestCommand == 0x20) { // 转移状态查询
                handleTransferStatus(realData);
                if (transferMonitorEnabled) {
                    myHandler.sendEmptyMessageDelayed(0x20, POLL_DELAY_MS);
                }
            } else if (requestCommand == 0x19) { // 轮询
                handleBillEvents(realData);
                if (pollEnabled) {
                    myHandler.sendEmptyMessageDelayed(0x19, POLL_DELAY_MS);
                }
            }
        }
        // Runs after every reply that passed the request check, with the request command as a
        // decimal string: 0x19 gives "25", and a byte of 0xFF gives "-1".
        finishMsg(requestCommand + "");
    }


    /**
     * 退款操作，把当前未花费金额全部退款
     */
    public boolean executeRefundMoney() {

        // 检查是否可以动作状态码
        if (isCanChangeAction() == false) {
            printLog("退款失败，状态锁定");
            return false;
        }

        // The lock check comes first, so while a refund holds the lock a second call returns
        // false. The call returns true without doing anything only when refund mode is set and the
        // lock is free. The lock taken below is released by goIntoIDLEMode when the refund
        // finishes or fails.
        if (currentAction == ACTION_REFUND) {
            printLog("正在执行退款");
            return true;
        }
        lockActionStatus();

        printLog("执行退款");

        return ignoreLockExeRefundMoney();
    }

    public void executeReset() {
        // Sends a reset without touching currentAction or the lock.
        sendResetPacket();
    }

    /**
     * 转移回收模块所有金额到钱箱
     *
     * @return boolean
     */
    public boolean executeTransferAllOfBills() {
        // The action is set before the count query so that decode routes the 0x1B reply to the
        // transfer-all handler.
        if (isCanChangeAction() == false) {
            return false;
        }
        setCurrentAction(ACTION_TRANSFER_ALL);
        lockActionStatus();
        getTheNumberOfRecyclingBill(); // 查询回收模块中的钞票数量
        return true;
    }

    /**
     * 执行马上退款，不受lock影响
     */
    public boolean ignoreLockExeRefundMoney() {
        // Switches to refund mode without checking the lock. A zero balance finishes at once.
        // Otherwise the retry state and the plan are cleared and the escrow decision is set to
        // reject; decode builds the plan when the reply to request 0x1A arrives.
        printLog("调用无视锁退款操作");
        if (currentAction == ACTION_REFUND) { // 当前正在退款，则不处理。
            printLog("正在执行退款");
            return true;
        }
        setCurrentAction(ACTION_REFUND);
        if (moneyManager.getCurrentConsumerMoney() == 0) {
            myHandler.sendEmptyMessage(MSG_REFUND_FINISH);
        } else {
            // 设置纸币接收器为拒绝，并等待退款
            waitingForConfirm = false;
            refundSteps = null;
            setDecisionOfEscrowAction(false);
        }
        return true;
    }

    /**
     * 开启存入纸币，只接收指定类型的纸币
     */
    public boolean openDepositMoney() {

        // Deposit mode takes the lock, sets the recycling type to the configured receiver type and
        // enables escrow; the replies then lead through decode to polling.
        if (isCanChangeAction() == false) {
            return false;
        }

        setCurrentAction(ACTION_DEPOSIT);

        // 加锁接口
        lockActionStatus();

        // 设置回收箱中钞票类型为指定接收类型
        sendRecyclingBillType((byte) moneyManager.getCurrentReceiverMoneyType());
        setEscrowParameter(true);

        return true;
    }

    /**
     * 停止接收纸币
     */
    public void stopReceiveBill() {
        // Sends the same two-byte disable as goIntoIDLEMode, but leaves currentAction, polling and
        // the lock unchanged.
        setBillTypeEnableParameter(new byte[] { 0x00, 0x00 });
    }

    /**
     * 启动纸币接收器初始化
     */
    public void initBillValidator() {
        // 设置程序为初始化状态
        if (setCurrentAction(ACTION_INIT)) {
            // Starts the init chain whatever the lock state: reset, one poll, manufacturer,
            // serial, product, country, firmware, modification date, decimal places, 16 bill
            // values, enabled types, module capacity set and read, and then the bill count. The
            // chain ends in MSG_INIT_FINISH or in an amount repair.
            pollRetryCount = 0; // 初始化轮询错误次数
            lockActionStatus(); // 加锁
            sendResetPacket();
        }
    }

    public double getCurrentConsumerMoney(){
        return moneyManager.getCurrentConsumerMoney();
    }

    public boolean isCanConsume(double value) {
        // True only when the balance is positive and covers the value. With a balance of 0 even a
        // value of 0 is refused; with a balance of 5, a value of 5 is allowed.
        if (value <= moneyManager.getCurrentConsumerMoney() &&
                moneyManager.getCurrentConsumerMoney() > 0) {
            return true;
        }
        return false;
    }

    public String[] getBillTypeLabel() {
        return billInfo.getBillTypeLabel();
    }

    public String getCountryCodeLabel() {
        return billInfo.getCountryCode();
    }

    public boolean setCurrentReceiverMoneyType(int position) {
        return moneyManager.setCurrentReceiverMoneyType(position);
    }

    public double getAmountOfReceivingModule() {
        return moneyManager.getAmountOfStack();
    }

    public int getNumberOfReceivingModule() {
        return moneyManager.getNumberOfStack();
    }

    public int getMaxCapacityOfReceivingModule() {
        return moneyManager.getMaxCapacity();
    }


    public boolean isOpenEasyInto() {
        return moneyManager.isOpenEasyInto();
    }

    public boolean setOpenEasyInto(boolean isOpenEasyInto) {
        return moneyManager.setOpenEasyInto(isOpenEasyInto);
    }

    public boolean isSaveOnlyReceiverMoneyType() {
        return moneyManager.isSaveOnlyReceiverMoneyType();
    }

    public boolean setSaveOnlyReceiverMoneyType(boolean saveOnlyReceiverMoneyType) {
        return moneyManager.setSaveOnlyReceiverMoneyType(saveOnlyReceiverMoneyType);
    }

    public boolean testConnectionOfMachine() {
        // Needs the lock to be free but does not take it; the result arrives through
        // isCanCommunication.
        if (!isCanChangeAction()) { // 锁定状态禁止进行测试请求
            return false;
        }
        setCurrentAction(ACTION_CONNECTION_TEST); // 修改当前动作

        getManufacturerCode(); // 发送请求
        return true;
    }

    public boolean setReceiverMoney(double value) {
        // Starts ordinary receiving without checking the lock. updateReceiverMoney stores the
        // target again and posts MSG_RECEIPT_FINISH at once if the balance already covers it.
        setCurrentAction(ACTION_RECEIVE); // 修改当前动作

        // 更新接收金额
        moneyManager.setNeedReceiverMoney(value);
        // 设置接收资金打开
        setEscrowParameter(true);
        // 设置回收类型标准
        sendRecyclingBillType((byte) moneyManager.getCurrentReceiverMoneyType());
        updateReceiverMoney(value);
        return true;
    }

    public boolean updateReceiverMoney(double value) {
        // A target of zero or less becomes 0, which posts MSG_RECEIPT_FINISH whenever the balance
        // is 0 or more. Example: with a balance of 3, a target of 5 posts nothing and a target of
        // 2 posts finish.
        if (value <= 0) { // 如果 value 小于等于0，则设置当前需要接收资金为0
            moneyManager.setNeedReceiverMoney(0);
        } else {
            moneyManager.setNeedReceiverMoney(value);
        }

        // 判断是否已经接收足够金额
        if (moneyManager.getCurrentConsumerMoney() >= moneyManager.getNeedReceiverMoney()) { // 接收足够金额
            myHandler.sendEmptyMessage(MSG_RECEIPT_FINISH);
        }
        return true;
    }

    public void setReceiverMoneyType(byte enabledBoxNumber, byte enabledTypeLabel) {
        moneyManager.setReceiverMoneyType(enabledBoxNumber, enabledTypeLabel);
    }

    /**
     * Runs on the main thread for each message on myHandler. The three command-valued codes send
     * their query again only while the matching flag is set. Refund and transfer results idle the
     * device before the callback, init results release the lock, and the remaining codes pass data
     * to a listener if one is set. Every message is reported as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_INIT_FINISH) { // 初始化完成
            unlockActionStatus();
            setCurrentAction(ACTION_IDLE);
            if (bvInfoListener != null) {
                bvInfoListener.initFinish();
            }
        }else if (msg.what == MSG_COMMUNICATION_STATUS) {
            if (bvInfoListener != null) {
                bvInfoListener.isCanCommunication((Boolean) msg.obj);
            }
        } else if (msg.what == 0x19) {
            // 轮询动作，判断轮询是否已经结束，不是则继续发送
            if (pollEnabled) { // 发送轮询动作
                getPollStatus();
            }
        } else if (msg.what == 0x1D) { // 发送退款指令码后，查询退款动作过程
            if (dispenseMonitorEnabled) {
                getDispenseMonitorStatus();
            }
        } else if (msg.what == 0x20) { // 发送转移指令码后，查询转移动作过程
            if (transferMonitorEnabled) {
                getTransferMonitorStatus();
            }
        } else if (msg.what == MSG_REFUND_FINISH) { // 退款结束
            goIntoIDLEMode();
            if (bvActionListener != null) {
                bvActionListener.refundFinish();
            }
        } else if (msg.what == MSG_REFUND_ERROR) { // 退款失败
            goIntoIDLEMode();
            if (bvActionListener != null) {
                bvActionListener.refundError((Integer) msg.obj);
            }
        } else if (msg.what == MSG_RECEIPT_FINISH) { // 收钱完成
            if (bvActionListener != null) {
                Log.d("TAG", "发送接收完成消息  receiptFinish");
                bvActionListener.receiptFinish();
            }
        } else if (msg.what == MSG_INIT_ERROR) {
            unlockActionStatus();
            if (bvInfoListener != null) {
                printLog("回调初始化失败方法");
                bvInfoListener.initError();
            }
        } else if (msg.what == MSG_INIT_FINISH) {
            unlockActionStatus();
            setCurrentAction(ACTION_IDLE);
            if (bvInfoListener != null) {
                bvInfoListener.initFinish();
            }
        } else if (msg.what == MSG_CONSUMER_MONEY_CHANGE) {
            if (bvChangeOfConsumerMoneyListener != null) {
                bvChangeOfConsumerMoneyListener.changeMoneyOfConsumer(moneyManager.getCurrentConsumerMoney());
            }
        } else if (msg.what == MSG_RECEIPT_FAIL) { // 接收失败动作
            // In refund mode a rejected bill does not release the lock, so the refund stays
            // locked.
            if (currentAction != ACTION_REFUND) {
                unlockActionStatus();
            }
            if (bvActionListener != null) {
                bvActionListener.receiptFail((Integer) msg.obj);
            }
        } else if (msg.what == MSG_UNUSED_30001) {
        } else if (msg.what == MSG_GO_IDLE) {
            goIntoIDLEMode();
        } else if (msg.what == MSG_IDLE_INIT_FINISH) {
            goIntoIDLEMode();
            if (bvInfoListener != null) {
                bvInfoListener.initFinish();
            }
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
        } else if (msg.what == MSG_RECYCLING_DATA_CHANGE) { // 回收器金额发生变化,通知更新回收模块UI
            if (bvChangeOfRecyclingModuleListener != null) {
                bvChangeOfRecyclingModuleListener.dataChange(moneyManager.getAmountOfStack(), moneyManager.getNumberOfStack());
            }
        } else if (msg.what == MSG_EXECUTE_REFUND_STEP) {
            executeNextRefundStep();
        }
        return true;
    }

    /***********************************控制核心操作部分********************************************/


    private void startRefund(double value) {
        // Gets the step list for the amount from moneyManager and copies it into a new list, so
        // removing finished steps leaves the returned list unchanged. A null or empty list idles
        // the device and reports refund error 5001.
        List<Byte> steps = moneyManager.getRefundExecuteStepList(value);
        printLog("进行退款，当前客户金额为：" + moneyManager.getCurrentConsumerMoney() + "   执行的退款步骤为：" + (steps != null ? steps : "空步骤"));
        if (steps == null || steps.size() == 0) { // 没有步骤
            goIntoIDLEMode();
            myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR, 5001));
            return;
        }
        printLog("执行退款~~~");
        refundSteps = new ArrayList<>(steps);
        executeNextRefundStep();
    }

    /**
     * Removing any queued message of the same code before sending keeps a direct call and a
     * delayed one from both sending a query; the poll and transfer overrides below do the same.
     */
    @Override
    public String getDispenseMonitorStatus() {
        myHandler.removeMessages(0x1D);
        return super.getDispenseMonitorStatus();
    }

    @Override
    public String getPollStatus() {
        myHandler.removeMessages(0x19);
        return super.getPollStatus();
    }

    @Override
    public String getTransferMonitorStatus() {
        myHandler.removeMessages(0x20);
        return super.getTransferMonitorStatus();
    }

    /**
     * 接收纸币时，处理串口数据
     */
    private void handleReceiveCommand(byte[] datas, byte requestCommand, byte transferData) {

        // Receive chain: a successful 0x11 reply enables bill types. A successful 0x15 reply
        // starts polling, and any other result sends the enable again, repeating until it
        // succeeds. Poll replies go to handleBillEvents.
        if (requestCommand == 0x11) {
            if (transferData == 0x01) {
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
            }
        } else if (requestCommand == 0x15) {
            if (transferData == 0x01) { // 设置成功，开始轮询
                startPolling();
            } else {
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
            }
        } else if (requestCommand == 0x19) {
            handleBillEvents(datas);
            if (pollEnabled) { // 继续发送相关指令。
                myHandler.sendEmptyMessageDelayed(0x19, POLL_DELAY_MS);
            }
        }
    }

    /**
     * Each init reply stores its data in billInfo or moneyManager and sends the next query. Text
     * fields are decoded as ISO-8859-1, one char per byte, a charset every Java platform must
     * support.
     */
    private void handleInitResponse(byte[] data, byte requestCommand, byte result) {
        try {
            // Reset reply: on success, polling starts and the first poll reply begins the identity
            // queries. On failure, the escrow decision is set to accept and the reset is sent
            // again.
            if (requestCommand == 10) { // 复位指令码返回值
                if (result == 0x01) {
                    startPolling();
                } else if (result == 0x02) {
                    printLog("调用重置方法失败");
                    setDecisionOfEscrowAction(true);
                    sendResetPacket();
                }
            } else if (requestCommand == 0x19) { //
                // The first poll reply ends init polling at once; its arrival matters, not its
                // content.
                pollRetryCount = 0;
                stopPolling();
                getManufacturerCode();
            } else if (requestCommand == 0x0B) { // 厂商命令码，返回厂商信息
                billInfo.setManufacturerCode(new String(data, "ISO-8859-1"));
                getSerialNumber();
            } else if (requestCommand == 0x0C) { // 返回序列号
                billInfo.setSerialNumber(new String(data, "ISO-8859-1"));
                // 获取产品代码
                getProductCode();
            } else if (requestCommand == 0x0D) { // 返回产品代码
                billInfo.setProductCode(new String(data, "ISO-8859-1"));
                getCountryCode();
            } else if (requestCommand == 0x0E) { // 返回国家代码
                billInfo.setCountryCode(new String(data, "ISO-8859-1"));
                // 发送获取固件信息命令码
                getFirmwareInformation();
            } else if (requestCommand == 0x0F) { // 固件信息
                billInfo.setFirmwareInformation(new String(data, "ISO-8859-1"));
                // 发送获取修改日期指令码
                getModificationDate();
            } else if (requestCommand == 0x10) {// 修改日期返回值
                billInfo.setModificationDate(new String(data, "ISO-8859-1"));
                // 发送查询小数位指令码
                getDecimalPlaces();
            } else if (requestCommand == 0x13) { // 小数位查询返回结果
                billInfo.setBillDecimal(data[0]);
                // 获取纸币面额
                getBillTypeCredit();
            } else if (requestCommand == 0x14) { // 纸币面额返回结果
                // 将纸币面额按小数位转换后存入billInfo中
                String b = BVPacketUtils.getBillValues(data, billInfo.getBillDecimal());
                // billTypeQueryCount is the slot for this reply and advances by one each time;
                // after the 16th reply (0x10) the enabled bill types are requested.
                billInfo.setBillTypeLabelItem(billTypeQueryCount, b);
                billInfo.setBillTypeItem(billTypeQueryCount, Double.valueOf(b));
                billTypeQueryCount++;
                Log.d("money", "money " + Arrays.toString(data)+ "    " + billTypeQueryCount);
                if (billTypeQueryCount >= 0x10) {
                    getBillTypeEnableParameter();
                }
            } else if (requestCommand == 0x16) {
                moneyManager.setCanReceiptBillType(data);
                setRecyclingModuleCapacity((byte) 0x1E);
            } else if (requestCommand == 0x21) { // 设置最大回收站容量返回码
                getRecyclingModuleCapacity();
            } else if (requestCommand == 0x22) {
                moneyManager.setMaxCapacity(data[0]);
                // 查询回收站中的钞票数量
                getTheNumberOfRecyclingBill();
            } else if (requestCommand == 0x1B) { // 回收模块钞票数量

                // The device count is compared with the local stack count. If the counts and
                // amounts both match, init finishes. Any mismatch moves every recycled bill to the
                // box under ACTION_AMOUNT_REPAIR, and the end of that transfer in
                // handleTransferStatus clears the local stack.
                if (data[0] == moneyManager.getNumberOfStack()) {// 钞票数量与本地数据相符
                    if (!moneyManager.isSameRecyleMoney()) {
                        setCurrentAction(ACTION_AMOUNT_REPAIR);
                        startTransferMonitor();
                        startPolling();
                        setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
                        sendTransferAllOfBills();
                    } else {
                        myHandler.sendEmptyMessage(MSG_INIT_FINISH);
                    }
                } else {
                    // 回收模块数据与本地数据不符，转移全部金额进行修复
                    setCurrentAction(ACTION_AMOUNT_REPAIR);
                    startTransferMonitor();
                    startPolling();
                    setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
                    sendTransferAllOfBills();
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called for a request that got no reply; the outstanding request is cleared first so decode
     * drops a late reply. During init, a poll timeout retries after 120 ms until the 20th poll
     * timeout of that init posts MSG_INIT_ERROR. A reset timeout moves on to polling, and any
     * other timeout idles the device and fails init. Outside init, the dispense query is sent
     * again at once, the transfer query after 120 ms, and any other timeout restarts polling if it
     * is enabled.
     */
    @Override
    public void receiverTimeout(BasePacket packet) {
        printLog("超时请求  " + packet + "   " + ByteUtils.byteArrayToHexStrLabel(packet.data));
        currentSendQueuePacketSeq = null;
        currentSendQueuePacket = null;
        byte command = BVPacketUtils.getCommand(packet.data);
        if (currentAction == ACTION_INIT) {
            if (command == 0x19) {
                if (pollEnabled) {
                    // 轮询超时次数达到上限则初始化失败
                    pollRetryCount++;
                    if (maxPollRetries <= pollRetryCount) {
                        myHandler.sendEmptyMessage(MSG_INIT_ERROR);
                    } else {
                        myHandler.sendEmptyMessageDelayed(0x19, POLL_DELAY_MS);
                    }
                } else {
                    myHandler.sendEmptyMessage(MSG_INIT_ERROR);
                }
            } else if (command == 10) {
                getPollStatus();
            } else {
                goIntoIDLEMode();
                myHandler.sendEmptyMessage(MSG_INIT_ERROR);
            }
        } else if (currentAction == ACTION_CONNECTION_TEST) {
            if (command == 0x0B) {
                myHandler.sendMessage(myHandler.obtainMessage(MSG_COMMUNICATION_STATUS, false));
            }
        } else if (command == 0x1D) {
            if (dispenseMonitorEnabled) {
                getDispenseMonitorStatus();
            }
        } else if (command == 0x20) {
            if (transferMonitorEnabled) {
                myHandler.sendEmptyMessageDelayed(0x20, POLL_DELAY_MS);
            }
        } else if (pollEnabled) {
            myHandler.sendEmptyMessageDelayed(0x19, POLL_DELAY_MS);
        }
    }

    /**
     * Query chains are stopped, messages queued on myHandler are removed, and listeners are
     * nulled.
     */
    @Override
    public void release() {
        // Flags are cleared before the queue is emptied, so a reply handled afterwards does not
        // queue a new query. The listeners are cleared last, after moneyManager is released.
        stopPolling();
        stopDispenseMonitor();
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

    /**
     * 清空用户数据，将需要接收的金额置为0
     */
    public void resetClientData() {
        // Only the target is zeroed; the customer balance and the stack stay as they are.
        printLog("清空用户数据");
        moneyManager.setNeedReceiverMoney(0);
    }

    /**
     * 回复钞票接收器为闲置状态
     */
    public void goIntoIDLEMode() {
        // Ends every query chain, disables all bill types, switches to idle and releases the lock.
        // Refunds, transfers, repair and empty refund plans all end through this method.
        printLog("停止收取纸币");
        stopPolling(); // 停止轮询
        stopDispenseMonitor(); // 停止查询退款状态
        disableTransferMonitor(); // 停止查询转移状态
        // 关闭纸币接收
        setBillTypeEnableParameter(new byte[] { 0x00, 0x00 });
        // 修改action为闲置状态
        setCurrentAction(ACTION_IDLE);
        unlockActionStatus();
    }

    public void setBvInfoListener(BVInfoListener bvInfoListener) {
        this.bvInfoListener = bvInfoListener;
    }

    public void setBvActionListener(BVActionListener bvActionListener) {
        this.bvActionListener = bvActionListener;
    }

    /**
     * 设置接收面板数据更新监听，一般用作钱箱、回收模块面板更新
     * @param bvChangeOfRecyclingModuleListener
     *   @see BVChangeOfRecyclingModuleListener
     */
    public void setBvChangeOfRecyclingModuleListener(BVChangeOfRecyclingModuleListener bvChangeOfRecyclingModuleListener) {
        this.bvChangeOfRecyclingModuleListener = bvChangeOfRecyclingModuleListener;
    }

    public void setBvChangeOfConsumerMoneyListener(BVChangeOfConsumerMoneyListener bvChangeOfConsumerMoneyListener) {
        this.bvChangeOfConsumerMoneyListener = bvChangeOfConsumerMoneyListener;
    }
}
