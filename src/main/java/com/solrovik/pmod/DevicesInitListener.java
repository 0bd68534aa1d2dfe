/*
 * Reports how a cash device's initialisation ended, passing that device.
 */
package com.solrovik.pmod;

/**
 * 设备初始化结果回调
 */
public interface DevicesInitListener {

    void initSuccess(IDevices devices);

    void initFail(IDevices devices);

    void initFinish(IDevices devices);
}
