/*
 * Puts the bill acceptor and coin changer singletons behind one facade. Commands pass straight to
 * BillCollectionManager or CoinChangeManager, and those managers' response callbacks are funnelled
 * into a single OnPayAndChangeListener. The init methods must run before device events can reach
 * the listener, because they register this object with each device manager. Status callbacks from
 * both devices merge into onMachinesStatus, tagged with TYPE_BILL or TYPE_COIN.
 */
package com.solrovik.payandchangesdk;

import com.solrovik.payandchangesdk.billcollectionserialportsdk.BillCollectionManager;
import com.solrovik.payandchangesdk.coinserialportsdk.CoinChangeManager;

public class PayAndChangeManager implements BillCollectionManager.OnBillMachineResponseListener, CoinChangeManager.OnCoinChangeResponseListener{

    /**
     * Tags passed to onMachinesStatus so the listener knows which of its two status bytes is
     * meaningful.
     */
    public static final int TYPE_BILL = 1;
    public static final int TYPE_COIN = 2;
    /**
     * Holds one forwarding target. Every callback checks it for null, so events arriving before a
     * listener is set are dropped.
     */
    private OnPayAndChangeListener listener;

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and Java
     * class initialisation makes that creation happen once, even across threads.
     */
    private static class InstanceHolder{
        private final static PayAndChangeManager instance = new PayAndChangeManager();
    }

    private PayAndChangeManager(){}

    public static PayAndChangeManager getInstance(){
        return InstanceHolder.instance;
    }

    public void acceptMoney(){
        BillCollectionManager.getInstance().acceptMoney();
    }

    public void buildUpCommuication(){
        BillCollectionManager.getInstance().buildUpCommunication();
    }

    public void disableBillMachine(){
        BillCollectionManager.getInstance().setMachineEnable(false);
    }

    public void enableBillMachine(){
        BillCollectionManager.getInstance().setMachineEnable(true);
    }

    /**
     * Opens the changer port, then registers this object as the changer's response listener. That
     * registration lets refund, emptying and hopper events flow on to the listener.
     */
    public void initCoinMachine(String portPath, int baudRate){
        CoinChangeManager.getInstance().init(portPath, baudRate);
        CoinChangeManager.getInstance().setOnCoinChangeResponseListener(this);
    }

    /**
     * Same pattern for the bill acceptor. Without this call, accept and status events never reach
     * onAcceptMoney or the status methods.
     */
    public void initPaperMachine(String portPath, int baudRate){
        BillCollectionManager.getInstance().init(portPath, baudRate);
        BillCollectionManager.getInstance().setOnBillMachineResponseListener(this);
    }

    @Override
    public void onAcceptMoney(int monetary) {
        if(listener != null){
            listener.onAcceptResult(monetary);
        }
    }

    @Override
    public void onAcceptMoneyStatus(boolean status, int monetary) {
        if(listener != null){
            listener.onAcceptResultStatus(status, monetary);
        }
    }

    @Override
    public void onClearCoinListener(boolean result, int amount) {
        if(listener != null){
            listener.onClearCoinListener(result, amount);
        }
    }

    @Override
    public void onHopperStatus(byte status) {
        if(listener != null){
            listener.onMachinesStatus(TYPE_COIN,status,(byte)0xff);
        }
    }

    @Override
    public void onMachineStatusException(byte statusValue) {
        if(listener != null){
            listener.onMachinesStatus(TYPE_BILL,(byte)0xff,statusValue);
        }
    }

    @Override
    public void onMachineStatusNormal(byte statusValue) {
        if(listener != null){
            listener.onMachinesStatus(TYPE_BILL,(byte)0xff,statusValue);
        }
    }

    @Override
    public void onRefundCoinListener(boolean result, boolean allRefund, int coinRefund, int billRefund, int refundAmount) {
        if(listener != null){
            listener.onRefundCoinListener(result, allRefund, coinRefund, billRefund, refundAmount);
        }
    }

    public void queryBillMachineStatus(){
        BillCollectionManager.getInstance().queryMachineStatus();
    }

    public void rejectMoney(){
        BillCollectionManager.getInstance().rejectMoney();
    }

    /**
     * Clears the response and connection-test listeners on both devices before recycling the bill
     * acceptor and releasing the changer.
     */
    public void release(){
        BillCollectionManager.getInstance().setOnBillMachineResponseListener(null);
        BillCollectionManager.getInstance().setBillCollectionTestConnectedListener(null);
        CoinChangeManager.getInstance().setOnCoinChangeResponseListener(null);
        CoinChangeManager.getInstance().setCoinChangeTestConnectedListener(null);
        BillCollectionManager.getInstance().recycle();
        CoinChangeManager.getInstance().release();
    }

    public void resetBillMachine(){
        BillCollectionManager.getInstance().resetMachine();
    }

    /**
     * 发送出币命令
     * @param totalChangeAmount 出币数量
     */
    public void sendCoinChangeRequest(int totalChangeAmount){
        CoinChangeManager.getInstance().sendCoinChangeRequest(totalChangeAmount);
    }

    /**
     * 发送清空命令
     */
    public void sendEmptyCoinsBoxRequest(){
        CoinChangeManager.getInstance().sendEmptyCoinsBoxRequest();
    }

    public void sendResetCoinsBoxRequest(){
        CoinChangeManager.getInstance().sendResetCoinsBoxRequest();
    }

    public void sendStatusRequest(){
        CoinChangeManager.getInstance().sendStatusRequest();
    }

    public void setBillCollectionTestConnectedListener(BillCollectionManager.BillCollectionTestConnectedListener billCollectionTestConnectedListener){
        BillCollectionManager.getInstance().setBillCollectionTestConnectedListener(billCollectionTestConnectedListener);
    }

    public void setCoinPaperMachineConnectListener(CoinChangeManager.CoinChangeTestConnectedListener coinPaperMachineTestConnectedListener){
        CoinChangeManager.getInstance().setCoinChangeTestConnectedListener(coinPaperMachineTestConnectedListener);
    }

    /**
     * Replaces any previous listener. CoinPaperMachineManager sets itself here in its constructor.
     */
    public void setOnPayAndChangeListener(OnPayAndChangeListener onPayAndChangeListener){
        this.listener = onPayAndChangeListener;
    }

    public void testConnectedOfBillCollection(){
        BillCollectionManager.getInstance().testConnected();
    }

    public void testConnectedOfCoinChange(){
        CoinChangeManager.getInstance().testConnected();
    }

    /**
     * Implemented by CoinPaperMachineManager. In this class, each method is called only from the
     * matching device callback above.
     */
    public interface OnPayAndChangeListener{
        /**
         * 返回处理结果
         * @param monetary 需要接受金额
         */
        void onAcceptResult(int monetary);

        /**
         * 确认接受时返回接受结果
         * @param status 正常还是异常，true正常false异常
         * @param monetary 多少金额
         */
        void onAcceptResultStatus(boolean status, int monetary);

        /**
         * 清空时硬币是否清空完毕回调
         * @param result 是否清空完毕
         */
        void onClearCoinListener(boolean result, int onlyPaper);

        /**
         * 机器状态改变时触发
         * @param type 哪个机器 {@link PayAndChangeManager#TYPE_BILL} or {@link PayAndChangeManager#TYPE_COIN}
         * @param coinMachineStatus 硬币找零机状态
         * @param billMachineStatus 纸币器状态
         */
        void onMachinesStatus(int type, byte coinMachineStatus, byte billMachineStatus);

        /**
         * 退款时硬币是否出币完毕回调
         * @param result 是否出币完毕
         * @param allRefund 是否全部出币
         */
        void onRefundCoinListener(boolean result, boolean allRefund, int coinRefund, int billRefund, int refundAmount);
    }
}
