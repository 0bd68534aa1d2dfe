package com.dp.dp_serialportlist.util;

public final class CommandBuilder {
    private CommandBuilder() {
    }

    /** Two lowercase hex digits a byte, no separator: {0x1d, 0x28, 0x6b} gives "1d286b". */
    public static String bytesToHexString(byte[] data, int start, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < start + length; i++) {
            sb.append(String.format("%02x", data[i] & 0xff));
        }
        return sb.toString();
    }
}
