/*
 * Dispenses the shopping cart's items through vending boards on two serial ports, shows progress
 * and rotating bottom ads, optionally prints a receipt, then shows a result panel and returns to
 * MainActivity after a countdown. onCreate opens the ports and queries the boards; three seconds
 * later packUp sends the first delivery command, and each response for a recorded sequence
 * advances motorindex and sends the next item's command. Serial callbacks and timer tasks post
 * mHandler messages rather than touching views directly. motorindex, requestMap and the static
 * lastTime hold the shared progress, and a timer task shows the device-error panel after 30
 * seconds without a new command.
 */
package com.rd.automat.ui.pickup;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.csnprintersdk.csnio.CSNPOS;
import com.csnprintersdk.csnio.csnbase.CSNCOMIO;
import com.csnprintersdk.csnio.csnbase.CSNIOCallBack;
import com.solrovik.serialportsdk.VendingMachineMultiMachineQueryListener;
import com.solrovik.serialportsdk.VendingMachineMultiResponseListener;
import com.solrovik.serialportsdk.VendingMachineMultiSerialManager;
import com.solrovik.serialportsdk.entity.LCMachineInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rd.automat.R;
import com.rd.automat.db.ADDaoManager;
import com.rd.automat.global.Constans;
import com.rd.automat.global.RDApp;
import com.rd.automat.global.ShoppingCart;
import com.rd.automat.model.GoodsInfo;
import com.rd.automat.serialport.printer.Prints;
import com.rd.automat.ui.MainActivity;
import com.rd.automat.utils.PreferencesUtils;
import com.rd.automat.utils.Utils;
import com.rd.db.entity.Advertisement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 取货中页面
 *
 * @ClassName: PickupIVActivity
 */
public class PickupIVActivity extends Activity implements VendingMachineMultiMachineQueryListener, CSNIOCallBack {

    private static final String TAG = "PickupIVActivity";
    // MCU ID
    private static String mainMcuid, subMcuid;
    /**
     * 设备错误提示
     */
    public static final int BAOYUNYING_THJ = 12;
    /**
     * 关闭页面
     */
    public static final int MSG_FINISH = 0;
    /**
     * 跳转到广告页
     */
    public static final int MSG_TO_ADPAGE = 1;
    /**
     * 更新取货进度
     */
    public static final int MSG_UPDATE_TIPS = 2;
    /**
     * 切换广告
     */
    public static final int MSG_CHANGE_AD = 11;
    /**
     * Kept so TaskPrint, running on the executor, can post its result toast back to the UI thread.
     */
    private PickupIVActivity mActivity;
    private ImageView ivLeft, ivRight;
    private TextView tvCurrent, tvTitle, tvTips;
    private String orderNo;
    /**
     * Position of the next pair of bottom ads; reloaded from the "bottomADIndex" preference at the
     * end of initView and saved back in onStop, so rotation continues across visits to this
     * screen.
     */
    private int adIndex = 0;
    /**
     * Index into infoList of the item whose delivery command is outstanding; packUp sets it to 0,
     * the response listener increments it before choosing the next item, and progress shows it
     * plus one.
     */
    int motorindex = 0;
    /**
     * Replaced in initData by the list the shopping cart returns; read by packUp, the response
     * listener and pickupFinish.
     */
    ArrayList<GoodsInfo> infoList = new ArrayList<GoodsInfo>();
    private VendingMachineMultiSerialManager serialManager;
    /**
     * Item-category flags set by initData: a cupboard number above 9 sets hasVM, motor type 0 sets
     * hasGZG, and any other motor type sets hasTHJ; pickupFinish picks its result panel from them.
     */
    private boolean hasGZG = false;
    private boolean hasTHJ = false;
    private boolean hasVM = false;
    /**
     * Used as a set of outstanding sequence strings returned by sendDeliveryPacketMsg (every value
     * is null); the response listener ignores sequences not in it and removes each handled one, so
     * a repeated response for the same sequence does nothing.
     */
    private Map<String, Object> requestMap = new HashMap<String, Object>();
    /**
     * Set by queryListener; packUp reads it three seconds after onCreate, so if the boards have
     * not answered the query by then the first item goes to the device-error path.
     */
    private boolean hasMachine = false;
    /**
     * Defaults used when Constans.MachineType is neither 1 nor 4; onCreate overwrites them before
     * the ports are added.
     */
    private String strPathMain = "/dev/ttyS4";
    private String strPathSub = "/dev/ttyS1";

    /**
     * Shared by the ad-rotation task and the delivery timeout task; cancelling it in onDestroy
     * stops both.
     */
    private Timer timer;
    private TimerTask adTask;
    private ArrayList<Advertisement> bottomAds;

    private int totalAmount;

    /**
     * 打印机
     */
    ExecutorService es;
    /**
     * Created only when Constans.SWITCH_PRINTER is 1; mPos prints through mCom, whose open and
     * close callbacks come back to this activity.
     */
    CSNPOS mPos;
    CSNCOMIO mCom;

    /**
     * Time of the most recent delivery command; static so the static isTimeOut can read it, and
     * reset by isTimeOut each time it reports a timeout.
     */
    private static long lastTime = 0;
    private TimerTask checkTimeOutTask;
    /**
     * Tracks the printer port state from the open and close callbacks and after each print.
     */
    private boolean isPrinterOpened = false;

    /**
     * Overwritten from the "payType" intent extra in OnOpen before the receipt's payment label is
     * chosen.
     */
    private int payType = 2;
    private String strPathPrinter = "/dev/ttyS3";


    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, the
     * main thread, so each case here may touch views; timer and serial code post these codes
     * instead of updating the UI themselves.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FINISH:
                    pickupFinish();
                    break;
                case MSG_TO_ADPAGE:
                    toADPage();
                    break;
                case MSG_UPDATE_TIPS:
                    updateTips((String) msg.obj);
                    break;
                case MSG_CHANGE_AD:
                    changeAD();
                    break;
                // Can arrive more than once (delayed no-machine posts, timeout checks);
                // showErrorDlg creates its countdown only once.
                case BAOYUNYING_THJ:
                    showErrorDlg();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickup_new);
        RDApp.getInstance();
        RDApp.addActivity(this);
        mActivity = this;
        // Machine type 1 uses ttyS1 and ttyS3 for the main and sub boards and ttyS4 for the
        // printer; type 4 repeats the field defaults; any other type keeps the defaults.
        switch (Constans.MachineType) {
            case 1:
                strPathMain = "/dev/ttyS1";
                strPathSub = "/dev/ttyS3";
                strPathPrinter = "/dev/ttyS4";
                break;
            case 4:
                strPathMain = "/dev/ttyS4";
                strPathSub = "/dev/ttyS1";
                strPathPrinter = "/dev/ttyS3";
                break;
        }

        // Both ports are added and the boards initialised before the query is sent; sending the
        // query here lets queryListener set hasMachine before packUp runs three seconds later.
        if (serialManager == null) {
            serialManager = new VendingMachineMultiSerialManager(this);
            serialManager.addSerialPort(strPathMain, 57600);
            serialManager.addSerialPort(strPathSub, 57600);
            serialManager.addMultiMachineQueryListener(this);
            serialManager.initVendingMachines();
            serialManager.sendQueryMachineInfo();
            serialManager.addMultiMachineResponseListener(new VendingMachineMultiResponseListener() {
                @Override
                public void response(String path, String machine, int operation, int state, String seq, int... commandVals) {
                    // Only sequences this activity sent are handled; anything else is dropped
                    // without logging.
                    if (requestMap.containsKey(seq)) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("\t");
                        sb.append("设备：");
                        sb.append(machine + "\tseq：" + seq);
                        sb.append("\t");
                        // Only operation 2 results advance the run; other operations are logged
                        // and their sequence removed.
                        if (2 == operation) {
                            // State 1001 counts as success; any other state is logged as failure,
                            // but the run still moves on to the next item rather than stopping.
                            if (state == 1001) {
                                sb.append("操作成功");
                                motorindex++;
                                // When motorindex reaches the list size, every item has had a
                                // command, so the run ends.
                                if (motorindex < infoList.size()) {
                                    GoodsInfo info = infoList.get(motorindex);
                                    // An item with a cupboard number above 9 ends the run:
                                    // MSG_FINISH fires after one second, the cart is cleared,
                                    // and later items in the list are not sent.
                                    if (info.getCupboardNo() > 9) {
                                        mHandler.sendEmptyMessageDelayed(MSG_FINISH, 1000);
                                        ShoppingCart.getInstance().clear();
                                    } else {
                                        if (hasMachine) {
                                            // The motor number's tens digit is the row and its
                                            // units digit the column, e.g. motor 23 gives row 2,
                                            // column 3.
                                            int row = info.getMotorNo() / 10;
                                            int col = info.getMotorNo() % 10;
                                            String strMcuid = mainMcuid;
                                            int intType = 1;
                                            // Motor type 0 sends type 2 to the main board for
                                            // cupboard 1 and to the sub board otherwise; type 3
                                            // and any other type send type 1 to the main board.
                                            switch (info.getMotorType()) {
                                                case 0:
                                                    intType = 2;
                                                    if (info.getCupboardNo() == 1) {
                                                        strMcuid = mainMcuid;
                                                    } else {
                                                        strMcuid = subMcuid;
                                                    }
                                                    break;
                                                case 3:
                                                    intType = 1;
                                                    strMcuid = mainMcuid;
                                                    break;
                                            }
                                            // Recording the new sequence lets its response
                                            // continue the chain, and resetting lastTime restarts
                                            // the 30-second timeout window; for the second item
                                            // the progress text becomes "2件".
                                            String strSeq = serialManager.sendDeliveryPacketMsg(strMcuid, row, col, intType);
                                            requestMap.put(strSeq, null);
                                            lastTime = System.currentTimeMillis();
                                            Message msg = Message.obtain();
                                            msg.what = MSG_UPDATE_TIPS;
                                            msg.obj = String.valueOf(motorindex + 1);
                                            mHandler.sendMessage(msg);
                                        } else {
                                            // 未查询到机器，3秒后提示设备错误
                                            mHandler.sendEmptyMessageDelayed(BAOYUNYING_THJ, 3000);
                                        }
                                    }
                                } else {
                                    // The cart is cleared here, and the result panel appears one
                                    // second later when MSG_FINISH is handled.
                                    mHandler.sendEmptyMessageDelayed(MSG_FINISH, 1000);
                                    ShoppingCart.getInstance().clear();
                                }
                            } else {
                                // Mirrors the success branch: the failed item is skipped and the
                                // next item's command is sent.
                                sb.append("操作失败");
                                motorindex++;
                                if (motorindex < infoList.size()) {
                                    GoodsInfo info = infoList.get(motorindex);
                                    if (info.getCupboardNo() > 9) {
                                        mHandler.sendEmptyMessageDelayed(MSG_FINISH, 1000);
                                        ShoppingCart.getInstance().clear();
                                    } else {
                                        if (hasMachine) {
                                            int row = info.getMotorNo() / 10;
                                            int col = info.getMotorNo() % 10;
                                            String strMcuid = mainMcuid;
                                            int intType = 1;
                                            switch (info.getMotorType()) {
                                                case 0:
                                                    intType = 2;
                                                    if (info.getCupboardNo() == 1) {
                                                        strMcuid = mainMcuid;
                                                    } else {
                                                        strMcuid = subMcuid;
                                                    }
                                                    break;
                                                case 3:
                                                    intType = 1;
                                                    strMcuid = mainMcuid;
                                                    break;
                                            }
                                            String strSeq = serialManager.sendDeliveryPacketMsg(strMcuid, row, col, intType);
                                            requestMap.put(strSeq, null);
                                            lastTime = System.currentTimeMillis();
                                            Message msg = Message.obtain();
                                            msg.what = MSG_UPDATE_TIPS;
                                            msg.obj = String.valueOf(motorindex + 1);
                                            mHandler.sendMessage(msg);
                                        }
                                    }
                                } else {
                                    mHandler.sendEmptyMessageDelayed(MSG_FINISH, 1000);
                                    ShoppingCart.getInstance().clear();
                                }
                            }
                        }
                        Log.d(TAG, sb.toString());
                        requestMap.remove(seq);
                    }
                }
            });
        }

        // The port is opened on the executor; the print itself starts from the OnOpen callback, so
        // nothing is printed if opening fails.
        if (Constans.SWITCH_PRINTER == 1) {
            es = Executors.newScheduledThreadPool(30);
            mPos = new CSNPOS();
            mCom = new CSNCOMIO();
            mPos.Set(mCom);
            mCom.SetCallBack(this);
            es.submit(new Runnable() {
                @Override
                public void run() {
                    // Opens the printer's serial port at 9600 baud.
                    mCom.Open(strPathPrinter, 9600, 1, 8, 0, 0, 0);
                }
            });
        }


        // initData must run before initView, which reads infoList's size; the three-second delay
        // before packUp that follows lets the machine query answer first.
        initData();
        initView();

        // 延迟3秒请求发货
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                packUp();
            }
        }, 3000);
    }

    /**
     * Receives the query results per port; hasMachine is reset to false first and becomes true
     * when any port reports at least one machine, so a later empty answer clears it.
     */
    @Override
    public void queryListener(HashMap<String, List<LCMachineInfo>> data) {
        hasMachine = false;
        if (data != null) {
            Set<String> keySet = data.keySet();
            for (String key : keySet) {
                if (data.get(key).size() > 0) {
                    hasMachine = true;
                }
            }
        }
        if (hasMachine) {
            Log.d("TAG", "查询到机器");
            Set<String> keySet = data.keySet();
            for (String key : keySet) {
                List<LCMachineInfo> lcMachineInfos = data.get(key);
                for (LCMachineInfo machineInfo : lcMachineInfos) {
                }
            }
            // The ids are static, so each is looked up only once per process; a port that yields
            // no id gets an empty string, so later delivery commands never receive null.
            if (mainMcuid == null) {
                mainMcuid = serialManager.getMachineNumberByPort(strPathMain, (byte) 0xCB);
            }
            if (subMcuid == null) {
                subMcuid = serialManager.getMachineNumberByPort(strPathSub, (byte) 0xCB);
            }


            if (mainMcuid == null) {
                mainMcuid = "";
            }
            if (subMcuid == null) {
                subMcuid = "";
            }
            Log.d("TAG", "mainMcuid:" + mainMcuid);
            Log.d("TAG", "subMcuid:" + subMcuid);
        } else {
            Log.d("TAG", "未查询到机器");
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Saves the ad position, stops the timeout check and closes the printer port opened in
        // onCreate.
        super.onStop();
        PreferencesUtils.putInt(this, "bottomADIndex", adIndex);
        if (checkTimeOutTask != null) {
            checkTimeOutTask.cancel();
        }

        if (Constans.SWITCH_PRINTER == 1) {
            mCom.Close();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown, both timer tasks and the serial manager, and drops pending
        // handler messages so a delayed MSG_FINISH or error post cannot run on a destroyed
        // activity.
        super.onDestroy();
        if (cdTimer != null) {
            cdTimer.cancel();
            cdTimer = null;
        }
        if (timer != null) {
            timer.cancel();
        }
        if (serialManager != null) {
            serialManager.recycleVendingMachines();
            serialManager = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        if (es != null) {
            es.shutdown();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void initData() {
        // orderNo is shown on the error panel and printed on the receipt.
        orderNo = getIntent().getStringExtra("orderNo");
        Log.d("PickupIVActivity", "orderNo:" + orderNo);
        infoList = ShoppingCart.getInstance().getGoodsInfoList();
        pStatus = new int[infoList.size() + 1];
        for (int i = 0; i < pStatus.length - 1; i++) {
            pStatus[i] = 0;
        }
        // Example: an item in cupboard 12 plus a motor type 0 item in cupboard 1 set hasVM and
        // hasGZG; a motor type 5 item would set hasTHJ.
        for (int i = 0; i < infoList.size(); i++) {
            GoodsInfo info = infoList.get(i);
            if (info.getCupboardNo() > 9) {
                hasVM = true;
            } else if (info.getMotorType() == 0) {
                hasGZG = true;
            } else if (info.getMotorType() == 3) {
                hasTHJ = true;
            } else {
                hasTHJ = true;
            }
        }
    }

    private void initView() {
        // The back button stays hidden while dispensing; pickupFinish shows it again.
        Button btnBack = (Button) findViewById(R.id.button_back);
        btnBack.setVisibility(View.GONE);
        tvTitle = (TextView) findViewById(R.id.textView_title);
        tvTitle.setText("商品出货");
        // The hotline row is filled only when Constans.TEL is non-empty.
        if (!TextUtils.isEmpty(Constans.TEL)) {
            TextView tvTel = (TextView) findViewById(R.id.tv_tel);
            tvTel.setText("合作热线：" + Constans.TEL);
        }

        RelativeLayout layoutPicking = (RelativeLayout) findViewById(R.id.layout_picking);
        TextView tvTotal = (TextView) layoutPicking.findViewById(R.id.tv_total);
        tvTotal.setText(infoList.size() + "件");

        tvCurrent = (TextView) layoutPicking.findViewById(R.id.tv_current);
        tvCurrent.setText("1件");

        // Only ads with seat 2 go to the bottom; the first two fill the left and right images at
        // once.
        bottomAds = new ArrayList<Advertisement>();
        ADDaoManager manager = ADDaoManager.getInstance();
        ArrayList<Advertisement> list = (ArrayList<Advertisement>) manager.getAllAd();
        if (list != null) {
            for (Advertisement ad : list) {
                if (ad.getAdSeat() == 2) {
                    bottomAds.add(ad);
                }
            }
        }
        ivLeft = (ImageView) findViewById(R.id.iv_ad_left);
        ivRight = (ImageView) findViewById(R.id.iv_ad_right);
        if (bottomAds.size() > 0) {
            ImageLoader.getInstance().displayImage(bottomAds.get(0).getAdPath(),
                    ivLeft, Utils.displayAdOptions);
            if (bottomAds.size() > 1) {
                ImageLoader.getInstance().displayImage(bottomAds.get(1).getAdPath(),
                        ivRight, Utils.displayAdOptions);
            }
        }
        // Rotation ticks every 20 seconds after a 20-second delay; the tick runs on the timer
        // thread, so it only posts MSG_CHANGE_AD.
        timer = new Timer();
        adTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(MSG_CHANGE_AD);
            }
        };
        // 20秒后每隔20秒执行
        timer.schedule(adTask, 20000, 20000);
        // Loaded after the first pair is shown, so the screen always opens with ads 0 and 1 and
        // the saved position takes effect from the first tick.
        adIndex = PreferencesUtils.getInt(this, "bottomADIndex", 0);
    }

    /**
     * Shows the pair starting at adIndex and advances by two, wrapping to 0; with five ads, index
     * 4 shows ad 4 on the left, leaves the right image as it was, and 6 wraps to 0.
     */
    private void changeAD() {
        if (bottomAds.size() == 0) {
            return;
        }
        // A saved index at or beyond the ad count is reset to 0 without changing the images on
        // this tick.
        if (adIndex < bottomAds.size()) {
            ImageLoader.getInstance().displayImage(bottomAds.get(adIndex).getAdPath(),
                    ivLeft, Utils.displayAdOptions);
            if (adIndex + 1 < bottomAds.size()) {
                ImageLoader.getInstance().displayImage(bottomAds.get(adIndex + 1).getAdPath(),
                        ivRight, Utils.displayAdOptions);
            }
            adIndex += 2;
            if (adIndex >= bottomAds.size()) {
                adIndex = 0;
            }
        } else {
            adIndex = 0;
        }
    }

    private void updateTips(String current) {
        tvCurrent.setText(current + "件");
    }

    /**
     * 设备错误提示
     */
    private void showErrorDlg() {
        // Stops further timeout checks, swaps the progress panel for the failure panel and shows
        // the order with the failing position, e.g. "# 2/3"; the 60-second countdown is created
        // only if none exists, so repeated error messages do not restart it.
        if (checkTimeOutTask != null) {
            checkTimeOutTask.cancel();
        }
        RelativeLayout layoutPicking = (RelativeLayout) findViewById(R.id.layout_picking);
        layoutPicking.setVisibility(View.GONE);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_fail);
        layout.setVisibility(View.VISIBLE);
        TextView tvOrder = (TextView) layout.findViewById(R.id.tv_tips);
        tvOrder.setText("订单编号：" + orderNo + " # " + String.valueOf(motorindex + 1) + "/" + infoList.size());

        // 倒计时返回广告页效果
        if (cdTimer == null) {
            cdTimer = new CountDownTimer(1000 * 60, 1000) {

                @Override
                public void onTick(long ms) {
                    tvTitle.setText("页面关闭(" + ms / 1000 + ")");
                }

                @Override
                public void onFinish() {
                    tvTitle.setText("页面关闭(0)");
                    toADPage();
                }
            };
            cdTimer.start();
        }
    }

    /**
     * 倒计时
     */
    private CountDownTimer cdTimer;

    /**
     * 取货完成
     */
    private void pickupFinish() {
        // Cancels the timeout check, hides both the progress and failure panels, and turns the
        // back button into a completion button leading to the ad page.
        if (checkTimeOutTask != null) {
            checkTimeOutTask.cancel();
        }
        RelativeLayout layoutPicking = (RelativeLayout) findViewById(R.id.layout_picking);
        layoutPicking.setVisibility(View.GONE);
        findViewById(R.id.layout_fail).setVisibility(View.GONE);

        Button btnBack = (Button) findViewById(R.id.button_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setText("购买完成");
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toADPage();
            }
        });

        // Panel order matters: any item with a cupboard above 9 wins, then both categories
        // together, then hasTHJ alone, then hasGZG alone; with no flag set, no result panel is
        // shown.
        if (hasVM) {
            RelativeLayout layout = findViewById(R.id.layout_ok_down);
            layout.setVisibility(View.VISIBLE);
            String str;
            if (hasTHJ || hasGZG) {
                str = "商品已出货完成，请取走物品\n" +
                        "另所购部分商品为配送模式，请联系客服提货配送";
            } else {
                str = "所购商品为配送模式\n" +
                        "请联系客服提货配送";
            }
            // indexOf finds the red-coloured phrase in both message variants, so the span bounds
            // are valid either way.
            int fStart = str.indexOf("联系客服");
            int fEnd = fStart + "联系客服".length();
            SpannableStringBuilder style = new SpannableStringBuilder(str);
            style.setSpan(new ForegroundColorSpan(Color.RED), fStart, fEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            TextView tvContent = findViewById(R.id.tv_content);
            tvContent.setText(style);
        } else if (hasGZG && hasTHJ) {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_ok_double);
            layout.setVisibility(View.VISIBLE);
            String str = "商品已掉落成功，请从下方取走物品";
            int fStart = str.indexOf("下方");
            int fEnd = fStart + "下方".length();
            SpannableStringBuilder style = new SpannableStringBuilder(str);
            style.setSpan(new ForegroundColorSpan(Color.RED), fStart, fEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            TextView tvContent1 = (TextView) findViewById(R.id.tv_content_1);
            tvContent1.setText(style);

            // Lists up to three motor type 0 items as cupboard-slider pairs, e.g. "1-5,2-3"; on
            // reaching the third it appends "..." and stops, even when no more items follow.
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for (int i = 0; i < infoList.size(); i++) {
                GoodsInfo info = infoList.get(i);
                if (info.getMotorType() == 0) {
                    count++;
                    if (count == 1) {
                        sb.append(info.getCupboardNo() + "-" + info.getSliderNo());
                    } else {
                        sb.append("," + info.getCupboardNo() + "-" + info.getSliderNo());
                    }
                    if (count >= 3) {
                        sb.append("...");
                        break;
                    }
                }
            }

            str = sb.toString() + "货柜已打开，请从两侧取走物品";
            // The pair list opens the string, so numStart is 0 and the first span covers exactly
            // the pairs.
            int numStart = str.indexOf(sb.toString());
            int numEnd = numStart + sb.toString().length();
            fStart = str.indexOf("两侧");
            fEnd = fStart + "两侧".length();
            style = new SpannableStringBuilder(str);
            style.setSpan(new ForegroundColorSpan(Color.RED), numStart, numEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            style.setSpan(new ForegroundColorSpan(Color.RED), fStart, fEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            TextView tvContent2 = (TextView) findViewById(R.id.tv_content_2);
            tvContent2.setText(style);
        } else if (hasTHJ && !hasGZG) {
            RelativeLayout layout = findViewById(R.id.layout_ok_down);
            layout.setVisibility(View.VISIBLE);
            String str = "商品已掉落成功，请从下方取走物品";
            int fStart = str.indexOf("下方");
            int fEnd = fStart + "下方".length();
            SpannableStringBuilder style = new SpannableStringBuilder(str);
            style.setSpan(new ForegroundColorSpan(Color.RED), fStart, fEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            TextView tvContent = findViewById(R.id.tv_content);
            tvContent.setText(style);
        } else if (!hasTHJ && hasGZG) {
            // Builds the same pair list as the two-panel case, shown in the cell panel with the
            // same two red spans.
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_ok_cell);
            layout.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for (int i = 0; i < infoList.size(); i++) {
                GoodsInfo info = infoList.get(i);
                if (info.getMotorType() == 0) {
                    count++;
                    if (count == 1) {
                        sb.append(info.getCupboardNo() + "-" + info.getSliderNo());
                    } else {
                        sb.append("," + info.getCupboardNo() + "-" + info.getSliderNo());
                    }
                    if (count >= 3) {
                        sb.append("...");
                        break;
                    }
                }
            }

            String str = sb.toString() + "货柜已打开，请从两侧取走物品";
            int numStart = str.indexOf(sb.toString());
            int numEnd = numStart + sb.toString().length();
            int fStart = str.indexOf("两侧");
            int fEnd = fStart + "两侧".length();
            SpannableStringBuilder style = new SpannableStringBuilder(str);
            style.setSpan(new ForegroundColorSpan(Color.RED), numStart, numEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            style.setSpan(new ForegroundColorSpan(Color.RED), fStart, fEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            TextView tvContent = (TextView) layout.findViewById(R.id.tv_content);
            tvContent.setText(style);
        }

        // 倒计时返回广告页效果
        if (cdTimer != null) {
            cdTimer.cancel();
        }
        // Replaces any countdown left from the error panel with a 45-second one that ends on the
        // ad page.
        cdTimer = new CountDownTimer(1000 * 45, 1000) {

            @Override
            public void onTick(long ms) {
                tvTitle.setText("页面关闭(" + ms / 1000 + ")");
            }

            @Override
            public void onFinish() {
                tvTitle.setText("页面关闭(0)");
                toADPage();
            }
        };
        cdTimer.start();
    }

    /**
     * Cancels the countdown first so its onFinish cannot call this again;
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing MainActivity in the task forward instead
     * of stacking a new one, then this screen finishes.
     */
    private void toADPage() {
        if (cdTimer != null) {
            cdTimer.cancel();
            cdTimer = null;
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    int[] pStatus;

    /**
     * 出货
     */
    public void packUp() {
        // An empty cart goes straight back to the ad page without any serial command.
        if (infoList.size() == 0) {
            toADPage();
        } else {
            motorindex = 0;
            GoodsInfo info = infoList.get(motorindex);
            // A first item above cupboard 9 ends the run at once: no command is sent, and the
            // result panel follows one second later.
            if (info.getCupboardNo() > 9) {
                mHandler.sendEmptyMessageDelayed(MSG_FINISH, 1000);
                ShoppingCart.getInstance().clear();
            } else if (!hasMachine) {
                // 未查询到机器，3秒后提示设备错误
                mHandler.sendEmptyMessageDelayed(BAOYUNYING_THJ, 3000);
            } else {
                // Uses the same row, column and board selection as the response listener.
                int row = info.getMotorNo() / 10;
                int col = info.getMotorNo() % 10;
                String strMcuid = mainMcuid;
                int intType = 1;
                switch (info.getMotorType()) {
                    case 0:
                        intType = 2;
                        if (info.getCupboardNo() == 1) {
                            strMcuid = mainMcuid;
                        } else {
                            strMcuid = subMcuid;
                        }
                        break;
                    case 3:
                        intType = 1;
                        strMcuid = mainMcuid;
                        break;
                }
                String seq = serialManager.sendDeliveryPacketMsg(strMcuid, row, col, intType);
                lastTime = System.currentTimeMillis();
                requestMap.put(seq, null);
                // The timeout task is scheduled only here, after the first command; it first runs
                // 30 seconds later and then every 10 seconds until showErrorDlg or pickupFinish
                // cancels it.
                checkTimeOutTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (isTimeOut()) {
                            mHandler.sendEmptyMessage(BAOYUNYING_THJ);
                        }
                    }
                };
                timer.schedule(checkTimeOutTask, 30000, 10000);
            }
        }
    }

    /**
     * Reports a timeout when more than 30000 ms have passed since lastTime, then resets lastTime;
     * e.g. a command at t=0 is not timed out at exactly 30000 ms but is at the 40000 ms check.
     */
    public static boolean isTimeOut() {
        boolean isTimeOut = false;
        if (System.currentTimeMillis() - lastTime > 30000) {
            lastTime = System.currentTimeMillis();
            isTimeOut = true;
        }
        return isTimeOut;
    }

    /**
     * Printer callback after mCom.Open succeeds; payType 2 and 3 get their own labels and any
     * other value the generic online label, and the print runs on the executor.
     */
    @Override
    public void OnOpen() {
        isPrinterOpened = true;
        Log.d("PickupIVActivity", "Constans.SWITCH_PRINTER:" + Constans.SWITCH_PRINTER);
        if (Constans.SWITCH_PRINTER == 1) {
            payType = getIntent().getIntExtra("payType", 2);
            String payTypeStr = "线上支付";
            if (payType == 2) {
                payTypeStr = "微信";
            } else if (payType == 3) {
                payTypeStr = "支付宝";
            }

            String createTime = getIntent().getStringExtra("createTime");
            String url = getIntent().getStringExtra("url");

            es.submit(new TaskPrint(mPos, orderNo, createTime, payTypeStr, url));
        }
    }

    @Override
    public void OnOpenFailed() {
        isPrinterOpened = false;
    }

    @Override
    public void OnClose() {
        isPrinterOpened = false;
    }

    /**
     * Prints one receipt with the order number and the creation time, payment label and QR text
     * taken from the intent, then reports the result code.
     */
    public class TaskPrint implements Runnable {
        CSNPOS pos = null;
        String orderNo;
        String createTime;
        String payTypeStr;
        String qrText;

        public TaskPrint(CSNPOS pos, String orderNo, String createTime, String payTypeStr, String qrText) {
            this.pos = pos;
            this.orderNo = orderNo;
            this.createTime = createTime;
            this.payTypeStr = payTypeStr;
            this.qrText = qrText;
        }

        @Override
        public void run() {
            final int bPrintResult = Prints.PrintTicket(getApplicationContext(), pos,
                    Prints.nPrintCount, orderNo, createTime, payTypeStr, qrText);
            // Refreshes the open flag from the IO state after printing.
            isPrinterOpened = pos.GetIO().IsOpened();
            // 在这里更新UI
            PickupIVActivity.this.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Toasts must be shown on the UI thread; a result of 0 or more is reported as
                    // success and a negative one as failure, each with its code text.
                    Toast.makeText(mActivity.getApplicationContext(),
                            bPrintResult >= 0 ? "打印成功 " + Prints.ResultCodeToString(bPrintResult) : "打印失败 " + Prints.ResultCodeToString(bPrintResult),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
