/*
 * Stand-in for the receipt printer SDK's serial port (not served): opens the serial device with
 * the tmc native code, reports OnOpen / OnOpenFailed / OnClose, writes the bytes it is given.
 */
package com.csnprintersdk.csnio.csnbase;

import com.android.jbs.tmc;

public class CSNCOMIO {
    static {
        System.loadLibrary("tmc");
    }

    private final tmc serial = new tmc();
    private volatile int fd = -1;
    private CSNIOCallBack callBack;

    public void SetCallBack(CSNIOCallBack callBack) {
        this.callBack = callBack;
    }

    /** Always 8 data bits, no parity, 1 stop bit, no flow control. */
    public boolean Open(String path, int baudRate, int stopBits, int dataBits, int parity, int flowControl, int flags) {
        fd = serial.open(path, baudRate);
        if (callBack != null) {
            if (fd != -1) {
                callBack.OnOpen();
            } else {
                callBack.OnOpenFailed();
            }
        }
        return fd != -1;
    }

    public boolean IsOpened() {
        return fd != -1;
    }

    /** The number of bytes written, or -1 when the port is closed or the write fails. */
    public synchronized int Write(byte[] data) {
        return fd == -1 ? -1 : serial.send(fd, data);
    }

    public synchronized void Close() {
        int f = fd;
        fd = -1;
        if (f != -1) {
            serial.close(f);
            if (callBack != null) {
                callBack.OnClose();
            }
        }
    }
}
