package com.solrovik.pmod.cash;

/**
 * 收钱事件回调
 */
public interface ReceiveEvenListener {

    /**
     * 钱已暂存，等待 receiveMoney 或 rejectionMoney 决定
     */
    void receivingMoney(IReceiverDevice receiver, double money);

    /**
     * 收钱成功
     *
     * @param currencyType CashDevicesManager.CURRENCY_TYPE_BILL 或 CURRENCY_TYPE_COIN
     */
    void receivedMoneySuccess(IReceiverDevice receiver, int currencyType, double money);

    /**
     * 钱被拒收
     */
    void rejectionMoney(IReceiverDevice receiver, int type, double money);
}
