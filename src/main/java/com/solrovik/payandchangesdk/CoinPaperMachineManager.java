/*
 * Tracks a payment session across a bill acceptor, a coin changer and an optional coin-insertion
 * device, keeping a running received amount against a requested amount. Device events come from
 * the shared PayAndChangeManager, which this class registers with in its constructor, and from
 * InsertCoinsManager when the six-argument init is used. Each credit adds to amountReceived and
 * then calls checkAmountReached, which disables bill intake and notifies the listener once the
 * requested amount is met. A lock state gates actions: refunds start only from IDLE, a bill is
 * taken only while no refund runs and the total is still short, and consume only succeeds after a
 * target has been reached. Callers set listeners, call init, then setMonetary before taking money.
 */
package com.solrovik.payandchangesdk;

import com.solrovik.payandchangesdk.billcollectionserialportsdk.BillCollectionManager;
import com.solrovik.payandchangesdk.billcollectionserialportsdk.BillCollectionStatus;
import com.solrovik.payandchangesdk.coinserialportsdk.CoinChangeManager;
import com.solrovik.payandchangesdk.insertcoinsdk.InsertCoinsManager;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.ByteUtils;

public class CoinPaperMachineManager implements PayAndChangeManager.OnPayAndChangeListener, InsertCoinsManager.OnCoinsValueCallback{

    /**
     * Created lazily by getInstance; building it replaces whatever listener PayAndChangeManager
     * held before.
     */
    private static CoinPaperMachineManager instance;
    /**
     * 当前纸币器状态
     */
    private BillCollectionStatus paperMachineStatus = BillCollectionStatus.NOT_CONNECTED;
    /**
     * 当前的锁状态
     */
    private CoinPaperLock lockStatus = CoinPaperLock.IDLE;
    private PayAndChangeManager payAndChangeManager;
    /**
     * 需接受金额
     */
    private int monetary;
    /**
     * 接受的金额
     */
    private int amountReceived;
    private CoinPaperMachineListener coinPaperMachineListener;
    private CoinPaperMachineStatusListener coinPaperMachineStatusListener;
    /**
     * 已经完成的目标金额
     */
    private volatile int targetAmount;
    private InsertCoinsManager coinsManager;


    /**
     * Runs after every credit and from setMonetary. Reaching the goal needs a positive monetary,
     * so with monetary 0 nothing completes. For example, monetary 500 and amountReceived 600 set
     * targetAmount to 500, disable the bill machine and move RECEIVER_PAPER to WAITING. Falling
     * short drops RECEIVER_PAPER back to IDLE, so a new bill raises the lock again through
     * onAcceptResult. Other lock states, such as REFUND_COIN, are left untouched in both branches.
     */
    private synchronized void checkAmountReached(){
        //达到所需目标，设置目标
        if(amountReceived >= monetary && monetary > 0){
            targetAmount = monetary;
            //禁止纸币器收钞
            disableBillMachine();
            BaseSerialPort.printLog(">>>已完成指定金额的接收<<<");
            if(lockStatus == CoinPaperLock.RECEIVER_PAPER) {
                setLockStatus(CoinPaperLock.WAITING);
            }
            if(coinPaperMachineListener != null){
                coinPaperMachineListener.amountReceivedFinish();
            }
        }else {
            if(lockStatus == CoinPaperLock.RECEIVER_PAPER) {
                setLockStatus(CoinPaperLock.IDLE);
            }
        }
    }

    /**
     * Because registration happens here, device callbacks only reach this class once getInstance
     * has been called.
     */
    private CoinPaperMachineManager(){
        payAndChangeManager = PayAndChangeManager.getInstance();
        payAndChangeManager.setOnPayAndChangeListener(this);
    }

    public static CoinPaperMachineManager getInstance(){
        if(instance == null){
            // The second null check inside the class lock stops two threads that both saw null
            // from each building an instance.
            synchronized (CoinPaperMachineManager.class){
                if(instance == null){
                    instance = new CoinPaperMachineManager();
                }
            }
        }
        return instance;
    }

    public void acceptMoney(){
        payAndChangeManager.acceptMoney();
    }

    public void buildUpCommuication(){
        payAndChangeManager.buildUpCommuication();
    }

    public void checkCoinMachineConnectStatus(){
        payAndChangeManager.sendStatusRequest();
    }

    /**
     * Spends from a completed payment. It succeeds only when a target was reached and not used up,
     * the received total still covers that target, and amount is positive. Both totals are then
     * lowered and clamped at zero. Example: targetAmount 500 and amountReceived 600 with
     * consume(200) leave 400 received and a target of 300, and it returns true. An amount above
     * the balance also returns true and clamps both to zero. consume(0), or a call before any
     * target, returns false with no change.
     */
    public boolean consume(int amount){
        boolean result = false;
        BaseSerialPort.printLog("进行消费："+amount);
        if(targetAmount > 0 && amountReceived >= targetAmount && amount > 0){
            //减少接受的金额
            amountReceived = amountReceived - amount;
            if(amountReceived < 0){
                amountReceived = 0;
            }
            //减少所需金额
            targetAmount = targetAmount - amount;
            if(targetAmount < 0){
                targetAmount = 0;
            }
            //发送提醒
            if(coinPaperMachineListener != null){
                coinPaperMachineListener.changeTotalAmount(amountReceived);
            }

            result = true;
        }
        return result;
    }

    public void disableBillMachine(){
        payAndChangeManager.disableBillMachine();
    }

    public void enableBillMachine(){
        payAndChangeManager.enableBillMachine();
    }

    public int getAmountReceived() {
        return amountReceived;
    }

    public int getMonetary() {
        return monetary;
    }

    /**
     * Opens the bill acceptor on the first port and the coin changer on the second, then clears
     * the lock. No coin-insertion device is set up, so onCoinsValue is not wired by this form.
     */
    public void init(String portPath1, int baudRate1, String portPath3, int baudRate2){
        payAndChangeManager.initPaperMachine(portPath1, baudRate1);
        payAndChangeManager.initCoinMachine(portPath3, baudRate2);
        lockStatus = CoinPaperLock.IDLE;
    }

    /**
     * Same as the four-argument form, plus the coin-insertion device on the third port, whose
     * value callbacks feed onCoinsValue.
     */
    public void init(String portPath1, int baudRate1, String portPath3, int baudRate2,String portPath4,int baudRate3){
        payAndChangeManager.initPaperMachine(portPath1, baudRate1);
        payAndChangeManager.initCoinMachine(portPath3, baudRate2);
        lockStatus = CoinPaperLock.IDLE;
        coinsManager = InsertCoinsManager.getInstance();
        coinsManager.init(portPath4,baudRate3);
        coinsManager.setOnConisValueCallback(this);
    }

    /**
     * Any state other than IDLE counts as locked, including WAITING after a goal is reached.
     */
    public boolean isLock(){
        return lockStatus != CoinPaperLock.IDLE;
    }

    /**
     * STANDBY, BUSY, DISABLE, ENABLE and EXCEPTION all count as connected. Only the initial
     * NOT_CONNECTED value, which onMachinesStatus never sets, counts as disconnected.
     */
    public boolean isPaperMachineConnected(){
        return paperMachineStatus != BillCollectionStatus.NOT_CONNECTED;
    }

    /**
     * A bill has been offered. Here monetary is the bill's value, while this.monetary is the
     * session goal. The bill is taken only when no refund is running and the received total is
     * still below the goal; the lock becomes RECEIVER_PAPER and the listener is told. Otherwise it
     * is rejected, which also happens whenever the goal is 0.
     */
    @Override
    public void onAcceptResult(int monetary) {
        BaseSerialPort.printLog("当前状态："+lockStatus +"   需接受金额为："+this.monetary+"   已接收金额为："+amountReceived);
        if(lockStatus != CoinPaperLock.REFUND_COIN && amountReceived < this.monetary) {
            //锁当前状态设置为正在收钞
            setLockStatus(CoinPaperLock.RECEIVER_PAPER);
            if (coinPaperMachineListener != null) {
                coinPaperMachineListener.receivingMoney(monetary);
            }
        }else{
            rejectMoney();
        }
    }

    @Override
    public void onAcceptResultStatus(boolean success, int amount) {
        if(success){
            amountReceived += amount;
            if(coinPaperMachineListener != null){
                coinPaperMachineListener.receivedMoneySuccess(amount);
                coinPaperMachineListener.changeTotalAmount(this.amountReceived);
            }

            checkAmountReached();
        }else {
            if(lockStatus == CoinPaperLock.RECEIVER_PAPER) {
                setLockStatus(CoinPaperLock.IDLE);
            }
        }
    }

    @Override
    public void onClearCoinListener(boolean result, int amount) {
        if(lockStatus == CoinPaperLock.REFUND_COIN){
            //锁当前状态设置为已空闲
            setLockStatus(CoinPaperLock.IDLE);
        }
        if(coinPaperMachineListener != null){
            coinPaperMachineListener.clearFinish(result, amount);
        }
    }

    @Override
    public void onCoinsValue(int monetary) {
        amountReceived+=monetary;
        if(coinPaperMachineListener !=null){
            coinPaperMachineListener.receivedMoneySuccess(monetary);
            coinPaperMachineListener.changeTotalAmount(this.amountReceived);
        }
        checkAmountReached();
    }

    @Override
    public void onMachinesStatus(int machineType, byte coinStatus, byte billStatus){
        if(machineType == PayAndChangeManager.TYPE_BILL){
            // Bill status bytes map to BUSY, ENABLE, DISABLE and STANDBY, and any other byte
            // becomes EXCEPTION. The status listener gets both the mapped state and the raw byte.
            if(billStatus == 113){
                BaseSerialPort.printLog(">>>纸币器当前处于忙碌状态<<<");
                paperMachineStatus = BillCollectionStatus.BUSY;
            }else if(billStatus == 62){
                BaseSerialPort.printLog(">>>纸币器当前处于正常收钞状态<<<");
                paperMachineStatus = BillCollectionStatus.ENABLE;
            }else if(billStatus == 94){
                BaseSerialPort.printLog(">>>纸币器当前处于禁止收钞状态<<<");
                paperMachineStatus = BillCollectionStatus.DISABLE;
            }else if(billStatus == -95){
                BaseSerialPort.printLog(">>>纸币器处于通电未握手状态<<<");
                paperMachineStatus = BillCollectionStatus.STANDBY;
                // The standby case starts the handshake right away, before the status listener is
                // told.
                buildUpCommuication();
            }else {
                byte arr[] = {billStatus};
                ByteUtils.byteArrayToHexStr(arr);
                paperMachineStatus = BillCollectionStatus.EXCEPTION;
            }
            if(coinPaperMachineStatusListener != null) {
                coinPaperMachineStatusListener.paperMoneyMachineStatus(paperMachineStatus,billStatus);
            }
        }else if(machineType == PayAndChangeManager.TYPE_COIN){
            BaseSerialPort.printLog("机器处于异常状态 " + lockStatus + "    "+ByteUtils.byteToPositive( coinStatus));
            // During a refund, coin status 0xbb is reported to the listener as a failed, partial
            // refund. The current received total is passed as both coinRefund and refundAmount,
            // with a bill figure of 0. The lock stays at REFUND_COIN.
            if(lockStatus == CoinPaperLock.REFUND_COIN){
                if(coinStatus == (byte)0xbb) {
                    if(coinPaperMachineListener != null) {
                        coinPaperMachineListener.refundFinish(false,false, getAmountReceived(), 0,getAmountReceived());
                    }
                }
            }
            if(coinPaperMachineStatusListener != null) {
                coinPaperMachineStatusListener.coinMachineStatusChange(coinStatus);
            }
        }
    }

    @Override
    public void onRefundCoinListener(boolean result, boolean allRefund, int coinRefund, int billRefund, int refundAmount) {
        if(lockStatus == CoinPaperLock.REFUND_COIN){
            //锁当前状态设置为已空闲
            setLockStatus(CoinPaperLock.IDLE);
        }
        if(allRefund) {
            amountReceived = amountReceived - coinRefund;
        } else{
            amountReceived = amountReceived - billRefund;
        }
        if(amountReceived < 0){
            BaseSerialPort.printLog("出币时超过原有金额，导致金额为负数");
            amountReceived = 0;
        }
        if(coinPaperMachineListener != null){
            coinPaperMachineListener.refundFinish(result,allRefund,coinRefund,billRefund,refundAmount);
            coinPaperMachineListener.changeTotalAmount(this.amountReceived);
        }
    }

    /**
     * Works only from IDLE and returns false otherwise; true means the request was taken, not that
     * coins were paid out. With nothing received it just resets and reports the total. Otherwise
     * it locks REFUND_COIN and asks the coin changer for the whole received total, and
     * onRefundCoinListener later releases the lock.
     */
    public boolean refundAmount(){
        BaseSerialPort.printLog("进行退款，当前状态"+lockStatus);
        boolean flag = false;
        if(lockStatus == CoinPaperLock.IDLE){
            if(amountReceived == 0){
                removeAmountReceived();
            }else {
                //锁当前状态设置为正在退款出币
                setLockStatus(CoinPaperLock.REFUND_COIN);
                //发送出币命令
                payAndChangeManager.sendCoinChangeRequest(amountReceived);
            }
            flag = true;
        }
        return flag;
    }

    /**
     * Same gate as refundAmount(), but it requests the given amount. The zero check still looks at
     * amountReceived, so with nothing received no request is sent, whatever amount is.
     */
    public boolean refundAmount(int amount){
        BaseSerialPort.printLog("进行退款，当前状态"+lockStatus);
        boolean flag = false;
        if(lockStatus == CoinPaperLock.IDLE){
            if(amountReceived == 0) {
                removeAmountReceived();
            }else {
                //锁当前状态设置为正在退款出币
                setLockStatus(CoinPaperLock.REFUND_COIN);
                //发送出币命令
                payAndChangeManager.sendCoinChangeRequest(amount);
            }
            flag = true;
        }
        return flag;
    }

    public void rejectMoney(){
        payAndChangeManager.rejectMoney();
    }

    public void release(){
        payAndChangeManager.release();
        if(coinsManager!=null){
            coinsManager.recycle();
        }
    }

    /**
     * Zeros only the received total. monetary, targetAmount and the lock are kept.
     */
    public synchronized void removeAmountReceived(){
        amountReceived = 0;
        if(coinPaperMachineListener != null){
            coinPaperMachineListener.changeTotalAmount(this.amountReceived);
        }
    }

    public void resetBillMachine(){
        payAndChangeManager.resetBillMachine();
    }

    public void resetLock(){
        setLockStatus(CoinPaperLock.IDLE);
    }

    public void sendEmptyCoinsBoxRequest(){
        payAndChangeManager.sendEmptyCoinsBoxRequest();
    }

    public void sendResetCoinsBoxRequest(){
        payAndChangeManager.sendResetCoinsBoxRequest();
    }

    public void sendStatusRequest(){
        payAndChangeManager.sendStatusRequest();
    }

    public void setBillCollectionTestConnectedListener(BillCollectionManager.BillCollectionTestConnectedListener billCollectionTestConnectedListener){
        payAndChangeManager.setBillCollectionTestConnectedListener(billCollectionTestConnectedListener);
    }

    public void setCoinPaperMachineListener(CoinPaperMachineListener coinPaperMachineListener) {
        this.coinPaperMachineListener = coinPaperMachineListener;
    }

    public void setCoinPaperMachineStatusListener(CoinPaperMachineStatusListener coinPaperMachineStatusListener){
        this.coinPaperMachineStatusListener = coinPaperMachineStatusListener;
    }

    public void setCoinPaperMachineTestConnectListener(CoinChangeManager.CoinChangeTestConnectedListener coinPaperMachineTestConnectedListener){
        payAndChangeManager.setCoinPaperMachineConnectListener(coinPaperMachineTestConnectedListener);
    }

    /**
     * Every call is logged and passed to the listener, even one that sets the same state again.
     * The listener gets a locked flag that is false only for IDLE.
     */
    public void setLockStatus(CoinPaperLock coinPaperLock){
        this.lockStatus = coinPaperLock;
        BaseSerialPort.printLog("设置锁为："+lockStatus);
        if(coinPaperMachineListener != null){
            if(coinPaperLock == CoinPaperLock.IDLE) {
                coinPaperMachineListener.lockStatusChange(false);
            }else {
                coinPaperMachineListener.lockStatusChange(true);
            }
        }
    }

    /**
     * Starts a new goal. It raises the lock from IDLE to RECEIVER_PAPER, clears any completed
     * target, then checks at once so money already received counts. Example: with 300 received,
     * setMonetary(200) completes immediately, setting targetAmount to 200 and moving to WAITING.
     * setMonetary(500) falls short instead and drops the lock back to IDLE.
     */
    public synchronized void setMonetary(int monetary) {
        if(lockStatus == CoinPaperLock.IDLE) {
            setLockStatus(CoinPaperLock.RECEIVER_PAPER);
        }
        this.monetary = monetary;
        targetAmount = 0;
        checkAmountReached();
    }

    public void testConnectedOfBillCollection() {
        payAndChangeManager.testConnectedOfBillCollection();
    }

    public void testConnectedOfCoinChange() {
        payAndChangeManager.testConnectedOfCoinChange();
    }


    /**
     * This class itself sets only IDLE, RECEIVER_PAPER, WAITING and REFUND_COIN. EXCEPTION can
     * only come from a caller through setLockStatus.
     */
    public enum CoinPaperLock{
        /**
         * 空闲的
         */
        IDLE,
        /**
         * 收纸币
         */
        RECEIVER_PAPER,
        /**
         * 等待锁定状态
         */
        WAITING,
        /**
         * 出币
         */
        REFUND_COIN,
        /**
         * 异常
         */
        EXCEPTION
    }
    /**
     * Receives payment progress. changeTotalAmount follows every change to the received total,
     * whether from credits, consume, refunds or removeAmountReceived.
     */
    public interface CoinPaperMachineListener{
        /**
         * 接受指定金额完成
         */
        void amountReceivedFinish();
        /**
         * 数量变化
         * @param amount 已接受的金额
         */
        void changeTotalAmount(int amount);

        /**
         * 清空
         * @param result 清空结果
         */
        void clearFinish(boolean result, int everyoneRemove);

        /**
         * 锁变化
         * @param isLock 当前是否被锁住
         */
        void lockStatusChange(boolean isLock);

        /**
         * 单次成功接受到钱
         * @param change 接受到的钱
         */
        void receivedMoneySuccess(int change);

        /**
         * 机器正在接受金额
         * @param monetary 当前机器正在接受的金额
         */
        void receivingMoney(int monetary);

        /**
         * 退款结束
         * @param result 是否退款结束
         * @param allRefund 是否全部出币
         */
        void refundFinish(boolean result, boolean allRefund, int coinRefund, int billRefund, int refundAmount);
    }
    /**
     * Receives hardware state. Bill events arrive with the mapped BillCollectionStatus, and coin
     * events only as the raw byte.
     */
    public interface CoinPaperMachineStatusListener{
        /**
         * 纸币器状态
         * @param status 纸币器状态
         * @param byteStatus 纸币器状态
         */
        void paperMoneyMachineStatus(BillCollectionStatus status, byte byteStatus);

        /**
         * 硬币找零状态
         * @param status 硬币找零状态
         */
        void coinMachineStatusChange(byte status);
    }

}
