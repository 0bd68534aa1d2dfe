/*
 * Reads single fields of the current local time, and each call builds a fresh Calendar, so fields
 * read in separate calls may come from different instants.
 */
package com.solrovik.serialportsdk.utils;

import java.util.Calendar;

/**
 * 当前本地时间的各个字段，供出货包携带时间。
 */
public class DateUtils {

    /**
     * 年份后两位，例如 2026 为 26。
     */
    public static int getDoubleDigitOfYear() {
        return Calendar.getInstance().get(Calendar.YEAR) % 100;
    }

    /**
     * 1–12。
     */
    public static int getMonth() {
        // Calendar.MONTH counts January as 0, hence the +1.
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    public static int getDay() {
        // Gives 1–31, depending on the month.
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 0–23。
     */
    public static int getHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public static int getMinute() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    public static int getSecond() {
        return Calendar.getInstance().get(Calendar.SECOND);
    }
}
