package com.solrovik.pmod.cash;

/**
 * 收钱设备
 */
public interface IReceiverDevice {

    void startReceive();

    void stopReceive();

    /**
     * 接收暂存的钱
     */
    void receiveMoney();

    /**
     * 拒收暂存的钱
     *
     * @param type  拒收原因
     * @param money 金额
     */
    void rejectionMoney(int type, double money);

    void setReceiveEvenListener(ReceiveEvenListener receiveEvenListener);
}
