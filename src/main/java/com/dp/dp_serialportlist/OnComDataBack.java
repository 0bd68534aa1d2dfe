package com.dp.dp_serialportlist;

/**
 * Callback a caller registers with Serialport_Factory.setonComDataBack; the factory hands it each
 * reply of the printer as hex text.
 */
public interface OnComDataBack {
    void onComDataBack(String readMessage);
}
