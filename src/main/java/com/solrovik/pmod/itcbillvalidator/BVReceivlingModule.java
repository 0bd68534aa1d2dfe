/*
 * Keeps a stack of recycled bill items in memory, mirrored into BVMoneyPreferences, and passes
 * cash box and receiver settings straight through to those preferences. The constructor loads the
 * saved stack. pressMoney pushes at index 0 and popupMoney removes index 0, so the newest bill
 * comes out first. Each push, pop and clear writes the stack to preferences again. isFull compares
 * the stack size with maxCapacity, which lives only in this object and is 0 until setMaxCapacity
 * is called.
 */
package com.solrovik.pmod.itcbillvalidator;

import android.content.Context;
import android.util.Log;

import com.solrovik.pmod.itcbillvalidator.entity.BVRecyclingBillItem;
import com.solrovik.pmod.itcbillvalidator.interfaces.IBVRecyclingBillMoneyManager;
import com.solrovik.pmod.itcbillvalidator.sharedpreferences.BVMoneyPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BVReceivlingModule implements IBVRecyclingBillMoneyManager {
    /**
     * 纸币堆栈
     */
    private List<BVRecyclingBillItem> billStack = Collections.synchronizedList(new ArrayList<BVRecyclingBillItem>());
    /**
     * 最大容量
     */
    private int maxCapacity;
    /**
     * 偏好对象
     */
    private BVMoneyPreferences preferences;

    public BVReceivlingModule(Context context) {
        this.preferences = new BVMoneyPreferences(context);
        // Runs after preferences is assigned on the line above, because it reads the saved stack
        // from it.
        restoreStack();
    }

    public double getAmountOfMoneyBox() {
        return preferences.getAmountOfCashBox();
    }

    public boolean setReceiverMoneyType(byte moneyType, byte enableBit) {
        return preferences.setReceiverMoneyType(moneyType, enableBit);
    }

    public int getCurrentReceiverMoneyType() {
        return preferences.getCurrentReceiverMoneyType();
    }

    public byte[] getReceiverMoneyType() {
        return preferences.getReceiverMoneyType();
    }

    public boolean isSaveOnlyReceiverMoneyType() {
        return preferences.isSaveOnlyReceiverMoneyType();
    }

    public boolean setSaveOnlyReceiverMoneyType(boolean openEasyInto) {
        return preferences.setSaveOnlyReceiverMoneyType(openEasyInto);
    }

    public boolean isOpenEasyInto() {
        return preferences.isOpenEasyInto();
    }

    public boolean setOpenEasyInto(boolean openEasyInto) {
        return preferences.setOpenEasyInto(openEasyInto);
    }

    public boolean setCurrentReceiverMoneyType(int type) {
        return preferences.setCurrentReceiverMoneyType(type);
    }

    public boolean addNumberToMoneyBox(double count) {
        return preferences.addNumberToCashBox(count);
    }

    /**
     * 清空纸币堆栈
     */
    @Override
    public void clearStack() {
        billStack.clear();
        // Saves null in place of the list, so the stored copy is updated in the same step as the
        // in-memory clear.
        preferences.saveRecyclingBillMoney(null);
    }

    /**
     * 清空钱箱
     */
    public boolean clearToCashBox() {
        // Only the cash box amount is reset to 0.0; the recycling stack is left as it is.
        return preferences.setAmountOfCashBox(0.0);
    }

    /**
     * 初始化纸币堆栈信息
     */
    private void restoreStack() {
        // addAll appends to the list; at construction the list is still empty, so the stack takes
        // the saved order with the top first.
        this.billStack.addAll(preferences.getRecyclingBillMoney());
        Log.d("TAG", "初始化堆栈信息，目前堆栈数据为：" + billStack);
    }

    @Override
    public double getMoneyCountOfStack() {
        double count = 0.0d;
        // Adds up the money of every item; for example, items of 5.0, 10.0 and 10.0 give 25.0.
        for (BVRecyclingBillItem billItem : billStack)
            count += billItem.money;
        return count;
    }

    @Override
    public boolean hasNumberOfStack() {
        return getNumberOfStack() > 0;
    }

    /**
     * 设置回收站最大容量
     */
    public void setMaxCapacity(int maxCapacity) {
        this.maxCapacity = maxCapacity;
    }

    /**
     * 获取最大容量
     */
    public int getMaxCapacity() {
        return this.maxCapacity;
    }

    /**
     * 是否已经满了
     */
    public boolean isFull() {
        // When maxCapacity was never set it is 0, so this returns true even for an empty stack.
        return getNumberOfStack() >= maxCapacity;
    }

    @Override
    public int getNumberOfStack() {
        return billStack.size();
    }

    @Override
    public void pressMoney(int type, double money) {
        // Inserting at 0 makes this bill the next one that popupMoney returns.
        billStack.add(0, new BVRecyclingBillItem(type, money));
        preferences.saveRecyclingBillMoney(billStack);
        Log.d("TAG", "目前堆栈数据为：" + billStack);
    }

    @Override
    public List<BVRecyclingBillItem> getReceivingModuleData() {
        // Returns a copy with the top first, so changes the caller makes do not reach the stack.
        return new ArrayList<>(billStack);
    }

    @Override
    public BVRecyclingBillItem popupMoney() {
        // An empty stack gives null rather than an exception.
        if (billStack == null || billStack.size() == 0)
            return null;
        // Removes the top item, then saves the items that remain.
        BVRecyclingBillItem response = billStack.remove(0);
        preferences.saveRecyclingBillMoney(billStack);
        Log.d("TAG", "初始化堆栈信息，目前堆栈数据为：" + billStack);

        return response;
    }
}
