/*
 * One bill held in the recycling module: the channel it came in on and its value. Both are public
 * fields set by the constructor.
 */
package com.solrovik.pmod.itcbillvalidator.entity;

/**
 * 回收模块中的一张纸币
 */
public class BVRecyclingBillItem {
    /**
     * 纸币通道号（1 到 16）
     */
    public int billType;
    /**
     * 面额
     */
    public double money;

    public BVRecyclingBillItem(int billType, double money) {
        this.billType = billType;
        this.money = money;
    }

    @Override
    public String toString() {
        return "{type=" + billType + ", money=" + money + "}";
    }
}
