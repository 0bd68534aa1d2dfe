/*
 * Turns three message codes from Serialport_Factory into work on that class's shared static state,
 * on this handler's thread. A CONNECT_STATE message carries text read from the port. That text
 * goes to the registered callback, is judged for paper markers when a paper check is armed, and is
 * handed to PrinterSession when a reply is awaited. CHECKCONNECT_STATE and PAPER_STATE write a
 * byte array to the port. PAPER_STATE first arms the paper check, and the next CONNECT_STATE
 * message completes it.
 */
package com.dp.dp_serialportlist;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dp.dp_serialportlist.protocol.PrinterSession;

final class FactoryHandler extends Handler {
    private Serialport_Factory factory;

    FactoryHandler(Serialport_Factory factory) {
        this.factory = factory;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case Serialport_Factory.CONNECT_STATE:
                // Senders must put a string under this key, because every later step calls indexOf
                // on it.
                String readMessage = msg.getData().getString("readMessage");
                Log.e("==================", Serialport_Factory.paperState + "" + readMessage);
                if (Serialport_Factory.callback != null) {
                    OnComDataBack callback = Serialport_Factory.callback;
                    callback.onComDataBack(readMessage);
                }

                // The check runs once: a PAPER_STATE message arms it and the end of this block
                // clears it, so only the first reply after arming is judged.
                if (Serialport_Factory.paperChecking) {// 缺纸状态检查
                    Log.e("==================", "======开始检查缺纸066======" + readMessage);
                    // Paper is reported as true only when the reply contains none of the four
                    // marker substrings; for example, a reply that contains "50" gives false.
                    if (readMessage.indexOf("") < 0 && readMessage.indexOf("") < 0 && readMessage.indexOf("50") < 0 && readMessage.indexOf("72") < 0) {
                        // The result goes to paperHandler, if one was given to
                        // getSerialport_Factory, and also to the static paperState that
                        // Check_Paper2 reads.
                        if (Serialport_Factory.paperHandler != null) {
                            Message msgs = new Message();
                            msgs.what = Serialport_Factory.PAPER_STATE;
                            msgs.getData().putBoolean("PAPER_STATE", true);
                            Serialport_Factory.paperHandler.sendMessage(msgs);
                        }
                        Serialport_Factory.paperState = true;
                    } else {
                        if (Serialport_Factory.paperHandler != null) {
                            Message msgs = new Message();
                            msgs.what = Serialport_Factory.PAPER_STATE;
                            msgs.getData().putBoolean("PAPER_STATE", false);
                            Serialport_Factory.paperHandler.sendMessage(msgs);
                        }
                        Serialport_Factory.paperState = false;
                    }
                    Serialport_Factory.paperChecking = false;
                }

                // The flag is cleared before the reply is processed, so each awaited reply is
                // handed over once.
                if (PrinterSession.pendingRead) {
                    PrinterSession.pendingRead = false;
                    // Keeps the 23 characters before the first " 00". If " 00" starts at index 30,
                    // substring(7, 30) is passed on; if it starts before index 23, the whole text
                    // is passed.
                    if (readMessage.indexOf(" 00") >= 23) {
                        readMessage = readMessage.substring(readMessage.indexOf(" 00") - 23, readMessage.indexOf(" 00"));
                    }
                    PrinterSession.processReply(readMessage, Serialport_Factory.port);
                }
                break;

            case Serialport_Factory.CHECKCONNECT_STATE:// 开始判断连接状态
                // 判断连接状态
                Serialport_Factory.paperChecking = false;
                Serialport_Factory.port.write(new byte[]{});
                break;
            case Serialport_Factory.PAPER_STATE:// 开始检查缺纸
                Log.e("==================", "======开始检查缺纸==");
                // The check is armed and the result reset to false before the write, so the
                // CONNECT_STATE branch sets the fresh value.
                Serialport_Factory.paperChecking = true;
                Serialport_Factory.paperState = false;
                Serialport_Factory.port.write(new byte[]{});
                break;
            default:
                break;
        }
    }
}
