/*
 * A BaseSerialPort and Handler.Callback whose overrides all do nothing or return defaults. Every
 * packet's command is 0, every identity is null, no data counts as valid and no message is marked
 * as handled, so it never decodes anything.
 */
package com.solrovik.pmod.itcbillvalidator;

import android.os.Handler;
import android.os.Message;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;

public class LX7SerialPort extends BaseSerialPort implements Handler.Callback {

    @Override
    public byte getPacketCommand(BasePacket packet) {
        return 0;
    }

    @Override
    public void joinPacket(byte[] data) {

    }

    @Override
    public void receiverTimeout(BasePacket packet) {

    }

    @Override
    public boolean checkValidData(byte[] data) {
        return false;
    }

    @Override
    public String getPacketIdentity(byte[] data) {
        return null;
    }

    @Override
    public void decode(byte[] data) {

    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }


}
