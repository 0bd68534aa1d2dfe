/*
 * Runs the pickup screen, which dispenses a paid order through a serial-port controller and then
 * shows the result. onCreate reads the cart and item flags into fields and builds the views and
 * the advertisement rotation. One second later packUp builds the first start and poll frames and
 * launches ThreadTHJ, which sends them over /dev/ttyS3 and parses the replies. The worker moves
 * motorindex item by item, records each outcome in pStatus and reports only through mHandler,
 * which alone touches views. A repeating timeout check and the final countdowns lead to toADPage,
 * which reports undelivered items and returns to MainActivity.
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

import com.android.jbs.tmc;
import com.dp.dp_serialportlist.Serialport_Factory;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rd.automat.R;
import com.rd.automat.db.ADDaoManager;
import com.rd.automat.global.Constans;
import com.rd.automat.global.RDApp;
import com.rd.automat.global.ShoppingCart;
import com.rd.automat.model.GoodsInfo;
import com.rd.automat.net.NetApi;
import com.rd.automat.serialport.printer.Printer;
import com.rd.automat.serialport.printer.PrinterObserver;
import com.rd.automat.ui.MainActivity;
import com.rd.automat.utils.PreferencesUtils;
import com.rd.automat.utils.Tool;
import com.rd.automat.utils.Utils;
import com.rd.db.entity.Advertisement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** 出货页面：通过串口逐件出货并显示结果 */
public class PickupIIActivity extends Activity implements PrinterObserver{
    private static final String TAG = "PickupIIActivity";

    /**
     * Message codes handled by mHandler. The worker thread and the timer tasks post these codes
     * instead of touching views, because they run off the main thread.
     */
    public static final int MSG_FINISH = 0;
    public static final int MSG_TO_ADPAGE = 1;
    public static final int MSG_UPDATE_TIPS = 2;
    public static final int MSG_CHANGE_AD = 11;
    public static final int BAOYUNYING_THJ = 12;
    static final int COMPLETE = 2;
    private int adIndex = 0;
    /**
     * Index into infoList of the item being dispensed. The worker thread writes it, and
     * showErrorDlg reads it for the position label.
     */
    int motorindex = 0;//出货的序列号
    ArrayList<GoodsInfo> infoList = new ArrayList<GoodsInfo>();
    /**
     * Holds one slot per cart item (1 = dispensed, 0 = not) plus a final slot. After a fault, the
     * final slot holds the 1-based position of the failing item: a fault on the second of three
     * items leaves {1,0,0,2}.
     */
    int[] pStatus;//记录每个商品是否出货及故障信息


    private TextView tvTitle;
    private TextView tvCurrent;
    private String orderNo;
    private CountDownTimer cdTimer;
    private TimerTask checkTimeOutTask;
    private ImageView ivLeft;
    private ImageView ivRight;
    private ArrayList<Advertisement> bottomAds;
    private Timer timer;
    private TimerTask adTask;
    private TextView tvTips;
    /**
     * Set in initData. A cupboard number above 9 sets hasVM; otherwise motor type 0 sets hasGZG
     * and any other motor type sets hasTHJ. pickupFinish picks its result layout from these three
     * flags.
     */
    private boolean hasGZG = false;
    private boolean hasTHJ = false;
    private boolean hasVM = false;//标识有贩售机大商品

    private int totalAmount;
    private tmc m_tmc = null;// 串口
    /**
     * Handle returned by tmc.open. -1 means the port is not open, which makes the worker idle and
     * lets the close calls be skipped.
     */
    private int openTHJ = -1;
    private ThreadTHJ m_threadTHJ = null;
    /**
     * Loop condition of ThreadTHJ. The worker clears it itself when the order ends or faults, and
     * onStop/onDestroy clear it from the main thread. It is volatile so the worker sees that
     * write.
     */
    private volatile Boolean isTHJThread = false;
    /**
     * Hex text of the current item's start frame; m_zhiling_poll holds the poll frame. Both are
     * rebuilt for each item, and the worker parses them again on every send.
     */
    private String m_zhiling = "";
    private int m_HDBH = -1;
    private String m_zhiling_poll = "";
    private int payType = 2;
    public static Serialport_Factory sf;
    public static String billflag_start = "03";
    public static String billflag_poll = "01";
    /**
     * Time of the last start send or successful reply, read by isTimeOut. It is static, so every
     * instance of this screen shares it.
     */
    private static long lastTime = 0;

    /**
     * Runs on the main thread, so every view change requested by the worker thread or a timer
     * passes through here.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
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
                case BAOYUNYING_THJ:
                    showErrorDlg();
                    break;
                // A paper-state message carries a boolean under "PAPER_STATE". With paper, the
                // receipt is printed, ending in pickupFinish; without paper, packUp starts
                // dispensing.
                case Serialport_Factory.PAPER_STATE: {
                    Bundle data = msg.getData();
                    boolean hasPaper = data.getBoolean("PAPER_STATE");
                    Log.d(TAG, "PAPER_STATE:" + hasPaper);
                    if (hasPaper) {
                        print();
                    } else {
                        packUp();
                    }
                    break;
                }
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickup_new);

        RDApp.getInstance().addActivity(this);

        if (Constans.SWITCH_PRINTER == 1) {
            Printer.getInstance().init();
            Printer.getInstance().registerObserver(this);
        }

        // initData must run before initView, since initView shows infoList.size() as the total.
        // initView in turn creates timer, on which packUp later schedules its timeout task.
        initData();
        initView();
        // Dispensing starts one second after creation. It is posted through mHandler, so it runs
        // on the main thread after the layout and timer exist.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                packUp();
            }
        }, 1000);
    }



    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the ad rotation position so the next instance of this screen reads it back in
        // initView.
        PreferencesUtils.putInt(this, "bottomADIndex", adIndex);
        // A screen that is only covered goes on dispensing; onDestroy releases the port.
        if (isFinishing()) {
            if (checkTimeOutTask != null) {
                checkTimeOutTask.cancel();
            }
            if (openTHJ != -1) {
                m_tmc.close(openTHJ);
                openTHJ = -1;
            }
            isTHJThread = false;
        }
        // Runs on every stop, whether or not onCreate registered this observer.
        Printer.getInstance().removeObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cdTimer != null) {
            cdTimer.cancel();
            cdTimer = null;
        }
        // Cancelling the Timer discards both the ad rotation task and the timeout task scheduled
        // on it.
        if (timer != null) {
            timer.cancel();
        }
        // Drops pending finish, fault and tip messages so none reach the views of a destroyed
        // activity.
        mHandler.removeCallbacksAndMessages(null);
        // Closing the port and clearing the flag lets the worker loop leave on its next check.
        if (openTHJ != -1) {
            m_tmc.close(openTHJ);
            openTHJ = -1;
        }
        isTHJThread = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void initData() {
        orderNo = getIntent().getStringExtra("orderNo");
        Log.d(TAG, "orderNo:" + orderNo);
        // The cart singleton supplies the order items. pStatus gets one slot beyond the item count
        // for the fault position.
        infoList = ShoppingCart.getInstance().getGoodsInfoList();
        pStatus = new int[infoList.size() + 1];
        // New Java int arrays already start at zero, so every item begins as not dispensed.
        for (int i = 0; i < pStatus.length - 1; i++) {
            pStatus[i] = 0;
        }
        // For example, an item in cupboard 12 counts as hasVM whatever its motor type. Cupboard 3
        // with motor type 0 counts as hasGZG, and cupboard 3 with type 1 or 3 counts as hasTHJ.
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
        Log.d(TAG, "Constans.SWITCH_PRINTER:" + Constans.SWITCH_PRINTER);
        // With the printer switch on, payType 2 and payType 3 each choose their own label, and any
        // other value keeps the generic online-payment label. The default 2 applies when the
        // intent has no payType.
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
            Printer.getInstance().print(orderNo, createTime, payTypeStr, url);
        }


    }

    private void initView() {
        Button btnBack = (Button) findViewById(R.id.button_back);
        btnBack.setVisibility(View.GONE);
        tvTitle = (TextView) findViewById(R.id.textView_title);
        tvTitle.setText("商品出货");

        if (!TextUtils.isEmpty(Constans.TEL)) {
            TextView tvTel = (TextView) findViewById(R.id.tv_tel);
            tvTel.setText("合作热线：" + Constans.TEL);
        }

        RelativeLayout layoutPicking = (RelativeLayout) findViewById(R.id.layout_picking);
        TextView tvTotal = (TextView) layoutPicking.findViewById(R.id.tv_total);
        // Progress reads "n件". The total is set here, and the current count starts at 1, advanced
        // later by updateTips.
        tvTotal.setText(infoList.size() + "件");
        tvCurrent = (TextView) layoutPicking.findViewById(R.id.tv_current);
        tvCurrent.setText("1件");
        bottomAds = new ArrayList<Advertisement>();
        ADDaoManager manager = ADDaoManager.getInstance();
        ArrayList<Advertisement> list = (ArrayList<Advertisement>) manager.getAllAd();
        if (list != null) {
            for (Advertisement ad : list) {
                // Only ads whose seat is 2 enter the bottom rotation.
                if (ad.getAdSeat().byteValue() == 2) {
                    bottomAds.add(ad);
                }
            }
        }

        ivLeft = (ImageView) findViewById(R.id.iv_ad_left);
        ivRight = (ImageView) findViewById(R.id.iv_ad_right);
        // The first pair is shown at once. With a single ad, the right image is left unchanged.
        if (bottomAds.size() > 0) {
            ImageLoader.getInstance().displayImage(bottomAds.get(0).getAdPath(), ivLeft, Utils.displayAdOptions);
            if (bottomAds.size() > 1) {
                ImageLoader.getInstance().displayImage(bottomAds.get(1).getAdPath(), ivRight, Utils.displayAdOptions);
            }
        }
        // The task only posts MSG_CHANGE_AD, because a TimerTask runs on the timer's thread and
        // views must change on the main thread. The first swap comes after 20 s, then one every 20
        // s.
        timer = new Timer();
        adTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(MSG_CHANGE_AD);
            }
        };
        timer.schedule(adTask, 20000, 20000);
        // The stored index is read after the first pair has been shown, so it only affects later
        // swaps.
        adIndex = PreferencesUtils.getInt(this, "bottomADIndex", 0);
    }

    /**
     * Shows ads in pairs starting at adIndex, then advances by two and wraps to 0. With 5 ads,
     * index 2 shows ads 2 and 3 and moves to 4; index 4 shows ad 4 on the left only, and 6 wraps
     * to 0. A saved index at or past the list size is reset to 0 without changing the images. With
     * no ads, nothing happens.
     */
    private void changeAD() {
        if (bottomAds.size() == 0) {

        } else if (adIndex < bottomAds.size()) {
            ImageLoader.getInstance().displayImage(bottomAds.get(adIndex).getAdPath(), ivLeft, Utils.displayAdOptions);
            if (adIndex + 1 < bottomAds.size()) {
                ImageLoader.getInstance().displayImage(bottomAds.get(adIndex + 1).getAdPath(), ivRight, Utils.displayAdOptions);
            }
            adIndex = adIndex + 2;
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
     * Fault screen: stops the timeout checks and swaps the progress layout for the failure layout.
     * It then starts a 60-second title countdown that ends in toADPage. The countdown is created
     * only when none exists, so repeated fault messages don't restart it.
     */
    private void showErrorDlg() {
        if (checkTimeOutTask != null) {
            checkTimeOutTask.cancel();
        }
        RelativeLayout layoutPicking = (RelativeLayout) findViewById(R.id.layout_picking);
        layoutPicking.setVisibility(View.GONE);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_fail);
        layout.setVisibility(View.VISIBLE);
        TextView tvOrder = (TextView) layout.findViewById(R.id.tv_tips);
        // Shows the order number and the failing position over the item count; motorindex 1 of
        // three items gives "# 2/3". pStatus.length - 1 is used because infoList may already hold
        // the appended error entry.
        String str = "订单编号：" + orderNo + " # " + String.valueOf(motorindex + 1) + "/" + (pStatus.length - 1);
        tvOrder.setText(str);
        if (cdTimer == null) {
            cdTimer = new CountDownTimer(60000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    tvTitle.setText("页面关闭(" + millisUntilFinished / 1000 + ")");
                }

                @Override
                public void onFinish() {
                    tvTitle.setText("页面关闭(" + 0 + ")");
                    toADPage();
                }
            };
            cdTimer.start();
        }
    }

    /**
     * Success screen: picks a layout from the item flags, then runs a 45-second countdown to
     * toADPage, and the "购买完成" button goes there at once. Branch order matters: any hasVM item
     * selects the first branch even when the other flags are set.
     */
    private void pickupFinish() {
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
            public void onClick(View view) {
                toADPage();
            }
        });
        // The hasVM text changes when dispensed items are also present. In each message, only the
        // first occurrence of the highlighted phrase, found by indexOf, is coloured red.
        if (hasVM) {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_ok_down);
            layout.setVisibility(View.VISIBLE);
            String str = "所购商品为配送模式\n请联系客服提货配送";
            if (hasTHJ || hasGZG) {
                str = "商品已出货完成，请取走物品\n另所购部分商品为配送模式，请联系客服提货配送";
            }
            int fStart = str.indexOf("联系客服");
            int fEnd = fStart + "联系客服".length();
            SpannableStringBuilder style = new SpannableStringBuilder(str);
            style.setSpan(new ForegroundColorSpan(Color.RED), fStart,
                    fEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            TextView tvContent = (TextView) findViewById(R.id.tv_content);
            tvContent.setText(style);
        } else if (hasGZG && hasTHJ) {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_ok_double);
            layout.setVisibility(View.VISIBLE);
            String str = "商品已掉落成功，请从下方取走物品";
            int fStart = str.indexOf("下方");
            int fEnd = fStart + "下方".length();
            SpannableStringBuilder style = new SpannableStringBuilder(str);
            style.setSpan(new ForegroundColorSpan(Color.RED), fStart,
                    fEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            TextView tvContent1 = (TextView) findViewById(R.id.tv_content_1);
            tvContent1.setText(style);

            // Builds "cupboard-slider" labels for motor type 0 items, at most three, and appends
            // "..." once the third is reached. For example, items (1,4) and (2,7) give "1-4,2-7".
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
            String str2 = sb.toString() + "货柜已打开，请从两侧取走物品";
            // str2 begins with the labels, so indexOf finds them at 0. Both the labels and "两侧"
            // are coloured red.
            int numStart = str2.indexOf(sb.toString());
            int numEnd = numStart + sb.toString().length();
            int fStart2 = str2.indexOf("两侧");
            int fEnd2 = fStart2 + "两侧".length();
            SpannableStringBuilder style2 = new SpannableStringBuilder(str2);
            style2.setSpan(new ForegroundColorSpan(Color.RED), numStart,
                    numEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            style2.setSpan(new ForegroundColorSpan(Color.RED), fStart2,
                    fEnd2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            TextView tvContent2 = (TextView) findViewById(R.id.tv_content_2);
            tvContent2.setText(style2);
        } else if (hasTHJ && !hasGZG) {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_ok_down);
            layout.setVisibility(View.VISIBLE);
            String str = "商品已掉落成功，请从下方取走物品";
            int fStart = str.indexOf("下方");
            int fEnd = fStart + "下方".length();
            SpannableStringBuilder style = new SpannableStringBuilder(str);
            style.setSpan(new ForegroundColorSpan(Color.RED), fStart,
                    fEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            TextView tvContent = (TextView) findViewById(R.id.tv_content);
            tvContent.setText(style);
        } else if (!hasTHJ && hasGZG) {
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
            style.setSpan(new ForegroundColorSpan(Color.RED), numStart,
                    numEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            style.setSpan(new ForegroundColorSpan(Color.RED), fStart,
                    fEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            TextView tvContent = (TextView) layout.findViewById(R.id.tv_content);
            tvContent.setText(style);
        }
        // Any running countdown, including the 60-second fault one, is cancelled, so only this
        // 45-second countdown drives toADPage.
        if (cdTimer != null) {
            cdTimer.cancel();
        }
        cdTimer = new CountDownTimer(45000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvTitle.setText("页面关闭(" + millisUntilFinished / 1000 + ")");
            }

            @Override
            public void onFinish() {
                tvTitle.setText("页面关闭(" + 0 + ")");
                toADPage();
            }
        };
        cdTimer.start();
    }

    /**
     * Prints a receipt through sf: a title, the order number and machine number, item blocks built
     * from infoList.get(0), blank lines and a paper cut. It then shows the success screen. It runs
     * on the main thread from the paper-state message.
     */
    private void print() {
        sf.PrintText("\r\n消费凭证", 2, 1, 30);
        sf.PrintText("单号：" + orderNo, 1, 1, 20);
        sf.PrintText("设备编号：" + Constans.MID, 1, 1, 20);
        sf.PrintText("================================", 1, 1, 20);
        GoodsInfo gInfo = infoList.get(0);
        sf.PrintText("商品：" + gInfo.getgName(), 1, 1, 20);
        sf.PrintText("单价：" + Utils.changeF2Y(gInfo.getgPrice()) + "元", 1, 1, 20);
        sf.PrintText("货道：" + gInfo.getCupboardNo() + "号柜" + gInfo.getSliderNo() + "货道", 1, 1, 20);
        sf.PrintText("================================", 1, 1, 20);

        sf.PrintText("商品：" + gInfo.getgName(), 1, 1, 20);
        sf.PrintText("单价：" + Utils.changeF2Y(gInfo.getgPrice()) + "元", 1, 1, 20);
        sf.PrintText("货道：" + gInfo.getCupboardNo() + "号柜" + gInfo.getSliderNo() + "货道", 1, 1, 20);
        sf.PrintText("================================", 1, 1, 20);

        sf.PrintText("商品：" + gInfo.getgName(), 1, 1, 20);
        sf.PrintText("单价：" + Utils.changeF2Y(gInfo.getgPrice()) + "元", 1, 1, 20);
        sf.PrintText("货道：" + gInfo.getCupboardNo() + "号柜" + gInfo.getSliderNo() + "货道", 1, 1, 20);
        sf.PrintText("================================", 1, 1, 20);

        sf.PrintText("商品：" + gInfo.getgName(), 1, 1, 20);
        sf.PrintText("单价：" + Utils.changeF2Y(gInfo.getgPrice()) + "元", 1, 1, 20);
        sf.PrintText("货道：" + gInfo.getCupboardNo() + "号柜" + gInfo.getSliderNo() + "货道", 1, 1, 20);
        sf.PrintText("================================", 1, 1, 20);

        sf.PrintText("商品：" + gInfo.getgName(), 1, 1, 20);
        sf.PrintText("单价：" + Utils.changeF2Y(gInfo.getgPrice()) + "元", 1, 1, 20);
        sf.PrintText("货道：" + gInfo.getCupboardNo() + "号柜" + gInfo.getSliderNo() + "货道", 1, 1, 20);
        sf.PrintText("================================", 1, 1, 20);
        sf.PrintText("\n\n\n", 1, 1, 20);
        sf.PaperCut();
        pickupFinish();
    }

    /**
     * 跳转到广告页
     */
    private void toADPage() {
        // 有未出货的商品时上报出货日志
        boolean flag = false;
        // statusList follows infoList position by position. After a fault, the appended error
        // entry reads pStatus's last slot, so it carries the failing item's 1-based position
        // rather than 0.
        ArrayList<Integer> statusList = new ArrayList<>();
        for (int i = 0; i < infoList.size(); i++) {
            GoodsInfo gInfo = infoList.get(i);
            int motorNo = gInfo.getMotorNo();
            int outStatus = pStatus[i];
            statusList.add(outStatus);
            if (outStatus == 0) {
                flag = true;
            }
        }
        if (flag) {
            // The log goes out only when at least one entry is 0. The callback only reads and logs
            // the reply, and the screen change below does not depend on it.
            NetApi.outGoodsLog(orderNo, infoList, statusList, new okhttp3.Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.code() == 200) {
                        String jsonStr = response.body().string();
                        Log.d("", "jsonStr:" + jsonStr);
                        try {
                            JSONObject jsonObject = new JSONObject(jsonStr);
                            String status = jsonObject.getString("status");
                            boolean ok = "200".equals(status);
                        } catch (JSONException e) {
                        }
                    }
                }
            });
        }
        if (cdTimer != null) {
            cdTimer.cancel();
            cdTimer = null;
        }
        // REORDER_TO_FRONT brings an existing MainActivity in the task forward instead of stacking
        // a new one. finish then ends this screen, so onStop sees isFinishing and releases the
        // port.
        Intent intent = new Intent(PickupIIActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    public void packUp() {
        // An empty cart skips the port entirely and leaves through toADPage.
        if (infoList.size() == 0) {
            toADPage();
            return;
        }
        motorindex = 0;
        GoodsInfo info = infoList.get(motorindex);
        // A first item in a cupboard above 9 is never sent to the port. The order is marked
        // finished after one second, and the cart is cleared.
        if (info.getCupboardNo() > 9) {
            //出贩售机商品
            mHandler.sendEmptyMessageDelayed(MSG_FINISH, 1000);
            ShoppingCart.getInstance().clear();
            isTHJThread = false;
        } else {
            // Both frames must exist before FetchGoods starts the worker, which parses m_zhiling
            // on its first pass.
            sum_command_start(info);
            sum_command_poll(info);
            FetchGoods();
            checkTimeOutTask = new TimerTask() {
                @Override
                public void run() {
                    if (isTimeOut()) {
                        mHandler.sendEmptyMessage(BAOYUNYING_THJ);
                    }
                }
            };
            // The timeout check starts after 30 s and repeats every 10 s; isTimeOut decides when
            // it fires.
            timer.schedule(checkTimeOutTask, 30000, 10000);
        }
    }

    /**
     * 组装出货命令
     */
    private void sum_command_start(GoodsInfo info) {
        // Builds an 18-byte frame: cupboard, command 0x05, motor number and motor type in bytes
        // 0–3, the rest zero. It stores the frame's hex text followed by the Make_CRC result. The
        // worker parses 40 hex characters from m_zhiling, so together these must supply 20 bytes.
        byte[] temp_read = new byte[18];
        // A cast to byte keeps only the low 8 bits of each number.
        temp_read[0] = (byte) info.getCupboardNo();
        temp_read[1] = (byte) 0x05;// 出货
        temp_read[2] = (byte) info.getMotorNo();
        temp_read[3] = (byte) info.getMotorType();
        temp_read[4] = (byte) 0x00;
        // Byte 4 becomes 1 only for motor type 3 on machine type 3. The same pairing decides, in
        // the worker, whether reply byte 11 can void a success.
        if ((info.getMotorType() == 3) && (Constans.MachineType == 3)) {
            temp_read[4] = (byte) 0x01;
        }
        temp_read[5] = (byte) 0x00;
        temp_read[6] = (byte) 0x00;
        temp_read[7] = (byte) 0x00;
        temp_read[8] = (byte) 0x00;
        temp_read[9] = (byte) 0x00;
        temp_read[10] = (byte) 0x00;
        temp_read[11] = (byte) 0x00;
        temp_read[12] = (byte) 0x00;
        temp_read[13] = (byte) 0x00;
        temp_read[14] = (byte) 0x00;
        temp_read[15] = (byte) 0x00;
        temp_read[16] = (byte) 0x00;
        temp_read[17] = (byte) 0x00;
        String command = Tool.Make_CRC(temp_read);
        m_zhiling = Tool.bytesToHexString(temp_read) + command;
        Log.d("sum_command_start", "m_zhiling=" + m_zhiling);
    }

    // 组装查询命令
    private void sum_command_poll(GoodsInfo info) {
        // The poll frame has the same layout with command 0x03, and only the cupboard and motor
        // number are set. It is stored in m_zhiling_poll with its check value.
        byte[] temp_read = new byte[18];
        temp_read[0] = (byte) info.getCupboardNo();
        temp_read[1] = (byte) 0x03;// 查询
        temp_read[2] = (byte) info.getMotorNo();
        temp_read[3] = (byte) 0x00;
        temp_read[4] = (byte) 0x00;
        temp_read[5] = (byte) 0x00;
        temp_read[6] = (byte) 0x00;
        temp_read[7] = (byte) 0x00;
        temp_read[8] = (byte) 0x00;
        temp_read[9] = (byte) 0x00;
        temp_read[10] = (byte) 0x00;
        temp_read[11] = (byte) 0x00;
        temp_read[12] = (byte) 0x00;
        temp_read[13] = (byte) 0x00;
        temp_read[14] = (byte) 0x00;
        temp_read[15] = (byte) 0x00;
        temp_read[16] = (byte) 0x00;
        temp_read[17] = (byte) 0x00;
        String command = Tool.Make_CRC(temp_read);
        m_zhiling_poll = Tool.bytesToHexString(temp_read) + command;
        Log.d("sum_command_poll", "m_zhiling_poll=" + m_zhiling_poll);
    }

    /**
     * Creates the tmc wrapper once and opens the port if it is closed. It then raises the loop
     * flag and starts ThreadTHJ, unless this activity already holds one.
     */
    private void FetchGoods() {
        if (m_tmc == null) {
            m_tmc = new tmc();
        }
        OpenTanhuangji();
        isTHJThread = true;
        if (m_threadTHJ == null) {
            m_threadTHJ = new ThreadTHJ();
            m_threadTHJ.start();
        }
    }

    private void OpenTanhuangji() {
        if (-1 == openTHJ) {
            // The port path and baud rate are fixed. A result of -1 leaves the worker waiting in
            // one-second steps.
            openTHJ = m_tmc.open("/dev/ttyS3", 9600);
        }
    }

    /**
     * Worker loop: for each item it sends the start frame once, then polls on every pass until a
     * finished reply arrives. On success it advances motorindex and rebuilds the frames; on a
     * fault or a parse error it stops. Results reach the views only through mHandler.
     */
    class ThreadTHJ extends Thread {

        public void run() {
            int StartFlag = 0;// 是否出货
            byte[] send_start = new byte[20];
            byte[] send_poll = new byte[20];
            while (isTHJThread) {
                if (!isTHJThread) {
                    return;
                }

                // While the port is not open, the loop waits a second and retries instead of
                // sending.
                if (-1 == openTHJ) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // StartFlag 0 means the current item's start frame has not gone out. It is reset
                // after each finished reply, so the next item's rebuilt frame is sent on the next
                // pass.
                if (StartFlag == 0)// 发送启动命令
                {
                    StartFlag = 1;
                    String status;
                    byte[] strByte;
                    Log.e(TAG, "===========ThreadTHJ=========m_zhiling=" + m_zhiling);
                    // Each pair of hex characters becomes one byte; "0A" gives 10. This needs at
                    // least 40 characters in m_zhiling.
                    send_start[0] = (byte) Integer.parseInt(m_zhiling.substring(0, 2), 16);
                    send_start[1] = (byte) Integer.parseInt(m_zhiling.substring(2, 4), 16);
                    send_start[2] = (byte) Integer.parseInt(m_zhiling.substring(4, 6), 16);
                    send_start[3] = (byte) Integer.parseInt(m_zhiling.substring(6, 8), 16);
                    send_start[4] = (byte) Integer.parseInt(m_zhiling.substring(8, 10), 16);
                    send_start[5] = (byte) Integer.parseInt(m_zhiling.substring(10, 12), 16);
                    send_start[6] = (byte) Integer.parseInt(m_zhiling.substring(12, 14), 16);
                    send_start[7] = (byte) Integer.parseInt(m_zhiling.substring(14, 16), 16);
                    send_start[8] = (byte) Integer.parseInt(m_zhiling.substring(16, 18), 16);
                    send_start[9] = (byte) Integer.parseInt(m_zhiling.substring(18, 20), 16);
                    send_start[10] = (byte) Integer.parseInt(m_zhiling.substring(20, 22), 16);
                    send_start[11] = (byte) Integer.parseInt(m_zhiling.substring(22, 24), 16);
                    send_start[12] = (byte) Integer.parseInt(m_zhiling.substring(24, 26), 16);
                    send_start[13] = (byte) Integer.parseInt(m_zhiling.substring(26, 28), 16);
                    send_start[14] = (byte) Integer.parseInt(m_zhiling.substring(28, 30), 16);
                    send_start[15] = (byte) Integer.parseInt(m_zhiling.substring(30, 32), 16);
                    send_start[16] = (byte) Integer.parseInt(m_zhiling.substring(32, 34), 16);
                    send_start[17] = (byte) Integer.parseInt(m_zhiling.substring(34, 36), 16);
                    send_start[18] = (byte) Integer.parseInt(m_zhiling.substring(36, 38), 16);
                    send_start[19] = (byte) Integer.parseInt(m_zhiling.substring(38, 40), 16);
                    m_tmc.send(openTHJ, send_start);
                    // The send resets the timeout clock, so isTimeOut measures from the latest
                    // start.
                    lastTime = System.currentTimeMillis();
                    Log.e(TAG, "-------ThreadTHJ-------send_start--------" + "send_start=" + m_zhiling);

                    // 解析
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The reply to the start frame is only logged; the outcome is decided by the
                    // poll replies below.
                    strByte = m_tmc.receiver(openTHJ, 1000);
                    if (strByte != null) {
                        status = Tool.bytesToHexString(strByte);
                        Log.e(TAG, "----------ThreadTHJ---------send_start------status=" + status);

                    }
                }

                // 发送查询状态命令
                Log.e(TAG, "===========ThreadTHJ=========m_zhiling_poll=" + m_zhiling_poll);
                // The poll frame is parsed again on every pass, which picks up the new item's
                // frame once the success branch has rebuilt it.
                send_poll[0] = (byte) Integer.parseInt(m_zhiling_poll.substring(0, 2), 16);
                send_poll[1] = (byte) Integer.parseInt(m_zhiling_poll.substring(2, 4), 16);
                send_poll[2] = (byte) Integer.parseInt(m_zhiling_poll.substring(4, 6), 16);
                send_poll[3] = (byte) Integer.parseInt(m_zhiling_poll.substring(6, 8), 16);
                send_poll[4] = (byte) Integer.parseInt(m_zhiling_poll.substring(8, 10), 16);
                send_poll[5] = (byte) Integer.parseInt(m_zhiling_poll.substring(10, 12), 16);
                send_poll[6] = (byte) Integer.parseInt(m_zhiling_poll.substring(12, 14), 16);
                send_poll[7] = (byte) Integer.parseInt(m_zhiling_poll.substring(14, 16), 16);
                send_poll[8] = (byte) Integer.parseInt(m_zhiling_poll.substring(16, 18), 16);
                send_poll[9] = (byte) Integer.parseInt(m_zhiling_poll.substring(18, 20), 16);
                send_poll[10] = (byte) Integer.parseInt(m_zhiling_poll.substring(20, 22), 16);
                send_poll[11] = (byte) Integer.parseInt(m_zhiling_poll.substring(22, 24), 16);
                send_poll[12] = (byte) Integer.parseInt(m_zhiling_poll.substring(24, 26), 16);
                send_poll[13] = (byte) Integer.parseInt(m_zhiling_poll.substring(26, 28), 16);
                send_poll[14] = (byte) Integer.parseInt(m_zhiling_poll.substring(28, 30), 16);
                send_poll[15] = (byte) Integer.parseInt(m_zhiling_poll.substring(30, 32), 16);
                send_poll[16] = (byte) Integer.parseInt(m_zhiling_poll.substring(32, 34), 16);
                send_poll[17] = (byte) Integer.parseInt(m_zhiling_poll.substring(34, 36), 16);
                send_poll[18] = (byte) Integer.parseInt(m_zhiling_poll.substring(36, 38), 16);
                send_poll[19] = (byte) Integer.parseInt(m_zhiling_poll.substring(38, 40), 16);

                try {
                    Thread.sleep(100);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                m_tmc.send(openTHJ, send_poll);
                Log.e(TAG, "----------ThreadTHJ---------send_poll------" + "send_poll=" + m_zhiling_poll);
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                byte[] strByte;
                String status;
                strByte = m_tmc.receiver(openTHJ, 1000);
                if (strByte != null) {
                    status = Tool.bytesToHexString(strByte);
                    Log.e(TAG, "----------ThreadTHJ---------send_poll------status=" + status);
                    try {
                        // Only 40-character replies (20 bytes) are inspected. Any other reply, or
                        // none, just leads to another poll.
                        if ((status.length() == 40)) {
                            // 出货成功返回
                            if ((status.substring(2, 4).equals("03")) && (status.substring(4, 6).equals("02") && (status.substring(8, 10).equals("00")))) {
                                lastTime = System.currentTimeMillis();
                                pStatus[motorindex] = 1;
                                // For motor type 3 on machine type 3, a reply byte 11 of 00 sets
                                // this item back to 0 in pStatus, yet dispensing still moves on to
                                // the next item.
                                if ((Constans.MachineType == 3) && (infoList.get(motorindex).getMotorType() == 3)) {
                                    if (status.substring(22, 24).equals("00")) {
                                        pStatus[motorindex] = 0;
                                    }
                                }
                                StartFlag = 0;// 取消忙标记
                                motorindex++;
                                // If items remain, a cupboard above 9 ends the order there, as in
                                // packUp. Otherwise new frames are built and the label advances:
                                // after the first item, motorindex is 1 and the label shows 2.
                                if (motorindex < infoList.size()) {
                                    GoodsInfo info = infoList.get(motorindex);
                                    if (info.getCupboardNo() > 9) {
                                        //出贩售机商品
                                        mHandler.sendEmptyMessageDelayed(MSG_FINISH, 1000);
                                        ShoppingCart.getInstance().clear();
                                        isTHJThread = false;
                                    } else {
                                        sum_command_start(info);
                                        sum_command_poll(info);
                                        Message msg = Message.obtain();
                                        msg.what = MSG_UPDATE_TIPS;
                                        msg.obj = String.valueOf(motorindex + 1);
                                        mHandler.sendMessage(msg);
                                    }
                                } else {
                                    // After the last item: MSG_FINISH follows after one second,
                                    // the cart is cleared and the loop stops.
                                    mHandler.sendEmptyMessageDelayed(MSG_FINISH, 1000);
                                    ShoppingCart.getInstance().clear();
                                    isTHJThread = false;
                                }
                            }
                            // 故障返回
                            if ((status.substring(2, 4).equals("03")) && (status.substring(4, 6).equals("02") && (!status.substring(8, 10).equals("00")))) {
                                pStatus[motorindex] = 0;
                                // Low hex digit of reply byte 4 plus 990; for a reply byte of "03"
                                // the error code is 993, for "0C" 1002.
                                Integer glInt = Integer.valueOf(status.substring(9, 10), 16) + 990;
                                // An extra GoodsInfo with cupboard 999 and the computed code as
                                // its motor number is appended to infoList, so toADPage reports it
                                // along with the items.
                                GoodsInfo errInfo = new GoodsInfo(999L, "故障信息");
                                errInfo.setCupboardNo(999);
                                errInfo.setMotorNo(glInt);
                                infoList.add(errInfo);
                                // Stores the 1-based failing position in the extra slot. The fault
                                // screen follows three seconds later, and the loop ends.
                                pStatus[pStatus.length - 1] = motorindex + 1;
                                mHandler.sendEmptyMessageDelayed(BAOYUNYING_THJ, 3000);
                                isTHJThread = false;
                                StartFlag = 0;// 取消忙标记
                            }
                        }
                    } catch (Exception e3) {
                        // Any exception while reading the reply counts as a fault on the current
                        // item, but no error entry is appended.
                        pStatus[motorindex] = 0;
                        mHandler.sendEmptyMessageDelayed(BAOYUNYING_THJ, 3000);
                        isTHJThread = false;
                        StartFlag = 0;// 取消忙标记
                    }
                }
            }
        }
    }

    /**
     * Printer callbacks arrive here and nothing is done with them.
     */
    @Override
    public void onReceived(String ret) {

    }

    /**
     * Returns true when more than 30 s have passed since lastTime, and resets lastTime so the next
     * true needs another 30 s. With the check every 10 s from 30 s on, a lastTime set when the
     * task was scheduled is still false at 30 s, since exactly 30 000 is not more. It becomes true
     * at 40 s, which posts BAOYUNYING_THJ.
     */
    public static boolean isTimeOut() {
        boolean flag = false;
        if (System.currentTimeMillis() - lastTime > 30000) {
            lastTime = System.currentTimeMillis();
            flag = true;
        }
        return flag;
    }
}
