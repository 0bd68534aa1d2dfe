/*
 * Accepts every inserted note, completes a sale once the accountant's user amount reaches a
 * nonzero price, and pays out the whole shown balance on refund without checking change first. The
 * amount is cleared when the transaction ends. receivedMoney, executionOfRefund and
 * transactionFinish go through the accountant field, so setAccountant has to run before them.
 */
package com.solrovik.pmod.cash.paymentstrategy;

import com.solrovik.pmod.cash.CashDevicesManager;
import com.solrovik.pmod.cash.IReceiverDevice;
import com.solrovik.pmod.cash.ISellingStrategy;

/**
 * 清零找零策略
 * <p>
 * 特点：买方可以通过任意面额进行投注，卖方的找零金额都是默认为显示余额，将余额全部退回
 */

public class ClearBalanceSellingStrategy implements ISellingStrategy {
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

    public void receivedMoney(int currentConsumerMoney) {
        // A price of 0 never completes a sale. With price 10, an amount of 12 finishes the sale
        // and an amount of 8 keeps waiting.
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
        // 清零找零策略下，不对找零流程进行任何可能的处理
    }

    @Override
    public void transactionFinish() {
        accountant.clearAmount();
    }

}
