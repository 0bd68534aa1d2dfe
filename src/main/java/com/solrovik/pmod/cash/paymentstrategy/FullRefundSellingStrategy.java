/*
 * Accepts every note and completes a sale once the user amount reaches a nonzero price. Before
 * refunding, it asks the accountant whether the balance can be paid out in full and takes the
 * refund-failure path when it cannot. The amount is cleared at transaction end, and setAccountant
 * must be called before the methods that use the accountant.
 */
package com.solrovik.pmod.cash.paymentstrategy;

import com.solrovik.pmod.cash.CashDevicesManager;
import com.solrovik.pmod.cash.IReceiverDevice;
import com.solrovik.pmod.cash.ISellingStrategy;

/**
 * 全额找零策略
 * <p>
 * 特点：退款前先检查能否完整找零，能找开则直接找零，找不开则退款失败
 */

public class FullRefundSellingStrategy implements ISellingStrategy {
    private CashDevicesManager accountant;

    @Override
    public void setAccountant(CashDevicesManager accountant) {
        this.accountant = accountant;
    }

    @Override
    public boolean isCanOpenReceived() {
        return true;
    }

    @Override
    public void receivingMoney(IReceiverDevice receiver, double money) {
        // 永远不拒绝收钱
        receiver.receiveMoney();
    }

    public void receivedMoney(double currentConsumerMoney) {
        if (accountant.getPrice() != 0 && accountant.getUserAmount() >= accountant.getPrice()) {
            // 够了
            accountant.receivedMoneyFinish();
        }
    }

    @Override
    public void executionOfRefund(double balance) {
        // Exactly one of refundMoney or executeRefundFail runs, so a balance that cannot be fully
        // changed is never sent to refundMoney from here.
        if (accountant.isCanRefundFinish(balance)) {
            // 可以找开
            accountant.refundMoney();
        } else {
            // 找不开
            accountant.executeRefundFail();
        }
    }

    @Override
    public void refundMoneyFinish(double balance) {
        // 全额找零策略下，不对找零流程进行任何可能的处理
    }

    @Override
    public void transactionFinish() {
        accountant.clearAmount();
    }

}
