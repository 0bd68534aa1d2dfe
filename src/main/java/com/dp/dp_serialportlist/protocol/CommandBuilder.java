package com.dp.dp_serialportlist.protocol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.dp.escpos.BitmapUtils;
import com.dp.escpos.PrinterCommands;
import com.dp.escpos.util.ByteUtils;

import java.io.UnsupportedEncodingException;

/**
 * Bytes received from the printer (bytes), their hex text, and the ESC/POS page-mode commands of
 * a label: labelBegin opens a page, each element is placed at x, y dots, labelEnd prints it.
 */
public final class CommandBuilder {
    public final byte[] bytes;

    public CommandBuilder(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Uppercase hex separated by single spaces: {0x12, 0x00} gives "12 00". */
    public static String toText(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }

    /** ESC L (page mode), ESC W print area, ESC T print direction. */
    public static byte[] labelBegin(int x, int y, int width, int height, int direction) {
        return new byte[] { 0x1b, 0x4c, 0x1b, 0x57, lo(x), hi(x), lo(y), hi(y), lo(width), hi(width),
                lo(height), hi(height), 0x1b, 0x54, (byte) direction };
    }

    /** FF: prints the page and returns to standard mode. */
    public static byte[] labelEnd() {
        return new byte[] { 0x0c };
    }

    public static byte[] labelText(int x, int y, int font, int multi_h, int multi_w, String text) {
        byte[] style = { 0x1b, 0x4d, (byte) font, 0x1d, 0x21, (byte) ((zoom(multi_w) << 4) | zoom(multi_h)) };
        return ByteUtils.concat(new byte[][] { position(x, y), style, gbk(text) });
    }

    public static byte[] labelTextLine(int x, int y, int font_w, int font_h, String text) {
        return labelText(x, y, 0, font_h, font_w, text);
    }

    /** The text drawn into a bitmap font_h dots high, then printed as an image. */
    public static byte[] labelTextImage(int x, int y, int font_w, int font_h, String text) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(font_h);
        int width = Math.max(8, (int) paint.measureText(text) * Math.max(font_w, 1));
        Bitmap bm = Bitmap.createBitmap(width, Math.max(8, font_h), Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.WHITE);
        new Canvas(bm).drawText(text, 0, font_h - paint.descent(), paint);
        return labelImage(x, y, width, bm);
    }

    public static byte[] labelQrCode(int x, int y, int errorlevel, int scale, int mode, String data) {
        byte[] content = utf8(data);
        int n = content.length + 3;
        byte[] setup = { 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, (byte) scale,
                0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, (byte) (0x30 + Math.min(Math.max(errorlevel, 0), 3)),
                0x1d, 0x28, 0x6b, lo(n), hi(n), 0x31, 0x50, 0x30 };
        byte[] print = { 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30 };
        return ByteUtils.concat(new byte[][] { position(x, y), setup, content, print });
    }

    /** barcolor picks the symbology as PrinterCommands.encodeBarcode does (1..8, else CODE128). */
    public static byte[] labelBarcode(int x, int y, int barcolor, int size_h, int size_w, int zoom, String data) {
        byte[] content = utf8(data);
        int type = barcolor >= 1 && barcolor <= 8 ? 0x40 + barcolor : 0x49;
        byte[] setup = { 0x1d, 0x68, (byte) size_h, 0x1d, 0x77, (byte) (size_w * Math.max(zoom, 1)),
                0x1d, 0x6b, (byte) type, (byte) content.length };
        return ByteUtils.concat(new byte[][] { position(x, y), setup, content });
    }

    public static byte[] labelImage(int x, int y, int size, Bitmap bm) {
        if (bm == null) {
            return new byte[0];
        }
        return ByteUtils.concat(new byte[][] { position(x, y), PrinterCommands.encodeBitmap(bm, size, 0) });
    }

    public static byte[] labelViewImage(int x, int y, int size, View view) {
        return labelImage(x, y, size, BitmapUtils.viewToBitmap(view));
    }

    /** ESC $ (horizontal) and GS $ (vertical) absolute position in page mode. */
    private static byte[] position(int x, int y) {
        return new byte[] { 0x1b, 0x24, lo(x), hi(x), 0x1d, 0x24, lo(y), hi(y) };
    }

    private static int zoom(int n) {
        return (Math.max(n, 1) - 1) & 7;
    }

    private static byte lo(int v) {
        return (byte) v;
    }

    private static byte hi(int v) {
        return (byte) (v >> 8);
    }

    private static byte[] gbk(String text) {
        try {
            return text.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    private static byte[] utf8(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }
}
