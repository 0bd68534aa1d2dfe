package com.dp.escpos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

/**
 * Pixel work for PrinterCommands: scaling, grey levels, and dots (1 black, 0 white) by dithering
 * or a plain threshold. Works on pixel arrays, so every bitmap it returns is mutable.
 */
public final class BitmapUtils {
    private BitmapUtils() {
    }

    /** Nearest-neighbour scaling to width x height. */
    public static Bitmap scale(Bitmap src, int width, int height) {
        int sw = src.getWidth();
        int sh = src.getHeight();
        int[] in = new int[sw * sh];
        src.getPixels(in, 0, sw, 0, 0, sw, sh);
        int[] out = new int[width * height];
        for (int y = 0; y < height; y++) {
            int sy = y * sh / height;
            for (int x = 0; x < width; x++) {
                out[y * width + x] = in[sy * sw + x * sw / width];
            }
        }
        return fromPixels(out, width, height);
    }

    /** Each pixel becomes its luminance; transparent pixels count as white. */
    public static Bitmap toGrayscale(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int g = gray(px[i]);
            px[i] = Color.rgb(g, g, g);
        }
        return fromPixels(px, w, h);
    }

    /** Floyd-Steinberg error diffusion of the grey levels into dots. */
    public static void dither(int[] rgb, int width, int height, byte[] dst) {
        int[] g = new int[width * height];
        for (int i = 0; i < g.length; i++) {
            g[i] = gray(rgb[i]);
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                int v = g[i];
                int out = v < 128 ? 0 : 255;
                dst[i] = (byte) (out == 0 ? 1 : 0);
                int err = v - out;
                if (x + 1 < width) g[i + 1] += err * 7 / 16;
                if (y + 1 < height) {
                    if (x > 0) g[i + width - 1] += err * 3 / 16;
                    g[i + width] += err * 5 / 16;
                    if (x + 1 < width) g[i + width + 1] += err / 16;
                }
            }
        }
    }

    public static void binarize(int[] rgb, int width, int height, byte[] dst) {
        for (int i = 0; i < width * height; i++) {
            dst[i] = (byte) (gray(rgb[i]) < 128 ? 1 : 0);
        }
    }

    /** The view as laid out, or null when it has no size yet. */
    public static Bitmap viewToBitmap(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.WHITE);
        view.draw(new Canvas(bm));
        return bm;
    }

    /**
     * The image file, shrunk to maxWidth when wider; a narrower one is placed on a white line
     * maxWidth wide, centred for align 2, to the right for 3, else to the left. Null when the file
     * can't be decoded.
     */
    public static Bitmap loadBitmap(String fileName, int maxWidth, int align) {
        Bitmap bm = BitmapFactory.decodeFile(fileName);
        if (bm == null || maxWidth <= 0) {
            return bm;
        }
        int w = bm.getWidth();
        int h = bm.getHeight();
        if (w >= maxWidth) {
            return w == maxWidth ? bm : scale(bm, maxWidth, Math.max(1, h * maxWidth / w));
        }
        int[] in = new int[w * h];
        bm.getPixels(in, 0, w, 0, 0, w, h);
        int[] out = new int[maxWidth * h];
        java.util.Arrays.fill(out, Color.WHITE);
        int left = align == 2 ? (maxWidth - w) / 2 : align == 3 ? maxWidth - w : 0;
        for (int y = 0; y < h; y++) {
            System.arraycopy(in, y * w, out, y * maxWidth + left, w);
        }
        return fromPixels(out, maxWidth, h);
    }

    private static int gray(int c) {
        if (Color.alpha(c) < 128) {
            return 255;
        }
        return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
    }

    private static Bitmap fromPixels(int[] px, int w, int h) {
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bm.setPixels(px, 0, w, 0, 0, w, h);
        return bm;
    }
}
