/*
 * Drives a serial bill validator with a recycling module through a state machine keyed by
 * currentAction (init, receive, deposit, refund, transfer, repair, connection test, idle).
 * Commands go out through the base class's request methods, and decode pairs each reply with the
 * packet that was sent, routing by that command byte and the current action, so that most replies
 * trigger the next command and init, refund and repair run as request/reply chains. POLL and the
 * dispense and transfer status requests repeat by posting delayed messages to a main-looper
 * Handler, which also delivers every listener callback; clearing a loop's active flag stops that
 * loop. Balance, cash box and the local copy of the recycling stack live in BVMoneyManager and are
 * updated from POLL events. lockStatus gates the public actions: it is taken when an action or an
 * escrowed bill starts and released on completion, failure or idle.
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
 * ITC 纸币机 处理类
 */

public class BillValidatorAloneHandler extends BaseBillValidator implements Handler.Callback {


    protected BVInfoListener bvInfoListener;

    private BVMoneyManager moneyManager;
    /**
     * Number of POLL timeouts tolerated while initialising; retryCount is incremented before the
     * test maxRetryCount <= retryCount, so the 20th consecutive timeout posts MSG_INIT_ERROR.
     */
    private int maxRetryCount = 20; // 重试次数
    /**
     * Delay before re-sending a POLL, dispense status or transfer status request after its reply
     * or timeout, which sets the pace of every polling loop.
     */
    private static final int POLL_DELAY_MS = 120;
    private BVInfo billInfo;


    /**
     * Message codes for handleMessage. The status loops also use the raw command bytes 0x19, 0x1D
     * and 0x20 (25, 29 and 32) as message codes, so none of these constants may take those values.
     */
    private final static int MSG_INIT_FINISH = 20001;
    private final static int MSG_INIT_ERROR = 20002;
    private final static int MSG_IDLE_INIT_FINISH = 20003;
    private final static int MSG_RESERVED = 30001;
    private final static int MSG_GO_IDLE = 30002;
    private final static int MSG_REFUND_ERROR = 30003;
    private final static int MSG_COMMUNICATION_STATUS = 30004;
    private final static int MSG_EXCEPTION_STATUS = 30005;
    private final static int MSG_TRANSFER_FINISH = 30006;
    private final static int MSG_TRANSFER_ERROR = 30007;
    private static final int MSG_RETRY_REFUND = 30008;




    /**
     * Codes mostly behind bvActionListener and money-change notices; the msg.obj of
     * MSG_RECEIPT_FAIL and MSG_REFUND_ERROR_CODE carries an Integer code that is cast back in
     * handleMessage.
     */
    private final static int MSG_RECEIPT_FINISH = 2000;
    private final static int MSG_RECEIPT_FAIL = 2001;
    private final static int MSG_REFUND_ERROR_CODE = 2002;
    private final static int MSG_REFUND_FINISH = 2003;
    private static final int MSG_CONSUMER_MONEY_CHANGED = 2004;
    private static final int MSG_RECYCLING_DATA_CHANGE = 2005;


    protected BVActionListener bvActionListener;

    protected BVChangeOfConsumerMoneyListener bvChangeOfConsumerMoneyListener;
    protected BVChangeOfRecyclingModuleListener bvChangeOfRecyclingModuleListener;

    //接收失败 代码
    public static final int RECEIPT_FAIL_CODE_NUMBER_AMOUNT_IS_LARGE = 101; //接收金额太大
    /**
     * Codes passed to receiptFail: handleBillStatus sends 101 when the bill cannot be taken, 103
     * when a bill arrives during a refund and 104 when the recycling module is full in deposit
     * mode.
     */
    public static final int RECEIPT_FAIL_CODE_UNABLE_CHANGE = 102; //
    public static final int RECEIPT_FAIL_CODE_NO_RECEIVER = 103;    //当前未收款
    public static final int RECEIPT_FAIL_CODE_NO_RECYCLING_BILL_FULL = 104; //回收站，钱箱已满


    /**
     * Starts at 0, which matches none of the action constants, so no routing branch in decode runs
     * until an action has been set.
     */
    private int currentAction = 0;  //当前行为
    private int retryCount = 0; //获取POLL的当前尝试次数

    private int actionTestConnection = 1000;
    private int actionIdle = 1001;
    private int actionInit = 1002;
    private int actionRepair = 1003;
    private int actionReceive = 1004;

    private int actionRefund = 1006;
    private int actionTransfer = 1007;
    private int actionReserved = 1008;
    private int actionDeposit = 1009;


    /**
     * Active flags of the three self-repeating request loops; handleMessage and receiverTimeout
     * only re-send while the flag is on, so clearing it ends the loop after at most the request
     * already in flight.
     */
    private boolean pollActive = false; //POLL 轮询是否被激活
    private boolean transferMonitorActive = false;  //转账监听是否被激活
    private boolean dispenseMonitorActive = false;  //退款监听是否被激活

    /**
     * Volatile so that a read from any thread sees the latest lock or unlock.
     */
    protected volatile boolean lockStatus = false; //状态是否被锁定

    /**
     * Bound to the main looper with this class as callback, so handleMessage and every listener
     * callback run on the main thread whichever thread calls decode or receiverTimeout.
     */
    protected Handler myHandler = new Handler(Looper.getMainLooper(), this);


    /**
     * Last running counters seen in byte 0 of POLL, dispense and transfer status replies; the
     * difference between the new and the last counter is the number of new events in a reply, and
     * a counter of 0 resets them.
     */
    private int lastBillStatusCode = 0; //上一个POLL的状态代码
    private int lastDispenseStatusCode = 0; //最后退款状态代码
    private int lastTransferStatusCode = 0; //最后转账状态代码
    /**
     * Chooses, when a stacked bill is reported (event 0x01), whether it is booked onto the local
     * recycling stack or into the cash box.
     */
    private boolean billToRecyclingModule = false; //现金是否转入回收站
    /**
     * Bill taken off the local stack by event 0x03 and consumed by event 0x04 (returned to the
     * customer) or 0x05 (moved to the cash box).
     */
    private BVRecyclingBillItem poppedBill;  //出栈的现金数据

    /**
     * Queue of refund step bytes (0x1C or 0x1E); only the head is executed and it is removed when
     * the bill has left. Null means the steps of the current refund have not been computed yet,
     * which decode relies on to start them once.
     */
    private ArrayList<Byte> refundSteps;//退款步骤数据
    /**
     * Set when a refund command fails, a refund is suspended or a bill arrives during a refund;
     * the next FF 00 POLL event clears it and re-issues the head refund step.
     */
    private boolean refundRetryNeeded = false;//是否需要重新进行退款
    private boolean refundPollPending = false;//退款时进行轮询是否被占用

    private int unusedCount = 0;
    private int unusedLimit = 5;


    /**
     * Lets each refund absorb one suspended status (0x33); it is cleared in
     * ignoreLockExeRefundMoney, and a second suspension ends the refund with error code 1.
     */
    private boolean transferRequested = false;


    /**
     * billInfo stays empty until the init chain fills in the device strings and the 16 bill
     * values.
     */
    public BillValidatorAloneHandler(Context context) {
        super(context);
        this.moneyManager = new BVMoneyManager(context);
        this.billInfo = new BVInfo();
    }


    /**
     * 通知客户金额变化
     */
    private void parseBuffer() {
        // Posts a message instead of calling the listener; the balance is read when the message is
        // handled on the main thread, so several quick changes may all report the latest value.
        myHandler.sendEmptyMessage(MSG_CONSUMER_MONEY_CHANGED);
    }


    /**
     * 加入钱箱
     *
     * @param moneyItem 金额
     */
    private void addMoneyToBox(double moneyItem) {
        // Books the bill value into the cash box of moneyManager and then tells the recycling
        // listener, which reports the stack amount and count.
        printLog("将" + moneyItem + "转入钱箱");
        moneyManager.addNumberToMoneyBox(moneyItem);
        notifyRecyclingChanged();
    }

    /**
     * 判断是暂存还是退出该现金
     *
     * @param billType 现金类型(1~~16)
     * @param moneyTag 现金金额
     */
    private void decideEscrow(int billType, double moneyTag) {
        //已满足接收钱币数量
        if (moneyManager.isReceiveMoneyComplete()) {
            // Decides on an escrowed bill of type 1..16: false rejects it and unlocks at once,
            // since no stacking event follows; true accepts it and leaves the lock on until the
            // 0x01 or 0x02 event. This branch rejects because the target amount is already
            // reached.
            printLog("接收金额已足够-->拒收金额。\n当前需接收金额：" + moneyManager.getNeedReceiverMoney()
                    + "，客户金额：" + moneyManager.getCurrentConsumerMoney() + ",当前接收锁  " + moneyTag);
            setDecisionOfEscrowAction(false);
            //解锁
            unlockActionStatus();
        } else {
            //设置现金不转入回收模块
            billToRecyclingModule = false;
            //获取当前需要回收的箱面额
            int boxData = (int) billInfo.getBillTypeItem(moneyManager.getCurrentReceiverMoneyType() - 1);
            // The receiver type is 1-based while billInfo indexes from 0, so type 3 reads slot 2;
            // the value is cut to an int, so 5.5 becomes 5.
            printLog("当前回收箱面额为：" + boxData);
            //纸币现金暂存,余额是否足够
            if (moneyManager.createAddTestConsumerMoney(moneyTag) > moneyManager.getNeedReceiverMoney()
                    && moneyManager.isBigBalanceOfCosume(billType, (int) moneyTag, boxData)) {
                // The bill is rejected only when createAddTestConsumerMoney(moneyTag) exceeds the
                // needed amount and isBigBalanceOfCosume also returns true; otherwise it is
                // accepted.
                setDecisionOfEscrowAction(false);
                //解锁
                unlockActionStatus();
            } else {
                setDecisionOfEscrowAction(true);
            }
        }
    }


    /**
     * 根据客户金额开始退款
     */
    private void startRefund(double money) {
        // Asks moneyManager for the steps that pay out the given amount; a null or empty list
        // means nothing can be paid, which ends the refund with code 5001.
        List<Byte> steps = moneyManager.getRefundExecuteStepList(money);
        printLog("进行退款，当前客户金额为：" + moneyManager.getCurrentConsumerMoney() + "   执行的退款步骤为："
                + (steps != null ? steps : "空步骤"));
        if (steps != null && steps.size() != 0) {
            printLog("执行退款~~~");
            // Copied into a new ArrayList, so removing steps in handleBillStatus works on this
            // handler's own list.
            refundSteps = new ArrayList<>(steps);
            // Only the head step is issued here; each later step starts from a completion status
            // (0x22) through MSG_RETRY_REFUND.
            executeNextRefundStep();
        } else {
            goIntoIDLEMode();
            myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR_CODE, 5001));
        }
    }


    /**
     * 处理退款状态
     */
    private void handleDispenseStatus(byte[] data) {
        // Byte 0 is an unsigned running counter (byteToPositive maps -1 to 255) and bytes 1..count
        // hold one status per new event; a reply repeating the last counter handles nothing.
        int code = ByteUtils.byteToPositive(data[0]);
        if (code == 0) {
            lastDispenseStatusCode = 0;
        } else if (code == 0 || lastDispenseStatusCode != code) {
            int count = 0;
            // Counter rollover skips 0: last 253 and code 2 give 255 - 253 + 2 = 4 events (254,
            // 255, 1, 2).
            if (lastDispenseStatusCode >= 250 && code <= 10) {
                count = 255 - lastDispenseStatusCode + code;
            } else {
                count = code - lastDispenseStatusCode;
            }

            printLog("解析退款步骤，当前处理码：" + code + "  需要处理步骤 " + count);

            // Capped at 6, so the loop reads at most data[6].
            if (count > 6) count = 6;
            lastDispenseStatusCode = code;

            for (int i = 0; i < count; i++) {
                byte curentStatus = data[i + 1];
                // 0x00 and 0x11 are intermediate statuses and are ignored.
                if (curentStatus == 0x00 || curentStatus == 0x11) {

                } else if (curentStatus == 0x22) { //退款完成
                    // Payout of one bill finished: the dispense loop stops and the next refund
                    // step follows after 400 ms.
                    markDispenseMonitorOff();
                    myHandler.sendEmptyMessageDelayed(MSG_RETRY_REFUND, 400);
                } else if (curentStatus == 0x33) {     //暂存
                    // First suspension only flags a retry for the next FF 00 POLL event; a second
                    // one in the same refund posts refund error code 1.
                    if (!transferRequested) {
                        this.transferRequested = true;
                        this.refundRetryNeeded = true;
                    } else {
                        myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR_CODE, 1));
                    }

                }
            }
        }

    }


    /**
     * 处理转账行为下的响应
     *
     * @param data             数据
     * @param payloadCategory  发送的命令
     * @param payloadCommodity 返回的命令
     */
    private void dispatchTransferCommand(byte[] data, byte payloadCategory, byte payloadCommodity) {
        // The 0x1B reply carries the number of bills in the recycler in data[0]; 0 ends the
        // transfer at once, otherwise the bill types are enabled and all bills are moved out.
        if (payloadCategory == 0x1B) {//请求所有堆栈
            if (data[0] == 0) {
                myHandler.sendEmptyMessage(MSG_TRANSFER_FINISH);
            } else {
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
                sendTransferAllOfBills();
            }

        } else if (payloadCategory == 0x1F) { //转移所有现金

            // Only a success reply starts the POLL and transfer status loops that follow the move;
            // a failure reply does nothing.
            if (payloadCommodity == 0x01) {

                enablePolling();
                enableTransferMonitor();
            }

        } else if (payloadCategory == 0x19) { //Poll
            // POLL and transfer status replies re-arm their loop while the flag is still on.
            handleBillStatus(data);
            if (pollActive)
                myHandler.sendEmptyMessageDelayed(0x19, POLL_DELAY_MS);
        } else if (payloadCategory == 0x20) { //获取转账状态
            handleTransferStatus(data);
            if (transferMonitorActive)
                myHandler.sendEmptyMessageDelayed(0x20, POLL_DELAY_MS);
        }
    }


    /**
     * Receives each reply frame and pairs it with currentSendQueuePacket to know which command it
     * answers; the reply's own command byte is the result (0x01 success, 0x02 failure as the
     * handlers test it) and receiverData is the payload.
     */
    @Override
    public void decode(byte[] data) {
        byte[] receiverData = BVPacketUtils.getPacketData(data);

        // A reply with no outstanding packet, such as one arriving after receiverTimeout cleared
        // it, is dropped without finishMsg.
        if (currentSendQueuePacket == null) {
            printLog("未找到发送原始发送数据");
            return;
        }

        byte sendCategory = BVPacketUtils.getCommand(currentSendQueuePacket.data);
        byte sendCommodity = BVPacketUtils.getCommand(data);

        // Checked before the action switch, so a successful recycling type setting leads to
        // getRecyclingBillType in any action.
        if (sendCategory == 0x17 && sendCommodity == 0x01) {
            printLog("设置回收器接收类型成功");
            getRecyclingBillType();
        }

        printLog("当前ACTION  : " + currentAction);
        //初始化行为
        if (currentAction == actionInit) {
            handleInitResponse(receiverData, sendCategory, sendCommodity);
        } else if (currentAction == actionReceive) {
            //获取现金处理
            dispatchSetupCommand(receiverData, sendCategory, sendCommodity);
        } else if (currentAction == actionRefund) {
            // The first reply to 0x1A starts the payout from the balance at that moment.
            if (sendCategory == 0x1a) {
                //获取当前退款步骤
                if (refundSteps == null) {
                    startRefund(moneyManager.getCurrentConsumerMoney());
                }
            } else {
                //发送退款命令
                dispatchRefundCommand(receiverData, sendCategory, sendCommodity);
            }
        } else if (currentAction == actionTransfer) {
            dispatchTransferCommand(receiverData, sendCategory, sendCommodity);
        } else if (currentAction == actionTestConnection) {
            // Only the reply reports true; receiverTimeout reports false for the same command.
            if (sendCategory == 0x0b) { //发送测试命令成功
                myHandler.sendMessage(myHandler.obtainMessage(MSG_COMMUNICATION_STATUS, Boolean.valueOf(true)));
            }
        } else if (currentAction == actionDeposit) {
            // Deposit chain: a successful 0x11 reply enables bill types, a successful 0x15 reply
            // reads them back, and any 0x16 reply starts the POLL loop.
            if (sendCategory == 0x11) { //设备接受类型
                if (sendCommodity == 0x01) {
                    setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
                }
            } else if (sendCategory == 0x15) { //设置可接受种类
                if (sendCommodity == 0x01) {
                    getBillTypeEnableParameter();
                }
            } else if (sendCategory == 0x16) { //获取可接受种类
                enablePolling();
            } else if (sendCategory == 0x19) { //Poll
                handleBillStatus(receiverData);
                if (pollActive)
                    myHandler.sendEmptyMessageDelayed(0x19, POLL_DELAY_MS);
            }
        } else if (currentAction == actionRepair) {

            // Repair handles only transfer status and POLL replies; it ends when transfer status
            // reports completion (0x22).
            if (sendCategory == 0x20) {
                handleTransferStatus(receiverData);
                if (transferMonitorActive)
                    myHandler.sendEmptyMessageDelayed(0x20, POLL_DELAY_MS);
            } else if (sendCategory == 0x19) { //Poll
                handleBillStatus(receiverData);

                if (pollActive)
                    myHandler.sendEmptyMessageDelayed(0x19, POLL_DELAY_MS);
            }
        }

        // The sent command byte is passed as a decimal string, for example 0x19 becomes "25" and
        // 0x1D becomes "29".
        finishMsg("" + sendCategory);
    }


    /**
     * 添加当前客户金额
     */
    public void addCurrentConsumerMoney(double money) {
        // Also called by handleBillStatus for each credited bill, so every credit produces one
        // money-change notice.
        moneyManager.addConsumerMoney(money);
        parseBuffer();
    }

    /**
     * 将当前余额转入钱箱中
     */
    public boolean clearToCashBox() {
        return moneyManager.clearToCashBox();
    }

    /**
     * 是否可以消费
     */
    public boolean isCanConsume(double number) {
        // Requires a positive balance: balance 0 with number 0 gives false, balance 10 with number
        // 10 gives true.
        return number <= this.moneyManager.getCurrentConsumerMoney() && this.moneyManager.getCurrentConsumerMoney() > 0;
    }

    /**
     * 进行消费
     */
    public boolean consume(double number) {
        // Subtracts without checking the balance and always returns true, so callers check
        // isCanConsume first.
        printLog("进行消费：" + number);
        moneyManager.minusConsumerMoney(number);
        parseBuffer();
        return true;
    }


    /**
     * 执行退款
     */
    public boolean executeRefundMoney() {
        // Locked returns false; an ongoing refund returns true without restarting; otherwise the
        // lock is taken before the refund starts, so other public actions are refused until it
        // ends.
        if (!isCanChangeAction()) {
            printLog("退款失败，状态锁定");
            return false;
        }

        if (currentAction == actionRefund) {
            printLog("正在执行退款");
            return true;
        }

        lockActionStatus();
        printLog("执行退款");

        return ignoreLockExeRefundMoney();
    }

    /**
     * 执行复位
     */
    public void executeReset() {
        // Sends the reset only; the action and the lock are left as they are.
        this.sendResetPacket();
    }

    /**
     * 执行转账所有现金
     */
    public boolean executeTransferAllOfBills() {
        // Takes the lock and asks for the number of recycled bills; the reply continues in
        // dispatchTransferCommand under 0x1B.
        if (!isCanChangeAction()) {
            return false;
        }

        setCurrentAction(actionTransfer);
        lockActionStatus();
        getTheNumberOfRecyclingBill();
        return true;
    }

    /**
     * 钱箱金额
     */
    public double getAmountOfMoneyBox() {
        return moneyManager.getAmountOfMoneyBox();
    }

    /**
     * 当前暂存钱箱中金额数目
     */
    public double getAmountOfReceivingModule() {
        return moneyManager.getAmountOfStack();
    }


    public String[] getBillTypeLabel() {
        return billInfo.getBillTypeLabel();
    }


    public String getCountryCodeLabel() {
        return billInfo.getCountryCode();
    }


    /**
     * 获取当前客户金额
     */
    public double getCurrentConsumerMoney() {
        return moneyManager.getCurrentConsumerMoney();
    }


    /**
     * Drops any queued 0x1D request before sending, so that a reply and a timeout re-arming the
     * loop leave only one pending request instead of two parallel loops.
     */
    @Override
    public String getDispenseMonitorStatus() {
        myHandler.removeMessages(0x1D);
        return super.getDispenseMonitorStatus();
    }

    /**
     * 获取回收容量
     */
    public int getMaxCapacityOfReceivingModule() {
        return moneyManager.getMaxCapacity();
    }

    /**
     * 当前暂存钱箱中纸币数
     */
    public int getNumberOfReceivingModule() {
        return moneyManager.getNumberOfStack();
    }

    @Override
    public String getPollStatus() {
        // Same one-pending-request rule as the dispense status loop, for POLL.
        myHandler.removeMessages(0x19);
        return super.getPollStatus();
    }


    @Override
    public String getTransferMonitorStatus() {
        // Same one-pending-request rule, for the transfer status loop.
        myHandler.removeMessages(0x20);
        return super.getTransferMonitorStatus();
    }

    /**
     * 进入空闲模式，停止接收
     */
    public void goIntoIDLEMode() {
        // Clears the loop flags first so that queued loop messages become no-ops, disables every
        // bill type with the mask {0x00, 0x00} and unlocks last. Many finish and error messages
        // pass through here before their callback.
        printLog("停止收取纸币");
        resetPollState();
        markDispenseMonitorOff();
        markTransferMonitorOff();
        setBillTypeEnableParameter(new byte[]{0x00, 0x00});
        setCurrentAction(actionIdle);
        unlockActionStatus();
    }

    /**
     * 执行命令
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Returns true for every message, so the Handler never falls through to its own
        // handleMessage.
        if (msg.what == MSG_INIT_FINISH) {
            unlockActionStatus();
            setCurrentAction(actionIdle);
            if (bvInfoListener != null) bvInfoListener.initFinish();
        } else if (msg.what == MSG_COMMUNICATION_STATUS) { //是否可连接
            if (bvInfoListener != null)
                bvInfoListener.isCanCommunication((Boolean) msg.obj);
        } else if (msg.what == 0x19) {  //获取POLL状态
            // Loop messages only send a new request while the matching flag is still on.
            if (this.pollActive) getPollStatus();
        } else if (msg.what == 0x1D) {  //get退款监听
            if (this.dispenseMonitorActive) getDispenseMonitorStatus();
        } else if (msg.what == 0x20) { //发送gettransfer
            if (this.transferMonitorActive) getTransferMonitorStatus();
        } else if (msg.what == MSG_REFUND_FINISH) {
            // Goes idle before the callback, so the listener already sees an unlocked, idle
            // handler.
            goIntoIDLEMode();
            if (bvActionListener != null) bvActionListener.refundFinish();
        } else if (msg.what == MSG_REFUND_ERROR_CODE) {
            goIntoIDLEMode();
            if (bvActionListener != null) bvActionListener.refundError((Integer) msg.obj);
        } else if (msg.what == MSG_RECEIPT_FINISH) {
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
            setCurrentAction(actionIdle);
            if (bvInfoListener != null) bvInfoListener.initFinish();
        } else if (msg.what == MSG_CONSUMER_MONEY_CHANGED) {
            if (bvChangeOfConsumerMoneyListener != null)
                bvChangeOfConsumerMoneyListener.changeMoneyOfConsumer(moneyManager.getCurrentConsumerMoney());
        } else if (msg.what == MSG_RECEIPT_FAIL) {
            // During a refund the lock stays on, so a bill rejected mid-refund does not free other
            // actions.
            if (currentAction != actionRefund) {
                unlockActionStatus();
            }
            if (bvActionListener != null) {
                bvActionListener.receiptFail((Integer) msg.obj);
            }
        } else if (msg.what == MSG_RESERVED) {

        } else if (msg.what == MSG_GO_IDLE) {   //空闲模式
            goIntoIDLEMode();
        } else if (msg.what == MSG_IDLE_INIT_FINISH) {
            // Posted at the end of a repair, which both returns to idle and reports init as
            // finished.
            goIntoIDLEMode();
            if (bvInfoListener != null) bvInfoListener.initFinish();
        } else if (msg.what == MSG_REFUND_ERROR) {
            // Refund error code 0 only unlocks; it does not go idle.
            unlockActionStatus();
            if (bvActionListener != null) bvActionListener.refundError(0);
        } else if (msg.what == MSG_COMMUNICATION_STATUS) {
            if (bvInfoListener != null)
                bvInfoListener.isCanCommunication((Boolean) msg.obj);
        } else if (msg.what == MSG_EXCEPTION_STATUS) {
            if (bvActionListener != null)
                bvActionListener.exceptionStatusListener((Integer) msg.obj);
        } else if (msg.what == MSG_TRANSFER_FINISH) {
            goIntoIDLEMode();
            if (bvActionListener != null) bvActionListener.transferFinish();
        } else if (msg.what == MSG_TRANSFER_ERROR) {
            goIntoIDLEMode();
            if (bvActionListener != null) {
                bvActionListener.transferError((Integer) msg.obj);
            }
        } else if (msg.what == MSG_RECYCLING_DATA_CHANGE) {
            if (bvChangeOfRecyclingModuleListener != null)
                bvChangeOfRecyclingModuleListener.dataChange(moneyManager.getAmountOfStack(), moneyManager.getNumberOfStack());
        } else if (msg.what == MSG_RETRY_REFUND) {
            // Posted after a dispense or transfer completion status to issue the next refund step.
            executeNextRefundStep();
        }
        return true;
    }


    /**
     * 无锁执行退款
     */
    public boolean ignoreLockExeRefundMoney() {
        // Does not check the lock, so callers can force a refund. A zero balance finishes at once
        // (an exact double comparison); otherwise per-refund state is reset and the escrowed bill
        // is rejected, and decode computes the steps on the 0x1A reply.
        printLog("调用无视锁退款操作");
        if (currentAction == actionRefund) {
            printLog("正在执行退款");
        } else {
            //当前行为设定为正在退款
            setCurrentAction(actionRefund);
            //执行退款
            if (moneyManager.getCurrentConsumerMoney() == 0) {
                myHandler.sendEmptyMessage(MSG_REFUND_FINISH);
            } else {
                this.transferRequested = false;
                refundSteps = null;
                //退回暂存的纸币
                setDecisionOfEscrowAction(false);
            }
        }
        return true;
    }


    /**
     * 请求初始化纸币机
     */
    public void initBillValidator() {
        // setCurrentAction always returns true, so init always starts; retryCount is reset before
        // the POLL retries begin counting.
        if (setCurrentAction(actionInit)) {
            retryCount = 0;
            //加锁
            lockActionStatus();
            // The reset starts the chain continued in handleInitResponse; if it times out,
            // receiverTimeout falls back to a POLL.
            sendResetPacket();
        }

    }


    /**
     * 状态未被锁定时，可以切换行为
     */
    protected boolean isCanChangeAction() {
        return !lockStatus;
    }


    public boolean isLockActionStatus() {
        return this.lockStatus;
    }


    public boolean isOpenEasyInto() {
        return moneyManager.isOpenEasyInto();
    }


    public boolean isSaveOnlyReceiverMoneyType() {
        return moneyManager.isSaveOnlyReceiverMoneyType();
    }

    /**
     * 加锁
     */
    protected void lockActionStatus() {
        printLog("加锁");
        lockStatus = true;
    }


    /**
     * 开启存币
     */
    public boolean openDepositMoney() {
        // Sets escrow on and the recycling type to the current receiver type; the deposit chain
        // continues in decode from the 0x11 reply.
        if (!isCanChangeAction()) {
            return false;
        }
        setCurrentAction(actionDeposit);
        lockActionStatus();
        sendRecyclingBillType((byte) moneyManager.getCurrentReceiverMoneyType());
        setEscrowParameter(true);
        return true;
    }


    /**
     * 将金额存入回收模块
     */
    protected void pressMoneyOfRecylingModule(int billType, double moneyItem) {
        // Pushes the bill onto the local recycling stack that events 0x03 pop again, then notifies
        // the recycling listener.
        moneyManager.pressMoney(billType, moneyItem);
        notifyRecyclingChanged();
    }


    /**
     * Clears the outstanding packet so that a late reply is dropped in decode, then recovers
     * according to the action and the command that timed out.
     */
    @Override
    public void receiverTimeout(BasePacket packet) {
        printLog("超时请求  " + packet + "   " + ByteUtils.byteArrayToHexStrLabel(packet.data));
        currentSendQueuePacketSeq = null;
        currentSendQueuePacket = null;
        byte sendCategory = BVPacketUtils.getCommand(packet.data);
        if (currentAction == actionInit) {
            //查询get state命令 判断是否连接成功
            if (sendCategory == 0x19) {
                //判断是否已经获取POLL命令
                if (this.pollActive) {

                    retryCount++;
                    if (maxRetryCount <= retryCount)
                        myHandler.sendEmptyMessage(MSG_INIT_ERROR);
                    else
                        myHandler.sendEmptyMessageDelayed(0x19, POLL_DELAY_MS);
                } else {
                    // A POLL timeout before polling was activated fails init at once, without
                    // retries.
                    myHandler.sendEmptyMessage(MSG_INIT_ERROR);
                }
            } else if (sendCategory == 0x0a) {//reset命令失败
                getPollStatus();
            } else {
                goIntoIDLEMode();
                myHandler.sendEmptyMessage(MSG_INIT_ERROR);
            }
        } else if (currentAction == actionTestConnection) {
            if (sendCategory == 0x0b) {
                myHandler.sendMessage(myHandler.obtainMessage(MSG_COMMUNICATION_STATUS, Boolean.valueOf(false)));
            }
        } else {
            // Outside init and connection test: dispense status is re-sent at once, transfer
            // status after the poll delay, and any other timed-out command resumes POLL if it is
            // active.
            if (sendCategory == 0x1d) {
                if (dispenseMonitorActive) getDispenseMonitorStatus();
            } else if (sendCategory == 0x20) {
                if (transferMonitorActive)
                    myHandler.sendEmptyMessageDelayed(0x20, POLL_DELAY_MS);
            } else if (pollActive) {
                myHandler.sendEmptyMessageDelayed(0x19, POLL_DELAY_MS);
            }
        }
    }

    @Override
    public void release() {
        // Loop flags are cleared and queued messages removed before the base release, so no
        // request is re-sent afterwards.
        resetPollState();
        markDispenseMonitorOff();
        markTransferMonitorOff();
        myHandler.removeCallbacksAndMessages(null);
        super.release();
        if (this.moneyManager != null) moneyManager.release();
        // Listeners are cleared after the base release.
        if (this.bvActionListener != null) bvActionListener = null;
        if (this.bvInfoListener != null) bvInfoListener = null;
        if (this.bvChangeOfRecyclingModuleListener != null)
            bvChangeOfRecyclingModuleListener = null;
        if (this.bvChangeOfConsumerMoneyListener != null)
            bvChangeOfConsumerMoneyListener = null;
    }

    /**
     * Zeroes only the needed amount; the customer balance is left as it is.
     */
    public void resetClientData() {
        printLog("清空用户数据");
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

    /**
     * 设置当前行为
     */
    protected boolean setCurrentAction(int status) {
        // Sets the action unconditionally, without checking the lock.
        currentAction = status;
        return true;
    }


    public boolean setCurrentReceiverMoneyType(int type) {
        return moneyManager.setCurrentReceiverMoneyType(type);
    }


    public boolean setOpenEasyInto(boolean open) {
        return moneyManager.setOpenEasyInto(open);
    }


    /**
     * No lock check. The action is set first so that the replies route to dispatchSetupCommand: a
     * successful 0x11 enables bill types, a successful 0x15 starts POLL, and a failed 0x15
     * re-sends the enable.
     */
    public boolean setReceiverMoney(double money) {
        //设置当前行为为接收现金
        setCurrentAction(actionReceive);
        //设置需存储金额
        moneyManager.setNeedReceiverMoney(money);
        //设置暂存
        setEscrowParameter(true);
        //设置接收类型
        sendRecyclingBillType((byte) moneyManager.getCurrentReceiverMoneyType());
        // Checks the target at once: balance 20 with a target of 15 posts MSG_RECEIPT_FINISH right
        // away.
        updateReceiverMoney(money);
        return true;
    }


    public void setReceiverMoneyType(byte type, byte sum) {
        moneyManager.setReceiverMoneyType(type, sum);
    }


    public boolean setSaveOnlyReceiverMoneyType(boolean open) {
        return moneyManager.setSaveOnlyReceiverMoneyType(open);
    }


    public void stopReceiveBill() {
        // Only disables every bill type; unlike goIntoIDLEMode it leaves the action, polling and
        // lock unchanged.
        setBillTypeEnableParameter(new byte[]{0x00, 0x00});
    }

    /**
     * 测试连接
     */
    public boolean testConnectionOfMachine() {
        if (!isCanChangeAction()) {
            return false;
        }
        // Does not take the lock; the result arrives through MSG_COMMUNICATION_STATUS from decode
        // or receiverTimeout.
        setCurrentAction(actionTestConnection);
        getManufacturerCode();
        return true;
    }


    public void unlockActionStatus() {
        printLog("解锁");
        lockStatus = false;
    }


    public boolean updateReceiverMoney(double money) {

        // A non-positive amount becomes 0, after which any balance meets it; for example -5 gives
        // target 0 and posts MSG_RECEIPT_FINISH.
        if (money <= 0) moneyManager.setNeedReceiverMoney(0);
        else
            moneyManager.setNeedReceiverMoney(money);


        if (moneyManager.getCurrentConsumerMoney() >= moneyManager.getNeedReceiverMoney()) {//收到钱总值已到达要收钱总值
            myHandler.sendEmptyMessage(MSG_RECEIPT_FINISH);
        }

        return true;
    }


    private void enablePolling() {
        this.pollActive = true;
        getPollStatus();
    }

    /**
     * 处理初始化时的响应，依次查询设备信息
     */
    private void handleInitResponse(byte[] receiverData, byte sendCategory, byte sendCommodity) {

        // Init chain: reset success starts POLL, the first POLL reply stops it and starts
        // identification (0x0B to 0x10), then decimals (0x13), 16 bill values (0x14), enable
        // parameters (0x16), recycler capacity (0x21, 0x22) and recycled bill count (0x1B).
        try {

            //重置
            if (sendCategory == 0x0A) {
                //重置成功
                if (sendCommodity == 0x01) {
                    //get POLL命令
                    enablePolling();
                } else if (sendCommodity == 0x02) {
                    printLog("调用重置方法失败");
                    // After a failed reset the escrow is decided as accept and the reset re-sent,
                    // so each failure reply repeats this step.
                    setDecisionOfEscrowAction(true);
                    sendResetPacket();
                }
            } else if (sendCategory == 0x19) { //POLL
                // The first POLL reply proves the connection; clearing retryCount and pollActive
                // stops the POLL loop during identification.
                retryCount = 0;
                resetPollState();
                getManufacturerCode();
            } else if (sendCategory == 0x0B) {  //返回制造商代码

                // ISO-8859-1 maps each byte to one char and must be supported by every Java
                // platform.
                this.billInfo.setManufacturerCode(new String(receiverData, "ISO-8859-1"));
                this.getSerialNumber();
            } else if (sendCategory == 0x0C) {
                this.billInfo.setSerialNumber(new String(receiverData, "ISO-8859-1"));
                this.getProductCode();
            } else if (sendCategory == 0x0D) {  //返回商品代码

                this.billInfo.setProductCode(new String(receiverData, "ISO-8859-1"));
                this.getCountryCode();
            } else if (sendCategory == 0x0E) { //返回国家代码

                this.billInfo.setCountryCode(new String(receiverData, "ISO-8859-1"));
                this.getFirmwareInformation();
            } else if (sendCategory == 0x0F) { //返回固件信息
                this.billInfo.setFirmwareInformation(new String(receiverData, "ISO-8859-1"));
                this.getModificationDate();
            } else if (sendCategory == 0x10) {
                this.billInfo.setModificationDate(new String(receiverData, "ISO-8859-1"));
                this.getDecimalPlaces();
            } else if (sendCategory == 0x13) { //得到小数位置
                // Number of decimal places used by getBillValues to scale each 0x14 value.
                this.billInfo.setBillDecimal(receiverData[0]);
                this.getBillTypeCredit();
            } else if (sendCategory == 0x14) { //得到所有纸币信息 总共16条 0~15

                // Each 0x14 reply fills slot billTypeQueryCount (0..15) with the label and numeric
                // value; after the 16th reply the enable parameters are read.
                String moneyString = BVPacketUtils.getBillValues(receiverData, this.billInfo.getBillDecimal());
                this.billInfo.setBillTypeLabelItem(billTypeQueryCount, moneyString);
                this.billInfo.setBillTypeItem(billTypeQueryCount, Double.valueOf(moneyString));
                billTypeQueryCount++;
                Log.d("money", "money " + Arrays.toString(receiverData) + "    " + billTypeQueryCount);
                //获取纸币种类结束
                if (billTypeQueryCount >= 16) {
                    this.getBillTypeEnableParameter();
                }

            } else if (sendCategory == 0x16) { //是否可接收
                moneyManager.setCanReceiptBillType(receiverData); //保存可以接收的类型
                // Sets the recycler capacity to 30; its reply (0x21) leads to reading the capacity
                // back.
                setRecyclingModuleCapacity((byte) 30);
            } else if (sendCategory == 0x21) {
                this.getRecyclingModuleCapacity();
            } else if (sendCategory == 0x22) {
                moneyManager.setMaxCapacity(receiverData[0]); //获取当前最大容量
                getTheNumberOfRecyclingBill();
            } else if (sendCategory == 0x1B) {//获取回收纸币数量
                //当前缓存个数与回收器数量相同，并且缓存类型一致，则初始化成功

                if (receiverData[0] == moneyManager.getNumberOfStack() && moneyManager.isSameRecyleMoney()) {
                    myHandler.sendEmptyMessage(MSG_INIT_FINISH);
                } else {
                    //处理存在与存储数据不一致的现金

                    setCurrentAction(actionRepair);
                    enableTransferMonitor();
                    enablePolling();
                    setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
                    sendTransferAllOfBills();
                }
            }
        } catch (UnsupportedEncodingException e) {
            // A caught exception stops the chain, since no further request is sent.
            e.printStackTrace();
        }
    }


    private void enableTransferMonitor() {
        this.transferMonitorActive = true;
        getTransferMonitorStatus();
    }


    /**
     * Does not cancel a queued 0x19 message; handleMessage ignores it once pollActive is false.
     */
    private void resetPollState() {
        retryCount = 0;
        pollActive = false;
    }

    private void enableDispenseMonitor() {
        this.dispenseMonitorActive = true;
        getDispenseMonitorStatus();
    }

    private void markDispenseMonitorOff() {
        this.dispenseMonitorActive = false;
    }

    private void markTransferMonitorOn() {
        transferMonitorActive = true;
    }

    private void markTransferMonitorOff() {
        this.transferMonitorActive = false;
    }

    /**
     * 处理退款行为下的响应
     *
     * @param data             数据
     * @param payloadCategory  发送的命令
     * @param payloadCommodity 返回的命令
     */
    private void dispatchRefundCommand(byte[] data, byte payloadCategory, byte payloadCommodity) {
        //发送退款命令
        if (payloadCategory == 0x1C) {

            // Any 0x1C reply, success or failure, starts all three monitors; a failure also flags
            // a retry, so the next FF 00 POLL event re-issues the step.
            enablePolling();
            enableTransferMonitor();
            enableDispenseMonitor();

            if (payloadCommodity == 0x01) {
                printLog("发送退款指令成功~");
            } else if (payloadCommodity == 0x02) {
                printLog("发送退款指令失败~");
                refundRetryNeeded = true;
            }
        } else if (payloadCategory == 0x1D) { //返回退款状态
            handleDispenseStatus(data);
            if (dispenseMonitorActive)
                myHandler.sendEmptyMessageDelayed(0x1D, POLL_DELAY_MS);

        } else if (payloadCategory == 0x1E) { //转移金额
            // Same for a one-bill transfer, without the dispense monitor.
            enablePolling();
            enableTransferMonitor();
            if (payloadCommodity == 0x01) {
                printLog("发送转移金额指令成功~");
            } else if (payloadCommodity == 0x02) {
                printLog("发送转移金额指令失败~");
                refundRetryNeeded = true;
            }
        } else if (payloadCategory == 0x19) {

            handleBillStatus(data);
            if (pollActive)
                myHandler.sendEmptyMessageDelayed(0x19, POLL_DELAY_MS);
        } else if (payloadCategory == 0x20) {
            handleTransferStatus(data);
            if (transferMonitorActive)
                myHandler.sendEmptyMessageDelayed(0x20, POLL_DELAY_MS);
        }
    }

    /**
     * 执行下个退款步骤
     */
    private void executeNextRefundStep() {
        // Null means the steps are not computed yet and only logs. An empty list means every step
        // finished: the needed amount is cleared and the refund ends.
        if (refundSteps == null) {
            printLog("执行退款步骤为空");
        } else {
            if (refundSteps.size() == 0) {
                printLog("执行退款完成，无退款任务");
                resetClientData();
                myHandler.sendEmptyMessage(MSG_REFUND_FINISH);
            } else {
                // Each step re-sends the enable mask, then asks for one bill by the head step's
                // kind: dispense for 0x1C, transfer for 0x1E.
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
                byte step = refundSteps.get(0);
                if (step == 0x1C) {
                    setDispenseTheNumberOfBills((byte) 0x01);
                } else if (step == 0x1E) {
                    setTransferTheNumberOfBills((byte) 1);
                }
            }
        }
    }


    private void notifyRecyclingChanged() {
        myHandler.sendEmptyMessage(MSG_RECYCLING_DATA_CHANGE);
    }


    /**
     * 处理POLL返回的纸币状态
     */
    private void handleBillStatus(byte[] data) {
        // Same counter scheme as the dispense status, but each event takes two bytes (type, bill
        // number): event k is at data[2k+1] and data[2k+2], so the cap of 6 reads up to data[12].
        // Rollover applies only when code <= 5: last 251 and code 2 give 6 events.
        int code = ByteUtils.byteToPositive(data[0]);
        if (code == 0) {
            lastBillStatusCode = 0;
        } else if (code == 0 || lastBillStatusCode != code) {
            int count = 0;

            if (lastBillStatusCode >= 250 && code <= 5) {
                count = 255 - lastBillStatusCode + code;
            } else {
                count = code - lastBillStatusCode;
            }

            if (count > 6) count = 6;

            printLog("当前处理码：" + code + "  需要处理步骤 " + count);

            lastBillStatusCode = code;
            for (int i = 1; i < count * 2 + 1; i += 2) {
                byte type = data[i];
                byte moneyItem = data[i + 1];

                // Event 0x00 is a bill in escrow waiting for a decision; the lock stays on until
                // it is stacked, returned or rejected. Bill numbers 1..16 map to billInfo index
                // number - 1, and signed bytes above 0x7F fail the range test.
                if (type == 0x00 && moneyItem > 0 && moneyItem <= 0x10) { //决定是否托管
                    //锁定
                    lockActionStatus();
                    //设置为不收取接收模块
                    billToRecyclingModule = false;
                    double moneyItemVal = billInfo.getBillTypeItem(moneyItem - 1);
                    // The acceptability check runs before the action is looked at, so an
                    // unacceptable bill is rejected with code 101 in every action.
                    if (!BVPacketUtils.isCanReceiptMoney(billInfo.getBillType(), moneyManager.getReceiverMoneyType(),moneyItemVal)) {
                        setDecisionOfEscrowAction(false);
                        myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_NUMBER_AMOUNT_IS_LARGE));
                    } else if (currentAction == actionRefund) {
                        printLog("当前为退款状态，不接收纸币");
                        //退钱
                        setDecisionOfEscrowAction(false);
                        myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_NO_RECEIVER));

                        // A bill rejected during a refund while a balance remains flags a retry of
                        // the current step.
                        if (moneyManager.getCurrentConsumerMoney() > 0)
                            refundRetryNeeded = true;
                    } else if (currentAction == actionDeposit) {
                        if (moneyManager.isFull()) {
                            setDecisionOfEscrowAction(false);
                            myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_NO_RECYCLING_BILL_FULL));
                        } else {
                            // Deposit accepts only bills of the current receiver type and unlocks
                            // at once when rejecting them.
                            if (moneyItem == moneyManager.getCurrentReceiverMoneyType()) {
                                billToRecyclingModule = false;
                                setDecisionOfEscrowAction(true);
                            } else {
                                setDecisionOfEscrowAction(false);
                                unlockActionStatus();
                            }
                        }
                    } else {
                        decideEscrow(moneyItem, moneyItemVal);
                    }
                } else if (type == 0x01 && moneyItem > 0 && moneyItem <= 0x10) { //委托托管 （数量）
                    // Event 0x01, bill stacked: in receive mode it is credited, booked to the box
                    // or the recycler, checked against the target and unlocked.
                    double subVal = billInfo.getBillTypeItem(moneyItem - 1);
                    //当执行接收时
                    if (currentAction == actionReceive) {
                        addCurrentConsumerMoney(subVal);
                        if (billToRecyclingModule) {    //转入回收模块
                            pressMoneyOfRecylingModule(moneyItem, subVal);
                        } else {
                            addMoneyToBox(subVal);
                        }
                        if (moneyManager.isReceiveMoneyComplete()) { //已接收到待接收数量
                            myHandler.sendEmptyMessage(MSG_RECEIPT_FINISH);
                        }
                        unlockActionStatus();
                    } else if (currentAction == actionDeposit) {
                        if (billToRecyclingModule) {
                            pressMoneyOfRecylingModule(moneyItem, subVal);
                        }
                    } else if (currentAction == actionRefund) {
                        // During a refund a pending request starts the payout from the current
                        // balance; the flag is cleared first so it runs once.
                        if (refundPollPending) {
                            refundPollPending = false;
                            startRefund(moneyManager.getCurrentConsumerMoney());
                        }
                    }

                    printLog("将钱转入钱箱 ：" + subVal + "，是否调整为转入回收模块:" + billToRecyclingModule + "    当前客户金额"+moneyManager.getCurrentConsumerMoney() + "   当前回收模块数据：" + moneyManager.getReceivingModuleData());
                } else if (type == 0x02 && moneyItem > 0 && moneyItem <= 0x10) {  //钱转入回收模块
                    // Event 0x02, bill into the recycler: pushed onto the local stack, credited in
                    // receive mode, then unlocked in every action.
                    double subVal = billInfo.getBillTypeItem(moneyItem - 1);
                    if (currentAction == actionReceive) {
                        //将钱存入暂存模块
                        pressMoneyOfRecylingModule(moneyItem, subVal);
                        addCurrentConsumerMoney(subVal);
                        if (moneyManager.isReceiveMoneyComplete()) { //已接收到待接收数量
                            myHandler.sendEmptyMessage(MSG_RECEIPT_FINISH);
                        }
                    } else if (currentAction == actionDeposit) {
                        pressMoneyOfRecylingModule(moneyItem, subVal);
                    }
                    unlockActionStatus();
                    printLog("将钱转入回收模块 ：" + subVal + "    当前客户金额" +moneyManager.getCurrentConsumerMoney()+ "   当前回收模块数据：" + moneyManager.getReceivingModuleData());
                }
                else if (type == 0x03 && moneyItem == 0) { //从本地回收栈取出金额
                    // Event 0x03 mirrors the device taking a bill out of the recycler by popping
                    // the local stack; the lock is held until event 0x04 or 0x05.
                    poppedBill = moneyManager.popupMoney();
                    notifyRecyclingChanged();
                    lockActionStatus();
                }
                else if (type == 0x04 && moneyItem == 0) {   //金额返回给客户

                    if (poppedBill != null) {
                        // Event 0x04: the popped bill's value leaves the balance and the head
                        // refund step is removed, advancing the queue.
                        moneyManager.minusConsumerMoney(poppedBill.money);
                        printLog("将金额返回给客户  " + poppedBill.money);

                        if (currentAction == actionRefund && this.refundSteps != null && this.refundSteps.size() > 0) {
                            this.refundSteps.remove(0);
                        }

                        poppedBill = null;
                        //通知回收模块及客户金额变化
                        notifyRecyclingChanged();
                        parseBuffer();
                    } else {
                        printLog("本地栈数据转移出错");
                    }
                    unlockActionStatus();
                }
                else if (type == 0x05) { //从回收模块转入钱箱
                    if (poppedBill != null) {
                        // Event 0x05: the popped bill goes to the cash box, which also completes
                        // the head refund step.
                        addMoneyToBox(poppedBill.money);
                        printLog("从回收模块转入钱箱  " + poppedBill.money);
                        if (currentAction == actionRefund && this.refundSteps != null && this.refundSteps.size() > 0) {
                            this.refundSteps.remove(0);
                        }
                        poppedBill = null;
                    } else {
                        printLog("出现异常，出栈对象为null");
                    }
                    unlockActionStatus();
                } else if (type == -1) { //FF 错误状态码

                    // Type -1 is 0xFF read as a signed byte; moneyItem then carries a status code.
                    printLog("FF指令 " + moneyItem);
                    // FF 00 is where a pending refund retry re-issues the head step.
                    if (moneyItem == 0x00) {
                        if (currentAction == actionRefund && refundRetryNeeded) {
                            printLog("需要再进行退款");
                            refundRetryNeeded = false;
                            executeNextRefundStep();
                        }
                    } else if (moneyItem == 0x05) {
                        unlockActionStatus();
                    } else if (moneyItem >= 0 && moneyItem <= 0x0B) {
                        if (moneyItem == 0x02 && currentAction == actionRefund) {
                            refundRetryNeeded = true;
                        }
                        unlockActionStatus();
                        myHandler.sendMessage(myHandler.obtainMessage(MSG_EXCEPTION_STATUS, Integer.valueOf(moneyItem)));
                    } else if (moneyItem == -1) {
                        if (currentAction == actionTransfer) {

                        }
                    }
                }
            }
        }
    }

    /**
     * 处理转账数据
     */
    private void handleTransferStatus(byte[] data) {

        // Same counter scheme as the dispense status, one status byte per event in data[1..count].
        int code = ByteUtils.byteToPositive(data[0]);
        if (code == 0) {
            lastTransferStatusCode = 0;
        } else if (code == 0 || lastTransferStatusCode != code) {
            int count = 0;
            if (lastTransferStatusCode >= 250 && code <= 10) {
                count = 255 - lastTransferStatusCode + code;
            } else {
                count = code - lastTransferStatusCode;
            }

            printLog("当前处理码：" + code + "  需要处理步骤 " + count);

            if (count > 6) count = 6;
            lastTransferStatusCode = code;
            for (int i = 0; i < count; i++) {
                byte status = data[i + 1];
                printLog("当前状态码：" + status);
                if (status == 0x00 || status == 0x11) {
                } else if (status == 0x22) { //金额转移完成
                    printLog("金额转移完成");
                    markTransferMonitorOff();
                    // Completion depends on the action: transfer finishes after 600 ms; repair
                    // clears the local stack, which the device has just emptied, and reports init
                    // after 800 ms; any other action runs the next refund step after 600 ms.
                    if (currentAction == actionTransfer) {
                        if (moneyManager.hasNumberOfStack()) {
                            printLog("执行全部完成，但是本地回收站有数据，金额为：" + moneyManager.getAmountOfStack());
                        }
                        myHandler.sendEmptyMessageDelayed(MSG_TRANSFER_FINISH, 600);

                    } else if (currentAction == actionRepair) {
                        printLog("金额修复完毕");
                        //清空回收模块数据
                        moneyManager.clearStack();
                        notifyRecyclingChanged();
                        //进入空闲并通知初始化完成
                        myHandler.sendEmptyMessageDelayed(MSG_IDLE_INIT_FINISH, 800);
                    } else {
                        myHandler.sendEmptyMessageDelayed(MSG_RETRY_REFUND, 600);
                    }
                } else if (status == 0x33) { //transfer Suspended
                    // Suspension counts only during a refund: the first one flags a retry and the
                    // second posts error code 1 when a listener is set.
                    if (currentAction == actionRefund) {
                        if (!transferRequested) {
                            this.transferRequested = true;
                            this.refundRetryNeeded = true;
                        } else {
                            if (bvActionListener != null)
                                myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR_CODE, 1));
                        }
                    }
                }
            }
        }
    }

    /**
     * 处理接收行为下的响应
     *
     * @param data             数据
     * @param payloadCategory  发送的命令
     * @param payloadCommodity 返回的命令
     */
    private void dispatchSetupCommand(byte[] data, byte payloadCategory, byte payloadCommodity) {
        // Receive chain: a successful 0x11 enables bill types, a successful 0x15 starts POLL, and
        // a failed 0x15 re-sends the enable each time.
        if (payloadCategory == 0x11) { //发送设备 接收类型
            if (payloadCommodity == 0x01) {
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
            }
        } else if (payloadCategory == 0x15) {  //设置可接受种类
            if (payloadCommodity == 0x01) {
                enablePolling();
            } else {
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
            }
        } else if (payloadCategory == 0x19) { //Poll
            handleBillStatus(data);
            if (pollActive)
                myHandler.sendEmptyMessageDelayed(0x19, POLL_DELAY_MS);
        }

    }


    /**
     * Bill Validator Action Listener
     */
    public interface BVActionListener {
        /**
         * 出现异常状态
         */
        void exceptionStatusListener(int status);

        /**
         * Receives 101, 103 or 104 from handleBillStatus; outside a refund the lock is already
         * released.
         */
        void receiptFail(int failCode);

        /**
         * Posted when the balance reaches the needed amount, from updateReceiverMoney or from a
         * credited bill.
         */
        void receiptFinish();

        /**
         * Codes seen here: 5001 when no refund steps exist, 1 on a second suspension, 0 from
         * MSG_REFUND_ERROR.
         */
        void refundError(int failCode);

        /**
         * Called after goIntoIDLEMode, including at once for a zero balance.
         */
        void refundFinish();

        void transferError(int errorCode);

        /**
         * Called after going idle, 600 ms after the transfer status reports completion or at once
         * when no bills are recycled.
         */
        void transferFinish();
    }


    /**
     * 投钱接收金额改变监听器
     */
    public interface BVChangeOfConsumerMoneyListener {
        /**
         * Receives the balance read when the notice is handled on the main thread.
         */
        void changeMoneyOfConsumer(double newMoney);
    }

    /**
     * 回收模块接收金额改变监听器
     */
    public interface BVChangeOfRecyclingModuleListener {

        /**
         * 当前暂存钱箱内数据变化
         *
         * @param amountOfStack 金额
         * @param numberOfStack 个数
         */
        void dataChange(double amountOfStack, int numberOfStack);
    }


    /**
     * Bill Validator Info Listener
     */
    public interface BVInfoListener {
        /**
         * Called after 20 POLL timeouts, a POLL timeout before polling started, or a timeout of
         * another init command.
         */
        void initError();

        void initFinish();

        /**
         * True from the reply to the manufacturer code request, false from its timeout.
         */
        void isCanCommunication(boolean value);

    }


}
