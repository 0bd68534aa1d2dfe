package com.dp.dp_serialportlist;

/**
 * Callback a caller registers with Serialport_Factory.setonComDataBack; the factory keeps it and
 * calls nothing on it.
 */
public interface OnComDataBack {
}
