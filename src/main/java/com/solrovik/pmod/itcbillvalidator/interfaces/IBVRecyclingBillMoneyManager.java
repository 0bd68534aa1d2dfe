/*
 * Manages a recycling module's bill stack, whose entries are BVRecyclingBillItem values: adding by
 * channel and value, taking one out, counting, totalling and clearing.
 */
package com.solrovik.pmod.itcbillvalidator.interfaces;

import com.solrovik.pmod.itcbillvalidator.entity.BVRecyclingBillItem;

import java.util.List;

/**
 * 回收模块纸币堆栈的管理
 */
public interface IBVRecyclingBillMoneyManager {

    void clearStack();

    double getMoneyCountOfStack();

    boolean hasNumberOfStack();

    int getNumberOfStack();

    void pressMoney(int type, double money);

    List<BVRecyclingBillItem> getReceivingModuleData();

    BVRecyclingBillItem popupMoney();
}
