/*
 * Owns one YySerialPort. The constructor requires the path to name an existing file, then opens
 * the port with the given settings. createSerialPort opens a port only when none is open and
 * otherwise returns the existing one. closeSerialPort releases it, after which getSerialPort
 * returns null.
 */
package com.solrovik.serialportsdk.base;

import android.serialport.YySerialPort;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

public class SerialPortHolder {

    /**
     * Null until createSerialPort succeeds and again after closeSerialPort.
     */
    private YySerialPort serialPort;
    private int baudrate;
    private String serialPortPath; // 串口地址

    private boolean enableFlag;
    private int dataBits;
    private int stopBits;
    private char parity;

    public SerialPortHolder(String path, int baudrate) throws IOException {
        this(path, baudrate, false, 0, 0, '0');
    }

    public SerialPortHolder(String path, int baudrate, boolean enableFlag, int dataBits, int stopBits, char parity) throws IOException {
        this.serialPort = null;
        this.serialPortPath = path;
        this.baudrate = baudrate;

        this.enableFlag = enableFlag;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;

        // The check only confirms the path exists as a file, not that it is a serial device.
        if (!hasDevice())
            throw new IllegalArgumentException("serialPortPath can't is null or empty");
        // A null, empty or missing path throws IllegalArgumentException above; baudrate -1
        // throws InvalidParameterException in createSerialPort.
        serialPort = createSerialPort();
    }

    /**
     * A second call does nothing, because the first nulls serialPort.
     */
    public void closeSerialPort() {
        if (serialPort != null) {
            BaseSerialPort.printLog("close serialport "
                                            + " path : "
                                            + serialPortPath + "   baudrate : " + baudrate);
            serialPort.release();
            serialPort = null;
        }
    }

    /**
     * Synchronized with the null check, so concurrent calls open at most one port; later calls
     * return the open instance unchanged.
     */
    protected synchronized YySerialPort createSerialPort() throws IOException {
        if (serialPort == null) {
            /* Check parameters */
            if ((serialPortPath.length() == 0) || (baudrate == -1)) {
                throw new InvalidParameterException();
            }
            /* Open the serial port */
            serialPort = new YySerialPort(new File(serialPortPath), baudrate, 0, enableFlag, dataBits, stopBits, parity);

            BaseSerialPort.printLog("create serialport "
                                            + " path : "
                                            + serialPortPath + "   baudrate : " + baudrate);
        }
        return serialPort;
    }

    public YySerialPort getSerialPort() {
        return serialPort;
    }

    protected boolean hasDevice() {
        // A null or empty path returns false without touching the file system.
        if (!TextUtils.isEmpty(serialPortPath)) {
            File f = new File(serialPortPath);
            return f.exists();
        }
        return false;
    }
}
