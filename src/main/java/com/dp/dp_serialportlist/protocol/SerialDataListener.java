/*
 * A subclass supplies onDataReceived; callers set the path and baud rate, call initialize, then
 * write, and finally close. The fd field and a token made fresh by each initialize tie each reader
 * thread to one open. Once close clears them, or a later initialize replaces them, the old reader
 * stops at its next check.
 */
package com.dp.dp_serialportlist.protocol;

import com.android.jbs.tmc;

import java.io.IOException;

/**
 * The printer's serial port over the tmc native code: open and setBaudRate take the settings,
 * initialize opens the port and starts a reader thread that hands every reply to onDataReceived.
 */
public abstract class SerialDataListener {
    static {
        System.loadLibrary("tmc");
    }

    private final tmc serial = new tmc();
    private String path;
    private int baudRate = 9600;
    /**
     * -1 means closed; isOpen, write and the reader loop all test it.
     */
    private volatile int fd = -1;
    private volatile Object session;

    protected abstract void onDataReceived(CommandBuilder data);

    public void open(String path) {
        this.path = path;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public void initialize() throws IOException {
        final int f = serial.open(path, baudRate);
        if (f == -1) {
            throw new IOException("cannot open " + path);
        }
        final Object token = new Object();
        session = token;
        fd = f;
        Thread reader = new Thread("SerialDataListener " + path) {
            @Override
            public void run() {
                while (fd == f && session == token) {
                    byte[] data = serial.receiver(f, 500);
                    // Checked again after the read, so bytes that arrive while the port is closing
                    // are dropped instead of delivered.
                    if (data != null && fd == f && session == token) {
                        onDataReceived(new CommandBuilder(data));
                    }
                }
            }
        };
        // A daemon thread, so an open port does not keep the process alive.
        reader.setDaemon(true);
        reader.start();
    }

    public boolean isOpen() {
        return fd != -1;
    }

    public synchronized void write(byte[] data) {
        if (fd != -1 && data != null && data.length > 0) {
            serial.send(fd, data);
        }
    }

    public synchronized void close() {
        // The fd is cleared before the native close, and write shares this lock, so no write can
        // reach a handle that is being closed.
        int f = fd;
        session = null;
        fd = -1;
        if (f != -1) {
            serial.close(f);
        }
    }
}
