/*
 * Unit tests of the selling strategies with no device behind them. Till, a CashDevicesManager,
 * logs each call a strategy makes on it, and Escrow records whether a note was taken or turned
 * back. till binds a strategy to a fresh Till with a price and an amount paid; take offers one
 * note and returns the decision.
 */
package com.solrovik.pmod.cash.paymentstrategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrovik.pmod.cash.CashDevicesManager;
import com.solrovik.pmod.cash.IReceiverDevice;
import com.solrovik.pmod.cash.ISellingStrategy;
import com.solrovik.pmod.cash.ReceiveEvenListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The selling strategies' rules against a caller's accounts: when a sale is complete, whether a
 * note is taken, how a refund runs and what a finished sale leaves.
 */
public class SellingStrategiesTest {

    /** The caller's accounts; every decision a strategy makes is logged. */
    static class Till extends CashDevicesManager {
        double price, amount;
        boolean canRefund;
        /**
         * Entries appear in call order, and tests compare the list's toString.
         */
        List<String> log = new ArrayList<>();

        Till(double price, double amount) {
            this.price = price;
            this.amount = amount;
        }

        @Override public double getPrice() { return price; }
        @Override public double getUserAmount() { return amount; }
        @Override public void receivedMoneyFinish() { log.add("finish"); }
        /**
         * Logs the amount asked about and answers with the preset canRefund flag.
         */
        @Override public boolean isCanRefundFinish(double money) { log.add("canRefund " + money); return canRefund; }
        @Override public void refundMoney() { log.add("refund"); }
        @Override public void executeRefundFail() { log.add("refundFail"); }
        @Override public void clearAmount() { log.add("clear"); amount = 0; }
    }

    /** A receiver whose escrowed note the strategy takes or turns back. */
    static class Escrow implements IReceiverDevice {
        /**
         * Stays null until the strategy decides.
         */
        String decision;

        @Override public void startReceive() { }
        @Override public void stopReceive() { }
        @Override public void receiveMoney() { decision = "receive"; }
        @Override public void rejectionMoney(int type, double money) { decision = "reject " + type + " " + money; }
        @Override public void setReceiveEvenListener(ReceiveEvenListener l) { }
    }

    private static Till till(ISellingStrategy strategy, double price, double amount) {
        Till till = new Till(price, amount);
        strategy.setAccountant(till);
        return till;
    }

    private static String take(ISellingStrategy strategy, double money) {
        // A fresh Escrow for each note, so an earlier decision cannot leak into the result.
        Escrow escrow = new Escrow();
        strategy.receivingMoney(escrow, money);
        return escrow.decision;
    }

    @Test
    public void saleIsCompleteOnlyAtANonZeroPrice() {
        KeepBalanceSellingStrategy keep = new KeepBalanceSellingStrategy();
        Till till = till(keep, 5, 4.5);
        // 4.5 is below the price of 5, so nothing is logged.
        keep.receivedMoney(4.5);
        assertEquals(0, till.log.size());
        till.amount = 5;
        keep.receivedMoney(5);
        assertEquals("[finish]", till.log.toString());

        ClearBalanceSellingStrategy clear = new ClearBalanceSellingStrategy();
        Till free = till(clear, 0, 10);
        // At a price of 0 even 10 paid does not finish the sale.
        clear.receivedMoney(10);
        assertEquals(0, free.log.size());
    }

    @Test
    public void fullRefundPaysOnlyWhenChangeCanBeMade() {
        FullRefundSellingStrategy full = new FullRefundSellingStrategy();
        Till till = till(full, 5, 20);
        till.canRefund = true;
        // The same 15 is asked twice, first with change possible and then without.
        full.executionOfRefund(15);
        till.canRefund = false;
        full.executionOfRefund(15);
        assertEquals("[canRefund 15.0, refund, canRefund 15.0, refundFail]", till.log.toString());
    }

    @Test
    public void clearBalanceRefundsWithoutCheckAndClearsWhileKeepBalanceKeeps() {
        ClearBalanceSellingStrategy clear = new ClearBalanceSellingStrategy();
        Till cleared = till(clear, 5, 8);
        // The note is taken without any change check, since the log holds no canRefund entry.
        assertEquals("receive", take(clear, 100));
        clear.executionOfRefund(3);
        clear.transactionFinish();
        assertEquals("[refund, clear]", cleared.log.toString());
        assertEquals(0, cleared.amount, 0);

        KeepBalanceSellingStrategy keep = new KeepBalanceSellingStrategy();
        Till kept = till(keep, 5, 8);
        keep.executionOfRefund(3);
        keep.transactionFinish();
        assertEquals("[refund]", kept.log.toString());
        // KeepBalance neither logs a clear nor resets the amount, so 8 stays.
        assertEquals(8, kept.amount, 0);
    }

    @Test
    public void strictTakesANoteOnlyIfItsExcessCanBeGivenBack() {
        StrictReceivedSellingStrategy strict = new StrictReceivedSellingStrategy();
        Till till = till(strict, 0, 0);
        // With price 0 the strategy will not open receiving.
        assertFalse(strict.isCanOpenReceived());
        till.price = 60;
        till.amount = 30;
        assertTrue(strict.isCanOpenReceived());

        // 30 + 30 lands exactly on the price: no change question is asked.
        assertEquals("receive", take(strict, 30));
        assertEquals(0, till.log.size());

        // 30 + 50 overshoots 60 by 20, the amount the change check is asked about.
        till.canRefund = true;
        assertEquals("receive", take(strict, 50));
        till.canRefund = false;
        // The turned-back note is reported as type 2 with its value.
        assertEquals("reject 2 50.0", take(strict, 50));
        assertEquals("[canRefund 20.0, canRefund 20.0]", till.log.toString());

        // Decimal amounts are added exactly: 0.1 + 0.2 against a price of 0.3 needs no change.
        till.price = 0.3;
        till.amount = 0.1;
        assertEquals("receive", take(strict, 0.2));
        // Still two entries: 0.1 + 0.2 hitting 0.3 raised no change check.
        assertEquals(2, till.log.size());

        strict.transactionFinish();
        // The clear follows the two change checks as the third entry.
        assertEquals("clear", till.log.get(2));
    }
}
