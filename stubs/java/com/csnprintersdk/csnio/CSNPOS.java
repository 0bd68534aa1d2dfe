/*
 * Stand-in for the receipt printer SDK's command layer (not served): turns text, QR codes, line
 * feeds and the paper cut into ESC/POS bytes and writes them through its CSNCOMIO.
 */
package com.csnprintersdk.csnio;

import com.csnprintersdk.csnio.csnbase.CSNCOMIO;

import java.io.UnsupportedEncodingException;

public class CSNPOS {
    private CSNCOMIO io;

    public void Set(CSNCOMIO io) {
        this.io = io;
    }

    public CSNCOMIO GetIO() {
        return io;
    }

    /** One line of GBK text; align 0 left, 1 centre, 2 right; scale 1..8 times the size. */
    public int PrintText(String text, int align, int scale) {
        byte[] data;
        try {
            data = text.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            data = text.getBytes();
        }
        int z = (Math.max(scale, 1) - 1) & 7;
        byte[] head = { 0x1b, 0x61, (byte) align, 0x1d, 0x21, (byte) ((z << 4) | z) };
        byte[] out = new byte[head.length + data.length + 1];
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(data, 0, out, head.length, data.length);
        out[out.length - 1] = 0x0a;
        return io.Write(out);
    }

    /** A QR code of module size size, aligned as in PrintText. */
    public int PrintQRCode(String text, int size, int align) {
        byte[] data;
        try {
            data = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            data = text.getBytes();
        }
        int n = data.length + 3;
        byte[] head = { 0x1b, 0x61, (byte) align,
                0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, (byte) size,
                0x1d, 0x28, 0x6b, (byte) n, (byte) (n >> 8), 0x31, 0x50, 0x30 };
        byte[] tail = { 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30, 0x0a };
        byte[] out = new byte[head.length + data.length + tail.length];
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(data, 0, out, head.length, data.length);
        System.arraycopy(tail, 0, out, head.length + data.length, tail.length);
        return io.Write(out);
    }

    public int FeedLine(int lines) {
        return io.Write(new byte[] { 0x1b, 0x64, (byte) lines });
    }

    public int CutPaper() {
        return io.Write(new byte[] { 0x1d, 0x56, 0x01 });
    }
}
