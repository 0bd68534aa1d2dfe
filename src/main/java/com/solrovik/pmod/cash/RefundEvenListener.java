package com.solrovik.pmod.cash;

/**
 * 找零事件回调
 */
public interface RefundEvenListener {

    void refundSuccess(IRefunderDevice refunder, int money);

    /**
     * @param code          错误码
     * @param needRefund    需要退的金额
     * @param refundedMoney 已经退的金额
     */
    void refundError(IRefunderDevice refunder, int code, double needRefund, double refundedMoney);
}
