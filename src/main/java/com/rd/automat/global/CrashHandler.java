/*
 * init must be called with a context before anything is written: it remembers the previous default
 * handler and installs this singleton in its place. When a thread dies, uncaughtException logs,
 * writes the file and then passes control to the remembered handler, or kills the process itself
 * if there was none.
 */
package com.rd.automat.global;

import android.content.Context;
import android.util.Log;

import com.rd.automat.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes every uncaught exception to files/crash/crash-<time>.log, then hands it on to the
 * system's handler, which ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static final CrashHandler INSTANCE = new CrashHandler();

	private Thread.UncaughtExceptionHandler mDefaultHandler;
	/**
	 * Null until init; until then saveCrashInfo writes nothing.
	 */
	private Context mContext;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second init must not make this handler its own successor.
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
		saveCrashInfo(thread, ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			// With no earlier handler, the process is ended here so the app does not keep running
			// after the crash.
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}

	private void saveCrashInfo(Thread thread, Throwable ex) {
		if (mContext == null) {
			return;
		}
		// Second resolution, so two crashes within one second use the same file name and the later
		// one replaces the earlier.
		String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
		File dir = new File(mContext.getFilesDir(), "crash");
		// If the folder can't be made, the crash is not recorded but the handover still runs.
		if (!dir.exists() && !dir.mkdirs()) {
			return;
		}
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(new File(dir, "crash-" + time + ".log")));
			pw.println(Utils.getDeviceInfo(mContext));
			pw.println("thread: " + thread.getName());
			ex.printStackTrace(pw);
		} catch (Exception e) {
			// Failures are only logged, so the handover to the default handler still happens.
			Log.e(TAG, "cannot save crash log", e);
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
	}
}
