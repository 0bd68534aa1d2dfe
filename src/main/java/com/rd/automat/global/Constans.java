/*
 * Holds app-wide values in static fields: a few fixed values plus switches and payment, cart and
 * page-jump modes that other code reads and may overwrite while the app runs.
 */
package com.rd.automat.global;

import com.rd.automat.utils.Utils;

import java.text.SimpleDateFormat;

public class Constans {

    /**
     * Computed once, from Utils.getSerialNumber, when the class is first loaded; later calls never
     * refresh it.
     */
    public static final String MID = Utils.getSerialNumber();

    public static final SimpleDateFormat SDF_DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static final String RMB = "¥";//人民币
    public static final String STATUS_CODE_OK = "200";//返回码处理

    public static int MachineType = 4;

    public static int CoinMachineType = 1;

    public static final String AD_DEFAULT = "drawable://2130837587";

    //开关
    public static int SWITCH_CASH = 0;
    /**
     * Like SWITCH_CASH above, these switches are plain ints defaulting to 0 and are not final, so
     * any code can change them at runtime.
     */
    public static int SWITCH_PRINTER = 0;
    public static String ticketContent = "";
    public static int SWITCH_INVOICE = 0;

    public static int PAYMENT_ALL = 0;
    public static int PAYMENT_WEPAY = 1;
    public static int PAYMENT_ALIPAY = 2;
    public static int PAYMENT_FHB = 3;
    /**
     * Starts as PAYMENT_ALL; compare it against the four payment codes above.
     */
    public static int PAYMENT = PAYMENT_ALL;

    //购物车: 正常；扫码；输码
    public static final int SHOPPING_NORMAL = 0;
    public static final int SHOPPING_DISCOUNT = 1;
    public static final int SHOPPING_SCAN = 2;
    public static final int SHOPPING_INPUT = 3;
    public static final int SHOPPING_HIDE = 4;
    public static final int SHOPPING_PCODE = 5;
    public static final int SHOPPING_GCODE = 6;
    public static final int SHOPPING_IGNORE = 7;
    /**
     * SHOPPING_TYPE and PAGE_JUMP_MODE below start at their 0 codes and are meant to be compared
     * against the constants listed before each.
     */
    public static int SHOPPING_TYPE = SHOPPING_NORMAL;

    //页面跳转方式
    public static final int PAGE_JUMP_AUTO = 0;
    public static final int PAGE_JUMP_DISABLE = 1;
    public static int PAGE_JUMP_MODE = PAGE_JUMP_AUTO;

    public static String TEL = "";
    public static String TIPS_SCAN = "请在医护人员指导下购买和使用";
    public static String TIPS_INPUT = "请在医护人员指导下购买和使用";

}
