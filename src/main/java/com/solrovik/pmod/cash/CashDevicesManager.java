package com.solrovik.pmod.cash;

/**
 * 现金设备的账目：由使用者实现，售卖策略根据它作决定
 */
public abstract class CashDevicesManager {

    /**
     * 纸币
     */
    public static final int CURRENCY_TYPE_BILL = 1;
    /**
     * 硬币
     */
    public static final int CURRENCY_TYPE_COIN = 2;

    /**
     * 商品金额
     */
    public abstract double getPrice();

    /**
     * 用户已投入的金额
     */
    public abstract double getUserAmount();

    /**
     * 收钱完成
     */
    public abstract void receivedMoneyFinish();

    /**
     * 能否完整找零
     */
    public abstract boolean isCanRefundFinish(double money);

    /**
     * 执行找零
     */
    public abstract void refundMoney();

    /**
     * 找零失败
     */
    public abstract void executeRefundFail();

    /**
     * 清除金额
     */
    public abstract void clearAmount();
}
