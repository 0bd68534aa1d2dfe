/*
 * Shows a message as a short Android toast in the given context.
 */
package com.dp.printer.util;

import android.content.Context;
import android.widget.Toast;

public final class MessageUtil {
    private MessageUtil() {
    }

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
