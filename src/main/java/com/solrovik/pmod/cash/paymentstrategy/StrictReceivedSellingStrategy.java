/*
 * Opens the bill acceptor only while a nonzero price is set and checks each note before taking it.
 * Notes that keep the total at or below the price are accepted. Notes that overshoot are accepted
 * only if the accountant can pay the whole overshoot back, and all others are rejected. Refunds go
 * straight to refundMoney, and the amount is cleared when the transaction ends.
 */
package com.solrovik.pmod.cash.paymentstrategy;

import com.solrovik.pmod.cash.CashDevicesManager;
import com.solrovik.pmod.cash.IReceiverDevice;
import com.solrovik.pmod.cash.ISellingStrategy;
import com.solrovik.serialportsdk.utils.MoneyCalcUtils;

import java.math.BigDecimal;

/**
 * 严格收钱策略
 * <p>
 * 特点：买方如果投入的金额会导致余额超出，并无法找零的情况禁止支付。可以找零则接受
 */
public class StrictReceivedSellingStrategy implements ISellingStrategy {
    private CashDevicesManager accountant;

    @Override
    public void setAccountant(CashDevicesManager accountant) {
        this.accountant = accountant;
    }

    @Override
    public boolean isCanOpenReceived() {
        // 只有在商品金额存在的情况下才开纸币器收钱
        return accountant.getPrice() != 0;
    }

    @Override
    public void receivingMoney(IReceiverDevice receiver, double money) {
        // 接受 如果比余额多，则需要找零。如果找不开则拒绝
        BigDecimal receiveMoney = new BigDecimal("" + MoneyCalcUtils.doubleAdd(accountant.getUserAmount(), money));
        if (receiveMoney.doubleValue() <= accountant.getPrice()) {
            // 刚好或者小于余额，则不需要找零
            receiver.receiveMoney();
            return;
        }

        // Example: with price 15, amount 10 and a 20 note, the total is 30 and the change is 15,
        // so the note is kept only if isCanRefundFinish(15) returns true.
        BigDecimal needRefundMoney = new BigDecimal("" + MoneyCalcUtils.doubleSubtract(receiveMoney.doubleValue(), accountant.getPrice()));
        if (accountant.isCanRefundFinish(needRefundMoney.doubleValue())) {
            // 只要能找零，就接受
            receiver.receiveMoney();
        } else {
            // 找不开，所以只能拒绝
            receiver.rejectionMoney(2, money);
        }
    }

    public void receivedMoney(double currentConsumerMoney) {
        // 因为已经提前检测过了，所以收钱的时候，只会有两种情况：刚好够钱/钱没够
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
        // 严格收钱策略下，不对找零流程进行任何可能的处理
    }

    @Override
    public void transactionFinish() {
        accountant.clearAmount();
    }

}
