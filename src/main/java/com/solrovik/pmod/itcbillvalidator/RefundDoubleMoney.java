/*
 * Works out which denominations to pay out as change. refund multiplies the change and the
 * available amounts by multiple and rounds them to integers. It then groups the amounts into
 * descending value-and-count Steps and walks them greedily from the largest value that fits. When
 * a later Step equals the remaining balance it jumps straight to it, and when the remainder cannot
 * be cleared but a later Step could cover it, it undoes the last bill taken. A copy of the taken
 * bills with the lowest remaining balance is kept alongside. The result is divided by multiple
 * back into doubles through RefundResultD.
 */
package com.solrovik.pmod.itcbillvalidator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RefundDoubleMoney {

    /**
     * d is a denomination in scaled integer units and n is how many bills of it are available or
     * used.
     */
    public static class Step {
        public int d;// 面值
        public int n;// 个数

        @Override
        public String toString() {
            return "Step [d=" + d + ", n=" + n + "]";
        }

    }

    public static class RefundResult {

        public boolean perfectRefund;// 全退
        public List<Integer> list;// 消耗的面额
        /**
         * list has one entry per bill paid out, and balance is the scaled amount still not
         * covered.
         */
        public int balance;// 剩余

        @Override
        public String toString() {
            return "{全退=" + perfectRefund + ", 消耗=" + list + ", 剩余=" + balance + "}";
        }

    }

    public static class StepDoubleNumber {
        public double d;// 面值
        public int n;// 个数

        @Override
        public String toString() {
            return "Step [d=" + d + ", n=" + n + "]";
        }

    }

    public static class RefundResultD {

        public boolean perfectRefund;// 全退
        public List<Double> list;// 消耗的面额
        public double balance;// 剩余

        /**
         * Divides each scaled integer by multiple with BigDecimal, so 2900 with multiple 100 gives
         * 29.0. divide without a scale throws ArithmeticException when the quotient does not end,
         * for example 1 divided by 3.
         */
        public RefundResultD setRefundResult(RefundResult re, int multiple) {

            this.list = new ArrayList<Double>();
            for (int i : re.list) {
                list.add(Double.valueOf(new BigDecimal(i).divide(new BigDecimal(multiple)).doubleValue()));
            }
            this.perfectRefund = re.perfectRefund;
            this.balance = Double.valueOf(new BigDecimal(re.balance).divide(new BigDecimal(multiple)).doubleValue());

            return this;
        }

        @Override
        public String toString() {
            return "{全退=" + perfectRefund + ", 消耗=" + list + ", 剩余=" + balance + "}";
        }

    }

    /**
     * 按倍数换算为整数金额
     */
    private static List<Integer> scaleAmounts(List<Double> money, int multiple) {

        List<Integer> temp = new ArrayList<Integer>();
        for (double x : money) {
            // Rounds to the nearest unit: 0.29 * 100 is 28.999999999999996 as a double and becomes 29.
            temp.add((int) Math.round(x * multiple));
        }

        return temp;
    }

    /**
     * 是否能够可变
     */
    public static boolean isCanChange(int ii, List<Step> sortedAmount, int balance) {
        // True only if Step ii's value times its count reaches balance; Step 500 x2 covers 1000
        // but not 1001. An index past the end gives false.
        boolean flag = false;

        if (ii < sortedAmount.size()) {
            Step t = sortedAmount.get(ii);
            int sum = 0;
            sum += t.d * t.n;
            flag = sum >= balance;
        }
        return flag;
    }

    /**
     * 是否有相同的面额
     */
    public static int isSameMoney(int ii, int balance, List<Step> sortedAmount) {
        // Returns the index of the first Step at or after ii whose value equals balance, or -1 if
        // there is none.
        int sum = -1;
        int len = sortedAmount.size();
        for (int i = ii; i < len; i++) {
            Step td = sortedAmount.get(i);
            if (td.d == balance) {
                sum = i;
                break;
            }
        }
        return sum;
    }

    /**
     * 是否可立即结算
     */
    public static boolean isToClear(int ii, List<Step> sortedAmount, int balance) {
        // True when balance is a whole multiple of Step ii's value and there are enough bills.
        // Balance 1500 with 500 x3 is true, with 500 x2 false, and balance 0 is always true.
        boolean flag = false;
        if (ii < sortedAmount.size()) {
            Step t = sortedAmount.get(ii);
            if (balance % t.d == 0) {
                flag = (balance / t.d <= t.n);
            }
        }
        return flag;
    }

    /**
     * 按照顺序退款
     */
    public static RefundResultD refund(double change, List<Double> amount, int multiple) {

        // Change becomes scaled units; 2.5 with multiple 100 gives 250.
        change = Math.round(change * multiple);
        List<Integer> amounts = scaleAmounts(amount, multiple);
        // 目标金额
        int balance = (int) change;
        System.out.println("找零金额：" + balance + "  可用金额：" + Arrays.toString(amounts.toArray()));

        // 结果
        RefundResult ret = new RefundResult();
        // amountRemovedMin holds the bills of the best partial result seen so far.
        List<Integer> amountRemoved = new ArrayList<Integer>();
        List<Integer> amountRemovedMin = new ArrayList<Integer>();

        if (balance == 0) {
            ret.perfectRefund = true;
            ret.balance = 0;
            ret.list = amountRemoved;
        }

        // 金额列表
        List<Step> sortedAmount = sortAmount(amounts);

        System.out.println("合并后的金额：" + sortedAmount);
        int ii = 0;

        // 步骤
        Map<Integer, List<Step>> path = new LinkedHashMap<Integer, List<Step>>();
        Map<Integer, List<Step>> pathMin = new LinkedHashMap<Integer, List<Step>>();

        // Starting at MAX_VALUE makes sure the first Step taken is always recorded as the best so
        // far.
        int balanceMin = Integer.MAX_VALUE;

        // 贪心法---永远从最大面额开始尝试
        while (sortedAmount.size() > ii) {
            // 跳过大于找零总额的面额，循环从最大开始
            Step t = sortedAmount.get(ii);
            // Compares with the original scaled change, not the balance that is left.
            if (t.d > (int) change) {
                ii++;
                continue;
            }

            int d = t.d;
            int n = t.n;
            int m = balance / d;// 可能的数量
            int l = balance % d;// 剩余的余额

            if (!path.containsKey(ii)) {
                path.put(ii, new ArrayList<Step>());
            }
            List<Step> paths = path.get(ii);

            // 满足条件的退款方式，直接使用，退出
            if (n >= m && l == 0) {
                // There are enough bills and no remainder, so m of them finish the refund: balance
                // 300 with 100 x5 takes three 100s and stops.
                Step step = new Step();
                step.d = d;
                step.n = m;
                paths.add(step);
                path.put(ii, paths);

                for (int i = 0; i < m; i++) {
                    amountRemoved.add(d);
                }

                balance = l;
                break;
            }

            // 本轮是否使用了当前面额
            boolean stepped = false;
            // 大于0且有余数
            if (balance >= d) {
                // Takes the smaller of count and need: balance 700 with 200 x2 needs 3 bills,
                // takes 2 and leaves 300.
                stepped = true;
                Step step = new Step();
                step.d = d;
                step.n = n < m ? n : m;
                paths.add(step);
                balance -= step.n * d;
                path.put(ii, paths);

                for (int i = 0; i < step.n; i++) {
                    amountRemoved.add(d);
                }

                ii++;

                // 存入最小余额的方案
                if (balance < balanceMin) {
                    // pathMin is only printed; the result uses amountRemovedMin.
                    for (List<Step> temp : path.values()) {
                        pathMin.put(0, new ArrayList<Step>(temp));
                    }
                    amountRemovedMin.clear();
                    amountRemovedMin.addAll(amountRemoved);
                    balanceMin = balance;

                    System.out.println("存储最小找零面额  " + pathMin + "   " + balanceMin + "    " + amountRemovedMin);
                }
            }
            // 观察是否可以等额
            int same = isSameMoney(ii, balance, sortedAmount);
            if (same != -1) {
                if (paths.size() == 0)
                    path.remove(ii);
                ii = same;
                continue;
            }

            // 对上一步进行调整：不能立即结算且可以等额时回退，否则前进
            if (!isToClear(ii, sortedAmount, balance) && isCanChange(ii, sortedAmount, balance + d)) {
                paths = path.get(ii - 1);
                System.out.println("path = " + paths);
                int l1 = paths.size() - 1;
                // With no earlier step to undo, the loop stops with what it has.
                if (l1 == -1)
                    break;

                Step t1 = paths.get(l1);
                if (t1.n > 0) {
                    t1.n--;
                    if (t1.n == 0)
                        paths.remove(l1);
                    if (paths.size() == 0)
                        path.remove(ii - 1);
                    balance += t1.d;
                }

                // Drops the latest bill from the list of taken bills, matching the step that was
                // undone.
                amountRemoved.remove(amountRemoved.size() - 1);
            } else {
                if (!stepped) {
                    // Moves on only when nothing was taken in this pass.
                    ii++;
                }
            }

            System.out.println("步骤：" + paths + "  余额  =  " + balance);

        }

        if (path.size() != 0)
            System.out.println("步骤 " + path);
        // 剩余可配比例如0.1，0.1，0.1 0.1 ，那么==0
        if (balance == 0) {
            ret.perfectRefund = true;
            ret.list = amountRemoved;
        } else {
            // The best partial result wins on a tie or better, so a final balance of 100 with a
            // best of 100 returns the saved list.
            if (balanceMin <= balance) {
                System.out.println("结果非最优解，变更结果");
                ret.list = amountRemovedMin;
                ret.balance = balanceMin;
            } else {
                ret.list = amountRemoved;
                ret.balance = balance;
            }
            ret.perfectRefund = false;
        }

        System.out.println("最后结果：" + ret);
        RefundResultD refundResult = new RefundResultD().setRefundResult(ret, multiple);

        return refundResult;
    }

    /**
     * 按照面值合并并且降序排列
     */
    public static List<Step> sortAmount(List<Integer> amount) {

        // Works on a copy sorted in descending order, so the caller's list is left in place; for
        // example, [100, 500, 100] becomes [500 x1, 100 x2].
        List<Integer> t1 = new ArrayList<Integer>(amount);
        Collections.sort(t1, new Comparator<Integer>() {
            public int compare(Integer o1, Integer o2) {
                return o1 > o2 ? -1 : (o1.intValue() == o2.intValue() ? 0 : 1);
            }
        });
        List<Step> list = new ArrayList<RefundDoubleMoney.Step>();

        int len = t1.size();
        int flag = 0;
        int index = 0;

        for (int i = 0; i < len; i++) {
            int te = t1.get(i);

            if (flag == 0) {
                flag = te;
            }

            if (list.size() == 0 || flag != te) {
                Step t = new Step();
                t.d = te;
                t.n = 1;
                list.add(t);
                // index follows the last Step added and moves forward only on a new value; the
                // first element leaves it at 0.
                index = flag != te ? index + 1 : index;
                flag = te;
            } else {
                Step t = list.get(index);
                t.n++;
            }
        }

        return list;
    }

    /**
     * Does the same grouping on doubles; values are compared exactly, so 0.1+0.2 and 0.3 form
     * separate Steps.
     */
    public static List<StepDoubleNumber> sortDoubleAmount(List<Double> amount) {

        List<Double> t1 = new ArrayList<Double>(amount);
        Collections.sort(t1, new Comparator<Double>() {
            public int compare(Double o1, Double o2) {
                return o1 > o2 ? -1 : (o1.doubleValue() == o2.doubleValue() ? 0 : 1);
            }
        });
        List<StepDoubleNumber> list = new ArrayList<StepDoubleNumber>();

        int len = t1.size();
        double flag = 0;
        int index = 0;

        for (int i = 0; i < len; i++) {
            double te = t1.get(i);

            if (flag == 0) {
                flag = te;
            }

            if (list.size() == 0 || flag != te) {
                StepDoubleNumber t = new StepDoubleNumber();
                t.d = te;
                t.n = 1;
                list.add(t);
                index = flag != te ? index + 1 : index;
                flag = te;
            } else {
                StepDoubleNumber t = list.get(index);
                t.n++;
            }
        }

        return list;
    }

}
