/*
 * Application subclass that sets up process-wide services at start and keeps a static registry of
 * activities so they can all be finished together. getInstance returns null until onCreate has
 * run.
 */
package com.rd.automat.global;

import android.app.Activity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rd.db.entity.GoodsDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RDApp extends android.app.Application {
	private static RDApp mInstance;
	static List<Activity> activiytList = new ArrayList<Activity>();

	private static HashMap<String,String> umengEventMap = new HashMap<String,String>();

	public static RDApp getInstance() {
		return mInstance;
	}

	private ArrayList<GoodsDescription> goodsDescriptionArrayList = new ArrayList<>();

	@Override
	public void onCreate() {
		super.onCreate();
		if (mInstance == null) {
			mInstance = this;
		}

		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());

		// ImageLoader's singleton must be initialised before any image is loaded, so it is set up
		// here at application start.
		ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);

		ImageLoader.getInstance().init(config);

		// The event map gets the machine serial under the key "MID".
		umengEventMap.put("MID",Constans.MID);
	}



	public static void addActivity(Activity activity) {
		activiytList.add(activity);
	}

	/**
	 * Finishes each registered activity, skipping null entries, then empties the list so finished
	 * activities are no longer held.
	 */
	public static void closeActivity() {
		for (int i = 0; i < activiytList.size(); i++) {
			Activity activity = activiytList.get(i);
			if (activity != null) {
				activity.finish();
			}
		}
		activiytList.clear();
	}

	public ArrayList<GoodsDescription> getGoodsDescriptionArrayList() {
		return this.goodsDescriptionArrayList;
	}

	public static HashMap<String,String> getUmengEventMap() {
		return umengEventMap;
	}
}
