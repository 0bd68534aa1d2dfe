package com.dp.dp_serialportlist.protocol;

/**
 * Sends command data to the printer without waiting: send writes at once; sendQueued writes a
 * page-mode (label) element and marks that the printer's next reply answers it, which
 * FactoryHandler passes to processReply when it arrives.
 */
public final class PrinterSession {
    public static int sessionId;
    public static volatile boolean pendingRead = false;
    /** Status byte of the last reply, -1 while none has come since the port was opened. */
    public static volatile int lastResult = -1;

    private PrinterSession() {
    }

    public static void attach(SerialDataListener port) {
        pendingRead = false;
    }

    public static void send(byte[] data, SerialDataListener port) {
        if (port != null && data != null) {
            port.write(data);
        }
    }

    public static void sendQueued(byte[] data, SerialDataListener port) {
        if (port != null && data != null) {
            pendingRead = true;
            port.write(data);
        }
    }

    /** reply is CommandBuilder.toText of the reply bytes, e.g. "12 00 00 00 00 00 00 01". */
    public static void processReply(String reply, SerialDataListener port) {
        try {
            lastResult = Integer.parseInt(reply.trim().split(" ")[0], 16);
        } catch (NumberFormatException e) {
            lastResult = -1;
        }
    }
}
