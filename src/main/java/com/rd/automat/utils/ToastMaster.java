package com.rd.automat.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows one toast at a time: a new message replaces the one still on screen. Call on the main
 * thread.
 */
public class ToastMaster {

	private static Toast sToast;

	/**
	 * duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
	 */
	public static void popToast(Context context, String text, int duration) {
		if (sToast != null) {
			sToast.cancel();
		}
		sToast = Toast.makeText(context.getApplicationContext(), text, duration);
		sToast.show();
	}
}
