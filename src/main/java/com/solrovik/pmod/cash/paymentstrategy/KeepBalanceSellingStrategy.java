/*
 * Accepts every note and completes a sale once the user amount reaches a nonzero price.
 * transactionFinish leaves the accountant's amount untouched, so the leftover balance carries into
 * the next transaction. Refunds are requested without a prior change check, and setAccountant must
 * come first.
 */
package com.solrovik.pmod.cash.paymentstrategy;

import com.solrovik.pmod.cash.CashDevicesManager;
import com.solrovik.pmod.cash.IReceiverDevice;
import com.solrovik.pmod.cash.ISellingStrategy;

/**
 * 保留余额策略
 * <p>
 * 特点：买方可以通过任意面额进行投注，交易结束后不清除余额
 */

public class KeepBalanceSellingStrategy implements ISellingStrategy {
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
        // Because the amount is kept, a carried-over balance already at or above a new nonzero
        // price completes on the next received note.
        if (accountant.getPrice() != 0 && accountant.getUserAmount() >= accountant.getPrice()) {
            // 够了
            accountant.receivedMoneyFinish();
        }
    }

    @Override
    public void executionOfRefund(double balance) {
        accountant.refundMoney();
    }

    @Override
    public void refundMoneyFinish(double balance) {
        // 保留余额策略下，不对找零流程进行任何可能的处理
    }

    @Override
    public void transactionFinish() {
        // 保留余额策略。没有任何处理，下次交易沿用
    }

}
