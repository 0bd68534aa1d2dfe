/*
 * Converts the acceptor's hundreds, tens and units digits into an amount, either by scaling the
 * three-digit count by a unit value or by a per-currency weighting.
 */
package com.solrovik.payandchangesdk.insertcoinsdk;

/**
 * 金额转换类
 */

public class CL168MoneyOfConversion {

    /**
     * 计算出金额
     *
     * @param moneyUnit 单位金额
     * @return 金额
     */
    public static double moneyOfConversion(double moneyUnit, int cent, int tenCent, int ones) {
        return (cent * 100 + tenCent * 10 + ones) * moneyUnit;
    }

    /**
     * 计算出金额
     *
     * @param coinType 币种
     * @return 金额
     */
    public static double moneyOfConversion(String coinType, int cent, int tenCent, int ones) {
        // MYR weights the digits 10, 1 and 0.1, so 1,2,3 gives 12.3. EUR weights them 50, 5 and
        // 0.5, giving 61.5. Any other code, including null, gives the plain count 123.
        if ("MYR".equals(coinType)) return cent * 10 + tenCent + ones * 0.1;
        if ("EUR".equals(coinType)) return cent * 50 + tenCent * 5 + ones * 0.5;
        return cent * 100 + tenCent * 10 + ones;
    }
}
