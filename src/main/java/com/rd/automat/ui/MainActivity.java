/*
 * Runs one kiosk screen that swaps four fragments in a single container and rotates two bottom
 * banner images every 20 seconds, using ads stored in the local database. Scanned codes, and
 * numbers or codes passed in by fragments, go to NetApi as OkHttp calls. Each callback writes its
 * results into the ShoppingCart singleton and posts a message code to mHandler. The handler then
 * calls into whichever fragment currentIndex names. Play counts are kept per ad in the database
 * and uploaded by updateAdPlayNum, which always goes on to fetch the new ad list through
 * getADFromNet and reload it via MSG_UPDATE_AD. currentIndex, adIndex and stopped are shared by
 * the lifecycle methods, the timer path and the handler, and onResume re-applies currentIndex each
 * time the screen returns.
 */
package com.rd.automat.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.jbs.Scanner;
import com.android.jbs.ScannerObserver;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rd.automat.R;
import com.rd.automat.db.ADDaoManager;
import com.rd.automat.db.ADDetailDaoManager;
import com.rd.automat.global.Constans;
import com.rd.automat.global.RDApp;
import com.rd.automat.global.SecurityService;
import com.rd.automat.global.ShoppingCart;
import com.rd.automat.model.PreOrderInfo;
import com.rd.automat.net.DownloadService;
import com.rd.automat.net.NetApi;
import com.rd.automat.ui.pay.OnlineActivity;
import com.rd.automat.ui.pickup.PickupIIActivity;
import com.rd.automat.ui.pickup.PickupIVActivity;
import com.rd.automat.utils.PreferencesUtils;
import com.rd.automat.utils.ToastMaster;
import com.rd.automat.utils.Utils;
import com.rd.db.entity.Advertisement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ScannerObserver so that onReceived gets each scanned code, but only while registered,
 * which is from onResume until onStop.
 */
public class MainActivity extends Activity implements ScannerObserver {

    /**
     * Page ids passed to changFragment and kept in currentIndex; the handler and onReceived branch
     * on them.
     */
    public static final int FRAGMENT_AD = 0;
    public static final int FRAGMENT_HOME = 1;
    public static final int FRAGMENT_ORDER = 2;
    public static final int FRAGMENT_PRE_ORDER = 3;

    private static final String TAG = "MainActivity";

    /**
     * Time in milliseconds of the last back press that showed the exit toast; a second press
     * within 2000 ms of it ends the app.
     */
    private long exitTime = 0;// 退出时间
    private FragmentManager fragmentManager;
    private ADFragment adFragment;
    private HomeFragmentNew homeFragment;
    private OrderPayFragment orderFragment;
    private PreOrderFragment preOrderFragment;

    private ImageView ivLeft;
    private ImageView ivRight;
    private Timer timer;
    /** Set between onStop and onResume, while another screen covers the bottom strip. */
    private boolean stopped;
    private TimerTask task;
    private ArrayList<Advertisement> ads;
    /**
     * Seat-1 and seat-2 ads from the database, reloaded by getDataFromDB; only bottomAds feeds the
     * banner strip here, while topAds is handed out by getTopAds.
     */
    private ArrayList<Advertisement> topAds;
    private ArrayList<Advertisement> bottomAds;
    /**
     * Page now shown, or the page onResume will show; set by changFragment, and set to FRAGMENT_AD
     * by toOnlinePage and toPickUpPage before another activity opens.
     */
    private int currentIndex = FRAGMENT_AD;
    /**
     * Position in bottomAds of the ad for the left slot on the next tick; saved to preferences
     * under bottomADIndex in onStop and read back in onResume, so the rotation carries on across
     * screens.
     */
    private int adIndex = 0;
    private ADDaoManager adDaoManager;
    /**
     * Told after each banner change; only one listener is held, and a later set replaces the
     * earlier one.
     */
    private OnAdChangeListener onAdChangeListener;

    /**
     * Message codes posted to mHandler from the timer and the OkHttp callbacks, each handled by
     * one case of the switch below.
     */
    private static final int MSG_CHANGE_AD = 11;
    private static final int MSG_SCAN_CODE = 12;
    private static final int MSG_UPDATE_AD = 13;
    private static final int MSG_SCAN_CODE_FAIL = 14;
    private static final int MSG_TOAST = 15;
    private static final int MSG_GET_DOCTORID_OK = 16;
    private static final int MSG_GET_DOCTORID_FAIL = 17;
    private static final int MSG_PREORDER_OK = 18;
    private static final int MSG_PREORDER_FAIL = 19;
    private static final int MSG_NETWORK_ERROR = 20;
    /**
     * Success codes of queryByPCode and queryByGCode, kept apart from MSG_PREORDER_OK so the ad
     * page can react to each in its own way.
     */
    private static final int MSG_PCODE_OK = 181;
    private static final int MSG_GCODE_OK = 182;


    /**
     * Callback for a banner change, run on the main thread from the MSG_CHANGE_AD case and skipped
     * while stopped is set.
     */
    public interface OnAdChangeListener{
        public void onChange();
    }

    public void setOnAdChangeListener(OnAdChangeListener onAdChangeListener) {
        this.onAdChangeListener = onAdChangeListener;
    }

    /**
     * Runs on the main thread, because the Activity field is created there. The timer thread and
     * the OkHttp callbacks post message codes here and never touch views or fragments directly.
     * Routing uses currentIndex: FRAGMENT_AD, FRAGMENT_HOME, and anything else, including
     * FRAGMENT_PRE_ORDER, falls to the last branch.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // Every success code reads data that the sending callback has already put into
            // ShoppingCart, so the fragment methods called here can pick it up from there.
            switch (msg.what) {
                case MSG_CHANGE_AD:
                    // Ticks while another screen is in front are skipped, so unseen ads count no plays.
                    if (stopped) {
                        break;
                    }
                    changeAD();
                    if (onAdChangeListener != null){
                        onAdChangeListener.onChange();
                    }
                    break;
                // Sent by getADFromNet once the new list is saved; all three ad lists are reread,
                // but only the ad page is asked to rebuild its ads.
                case MSG_UPDATE_AD:
                    getDataFromDB();
                    if (currentIndex == FRAGMENT_AD) {
                        adFragment.initAds();
                    }
                    break;
                case MSG_SCAN_CODE:
                    ToastMaster.popToast(MainActivity.this, getString(R.string.scan_success), Toast.LENGTH_LONG);
                    if (currentIndex == FRAGMENT_AD) {
                        adFragment.onDiscountChange();
                    } else if (currentIndex == FRAGMENT_HOME){
                        homeFragment.updateUIByScan();
                    } else {
                        orderFragment.updateUI();
                    }
                    break;
                case MSG_SCAN_CODE_FAIL:
                    ToastMaster.popToast(MainActivity.this, getString(R.string.invalid_code), Toast.LENGTH_LONG);
                    break;
                case MSG_GET_DOCTORID_OK:
                    if (currentIndex == FRAGMENT_AD) {
                        adFragment.onDiscountChange();
                    } else if (currentIndex == FRAGMENT_HOME){
                        homeFragment.updateUIByScan();
                    } else {
                        orderFragment.onDiscountChange();
                    }
                    break;
                case MSG_GET_DOCTORID_FAIL:
                    if (currentIndex == FRAGMENT_AD) {
                        adFragment.onGetDoctorIdFail();
                    } else if (currentIndex == FRAGMENT_HOME){
                        // On the home page the failure is shown as a toast here instead of being
                        // passed to the fragment.
                        ToastMaster.popToast(MainActivity.this, getString(R.string
                                .invalid_input_code),
                                Toast.LENGTH_LONG);
                    } else {
                        orderFragment.onGetDoctorIdFail();
                    }
                    break;
                case MSG_PREORDER_OK:
                    if (currentIndex == FRAGMENT_AD) {
                        adFragment.onGetPreOrderSuccess();
                    } else if (currentIndex == FRAGMENT_HOME) {
                        homeFragment.onGetPreOrderSuccess();
                    }else {
                        // Away from the ad and home pages the pre-order list is still stored in
                        // ShoppingCart, but only a toast is shown.
                        ToastMaster.popToast(MainActivity.this, getString(R.string.buying_now),
                                Toast.LENGTH_LONG);
                    }
                    break;
                case MSG_PCODE_OK:
                    // P-code and G-code successes reach the ad page through their own methods but
                    // share onGetPreOrderSuccess on the home page; on any other page nothing
                    // happens.
                    if (currentIndex == FRAGMENT_AD) {
                        adFragment.onGetPCodeSuccess();
                    } else if (currentIndex == FRAGMENT_HOME){
                        homeFragment.onGetPreOrderSuccess();
                    }
                    break;
                case MSG_GCODE_OK:
                    if (currentIndex == FRAGMENT_AD) {
                        adFragment.onGetGCodeSuccess();
                    } else if (currentIndex == FRAGMENT_HOME){
                        homeFragment.onGetPreOrderSuccess();
                    }
                    break;
                case MSG_PREORDER_FAIL:
                    ToastMaster.popToast(MainActivity.this, getString(R.string
                            .invalid_code_preorder), Toast.LENGTH_LONG);
                    break;
                case MSG_NETWORK_ERROR:
                    ToastMaster.popToast(MainActivity.this, getString(R.string.network_error),
                            Toast.LENGTH_LONG);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        RDApp.getInstance();
        RDApp.addActivity(this);

        // Reads two mode settings into the Constans globals, with 0 when unset; onReceived
        // branches on SHOPPING_TYPE.
        Constans.PAGE_JUMP_MODE = PreferencesUtils.getInt(this, "PageJump", 0);
        Constans.SHOPPING_TYPE = PreferencesUtils.getInt(this, "SHOPPING_TYPE", 0);
        adDaoManager = ADDaoManager.getInstance();
        // Must run before initView, which reads bottomAds; getDataFromDB replaces a null seat-2
        // list with an empty one so the size checks there hold.
        getDataFromDB();

        fragmentManager = getFragmentManager();
        // Each fragment is created once and reused by changFragment for the life of this activity.
        adFragment = new ADFragment();// 初始页面
        homeFragment = new HomeFragmentNew();// 主页面
        orderFragment = new OrderPayFragment();// 订单页面
        preOrderFragment = new PreOrderFragment();// 预订单页面
        
        // Starts the 20-second banner timer, which onDestroy cancels.
        initView();

        //开启二维码/条形码扫描
        Scanner.getInstance().init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Scanner.getInstance().registerObserver(this);
        // Re-applies the page held in currentIndex. After toOnlinePage or toPickUpPage this is
        // FRAGMENT_AD, the ad page.
        changFragment(currentIndex);

        // Restores the banner position saved by onStop, or 0 if none was saved.
        adIndex = PreferencesUtils.getInt(this, "bottomADIndex", 0);
        stopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;

        // Kept in preferences so that a new instance of this activity starts the rotation where
        // this one left off.
        PreferencesUtils.putInt(this, "bottomADIndex", adIndex);
        Scanner.getInstance().removeObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            // Stops the timer thread so it no longer posts MSG_CHANGE_AD to this activity's
            // handler.
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Does not call super, so the framework's view and fragment state is not written into
     * outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * 初始化View
     */
    private void initView() {
        ivLeft = (ImageView) findViewById(R.id.iv_ad_left);
        ivRight = (ImageView) findViewById(R.id.iv_ad_right);

        // Fills both slots at once so the strip is not empty until the first tick 20 s later; with
        // a single ad only the left slot gets an image.
        if (bottomAds.size() > 0) {
            ImageLoader.getInstance().displayImage(bottomAds.get(0).getAdPath(), ivLeft, Utils.displayAdOptions);

            if (bottomAds.size() > 1){
                ImageLoader.getInstance().displayImage(bottomAds.get(1).getAdPath(), ivRight, Utils.displayAdOptions);
            }
        }

        timer = new Timer();
        // The TimerTask runs on the timer's own thread, so it only posts MSG_CHANGE_AD and leaves
        // the views to the handler.
        task = new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(MSG_CHANGE_AD);
            }
        };
        // Delay and period are in milliseconds: the first tick comes after 20 s, then one every 20
        // s.
        timer.schedule(task, 20*1000, 20*1000);
    }

    /**
     * 轮换广告
     */
    private void changeAD() {
        Advertisement adLeft;
        Advertisement adRight = null;
        // With no bottom ads, both slots show the ad_default drawable and no play is counted.
        if (bottomAds == null || bottomAds.size() == 0) {
            ivLeft.setImageResource(R.drawable.ad_default);
            ivRight.setImageResource(R.drawable.ad_default);
            return;
        } else {
            // Normal case: the left slot takes adIndex and the right slot the next ad, and adIndex
            // moves on by two overall. With 3 ads starting at 0, tick one shows ads 0 and 1 and
            // leaves adIndex at 2. Tick two shows ad 2 with no right ad, and adIndex reaches 4 and
            // wraps to 0.
            if (adIndex < bottomAds.size()){
                adLeft = bottomAds.get(adIndex);
                adIndex++;
                if (adIndex < bottomAds.size()){
                    adRight = bottomAds.get(adIndex);
                }
            } else {
                // Reached when adIndex is past the end, as when a saved index is read back after
                // the list got shorter; the pair restarts at ads 0 and 1. From adIndex 5 with 3
                // ads, the increment gives 6 and the wrap gives 0.
                adLeft = bottomAds.get(0);
                if (1 < bottomAds.size()){
                    adRight = bottomAds.get(1);
                }
            }

            // Second step of the two-per-tick advance; any value at or past the end wraps to 0, so
            // the next pair starts from the first ad.
            adIndex++;
            if (adIndex >= bottomAds.size()){
                adIndex = 0;
            }
        }

        String adLeftPath = adLeft.getAdPath();
        // Limit type 1 caps plays. With playTotalNum 8, playNum 2 and playLimitNum 10, the sum
        // reaches 10, so the slot gets the fixed drawable path instead of the ad.
        if (adLeft.getLimitType() == 1){
            if (adLeft.getPlayTotalNum()+adLeft.getPlayNum() >= adLeft.getPlayLimitNum()){
                adLeftPath = "drawable://2130837587";
            }
        } else if (adLeft.getLimitType() == 2){
            // Limit type 2 ends on a date: today, formatted with SDF_DATE, is compared as text
            // with playLimitDate, so the ad stops on that date itself; this ordering holds only if
            // both strings share one layout.
            if (Constans.SDF_DATE.format(new Date()).compareTo(adLeft.getPlayLimitDate()) >= 0){
                adLeftPath = "drawable://2130837587";
            }
        }

        // The detail table's play-time check can block the slot as well, whatever the limit type.
        if (!ADDetailDaoManager.getInstance().isAdPlayTime(adLeft.getAdId())){
            adLeftPath = "drawable://2130837587";
        }

        String adRightPath;
        // With no right ad, as for the last ad of an odd-length list, the right slot gets the
        // fixed path.
        if (adRight == null){
            adRightPath = "drawable://2130837587";
        } else {
            adRightPath = adRight.getAdPath();
            if (adRight.getLimitType() == 1){
                if (adRight.getPlayTotalNum()+adRight.getPlayNum() >= adRight.getPlayLimitNum()){
                    adRightPath = "drawable://2130837587";
                }
            } else if (adRight.getLimitType() == 2){
                if (Constans.SDF_DATE.format(new Date()).compareTo(adRight.getPlayLimitDate()) >= 0){
                    adRightPath = "drawable://2130837587";
                }
            }

            if (!ADDetailDaoManager.getInstance().isAdPlayTime(adRight.getAdId())){
                adRightPath = "drawable://2130837587";
            }
        }

        // A play is counted only for a slot that shows its own ad, judged by comparing with the
        // fixed path. Each count is written to the database at once, so updateAdPlayNum can read
        // it.
        if (!adLeftPath.equals("drawable://2130837587")){
            adLeft.setPlayNum(adLeft.getPlayNum()+1);
            adDaoManager.updateAD(adLeft);
        }

        if (!adRightPath.equals("drawable://2130837587")){
            adRight.setPlayNum(adRight.getPlayNum()+1);
            adDaoManager.updateAD(adRight);
        }


        // Both images are set on every tick, including the fixed path for any blocked slot.
        ImageLoader.getInstance().displayImage(adLeftPath, ivLeft, Utils.displayAdOptions);
        ImageLoader.getInstance().displayImage(adRightPath, ivRight, Utils.displayAdOptions);
    }

    public void changFragment(int fragmentType) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        switch (fragmentType) {
            case FRAGMENT_AD:
                System.gc();
                // The ad and home pages are replaced only when not yet attached, so choosing them
                // again keeps their current state; the order and pre-order pages are always
                // replaced.
                if (!adFragment.isAdded()) {
                    transaction.replace(R.id.frameLayout_container, adFragment);
                }
                currentIndex = FRAGMENT_AD;
                break;
            case FRAGMENT_HOME:
                if (!homeFragment.isAdded()) {
                    transaction.replace(R.id.frameLayout_container, homeFragment);
                }
                currentIndex = FRAGMENT_HOME;
                break;
            case FRAGMENT_ORDER:
                transaction.replace(R.id.frameLayout_container, orderFragment);
                currentIndex = FRAGMENT_ORDER;
                break;
            case FRAGMENT_PRE_ORDER:
                transaction.replace(R.id.frameLayout_container, preOrderFragment);
                currentIndex = FRAGMENT_PRE_ORDER;
                break;
            // An unknown type commits an empty transaction and leaves currentIndex as it was.
            default:
                break;
        }
        // commitAllowingStateLoss lets the commit happen after onSaveInstanceState without
        // throwing, though such a change may be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isIntercept = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Two back presses within 2000 ms end the app. A press at 10000 ms after one at 9000
            // ms exits; a press at 12000 ms only shows the toast again and restarts the window.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {

                // Stops SecurityService and closes the activities held by RDApp before the process
                // is ended.
                Intent intent = new Intent(this, SecurityService.class);
                stopService(intent);

                RDApp.getInstance();
                RDApp.closeActivity();
                System.exit(0);
            }

            isIntercept = true;
        } else if (keyCode == KeyEvent.KEYCODE_UNKNOWN && currentIndex == FRAGMENT_AD) {
            // A key with an unknown code opens the home page and is consumed, but only on the ad
            // page; elsewhere it goes to the default handling.
            changFragment(FRAGMENT_HOME);
            isIntercept = true;
        } else {
            isIntercept = super.onKeyDown(keyCode, event);
        }

        return isIntercept;
    }

    /**
     * Seat 1 is the top list and seat 2 the bottom banner list. Only bottomAds is replaced when
     * null, so topAds stays null if the DAO returns null for seat 1.
     */
    private void getDataFromDB() {
        ads = (ArrayList<Advertisement>) adDaoManager.getAllAd();
        topAds = (ArrayList<Advertisement>) adDaoManager.getListBySeat((byte) 1);
        bottomAds = (ArrayList<Advertisement>) adDaoManager.getListBySeat((byte) 2);
        if (bottomAds == null) {
            bottomAds = new ArrayList<Advertisement>();
        }
    }

    /**
     * Returns the field itself, which is null when getListBySeat gave null for seat 1.
     */
    public ArrayList getTopAds() {
        return topAds;
    }

    /**
     * Reads the amounts, doctor id and item detail string from ShoppingCart at call time, so the
     * cart must be filled before this is called.
     */
    public void toOnlinePage(int payType) {
        Intent intent = new Intent(this, OnlineActivity.class);
        intent.putExtra("totalAmount", ShoppingCart.getInstance().getTotalAmount());
        intent.putExtra("discountedAmount", ShoppingCart.getInstance().getDisAmount());
        intent.putExtra("doctorId", ShoppingCart.getInstance().getDoctorId());
        intent.putExtra("payType", payType);
        intent.putExtra("detailListStr", ShoppingCart.getInstance().getDetailListStr());
        startActivity(intent);
        currentIndex = FRAGMENT_AD;
    }

    /**
     * Machine types 4 and 1 open PickupIVActivity and all others PickupIIActivity; the amount here
     * comes from getAmount, not getTotalAmount as in toOnlinePage.
     */
    public void toPickUpPage(String orderNo) {
        Intent intent;
        if (Constans.MachineType == 4 || Constans.MachineType == 1){
            intent = new Intent(this, PickupIVActivity.class);
        } else {
            intent = new Intent(this, PickupIIActivity.class);
        }
        intent.putExtra("orderNo", orderNo);
        intent.putExtra("totalAmount", ShoppingCart.getInstance().getAmount());
        intent.putExtra("detailListStr", ShoppingCart.getInstance().getDetailListStr());
        startActivity(intent);
        currentIndex = FRAGMENT_AD;
    }

    @Override
    public void onReceived(String code) {
        // In shopping type 5 every code is looked up as a doctor code, but only on the ad and home
        // pages; other pages ignore the scan.
        if (Constans.SHOPPING_TYPE == 5) {
            if (currentIndex == FRAGMENT_AD) {
                getDoctorInfo(code);
            } else if (currentIndex == FRAGMENT_HOME) {
                getDoctorInfo(code);
            }
        } else {
            // Otherwise a code containing the letter D is treated as a pre-order code, and any
            // other code as a doctor code.
            if (code.contains("D")) {
                queryByCode(code);
            } else {
                getDoctorInfo(code);
            }
        }
    }

    /**
     * Fetches a pre-order. On status 200 it stores the doctor id when present and builds one
     * PreOrderInfo of goodsId and quantity per item, then posts MSG_PREORDER_OK. A missing data or
     * itemList throws JSONException, and that path, like every other failure, posts
     * MSG_PREORDER_FAIL.
     */
    private void queryByCode(String code){
        NetApi.queryByCode(code, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.sendEmptyMessage(MSG_PREORDER_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    String jsonStr = response.body().string();
                    Log.d("", "jsonStr:" + jsonStr);
                    try {
                        JSONObject obj = new JSONObject(jsonStr);
                        // getString also accepts a numeric status and returns it as text, so 200
                        // sent as a number still matches "200".
                        String status = obj.getString("status");
                        if ("200".equals(status)) {
                            JSONObject data = obj.getJSONObject("data");
                            if (data.has("doctorId")) {
                                int doctorId = data.getInt("doctorId");
                                ShoppingCart.getInstance().setDoctorId(doctorId);
                            }
                            JSONArray itemArr = data.getJSONArray("itemList");
                            ArrayList<PreOrderInfo> preOrderInfos = new ArrayList<>();
                            for (int i = 0; i < itemArr.length(); i++) {
                                JSONObject json = itemArr.getJSONObject(i);
                                PreOrderInfo info = new PreOrderInfo(json.getLong("goodsId"), json.getInt("quantity"));
                                preOrderInfos.add(info);
                            }
                            ShoppingCart.getInstance().setPreOrderList(preOrderInfos);
                            mHandler.sendEmptyMessage(MSG_PREORDER_OK);
                        } else {
                            mHandler.sendEmptyMessage(MSG_PREORDER_FAIL);
                        }
                    } catch (JSONException e) {
                        mHandler.sendEmptyMessage(MSG_PREORDER_FAIL);
                        e.printStackTrace();
                    }
                } else {
                    mHandler.sendEmptyMessage(MSG_PREORDER_FAIL);
                }
            }
        });
    }

    /**
     * Looks up a doctor code. On status 200 it clears the doctor's goods list and refills it from
     * itemList when present. A doctorId above 0 is then stored and MSG_SCAN_CODE posted, while 0
     * or below posts MSG_SCAN_CODE_FAIL.
     */
    private void getDoctorInfo(final String code) {
        NetApi.getDoctorInfo(code, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    String jsonStr = response.body().string();
                    Log.d("", "jsonStr:" + jsonStr);
                    try {
                        JSONObject obj = new JSONObject(jsonStr);
                        String status = obj.getString("status");
                        if ("200".equals(status)) {
                            ShoppingCart.getInstance().getGoodsForDoctor().clear();
                            if (obj.has("itemList")) {
                                JSONArray itemArr = obj.getJSONArray("itemList");
                                ArrayList<Long> goodsIdArr = new ArrayList<Long>();
                                for (int i = 0; i < itemArr.length(); i++) {
                                    goodsIdArr.add(itemArr.getJSONObject(i).getLong("goodsId"));
                                }
                                ShoppingCart.getInstance().setGoodsForDoctor(goodsIdArr);
                            }
                            // Without a doctorId key, or after a non-200 reply or a parse error,
                            // nothing is posted and the screen shows nothing.
                            if (obj.has("doctorId")) {
                                int doctorId = obj.getInt("doctorId");
                                if (doctorId > 0) {
                                    ShoppingCart.getInstance().setDoctorId(doctorId);
                                    mHandler.sendEmptyMessage(MSG_SCAN_CODE);
                                } else {
                                    mHandler.sendEmptyMessage(MSG_SCAN_CODE_FAIL);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Follows getDoctorInfo for a typed number, but reads the id from the data key and reports a
     * non-200 reply, a bad status or any exception as MSG_GET_DOCTORID_FAIL.
     */
    public void getDoctorIdByNumber(String number){
        NetApi.getDoctorIdByNumber(number, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    String jsonStr = response.body().string();
                    Log.d("", "jsonStr:" + jsonStr);

                    try {
                        JSONObject obj = new JSONObject(jsonStr);
                        String status = obj.getString("status");
                        if ("200".equals(status)) {
                            ShoppingCart.getInstance().getGoodsForDoctor().clear();
                            if (obj.has("itemList")) {
                                JSONArray itemArr = obj.getJSONArray("itemList");
                                ArrayList<Long> goodsIdArr = new ArrayList<Long>();
                                for (int i = 0; i < itemArr.length(); i++) {
                                    goodsIdArr.add(itemArr.getJSONObject(i).getLong("goodsId"));
                                }
                                ShoppingCart.getInstance().setGoodsForDoctor(goodsIdArr);
                            }

                            // When status is 200 but there is no data key, the goods list is still
                            // updated and no message is posted.
                            if (obj.has("data")) {
                                int doctorId = obj.getInt("data");
                                if (doctorId > 0) {
                                    ShoppingCart.getInstance().setDoctorId(doctorId);
                                    mHandler.sendEmptyMessage(MSG_GET_DOCTORID_OK);
                                } else {
                                    mHandler.sendEmptyMessage(MSG_GET_DOCTORID_FAIL);
                                }
                            }
                        } else {
                            mHandler.sendEmptyMessage(MSG_GET_DOCTORID_FAIL);
                        }
                    } catch (Exception e) {
                        mHandler.sendEmptyMessage(MSG_GET_DOCTORID_FAIL);
                        e.printStackTrace();
                    }
                } else {
                    mHandler.sendEmptyMessage(MSG_GET_DOCTORID_FAIL);
                }
            }
        });
    }

    /**
     * Sends the same request and parsing as queryByCode but posts MSG_PCODE_OK, so the handler can
     * reach onGetPCodeSuccess on the ad page; a non-200 HTTP code posts nothing.
     */
    public void queryByPCode(String code){
        NetApi.queryByCode(code, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.sendEmptyMessage(MSG_PREORDER_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    String jsonStr = response.body().string();
                    Log.d("", "jsonStr:" + jsonStr);
                    try {
                        JSONObject obj = new JSONObject(jsonStr);
                        String status = obj.getString("status");
                        if ("200".equals(status)) {
                            JSONObject data = obj.getJSONObject("data");
                            if (data.has("doctorId")) {
                                int doctorId = data.getInt("doctorId");
                                ShoppingCart.getInstance().setDoctorId(doctorId);
                            }
                            JSONArray itemArr = data.getJSONArray("itemList");
                            ArrayList<PreOrderInfo> preOrderInfos = new ArrayList<>();
                            for (int i = 0; i < itemArr.length(); i++) {
                                JSONObject json = itemArr.getJSONObject(i);
                                PreOrderInfo info = new PreOrderInfo(json.getLong("goodsId"), json.getInt("quantity"));
                                preOrderInfos.add(info);
                            }
                            ShoppingCart.getInstance().setPreOrderList(preOrderInfos);
                            mHandler.sendEmptyMessage(MSG_PCODE_OK);
                        } else {
                            mHandler.sendEmptyMessage(MSG_PREORDER_FAIL);
                        }
                    } catch (JSONException e) {
                        mHandler.sendEmptyMessage(MSG_PREORDER_FAIL);
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Looks up goods by number and stores a one-entry pre-order list whose quantity is the reply's
     * stock value; goodsId 7 with stock 3 becomes one PreOrderInfo of 7 and 3.
     */
    public void queryByGCode(String code){
        NetApi.getGoodsByNo(code, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.sendEmptyMessage(MSG_PREORDER_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    String jsonStr = response.body().string();
                    Log.d("", "jsonStr:" + jsonStr);

                    try {
                        JSONObject obj = new JSONObject(jsonStr);
                        String status = obj.getString("status");
                        if ("200".equals(status)) {
                            JSONObject data = obj.getJSONObject("data");
                            ArrayList<PreOrderInfo> preOrderInfos = new ArrayList<>();
                            PreOrderInfo info = new PreOrderInfo(data.getLong("goodsId"), data.getInt("stock"));
                            preOrderInfos.add(info);
                            ShoppingCart.getInstance().setPreOrderList(preOrderInfos);
                            mHandler.sendEmptyMessage(MSG_GCODE_OK);
                        } else {
                            mHandler.sendEmptyMessage(MSG_PREORDER_FAIL);
                        }
                    } catch (JSONException e) {
                        mHandler.sendEmptyMessage(MSG_PREORDER_FAIL);
                        e.printStackTrace();
                    }
                } else {
                    mHandler.sendEmptyMessage(MSG_PREORDER_FAIL);
                }
            }
        });
    }

    /**
     * Uploads the plays counted since the last upload as adId-to-playNum pairs, skipping ads whose
     * count is null or 0; an empty map is still sent.
     */
    public void updateAdPlayNum(){
        final ArrayList<Advertisement> list = (ArrayList<Advertisement>) ADDaoManager.getInstance().getAllAd();
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (list != null && list.size() > 0){
            for (Advertisement advertisement : list){
                if (advertisement.getPlayNum() != null && advertisement.getPlayNum() > 0){
                    map.put(String.valueOf(advertisement.getAdId()), String.valueOf(advertisement.getPlayNum()));
                }
            }
        }

        // Both callbacks end in getADFromNet, so the ad list is refreshed whether or not the
        // upload went through.
        NetApi.updateAdPlayNum(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                getADFromNet();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    String jsonStr = response.body().string();
                    Log.d("", "jsonStr:" + jsonStr);

                    try {
                        JSONObject obj = new JSONObject(jsonStr);
                        String status = obj.getString("status");
                        // Only an accepted upload resets the counters; otherwise they stay and are
                        // sent again next time, with any new plays added on.
                        if ("200".equals(status)){
                            if (list != null && list.size() > 0){
                                for (Advertisement ad : list){
                                    // Every ad in the list read before the call is reset, and all
                                    // are saved with one updateAds call.
                                    ad.setPlayNum(0);
                                }
                                ADDaoManager.getInstance().updateAds(list);
                            }
                        }
                    } catch (JSONException e) {
                    }
                }

                getADFromNet();
            }
        });
    }

    /**
     * Replaces the stored ad list with the server's adList, then posts MSG_UPDATE_AD so the screen
     * reloads from the database; a request failure changes nothing.
     */
    public void getADFromNet() {
        NetApi.getAdList(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    Gson gson = new Gson();
                    String jsonStr = response.body().string();
                    Log.d("", "jsonStr:" + jsonStr);

                    // Any exception while parsing or saving is swallowed, leaving the stored ads
                    // and the screen as they were.
                    try {
                        JsonObject jsonObject = new JsonParser().parse(jsonStr).getAsJsonObject();
                        if (jsonObject != null) {
                            JsonArray jsonArray = jsonObject.getAsJsonArray("adList");
                            // An empty or missing adList clears the stored ads.
                            if (jsonArray == null || jsonArray.size() <= 0) {
                                Log.d(TAG, "no ad");
                                ADDaoManager.getInstance().updateAds(new ArrayList<Advertisement>());
                                mHandler.sendEmptyMessage(MSG_UPDATE_AD);
                            } else {
                                ArrayList<Advertisement> adList = new ArrayList<Advertisement>();
                                Advertisement adBean;
                                for (JsonElement ad : jsonArray) {
                                    adBean = gson.fromJson(ad, Advertisement.class);
                                    // Entries that fail Utils.checkADHasNull are dropped. Kept
                                    // ones start with dlState 0 and playNum 0, so local counts
                                    // start over for the new list.
                                    if (!Utils.checkADHasNull(adBean)){
                                        adBean.setDlState(0);
                                        adBean.setPlayNum(0);
                                        adList.add(adBean);
                                        // Ads of type 2 go to DownloadService, by id and URL, as
                                        // video downloads; saving the list does not wait for them.
                                        if (adBean.getAdType() == 2){
                                            Intent intent = new Intent(MainActivity.this, DownloadService.class);
                                            intent.putExtra("id", adBean.getAdId());
                                            intent.putExtra("download_url", adBean.getAdPath());
                                            intent.putExtra("download_type", "video");
                                            startService(intent);
                                        }
                                    }
                                }

                                ADDaoManager manager = ADDaoManager.getInstance();
                                manager.updateAds(adList);
                                mHandler.sendEmptyMessage(MSG_UPDATE_AD);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Walks the tree under a fixed USB mount path with search, but only when that path exists.
     */
    public void getUsbFile(){
        File rdUsb = new File("/mnt/usb_storage/USB_DISK2");
        if (rdUsb.exists()){
            search(rdUsb);
        }
    }

    private void search(File fileold) {
        // Any exception, including a null from listFiles for an unreadable folder, quietly ends
        // the walk of this folder; a parent folder carries on with its next entry.
        try {
            File files[] = fileold.listFiles();
            if (files.length > 0){
                for (int i = 0; i < files.length; i++) {
                    if (!files[i].isDirectory()) {
                        if(files[i].getPath().contains("rd/usb/top")) {
                            if (files[i].getName().endsWith(".mp4")) {
                                Advertisement ad = new Advertisement();
                                ad.setAdPath(files[i].getPath());
                                ad.setAdSeat((byte) 1);
                                ad.setAdType((byte) 2);
                                ad.setDlState(1);

                                Log.e(TAG, "adPath:"+files[i].getPath());
                            } else if (files[i].getName().endsWith(".jpg") || files[i].getName().endsWith(".png")){
                                Advertisement ad = new Advertisement();
                                ad.setAdPath("file://"+files[i].getPath());
                                ad.setAdSeat((byte) 1);
                                ad.setAdType((byte) 1);

                                Log.e(TAG, "adPath:"+files[i].getPath());
                            }
                        } else if (files[i].getPath().contains("rd/usb/bottom")){
                            if (files[i].getName().endsWith(".jpg") || files[i].getName().endsWith(".png")){
                                Advertisement ad = new Advertisement();
                                ad.setAdPath(files[i].getPath());
                                ad.setAdType((byte) 1);
                            }
                        }
                    } else {
                        search(files[i]);
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
