/*
 * Drives a coin acceptor on a serial port as a singleton and turns each decoded coin packet into a
 * money amount. Setup goes through init, or through setInitParse followed by initDevice. Both open
 * InsertCoinsSerialPort and register this object as its packet listener. startReceive and
 * stopReceive send fixed enable and disable frames. Each decoded packet arrives in
 * onInsertCoinsValue, which converts the three digit bytes on the main looper using moneyUnit or
 * coinType and reports the amount to the coin callback and the receive listener.
 */
package com.solrovik.payandchangesdk.insertcoinsdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solrovik.pmod.DevicesInitListener;
import com.solrovik.pmod.IDevices;
import com.solrovik.pmod.cash.CashDevicesManager;
import com.solrovik.pmod.cash.IReceiverDevice;
import com.solrovik.pmod.cash.ReceiveEvenListener;
import com.solrovik.serialportsdk.SerialportEventListener;
import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.utils.ByteUtils;

/**
 * 投币器管理类 单例类
 */

public class CL168AFReceiveDevices implements InsertCoinsSerialPort.OnInsertCoinsListener, IDevices, IReceiverDevice {


    private final static boolean DEBUG = false;

    private final static String TAG = CL168AFReceiveDevices.class.getSimpleName();

    private final static int PACKET_SIZE = 8;
    private final static int DEFAULT_FLAG = 1;
    private final static char COIN_CODE = 'N';

    private String portPath;
    private int baudRate;

    protected double moneyUnit;
    protected String coinType;

    private ReceiveEvenListener receiveEvenListener;

    private OnCoinsValueCallback coinsValueCallback;

    private DevicesInitListener devicesInitListener;


    /**
     * Bound to the main looper, so conversion and both listener callbacks run on the main thread
     * whatever thread the serial port decodes on.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private InsertCoinsSerialPort serialPort;


    /**
     * Private, so the only instance is the holder's; the port alias is set to the device name at
     * construction, before any init.
     */
    private CL168AFReceiveDevices() {
        serialPort = new InsertCoinsSerialPort();
        serialPort.setSerialPortAliasName(getDevicesName());
    }

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and JVM class
     * initialization makes that creation happen once.
     */
    private static class CL168AFReceiveDevicesHolder {
        private static final CL168AFReceiveDevices INSTANCE = new CL168AFReceiveDevices();
    }


    public static CL168AFReceiveDevices getInstance() {
        return CL168AFReceiveDevicesHolder.INSTANCE;
    }

    /**
     * 1.*********************初始化查询投币器***********************
     *
     * @param port     串口号
     * @param baudRate 波特率
     */
    public void init(String port, int baudRate) {
        Log.d(TAG, ">>> 初始化投币器串口对象 <<< path: " + port + ",baudrate:  " + baudRate);

        this.portPath = port;
        this.baudRate = baudRate;

        serialPort.init(port, baudRate);

        // Registered after init; because release clears the port's listener, calling init again
        // after recycle or releaseDevice registers it anew.
        serialPort.setOnInsertCoinsListener(this);
    }



    /**
     * 2.************************查询设备是否存在**********************
     */
    @Override
    public void checkConnected() {
        // Reports success and then finish to the init listener without exchanging anything with
        // the port; with no listener set it does nothing.
        if (devicesInitListener != null) {
            devicesInitListener.initSuccess(this);
            devicesInitListener.initFinish(this);
        }
    }

    /**
     * 3.***************************开启接收**************************
     */
    @Override
    public void startReceive() {
        this.setMachineEnable();
    }



    /**
     * 4.*****************************停止接收**********************
     */
    @Override
    public void stopReceive() {
        this.setMachineDisable();
    }


    /**
     * 通过回调接口返回投币的金额
     *
     * @param paramByteO 百位数
     * @param paramByteA 十位数
     * @param paramByteM 个位数
     */
    @Override
    public void onInsertCoinsValue(final byte paramByteO, final byte paramByteA, final byte paramByteM) {
        // The three bytes are the hundreds, tens and units digits; they are converted here,
        // outside the posted task, so the Runnable captures only ints.
        final int hundredsValue = ByteUtils.byteToPositive(paramByteO);
        final int tensValue = ByteUtils.byteToPositive(paramByteA);
        final int unitsValue = ByteUtils.byteToPositive(paramByteM);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                double coinsNum;
                // A positive moneyUnit takes precedence, and each count step is worth moneyUnit:
                // digits 0,1,2 with moneyUnit 0.5 give 12 * 0.5 = 6.0. A zero or negative unit
                // falls back to the coinType table, and a null coinType takes its default branch
                // there.
                if (moneyUnit > 0) {
                    coinsNum = CL168MoneyOfConversion.moneyOfConversion(moneyUnit, hundredsValue, tensValue, unitsValue);
                } else {
                    coinsNum = CL168MoneyOfConversion.moneyOfConversion(coinType, hundredsValue, tensValue, unitsValue);
                }

                Log.d(TAG, "投币器接收到了" + coinsNum + "金额");

                // Both the coin callback and the receive listener get the same amount, each only
                // if set; the receive listener is also told the coin currency type.
                if (coinsValueCallback != null) {
                    coinsValueCallback.onCoinsValue(coinsNum);
                }

                if (null != receiveEvenListener) {
                    receiveEvenListener.receivedMoneySuccess(CL168AFReceiveDevices.this, CashDevicesManager.CURRENCY_TYPE_COIN, coinsNum);
                }
            }
        });
    }

    @Override
    public void receiveMoney() {

    }

    /**
     * Releases the port, which also drops its packet listener, so init or initDevice has to run
     * again before coins are reported.
     */
    public void recycle() {
        if (serialPort != null) {
            Log.d(TAG, ">>> 回收投币器对象 <<<");
            serialPort.release();
        }
    }



    /**
     * 5.投币器退现金（该设备不支持）
     */
    @Override
    public void rejectionMoney(int index, double amount) {

    }

    /**
     * 2.回收投币器资源\停止接收
     */
    @Override
    public void releaseDevice() {
        // Same release as recycle but without the null check; serialPort is assigned once in the
        // constructor and never reassigned.
        serialPort.release();
    }



    /**
     * 4.1关闭投币器
     */
    public void setMachineDisable() {
        // The disable and enable frames differ only in the fourth byte, 0x02 here versus 0x01, and
        // both end with CR LF.
        byte[] command = new byte[]{0x59, 0x44, 0x4D, 0x02, 0x0d, 0x0a};
        serialPort.sendPromplyMsg(new BasePacket(command));
    }


    /**
     * 3.1开启投币器
     */
    public void setMachineEnable() {
        byte[] command = new byte[]{0x59, 0x44, 0x4D, 0x01, 0x0D, 0x0A};
        serialPort.sendPromplyMsg(new BasePacket(command));
    }

    /**
     * Any value above zero makes onInsertCoinsValue ignore coinType.
     */
    public void setMoneyUnit(double moneyUnit) {
        this.moneyUnit = moneyUnit;
    }

    public void setCoinType(String coinType) {
        this.coinType = coinType;
    }

    public void setOnConisValueCallback(OnCoinsValueCallback callback) {
        this.coinsValueCallback = callback;
    }

    @Override
    public void setInitParse(String port, int baudRate) {
        // Only stores the values; the port is opened later by initDevice.
        this.portPath = port;
        this.baudRate = baudRate;
    }

    /**
     * 获取设备名称
     *
     * @return 设备名称
     */
    @Override
    public String getDevicesName() {
        return "CL168AF";
    }

    @Override
    public void setDevicesInitListener(DevicesInitListener devicesInitListener) {
        this.devicesInitListener = devicesInitListener;
    }

    @Override
    public void initDevice() {
        // Opens the port with the values from setInitParse, so that call must come first. The
        // listener is registered again because release clears it, and success is reported without
        // checking the port.
        serialPort.init(portPath, baudRate);
        serialPort.setOnInsertCoinsListener(this);
        if (devicesInitListener != null) {
            devicesInitListener.initSuccess(this);
            devicesInitListener.initFinish(this);
        }
    }

    @Override
    public boolean isInitDevices() {
        // Delegates to the serial port's own init state; nothing is tracked here.
        return serialPort.isInitFinish();
    }

    /**
     * 1.1获取投币器数量的对外回调接口
     */
    public interface OnCoinsValueCallback {
        void onCoinsValue(double value);
    }

    @Override
    public void setReceiveEvenListener(ReceiveEvenListener receiveEvenListener) {
        this.receiveEvenListener = receiveEvenListener;
    }

    /**
     * 1.1设置串口监听事件接口
     *
     * @param serialportEventListener 串口事件接口
     */
    @Override
    public void setSerialportEventListener(SerialportEventListener serialportEventListener) {
        // Passed straight to the serial port; this class keeps no reference to it.
        serialPort.setSerialportEventListener(serialportEventListener);
    }

    /**
     * 获取现金设备总的金额（该设备不统计，始终返回0）
     *
     * @return 0
     */
    @Override
    public double getCashTheAmount() {
        return 0;
    }
}
