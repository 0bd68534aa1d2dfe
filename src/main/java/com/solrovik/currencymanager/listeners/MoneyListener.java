package com.solrovik.currencymanager.listeners;

/**
 * 向纸币器提供客户金额和商品金额
 */
public interface MoneyListener {

    /**
     * 客户已投入的金额
     */
    double getReceiverMoney();

    /**
     * 商品金额
     */
    double getPrice();
}
