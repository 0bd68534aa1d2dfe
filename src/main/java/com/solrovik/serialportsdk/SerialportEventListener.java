/*
 * Callback that receives each serial-port event as a single text line.
 */
package com.solrovik.serialportsdk;

/**
 * 串口事件（收发的数据、异常），每条以串口别名或路径开头。
 */
public interface SerialportEventListener {

    void serialportEvent(String event);
}
