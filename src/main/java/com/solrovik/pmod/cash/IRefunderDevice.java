/*
 * Operations of a change-giving device; outcomes reach the RefundEvenListener set through
 * setRefundEvenListener.
 */
package com.solrovik.pmod.cash;

/**
 * 找零设备
 */
public interface IRefunderDevice {

    /**
     * 退款（找零）
     */
    void refundMoney(double money);

    /**
     * 计算实际能找零的金额
     */
    double calcRefundAmount(double money);

    /**
     * 可找零的余额
     */
    double getBalance();

    /**
     * 找零的金额
     */
    double getChangeTheAmount();

    void setRefundEvenListener(RefundEvenListener refundEvenListener);
}
