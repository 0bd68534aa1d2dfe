/*
 * Adds or subtracts doubles through BigDecimals built from each value's shortest decimal string,
 * then converts the exact result back to double.
 */
package com.solrovik.serialportsdk.utils;

import java.math.BigDecimal;

/**
 * 金额计算：按十进制计算，避免 double 直接相加减的误差（0.1 + 0.2 得 0.3）。
 */
public class MoneyCalcUtils {

    public static double doubleAdd(double a, double b) {
        return new BigDecimal(Double.toString(a)).add(new BigDecimal(Double.toString(b))).doubleValue();
    }

    public static double doubleSubtract(double a, double b) {
        return new BigDecimal(Double.toString(a)).subtract(new BigDecimal(Double.toString(b))).doubleValue();
    }
}
