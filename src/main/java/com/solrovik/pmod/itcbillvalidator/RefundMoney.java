/*
 * Works out change for whole-number amounts. It converts the denominations to doubles, calls the
 * double version in RefundDoubleMoney with multiple 1, and converts the result back.
 */
package com.solrovik.pmod.itcbillvalidator;

import java.util.ArrayList;
import java.util.List;

/**
 * 整数金额的找零：按 RefundDoubleMoney 的方法（倍数 1）计算
 */
public class RefundMoney extends RefundDoubleMoney {

    /**
     * @param change 找零金额
     * @param amount 可用的面额，每张一项
     */
    public static RefundResult refund(int change, List<Integer> amount) {
        List<Double> money = new ArrayList<Double>();
        for (int x : amount) {
            money.add((double) x);
        }
        RefundResultD d = refund((double) change, money, 1);

        RefundResult result = new RefundResult();
        result.perfectRefund = d.perfectRefund;
        result.list = new ArrayList<Integer>();
        for (double x : d.list) {
            // The (int) cast truncates any fractional part of each note's value.
            result.list.add((int) x);
        }
        // The balance is truncated by the same cast.
        result.balance = (int) d.balance;
        return result;
    }
}
