/*
 * Decides on receiving and refunding money during a sale, using the CashDevicesManager given
 * through setAccountant as its accounts.
 */
package com.solrovik.pmod.cash;

/**
 * 售卖（收钱、找零）策略，对 CashDevicesManager 的账目作决定
 */
public interface ISellingStrategy {

    void setAccountant(CashDevicesManager accountant);

    /**
     * 是否可以开启收钱
     */
    boolean isCanOpenReceived();

    /**
     * 设备暂存了一笔钱，决定接收或拒收
     */
    void receivingMoney(IReceiverDevice receiver, double money);

    /**
     * 执行找零
     */
    void executionOfRefund(double balance);

    void refundMoneyFinish(double balance);

    void transactionFinish();
}
