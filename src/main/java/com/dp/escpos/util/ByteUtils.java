/*
 * Joins byte arrays into one; CommandBuilder uses it to join position, style and data bytes into
 * one command.
 */
package com.dp.escpos.util;

public final class ByteUtils {
    private ByteUtils() {
    }

    /** Joins the arrays in order; a null part adds nothing. */
    public static byte[] concat(byte[][] parts) {
        // The first pass sizes the result for one allocation, e.g. {2 bytes, null, 3 bytes} gives
        // 5.
        int length = 0;
        for (byte[] part : parts) {
            length += part == null ? 0 : part.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            if (part != null) {
                System.arraycopy(part, 0, result, offset, part.length);
                offset += part.length;
            }
        }
        return result;
    }
}
