/*
 * Common operations of a cash device. setInitParse stores the serial port and baud rate that
 * initDevice later uses, and initDevice reports its outcome through the DevicesInitListener set
 * beforehand.
 */
package com.solrovik.pmod;

import com.solrovik.serialportsdk.SerialportEventListener;

/**
 * 现金设备（纸币器、投币器）的通用操作
 */
public interface IDevices {

    /**
     * 保存串口和波特率，initDevice 时使用
     */
    void setInitParse(String serialPort, int baudRate);

    /**
     * 打开串口并初始化设备，结果通过 DevicesInitListener 通知
     */
    void initDevice();

    boolean isInitDevices();

    /**
     * 查询设备是否连接
     */
    void checkConnected();

    void releaseDevice();

    void setDevicesInitListener(DevicesInitListener devicesInitListener);

    void setSerialportEventListener(SerialportEventListener serialportEventListener);

    String getDevicesName();

    /**
     * 获取现金设备总的金额
     */
    double getCashTheAmount();
}
