package com.rd.automat.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * QR code bitmaps for the payment links.
 */
public class QRUtils {

	/**
	 * A width x height QR bitmap of content, black on white; null when it cannot be encoded. The
	 * high error correction level leaves room for a logo over the centre.
	 */
	public static Bitmap generateBitmap(String content, int width, int height) {
		Map<EncodeHintType, Object> hints = new HashMap<>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		hints.put(EncodeHintType.MARGIN, 1);
		try {
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
				}
			}
			return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Draws logo over the centre of qrBitmap, scaled to a fifth of its width, into a new bitmap.
	 * With no QR code there is nothing to draw on (null); with no logo the QR code is returned as
	 * it is.
	 */
	public static Bitmap addLogo(Bitmap qrBitmap, Bitmap logo) {
		if (qrBitmap == null || logo == null) {
			return qrBitmap;
		}
		int qrWidth = qrBitmap.getWidth();
		int qrHeight = qrBitmap.getHeight();
		int logoWidth = logo.getWidth();
		int logoHeight = logo.getHeight();
		if (logoWidth == 0 || logoHeight == 0) {
			return qrBitmap;
		}
		float scale = qrWidth / 5f / logoWidth;
		Bitmap bitmap = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(qrBitmap, 0, 0, null);
		canvas.scale(scale, scale, qrWidth / 2f, qrHeight / 2f);
		canvas.drawBitmap(logo, (qrWidth - logoWidth) / 2f, (qrHeight - logoHeight) / 2f, null);
		return bitmap;
	}
}
