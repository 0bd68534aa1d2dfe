/*
 * Runs a start-up self-check as a step machine before opening MainActivity. initDetecting
 * dispatches on the step field. Each task's callback sets the next step and posts a
 * DetectingRunnable to the main-thread Handler, so network and file work happens on OkHttp or
 * worker threads while dispatch and text updates stay on the main thread. The usual order is
 * network check, machine init, version check, machine settings, ad play-count upload and ad list
 * download, ad file MD5 check, then the main page. Failed requests still advance the step, but a
 * newer app version stops the chain at the update step while a download service runs.
 */
package com.rd.automat.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rd.automat.R;
import com.rd.automat.db.ADDaoManager;
import com.rd.automat.db.ADDetailDaoManager;
import com.rd.automat.global.Constans;
import com.rd.automat.global.SecurityService;
import com.rd.automat.global.ShoppingCart;
import com.rd.automat.model.Cupboard;
import com.rd.automat.model.CupboardSort;
import com.rd.automat.net.DownloadService;
import com.rd.automat.net.NetApi;
import com.rd.automat.utils.Md5Util;
import com.rd.automat.utils.PreferencesUtils;
import com.rd.automat.utils.Utils;
import com.rd.db.entity.ADDetail;
import com.rd.db.entity.Advertisement;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

	private Handler mHandler;
	/**
	 * Guards step 4 so MainActivity is started and this activity finished only once, even if step
	 * 4 is dispatched again.
	 */
	private boolean isGo = false;
	/**
	 * Set only when init answers with status 200, and saved to preferences under initMachine at
	 * the same time.
	 */
	private boolean isInit = false;
	private static final int LANUCH_LOGIN_DELAY = 3000;
	private static final String TAG = "SplashActivity"; 
	private TextView tvContent;
	//自检步骤  ：0 -- 检测网络 1--初始化机器 2--更新广告播放次数并获取广告 3--广告文件MD5校验 4--跳入主界面 5--版本检测 6--版本更新 7--获取机器设置
	private int step = 0;
	/**
	 * Counts network polls in step 0, including the successful one.
	 */
	private int checkCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		tvContent = (TextView) findViewById(R.id.tv_content);
		// Created on the main thread, so every posted DetectingRunnable runs there no matter which
		// thread posted it.
		mHandler = new Handler();

		// SecurityService is started before the self-check begins.
		Intent serviceIntent = new Intent(this, SecurityService.class);
		serviceIntent.setAction("com.rd.service.SecurityService");
		startService(serviceIntent);
		
		//开始自检
		initDetecting();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	private void initDetecting() {
		// Each case starts one task, and that task's callback picks the next step. Step 0
		// reschedules itself, while steps 4 and 6 schedule nothing further.
		switch (step) {
		case 0://检测网络
			// checkCount is 0 on the first poll and grows by one per poll. Polls with counts 0 to
			// 9 test the network every 3 s, and the run with count 10 gives up and jumps to step
			// 3, skipping init, version, settings and ad download.
			if (checkCount > 9) {
				tvContent.setText(R.string.no_network_available);
				step = 3;
			} else {
				tvContent.setText(R.string.checking_network);
				// On success the step becomes 1, but init still waits for the 3 s delayed run
				// posted below.
				if (Utils.checkNetWork(this)) {
					step = 1;
				}
			}
			checkCount++;
			mHandler.postDelayed(new DetectingRunnable(), 3000);
			break;
		case 1://初始化机器
			tvContent.setText(R.string.init_machine);
			initMachine();
			break;
		case 2://更新广告播放次数
			tvContent.setText(R.string.get_adlist);
			updateAdPlayNum();
			break;
		case 3://校验广告文件
			tvContent.setText(R.string.check_adlist);
			md5Check();
			break;
		case 4:
			if (!isGo) {
				isGo = true;
				toMainPage();
			}
			break;
		case 5:
			tvContent.setText(R.string.check_version);
			checkVersion();
			break;
		// Only updates the text and posts nothing, so the self-check stops here while
		// DownloadService fetches the new version.
		case 6:
			tvContent.setText(R.string.version_update);
			break;
		case 7:
			tvContent.setText(R.string.get_machine_settings);
			getMachineSettings();
			break;
		}
	}

	/**
	 * 初始化机器
	 */
    private void initMachine() {
    	Log.d("", Utils.getDeviceInfo(this));
        NetApi.initMachine(new Callback() {
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The next step is scheduled before the body is read, so the version check goes
				// ahead whatever the init result or a parse failure.
				step = 5;
				mHandler.postDelayed(new DetectingRunnable(), 1500);
				if (response.code() == 200) {
                    String jsonStr = response.body().string();
                    Log.d("", "jsonStr:" + jsonStr);
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(jsonStr);
                        String status = jsonObject.getString("status");
                        if ("200".equals(status)) {
                        	isInit = true;
                            PreferencesUtils.putBoolean(SplashActivity.this, "initMachine", isInit);
                        } 
                     } catch (JSONException e) {
                         e.printStackTrace();
                    }
                }
			}
			
			@Override
			public void onFailure(Call call, IOException e) {
				step = 5;
				mHandler.postDelayed(new DetectingRunnable(), 1500);
			}
		});
    }
    
  //获取机器设置
    private void getMachineSettings() {
        NetApi.getMachineSettings(new Callback() {
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.code() == 200) {
                    String jsonStr = response.body().string();
                    Log.d("", "jsonStr:" + jsonStr);
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(jsonStr);
                        String status = jsonObject.getString("status");
                        if ("200".equals(status)) {
                        	JSONObject jsonData = jsonObject.getJSONObject("data");
                        	// hardwareType 0 turns the cash switch off and uses machine type 2;
                        	// any other value becomes the machine type. Only the machine type is
                        	// saved here, and toMainPage later reloads SWITCH_CASH from the
                        	// SwitchCash preference.
                        	if (jsonData.has("hardwareType")) {
                        		int hardwareType = jsonData.getInt("hardwareType");
								if (hardwareType==0) {
									Constans.SWITCH_CASH = 0;
									Constans.MachineType = 2;
								}else {
									Constans.MachineType = hardwareType;
								}
								PreferencesUtils.putInt(SplashActivity.this, "MachineType", Constans.MachineType);
							}
                        	if (jsonData.has("agentPhoneNumber")) {
						    	Constans.TEL = jsonData.getString("agentPhoneNumber");
							}
						    if (jsonData.has("scanCodePrompt")) {
							    String sTips = jsonData.getString("scanCodePrompt");
							    // An empty prompt keeps the current value in Constans.
							    if (!TextUtils.isEmpty(sTips)) {
							    	Constans.TIPS_SCAN = sTips;
								}
						    }
						    if (jsonData.has("inputCodePrompt")) {
						    	String iTips = jsonData.getString("inputCodePrompt");
						    	if (!TextUtils.isEmpty(iTips)) {
						    		Constans.TIPS_INPUT = iTips;
								}
						    }
						    if (jsonData.has("ticketContent")) {
						    	Constans.ticketContent = jsonData.getString("ticketContent");
							}
						    
						    if (jsonData.has("cupboardList")) {
						    	JSONArray jsonArray = jsonData.getJSONArray("cupboardList");
						    	if (jsonArray!=null&&jsonArray.length()>0) {
						    		ArrayList<Cupboard> cupboardList = new ArrayList<>();
									// A cupboard missing cupboardNo or sort throws JSONException.
									// That abandons the whole cupboard list, though the step still
									// advances below.
									for(int i = 0; i < jsonArray.length(); i++){
										JSONObject jsonCupboard = jsonArray.getJSONObject(i);
										Cupboard cupboard = new Cupboard();
										cupboard.setCupboardNo(jsonCupboard.getInt("cupboardNo"));
										cupboard.setSort(jsonCupboard.getInt("sort"));
										cupboardList.add(cupboard);
									}
									ArrayList<Integer> cupboardlist = new ArrayList<>();
									// Sorted with CupboardSort, then reduced to cupboard numbers,
									// which become the cart's cupboard list.
									Collections.sort(cupboardList, new CupboardSort());
									for (int i = 0; i < cupboardList.size(); i++) {
										cupboardlist.add(cupboardList.get(i).getCupboardNo());
									}
									ShoppingCart.getInstance().setCupboardList(cupboardlist);
								}
							}
                        } 
                     } catch (JSONException e) {
                         e.printStackTrace();
                    }
                }
				// Reached for any status or parse outcome, so the ad steps always follow a
				// response.
				step = 2;
				mHandler.postDelayed(new DetectingRunnable(), 1500);
			}
			
			@Override
			public void onFailure(Call call, IOException e) {
				step = 2;
				mHandler.postDelayed(new DetectingRunnable(), 1500);
			}
		});
    }
    
  //检测软件版本
    private void checkVersion() {
        NetApi.getLatest(new Callback() {
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.code() == 200) {
                    String jsonStr = response.body().string();
                    Log.d("", "jsonStr:" + jsonStr);
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(jsonStr);
                        String status = jsonObject.getString("status");
                        if ("200".equals(status)) {
                        	JSONObject data = jsonObject.getJSONObject("data");
                            int versionCode = data.getInt("versionCode");
                            String versionNo = data.getString("versionNo");
                            String url = data.getString("url");
                            int localVersionCode = Utils.getVersionCode(SplashActivity.this);
                            // Only a strictly higher remote versionCode triggers the update; an
                            // equal or lower one falls through to machine settings.
                            if (versionCode > localVersionCode) {
                            	step = 6;
                        		mHandler.postDelayed(new DetectingRunnable(), 1500);
                                updata(url);
                                // Returns so that the code below does not also schedule step 7.
                                return;
                            }
                        } 
                     } catch (JSONException e) {
                         e.printStackTrace();
                    }
                }
				step = 7;
				mHandler.postDelayed(new DetectingRunnable(), 1500);
			}
			
			@Override
			public void onFailure(Call call, IOException e) {
				step = 7;
				mHandler.postDelayed(new DetectingRunnable(), 1500);
			}
		});
	}
    
  //下载最新版本
    private void updata(String url) {
    	Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("download_url", url);
        intent.putExtra("download_type", "app");
        startService(intent);
    }

	  //更新广告播放次数
    private void updateAdPlayNum() {
    	// Collects only ads with a positive play count, keyed by ad id; a repeated id keeps the
    	// later count.
    	final ArrayList<Advertisement> list = (ArrayList<Advertisement>) ADDaoManager.getInstance().getAllAd();
    	LinkedHashMap<String, String> ads = new LinkedHashMap<>();
    	if(list!=null && list.size()>0){
    		for(Advertisement ad:list){
    			if(ad.getPlayNum()!=null&& ad.getPlayNum()>0){
    				ads.put(String.valueOf(ad.getAdId()), String.valueOf(ad.getPlayNum()));
    			}
    		}
    	}
    	// The map is sent even when empty.
    	NetApi.updateAdPlayNum(ads,new Callback() {
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.code() == 200) {
					String jsonStr = response.body().string();
					Log.d("", "jsonStr:" + jsonStr);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(jsonStr);
						String status = jsonObject.getString("status");
						// Counts are cleared only after the server accepts them, and every stored
						// ad is zeroed, including ones not sent. Any other result keeps the counts
						// for the next start.
						if ("200".equals(status) && list!=null && list.size()>0) {
							for(Advertisement ad:list){
								ad.setPlayNum(0);
							}
							ADDaoManager.getInstance().updateAds(list);
						} 
					 } catch (JSONException e) {
					}
				}
				// The ad list is fetched whether or not the upload succeeded.
				getAdList();
			}
			
			@Override
			public void onFailure(Call call, IOException e) {
				getAdList();
			}
		});
    }
	
    //获取所有广告
    private void getAdList(){
    	NetApi.getAdList(new Callback() {
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.code() == 200) {
					Gson gson = new Gson();
                    String jsonStr = response.body().string();
                    Log.d("", "jsonStr:" + jsonStr);
                    try {
                    	JsonObject jsonObject = new JsonParser().parse(jsonStr).getAsJsonObject();
                    	if(null !=jsonObject){
                    		JsonArray ads = jsonObject.getAsJsonArray("adList");
                    		if(null !=ads &&ads.size()>0){
                    			ArrayList<Advertisement> adList = new ArrayList<>();
                    			ArrayList<ADDetail> allDetails = new ArrayList<>();
                    			for(JsonElement ad:ads){
                    				Advertisement adBean = gson.fromJson(ad, Advertisement.class);
                    				// Ads failing Utils.checkADHasNull are dropped along with
                    				// their details. Kept ads get download state 0 and zero plays,
                    				// and each time entry is tagged with its ad id before storage.
                    				if (!Utils.checkADHasNull(adBean)) {
										adBean.setDlState(0);
										adBean.setPlayNum(0);
										for (ADDetail detail : adBean.getTimeList()) {
											detail.setAdId(adBean.getAdId());
											allDetails.add(detail);
										}
										adList.add(adBean);
									}
                    			}
                    			// Details are replaced wholesale, clear then insert, so no detail
                    			// of a dropped or removed ad remains.
                    			ADDetailDaoManager.getInstance().clear();
                    			ADDetailDaoManager.getInstance().insertList(allDetails);
                    			ADDaoManager.getInstance().updateAds(adList);
                    		}else if(null !=ads && ads.size()==0){
                    			ArrayList<Advertisement> adList = new ArrayList<>();
                    			ADDaoManager.getInstance().updateAds(adList);
                    		}
                    	}   
				     } catch (Exception e) {
			         }
                }
				// Step 3 follows even when parsing threw and the exception was swallowed.
				step = 3;
				mHandler.postDelayed(new DetectingRunnable(), 3000);
			}
			
			@Override
			public void onFailure(Call call, IOException e) {
				step = 3;
				mHandler.postDelayed(new DetectingRunnable(), 3000);
			}
		});
    }
    
    /**
     * 广告文件MD5验证
     */
    private void md5Check(){
    	// File hashing runs off the main thread; the next step is posted back through the Handler.
    	new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<Advertisement> ads = (ArrayList<Advertisement>) ADDaoManager.getInstance().getAllAd();
		    	if(null != ads){
		    		for(Advertisement ad:ads){
		    			// Only type 3 ads with a path are checked; all others keep their stored
		    			// download state.
		    			if(null != ad && !TextUtils.isEmpty(ad.getAdPath()) && ad.getAdType()==3){
		    				FileInputStream fis = null;
		    				try {
    		    				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
    		    				messageDigest.digest();
    		    				String adPath = ad.getAdPath();
    		    				fis = new FileInputStream(adPath);
    		    				// The digest is updated as the stream is read to its end in 1 KB
    		    				// chunks.
    		    				DigestInputStream dis = new DigestInputStream(fis, messageDigest);
    		    				byte[] buffer = new byte[1024];
    		    				while (dis.read(buffer) > 0);
    		    				// The stored digest is upper-cased before it is compared with this
    		    				// hex string; a match sets download state 1, and anything else
    		    				// sets 0.
    		    				String md5Value = Md5Util.byteArrayToHex(messageDigest.digest());
    		    				Log.e(TAG, adPath+"==>MDValue is:" + md5Value);
    		    				if(ad.getFileDigest().toUpperCase().equals(md5Value)){
    			    				ad.setDlState(1);
    			    			}else{
    			    				ad.setDlState(0);
    			    			}
    		    				// A missing or unreadable file throws before this line, so that
    		    				// ad's stored state stays unchanged.
    		    				ADDaoManager.getInstance().updateAD(ad);
    		    			} catch (Exception e) {
    		    			} finally {
    		    				if (fis != null) {
    		    					try {
    		    						fis.close();
    		    					} catch (IOException e) {
    		    					}
    		    				}
    		    			}
		    			}
		    		}
		    	}
		    	// Written once the scan is done, whatever its outcome.
		    	PreferencesUtils.putString(SplashActivity.this, "usbState", "mounted"); 
		    	step = 4;
			    mHandler.postDelayed(new DetectingRunnable(), 3000);
			}
		}).start();
    }
    
    /**
     * Re-enters initDetecting with whatever step is current when it runs, so a callback must set
     * step before posting.
     */
    private class DetectingRunnable implements Runnable {
		@Override
		public void run() {
			initDetecting();
		}
	}

	private void toMainPage() {
		// Loads saved settings into Constans, with defaults when nothing is stored (e.g.
		// MachineType 4 and CoinMachineType 2). It then replaces this activity with MainActivity.
		Constans.PAYMENT = PreferencesUtils.getInt(SplashActivity.this, "PAYMENT", 0);
		Constans.PAGE_JUMP_MODE = PreferencesUtils.getInt(this, "PageJump", 0);
		Constans.SHOPPING_TYPE = PreferencesUtils.getInt(this, "SHOPPING_TYPE", 0);
		Constans.SWITCH_PRINTER = PreferencesUtils.getInt(this, "SWITCH_PRINTER", 0);
		Constans.SWITCH_INVOICE = PreferencesUtils.getInt(this, "SWITCH_INVOICE", 0);
		Constans.SWITCH_CASH = PreferencesUtils.getInt(this, "SwitchCash", 0);
		Constans.MachineType = PreferencesUtils.getInt(this, "MachineType", 4);
		Constans.CoinMachineType = PreferencesUtils.getInt(this, "CoinMachineType", 2);
		startActivity(new Intent(SplashActivity.this, MainActivity.class));
		finish();
	}
}
