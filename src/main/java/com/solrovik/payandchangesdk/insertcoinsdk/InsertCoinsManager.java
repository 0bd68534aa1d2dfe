/*
 * Singleton that opens InsertCoinsSerialPort, listens for decoded coin packets and hands an
 * integer amount to a single callback on the main thread. It sends the same enable and disable
 * frames as CL168AFReceiveDevices but has no currency conversion and no device-manager listeners.
 * init opens the port that setMachineEnable and setMachineDisable write to.
 */
package com.solrovik.payandchangesdk.insertcoinsdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solrovik.serialportsdk.base.BasePacket;

/**
 * 投币器管理类 单例类
 */

public class InsertCoinsManager implements InsertCoinsSerialPort.OnInsertCoinsListener {

    private final static boolean DEBUG = false;

    private final static String TAG = InsertCoinsManager.class.getSimpleName();

    private final static int PACKET_SIZE = 8;
    private final static int DEFAULT_FLAG = 1;
    private final static char COIN_CODE = 'N';

    private String portPath;
    private int baudRate;

    private OnCoinsValueCallback coinsValueCallback;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private InsertCoinsSerialPort serialPort;


    /**
     * Only creates the port object; nothing is opened until init.
     */
    private InsertCoinsManager() {
        serialPort = new InsertCoinsSerialPort();
    }

    private static class InsertCoinsManagerHolder {
        private static final InsertCoinsManager INSTANCE = new InsertCoinsManager();
    }


    public static InsertCoinsManager getInstance() {
        return InsertCoinsManagerHolder.INSTANCE;
    }

    /**
     * *********************初始化查询投币器***********************
     *
     * @param port     串口号
     * @param baudRate 波特率
     */
    public void init(String port, int baudRate) {
        Log.d(TAG, ">>> 初始化投币器串口对象 <<< path: " + port + ",baudrate:  " + baudRate);

        this.portPath = port;
        this.baudRate = baudRate;

        serialPort.init(port, baudRate);

        // Registered after init; since release clears it, init must run again after recycle for
        // packets to reach this object.
        serialPort.setOnInsertCoinsListener(this);
    }


    /**
     * 通过回调接口返回投币的金额
     *
     * @param paramByteO 百位数
     * @param paramByteA 十位数
     * @param paramByteM 个位数
     */
    @Override
    public void onInsertCoinsValue(byte paramByteO, byte paramByteA, byte paramByteM) {
        // Digits are computed only when a callback is set, so packets arriving with none set are
        // dropped, not queued.
        if (coinsValueCallback != null) {
            // Each byte's decimal text is parsed as base 16: a byte of 10 reads as 16, a byte of 5
            // stays 5, and a negative byte keeps its sign. The three results are then combined as
            // hundreds*100 + tens*10 + units.
            final int paramByteOValue = Integer.parseInt(String.valueOf(paramByteO), 16);
            final int paramByteAValue = Integer.parseInt(String.valueOf(paramByteA), 16);
            final int paramByteMValue = Integer.parseInt(String.valueOf(paramByteM), 16);
            final int amount = paramByteOValue * 100 + paramByteAValue * 10 + paramByteMValue;

            Log.d(TAG, "投币器接收到了" + amount + "金额");

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Read again on the main thread because the callback may have been replaced or
                    // cleared between the packet's arrival and this task running.
                    OnCoinsValueCallback callback = coinsValueCallback;
                    if (callback != null) {
                        callback.onCoinsValue(amount);
                    }
                }
            });
        }
    }

    public void recycle() {
        if (serialPort != null) {
            Log.d(TAG, ">>> 回收投币器对象 <<<");
            serialPort.release();
        }
    }

    /**
     * 1.1关闭投币器
     */
    public void setMachineDisable() {
        byte[] command = new byte[]{0x59, 0x44, 0x4D, 0x02, 0x0d, 0x0a};
        serialPort.sendPromplyMsg(new BasePacket(command));
    }


    /**
     * 2.1开启投币器
     */
    public void setMachineEnable() {
        byte[] command = new byte[]{0x59, 0x44, 0x4D, 0x01, 0x0D, 0x0A};
        serialPort.sendPromplyMsg(new BasePacket(command));
    }


    public void setOnConisValueCallback(OnCoinsValueCallback callback) {
        this.coinsValueCallback = callback;
    }


    /**
     * 1.1获取投币器数量的对外回调接口
     */
    public interface OnCoinsValueCallback {
        void onCoinsValue(int value);
    }

}
