/*
 * Implements IDevices, IReceiverDevice and Handler.Callback with empty bodies. Every void method
 * does nothing. isInitDevices and handleMessage return false, getDevicesName returns null and
 * getCashTheAmount returns 0. So callers see a device that never reports being initialised and
 * never reports any money.
 */
package com.solrovik.pmod.itcbillvalidator;

import android.os.Handler;
import android.os.Message;

import com.solrovik.pmod.DevicesInitListener;
import com.solrovik.pmod.IDevices;
import com.solrovik.pmod.cash.IReceiverDevice;
import com.solrovik.pmod.cash.ReceiveEvenListener;
import com.solrovik.serialportsdk.SerialportEventListener;

public class LX7Devices implements IDevices, IReceiverDevice, Handler.Callback {

    @Override
    public void initDevice() {

    }

    @Override
    public boolean isInitDevices() {
        return false;
    }

    @Override
    public void releaseDevice() {

    }

    @Override
    public void setDevicesInitListener(DevicesInitListener devicesInitListener) {

    }

    @Override
    public String getDevicesName() {
        // Callers get null here, not an empty string.
        return null;
    }

    @Override
    public void setInitParse(String serialPort, int baudRate) {
    }

    @Override
    public void checkConnected() {

    }

    @Override
    public void startReceive() {

    }

    @Override
    public void stopReceive() {

    }

    @Override
    public boolean handleMessage(Message message) {
        // Returning false tells Android's Handler that the message was not handled, so the
        // Handler's own handleMessage still runs.
        return false;
    }

    @Override
    public void setSerialportEventListener(SerialportEventListener serialportEventListener) {

    }

    @Override
    public void setReceiveEvenListener(ReceiveEvenListener receiveEvenListener) {

    }

    @Override
    public void receiveMoney() {

    }

    @Override
    public void rejectionMoney(int type, double money) {

    }

    @Override
    public double getCashTheAmount() {
        return 0;
    }

}
