package com.rd.automat.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.rd.automat.R;
import com.rd.db.entity.Advertisement;

import java.math.BigDecimal;

/**
 * Static helpers shared by the screens.
 */
public class Utils {

	/**
	 * How long cached ads and goods descriptions count as fresh.
	 */
	private static final long UPDATE_INTERVAL = 60 * 60 * 1000L;

	/**
	 * Start-up fetches both, so the first interval runs from the time this class loads.
	 */
	private static long lastUpdate = System.currentTimeMillis();
	private static long lastUpdateAD = System.currentTimeMillis();

	/** Ad images: cached, falling back to the default ad. */
	public static final DisplayImageOptions displayAdOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.ad_default)
			.showImageOnFail(R.drawable.ad_default)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();

	/** Goods pictures: cached in memory and on disk. */
	public static final DisplayImageOptions displayItemOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

	/**
	 * The device's hardware serial number, the machine id ("mid") the server knows it by.
	 */
	@SuppressWarnings("deprecation")
	public static String getSerialNumber() {
		return Build.SERIAL;
	}

	/**
	 * Fen to yuan with two decimals: 1550 gives "15.50".
	 */
	public static String changeF2Y(int fen) {
		return BigDecimal.valueOf(fen).divide(new BigDecimal(100)).setScale(2).toPlainString();
	}

	/**
	 * True when a network is connected.
	 */
	public static boolean checkNetWork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * One line describing the machine and the app, for the log.
	 */
	public static String getDeviceInfo(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return "mid:" + getSerialNumber()
				+ " model:" + Build.MANUFACTURER + " " + Build.MODEL
				+ " android:" + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")"
				+ " screen:" + dm.widthPixels + "x" + dm.heightPixels
				+ " versionCode:" + getVersionCode(context);
	}

	/**
	 * The installed versionCode, compared with the server's latest; 0 if it cannot be read.
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * True once an interval has passed since the goods descriptions were last refreshed; the
	 * caller then drops its cache, and the next interval starts now.
	 */
	public static synchronized boolean isNeedUpdate() {
		long now = System.currentTimeMillis();
		if (now - lastUpdate >= UPDATE_INTERVAL) {
			lastUpdate = now;
			return true;
		}
		return false;
	}

	/**
	 * True once an interval has passed since the ads were last refreshed; the caller then reports
	 * the play counts and fetches the ad list, and the next interval starts now.
	 */
	public static synchronized boolean isNeedUpdateAD() {
		long now = System.currentTimeMillis();
		if (now - lastUpdateAD >= UPDATE_INTERVAL) {
			lastUpdateAD = now;
			return true;
		}
		return false;
	}

	/**
	 * True rejects the ad: it is missing, or a field the player unboxes or walks is null.
	 */
	public static boolean checkADHasNull(Advertisement ad) {
		return ad == null
				|| ad.getAdId() == null
				|| ad.getAdType() == null
				|| ad.getAdSeat() == null
				|| ad.getLimitType() == null
				|| ad.getPlayLimitNum() == null
				|| ad.getPlayTotalNum() == null
				|| ad.getTimeList() == null;
	}
}
