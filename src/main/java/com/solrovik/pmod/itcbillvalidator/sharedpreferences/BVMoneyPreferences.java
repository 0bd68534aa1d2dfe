/*
 * Persists bill-validator state in the private "bv_money" SharedPreferences store. It keeps the
 * cash-box total, the two bill-acceptance enable bytes, the recycler's current channel, two
 * boolean switches and the recycler's bill stack. Each setter writes synchronously with commit and
 * returns that boolean outcome. Each getter falls back to a default when its key is absent, so a
 * fresh store reads 0.0 cash, both enable bytes all ones, channel 1, both switches off and an
 * empty stack. The double and the list get custom encodings because SharedPreferences stores
 * neither type.
 */
package com.solrovik.pmod.itcbillvalidator.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.solrovik.pmod.itcbillvalidator.entity.BVRecyclingBillItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 纸币器的本地存储：钱箱金额、回收模块纸币堆栈、接收类型和模式开关
 */
public class BVMoneyPreferences {
    private static final String NAME = "bv_money";
    private static final String KEY_CASH_BOX = "amount_of_cash_box";
    private static final String KEY_RECYCLING_BILL = "recycling_bill_money";
    private static final String KEY_RECEIVER_TYPE_FIRST = "receiver_money_type_first";
    private static final String KEY_RECEIVER_TYPE_SECOND = "receiver_money_type_second";
    private static final String KEY_CURRENT_RECEIVER_TYPE = "current_receiver_money_type";
    private static final String KEY_SAVE_ONLY = "save_only_receiver_money_type";
    private static final String KEY_EASY_INTO = "open_easy_into";

    private SharedPreferences preferences;

    public BVMoneyPreferences(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * 钱箱中的金额
     */
    public double getAmountOfCashBox() {
        // The double is kept as its raw IEEE-754 bit pattern in a long, which round-trips the
        // exact value. The default is the bit pattern of 0.0, so an unset box reads 0.0.
        return Double.longBitsToDouble(preferences.getLong(KEY_CASH_BOX, Double.doubleToLongBits(0)));
    }

    public boolean setAmountOfCashBox(double amount) {
        return preferences.edit().putLong(KEY_CASH_BOX, Double.doubleToLongBits(amount)).commit();
    }

    /**
     * Reads the stored total, adds count and commits the sum; a negative count lowers it. Example:
     * 50.0 stored with count 20.0 stores 70.0 and returns the commit result.
     */
    public boolean addNumberToCashBox(double count) {
        return setAmountOfCashBox(getAmountOfCashBox() + count);
    }

    /**
     * 纸币可接收类型：两个字节的使能位，默认全部接收
     */
    public byte[] getReceiverMoneyType() {
        // Each byte is stored as an int from 0 to 255 and cast back here. The default 0xFF becomes
        // byte -1, with all eight enable bits set.
        return new byte[]{(byte) preferences.getInt(KEY_RECEIVER_TYPE_FIRST, 0xFF),
                (byte) preferences.getInt(KEY_RECEIVER_TYPE_SECOND, 0xFF)};
    }

    public boolean setReceiverMoneyType(byte first, byte second) {
        // Masking with 0xFF stores the unsigned value, so byte -1 is saved as 255 and reads back
        // through the cast as -1 again.
        return preferences.edit().putInt(KEY_RECEIVER_TYPE_FIRST, first & 0xFF)
                .putInt(KEY_RECEIVER_TYPE_SECOND, second & 0xFF).commit();
    }

    /**
     * 回收模块接收的纸币通道号，默认 1
     */
    public int getCurrentReceiverMoneyType() {
        return preferences.getInt(KEY_CURRENT_RECEIVER_TYPE, 1);
    }

    public boolean setCurrentReceiverMoneyType(int type) {
        return preferences.edit().putInt(KEY_CURRENT_RECEIVER_TYPE, type).commit();
    }

    public boolean isSaveOnlyReceiverMoneyType() {
        return preferences.getBoolean(KEY_SAVE_ONLY, false);
    }

    public boolean setSaveOnlyReceiverMoneyType(boolean saveOnly) {
        return preferences.edit().putBoolean(KEY_SAVE_ONLY, saveOnly).commit();
    }

    public boolean isOpenEasyInto() {
        return preferences.getBoolean(KEY_EASY_INTO, false);
    }

    public boolean setOpenEasyInto(boolean openEasyInto) {
        return preferences.edit().putBoolean(KEY_EASY_INTO, openEasyInto).commit();
    }

    /**
     * 保存回收模块纸币堆栈，null 表示清空。每张纸币存为 "通道号:面额"，以 ";" 分隔
     */
    public void saveRecyclingBillMoney(List<BVRecyclingBillItem> bills) {
        // Example: items (channel 1, 5.0) and (channel 2, 10.0) give "1:5.0;2:10.0". A null or
        // empty list stores "", which getRecyclingBillMoney reads as an empty list.
        StringBuilder builder = new StringBuilder();
        if (bills != null) {
            // Locks on the list itself, so code that also synchronizes on the same list cannot
            // change it while it is being serialized.
            synchronized (bills) {
                for (BVRecyclingBillItem item : bills) {
                    if (builder.length() > 0) {
                        builder.append(';');
                    }
                    builder.append(item.billType).append(':').append(item.money);
                }
            }
        }
        preferences.edit().putString(KEY_RECYCLING_BILL, builder.toString()).commit();
    }

    public List<BVRecyclingBillItem> getRecyclingBillMoney() {
        List<BVRecyclingBillItem> result = new ArrayList<>();
        String data = preferences.getString(KEY_RECYCLING_BILL, "");
        // An empty or missing value returns the empty list here, because splitting "" would yield
        // one empty entry and parseInt would then throw.
        if (TextUtils.isEmpty(data)) {
            return result;
        }
        for (String bill : data.split(";")) {
            String[] parts = bill.split(":");
            // Each entry must be "int:double". An entry without ':' throws
            // ArrayIndexOutOfBoundsException, and non-numeric text throws NumberFormatException.
            result.add(new BVRecyclingBillItem(Integer.parseInt(parts[0]), Double.parseDouble(parts[1])));
        }
        return result;
    }
}
