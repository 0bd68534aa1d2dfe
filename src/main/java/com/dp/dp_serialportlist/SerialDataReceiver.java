/*
 * Converts received bytes to text and posts them as a CONNECT_STATE message to
 * Serialport_Factory's handler, so the text is processed on that handler's thread.
 */
package com.dp.dp_serialportlist;

import android.os.Message;

import com.dp.dp_serialportlist.protocol.CommandBuilder;
import com.dp.dp_serialportlist.protocol.SerialDataListener;

public final class SerialDataReceiver extends SerialDataListener {
	public SerialDataReceiver(Serialport_Factory factory) {
	}
	
    @Override
    protected final void onDataReceived(CommandBuilder data) {
    	String readMessage = CommandBuilder.toText(data.bytes);
    	// 进入连接状态
		Message msgs = new Message();
		msgs.what = Serialport_Factory.CONNECT_STATE;
		msgs.getData().putString("readMessage", readMessage);
		// Serialport_Factory.handler is set only by the Serialport_Factory constructor, so an
		// instance must exist before data arrives.
		Serialport_Factory.handler.sendMessage(msgs);
    }
}
