/*
 * Singleton sequence counter. getSeqDeliver and getSeqNormal both draw from one synchronized
 * next(). The counter is persisted only after init has supplied a Context; before that it starts
 * at 0 and lives only in memory.
 */
package com.solrovik.serialportsdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 指令序号。所有串口共用一个计数，依次为 1–255 循环，所以不同串口同时进行的任务序号不同；
 * 最后一个序号存入 SharedPreferences，重启后接着往下编，控制板不会把新指令当作重复的旧指令。
 */
public class LCSeqGenerate {

    private static final String PREFERENCES_NAME = "lc_seq";
    private static final String KEY_SEQ = "seq";
    private static LCSeqGenerate instance;

    private SharedPreferences preferences;
    private int seq;

    /**
     * Lazy creation under the class lock, so concurrent first calls still share one instance.
     */
    public static synchronized LCSeqGenerate getInstance() {
        if (instance == null) {
            instance = new LCSeqGenerate();
        }
        return instance;
    }

    /**
     * 每个串口初始化时调用；只有第一次读取保存的序号。
     */
    public synchronized void init(Context context, String path) {
        // Only the first call loads the saved value. Later calls, for any path, keep the running
        // counter instead of rewinding it to the stored number.
        if (preferences == null) {
            preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            seq = preferences.getInt(KEY_SEQ, 0);
        }
    }

    public int getSeqDeliver(String port) {
        return next();
    }

    public int getSeqNormal() {
        return next();
    }

    private synchronized int next() {
        // Wraps within 1 to 255 and never yields 0. Examples: 0 becomes 1, 17 becomes 18, and 255
        // becomes 255 % 255 + 1 = 1.
        seq = seq % 255 + 1;
        if (preferences != null) {
            // apply writes in the background, so the new value is returned without waiting for the
            // disk write.
            preferences.edit().putInt(KEY_SEQ, seq).apply();
        }
        return seq;
    }
}
