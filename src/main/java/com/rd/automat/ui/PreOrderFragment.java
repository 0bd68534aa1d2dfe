/*
 * Checkout screen for a cart: it lists the ShoppingCart goods, offers a payment-method list, and
 * runs a 120-second countdown that clears the cart and returns home. Each resume rebuilds the
 * method list and refreshes stock, either from the network (updating the Goods and GoodsDetail
 * tables and rebuilding the cart) or, offline, from the local table. The pay button either hands
 * off to the activity's online page or asks for a network. The class also holds a QR pre-order
 * flow: submit a PreOrder, show a dialog, draw the returned pay code, then poll the order state
 * until paid, failed or stopped. Network callbacks run off the UI thread, so they only post
 * messages to MyHandler, and all view work happens in handleMessage or posted runnables.
 */
package com.rd.automat.ui;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.rd.automat.R;
import com.rd.automat.db.GoodsDaoManager;
import com.rd.automat.db.GoodsDetailDaoManager;
import com.rd.automat.global.Constans;
import com.rd.automat.global.ShoppingCart;
import com.rd.automat.model.GoodsListViewAdapter;
import com.rd.automat.model.PreOrder;
import com.rd.automat.model.PreOrderInfo;
import com.rd.automat.net.NetApi;
import com.rd.automat.utils.QRUtils;
import com.rd.automat.utils.ToastMaster;
import com.rd.automat.utils.Utils;
import com.rd.automat.widget.QRcodeDialog;
import com.rd.automat.widget.SingleChoiceView;
import com.rd.db.entity.Goods;
import com.rd.db.entity.GoodsDetail;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class PreOrderFragment extends Fragment {

    /**
     * Message codes sent to MyHandler from the OkHttp callbacks and from the handler's own delayed
     * resends; MSG_CHANGE_AD has no case in handleMessage and is ignored.
     */
    private static final int MSG_SHOW_QRCODE = 10;
    private static final int MSG_QUERY_STATE = 20;
    private static final int MSG_SHOW_TOAST = 30;

    private static final int MSG_DLG_DISMISS = 40;
    private static final int MSG_PAY_OK = 101;
    private static final int MSG_PAY_FAIL = 102;

    private static final int MSG_CHANGE_AD = 11;
    private static final int MSG_TIME_OUT = 999;
    public static final String TAG = "OrderPayFragment";

    private MainActivity mActivity;

    private TextView tvTitle;
    private Button btnBuy;//支付按钮
    private LinearLayout layoutDiscount;//折扣布局

    private ListView lvGoods;//商品列表
    private ListView lvPayment;//支付方式列表
    private List<String> data;//支付方式数据
    private ArrayList<Goods> goodsArrayList;
    private GoodsListViewAdapter goodsAdapter;
    private ListAdapter paymentAdapter;//支付方式适配器

    private Animation mAnimation;//按钮闪烁动画

    private QRcodeDialog dialog;
    private CountDownTimer cdTimer;//页面倒计时

    private PreOrder order;//支付中,或者支付完成订单
    private ShoppingCart shoppingCart;

    private ProgressDialog pgDialog;

    /**
     * Stop flag for payment polling; queryOrderState does nothing while it is true. It is set by
     * toHomePage, toPickUpPage and onStop, and reset on resume.
     */
    private boolean isTimeOut = false;
    /**
     * Pay code and order number written by the pre-order callback on a network thread, then read
     * on the handler thread by showQrcode, queryOrderState and toPickUpPage.
     */
    private String qrcodeStr;
    private ImageView ivQrcode;
    private String orderNo;
    private int paymentType = -1;//1：纸币支付  2：微信支付 3：支付宝支付

    private MyHandler mHandler;
    private GoodsDaoManager goodsManager;
    private GoodsDetailDaoManager goodsDetailDaoManager;
    /**
     * Reused buffer that updateGoods refills and hands to the cart as its new goods list.
     */
    private ArrayList<Goods> tempList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
        shoppingCart = ShoppingCart.getInstance();
        // Handler is built here, before any network call, so every callback has a target; it binds
        // to the thread running onCreate.
        mHandler = new MyHandler(this);
        goodsManager = new GoodsDaoManager();
        goodsDetailDaoManager = new GoodsDetailDaoManager();

        tempList = new ArrayList<>();
        goodsArrayList = new ArrayList<>();
    }

    @Override
    public void onResume() {
        super.onResume();
        //按钮重置
        isTimeOut = false;
        // btnBuy exists here because onCreateView runs before onResume. Re-enabling undoes the
        // disable done by the pay button before leaving the page.
        btnBuy.setEnabled(true);

        //订单回收
        cdTimer = new CountDownTimer(120 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvTitle.setText("支付商品(" + millisUntilFinished / 1000 + ")");
            }

            @Override
            public void onFinish() {
                // Guards against a finish that fires after the fragment has left the resumed
                // state, so it cannot navigate away from another page.
                if (!isResumed())
                    return;

                tvTitle.setText("支付商品(0)");
                toHomePage();
            }
        }.start();

        data = new ArrayList<>();

        // Cash appears first only when SWITCH_CASH is non-zero, so the list holds two or three
        // entries.
        if (Constans.SWITCH_CASH != 0) {
            data.add("纸币支付");//支付方式
        }
        data.add("微信支付");//支付方式
        data.add("支付宝支付");//支付方式

        paymentType = 2;

        paymentAdapter = new ArrayAdapter<String>(mActivity, R.layout.item_radiobutton_payment, data) {
            public View getView(int position, View convertView, ViewGroup parent) {
                SingleChoiceView view = null;
                if (convertView == null) {
                    //新建列表项
                    view = new SingleChoiceView(mActivity);
                } else {
                    view = (SingleChoiceView) convertView;
                }

                // Shifts the position so the logo number matches the paymentType codes: with cash,
                // rows 0,1,2 give 1,2,3; without cash, rows 0,1 give 2,3.
                if (Constans.SWITCH_CASH != 0) {
                    view.setLogo(position + 1);
                } else {
                    view.setLogo(position + 2);
                }
                view.setText(getItem(position));
                view.setChecked(false);

                return view;
            }
        };
        lvPayment.setAdapter(paymentAdapter);
        lvPayment.setItemChecked(Constans.SWITCH_CASH != 0 ? 1 : 0, true);

        //弹窗等待
        if (Utils.checkNetWork(mActivity)) {
            pgDialog = ProgressDialog.show(mActivity, null, "正在加载商品列表，请稍候...", true, true);
            pgDialog.setCanceledOnTouchOutside(true);
            Window dialogWindow = pgDialog.getWindow();
            dialogWindow.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // Moves the dialog 400 px up from the centre of the window.
            lp.y = -400;//设置Y轴偏移量
            dialogWindow.setAttributes(lp);

            getDataFromNet();
        } else {
            getDataFromDB();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //订单取消计时
        if (cdTimer != null) {
            cdTimer.cancel();
            cdTimer = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the page also stops further payment polling, even though delayed
        // MSG_QUERY_STATE messages may still arrive.
        isTimeOut = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cdTimer != null) {
            cdTimer.cancel();
            cdTimer = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_order, container, false);

        tvTitle = (TextView) view.findViewById(R.id.textView_title);
        tvTitle.setText("支付商品(120)");

        //返回，点击返回
        Button btnBack = (Button) view.findViewById(R.id.button_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabling the button blocks a second tap from calling toHomePage again while the
                // fragment switch is pending.
                v.setEnabled(false);
                toHomePage();
            }
        });
        btnBack.setEnabled(true);

        //**************************************************************** 按钮 界面
        if (!TextUtils.isEmpty(Constans.TEL)) {
            TextView tvTel = (TextView) view.findViewById(R.id.tv_tel);
            tvTel.setText("合作热线：" + Constans.TEL);
        }

        //订单内容
        lvGoods = (ListView) view.findViewById(R.id.lv_goods);
        // The adapter shows the cart's own goods list, so cart changes appear after
        // notifyDataSetChanged.
        goodsAdapter = new GoodsListViewAdapter(getActivity(), shoppingCart.getGoodsArrayList());
        goodsAdapter.setNumberChangeListener(new GoodsListViewAdapter.NumberChangeListener() {
            @Override
            public void onNumberChange() {
                btnBuy.setText("确定支付:" + Utils.changeF2Y(shoppingCart.getAmount()) + "元");
            }

            @Override
            public void onGoodsDelete(Goods deleteGoods) {
                ShoppingCart.getInstance().removeGoods(deleteGoods);
                btnBuy.setText("确定支付:" + Utils.changeF2Y(shoppingCart.getAmount()) + "元");
                goodsAdapter.notifyDataSetChanged();

                //退出到主界面
                if (shoppingCart.getGoodsArrayList().size() == 0) {
                    toHomePage();
                }
            }
        });
        lvGoods.setAdapter(goodsAdapter);

        GifImageView gifImageView = (GifImageView) view.findViewById(R.id.image_view);
        // The scroll hint shows only when the cart holds more than three goods.
        if (shoppingCart.getGoodsArrayList().size() > 3) {//显示动画，显示商品太多了，可以上下拉动
            gifImageView.setVisibility(View.VISIBLE);
        } else {//隐藏动画
            gifImageView.setVisibility(View.GONE);
        }

        lvPayment = (ListView) view.findViewById(R.id.lv_payment);
        lvPayment.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        //监听单项被点击了
        lvPayment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SingleChoiceView sv = (SingleChoiceView) view;

                // Maps the clicked row's text back to a paymentType code; the strings must match
                // those added in onResume exactly, or the type keeps its old value.
                if (sv.getText().equals("纸币支付")) {
                    paymentType = 1;
                } else if (sv.getText().equals("微信支付")) {
                    paymentType = 2;
                } else if (sv.getText().equals("支付宝支付")) {
                    paymentType = 3;
                }
            }
        });
        lvPayment.setSelection(1);

        layoutDiscount = (LinearLayout) view.findViewById(R.id.layout_discount);
        layoutDiscount.setVisibility(View.INVISIBLE);

        mAnimation = new AlphaAnimation(1f, 0f);
        mAnimation.setDuration(500);            //设置动画持续时间
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.REVERSE);

        //按钮
        btnBuy = (Button) view.findViewById(R.id.btn_confirm);
        btnBuy.startAnimation(mAnimation);
        btnBuy.setText("确定支付:" + Utils.changeF2Y(shoppingCart.getAmount()) + "元");
        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //支付方式还是要判断一下，不然减少用户的操作
                if (paymentType == 1) {
                    if (cdTimer != null) {
                        cdTimer.cancel();
                        cdTimer = null;
                    }
                    btnBuy.setEnabled(false);
                    mActivity.toOnlinePage(2);

                } else if (paymentType == 2 || paymentType == 3) {

                    // 优先保证商户能够完成现金支付的功能(如果此处网络不能访问，则系统弹出此提示:未检测到可用网络，请联系客服检修设备)
                    if (Utils.checkNetWork(mActivity)) {

                        //进入在线支付页面
                        if (cdTimer != null) {
                            cdTimer.cancel();
                            cdTimer = null;
                        }
                        btnBuy.setEnabled(false);
                        mActivity.toOnlinePage(paymentType);

                    } else {
                        if (Constans.SWITCH_CASH == 0) {
                            ToastMaster.popToast(mActivity, "未检测到可用网络，请联系客服检修设备", Toast.LENGTH_LONG);
                        } else {
                            ToastMaster.popToast(mActivity, "未检测到可用网络，请选择纸币支付方式购买", Toast.LENGTH_LONG);
                        }
                    }
                } else {
                    ToastMaster.popToast(mActivity, "请选择支付方式", Toast.LENGTH_LONG);
                }
            }
        });

        return view;
    }

    private void toHomePage() {
        // Raising the flag first stops pending payment polls from acting after the page is left.
        // The cart is cleared, so leaving from here abandons the order.
        isTimeOut = true;
        //关闭二维码
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        ShoppingCart.getInstance().clear();
        // The page countdown is cancelled here; the dialog's own timer from showDialog is a local
        // and is not reached by this method.
        if (cdTimer != null) {
            cdTimer.cancel();
            cdTimer = null;
        }
        if (mActivity != null) {
            mActivity.changFragment(MainActivity.FRAGMENT_HOME);
        }
    }

    /**
     * 餐品数量改变了，通知界面
     */
    public void updateUI() {
        btnBuy.setText("确定支付:" + Utils.changeF2Y(shoppingCart.getAmount()) + "元");
        goodsAdapter.notifyDataSetChanged();
    }

    /**
     * 组装订单信息，提交预下单并展示支付对话框
     */
    private void creataOrder() {
        // Builds the PreOrder from the cart. A doctor id of -1 means no discount, so the
        // discounted amount equals the total; for example, a total of 1000 with no doctor is sent
        // as 1000/1000. Otherwise the doctor id and the cart's discounted amount are sent.
        order = new PreOrder();
        order.setMid(Constans.MID);

        int totalAmount = shoppingCart.getTotalAmount();
        order.setTotalAmount(totalAmount);

        int discountedAmount = shoppingCart.getDisAmount();
        int doctorId = ShoppingCart.getInstance().getDoctorId();

        if (doctorId == -1) {        //没有折扣,医生的Id 是  -1
            order.setDiscountedAmount(totalAmount);
        } else {    //有折扣
            order.setDoctorId(doctorId);
            order.setDiscountedAmount(discountedAmount);
        }
        order.setPayType(paymentType);
        order.setDetailListStr(shoppingCart.getDetailListStr());

        // The dialog is shown at once, without waiting for the response; the QR image is filled in
        // later by showQrcode when MSG_SHOW_QRCODE arrives.
        createPreOrder(order);
        showDialog();
    }

    private void createPreOrder(PreOrder order) {
        // Runs on an OkHttp thread, so every outcome is reported through mHandler. Only HTTP 200
        // with body status "200" stores payCode and orderNo and triggers the QR; a non-200 code,
        // another status or malformed JSON all send the same failure toast.
        NetApi.createPreOrder(order, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = Message.obtain();
                msg.what = MSG_SHOW_TOAST;
                msg.obj = "网络异常，请求无响应";

                mHandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    String jsonStr = response.body().string();
                    Log.d("", "jsonStr:" + jsonStr);
                    try {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        String status = jsonObject.getString("status");
                        if ("200".equals(status)) {

                            JSONObject dataJsonObj = jsonObject.getJSONObject("data");
                            qrcodeStr = dataJsonObj.getString("payCode");
                            orderNo = dataJsonObj.getString("orderNo");

                            mHandler.sendEmptyMessage(MSG_SHOW_QRCODE);
                        } else {//下单失败
                            Message msg = Message.obtain();
                            msg.what = MSG_SHOW_TOAST;
                            msg.obj = "获取支付二维码失败，请返回重新选择支付方式支付";

                            mHandler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        Message msg = Message.obtain();
                        msg.what = MSG_SHOW_TOAST;
                        msg.obj = "获取支付二维码失败，请返回重新选择支付方式支付";

                        mHandler.sendMessage(msg);
                    }
                } else {
                    Message msg = Message.obtain();
                    msg.what = MSG_SHOW_TOAST;
                    msg.obj = "获取支付二维码失败，请返回重新选择支付方式支付";
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    private void showToast(String str) {
        ToastMaster.popToast(mActivity, str, Toast.LENGTH_LONG);
    }

    //展示支付对话款
    private void showDialog() {
        QRcodeDialog.Builder builder = new QRcodeDialog.Builder(mActivity);
        // The dialog shows the amount from getAmount, formatted with Utils.changeF2Y, the same
        // value shown on the pay button.
        dialog = builder.setText("¥" + Utils.changeF2Y(shoppingCart.getAmount())).create();
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.y = -400;//设置Y轴偏移量
        dialogWindow.setAttributes(lp);
        // Outside touches cannot dismiss the dialog; it closes only through the close button, its
        // own countdown, payment success or toHomePage.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        //字体显示
        SpannableStringBuilder style;
        if (paymentType == 2) {
            style = new SpannableStringBuilder("用微信扫码支付");
            // The span ranges pick out the brand name in the tip: characters 1 to 3 for WeChat, or
            // 1 to 4 for Alipay, which get the brand colour and 1.4x size.
            style.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style.setSpan(new ForegroundColorSpan(0xFF14B83B), 1, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style.setSpan(new RelativeSizeSpan(1.4f), 1, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            style.setSpan(new ForegroundColorSpan(Color.BLACK), 3, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            style = new SpannableStringBuilder("用支付宝扫码支付");
            style.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style.setSpan(new ForegroundColorSpan(0xFF48A7FF), 1, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style.setSpan(new RelativeSizeSpan(1.4f), 1, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            style.setSpan(new ForegroundColorSpan(Color.BLACK), 4, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView tvTips = (TextView) dialogWindow.findViewById(R.id.tv_tips_pay);
        tvTips.setText(style);

        //关闭按钮
        ImageButton ibClose = (ImageButton) dialogWindow.findViewById(R.id.ib_close);
        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toHomePage();
            }
        });

        //时间倒计时
        final TextView tvTime = (TextView) dialogWindow.findViewById(R.id.tv_time);
        tvTime.setText("120s");
        // The dialog's own 120 s countdown returns home when it ends; it is held only in a local
        // variable.
        CountDownTimer timer = new CountDownTimer(120 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvTime.setText(millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                tvTime.setText("0s");
                toHomePage();
            }
        }.start();

        //查询支付结果
        mHandler.sendEmptyMessageDelayed(MSG_QUERY_STATE, 10 * 1000);
    }

    private void showQrcode() {
        // Looked up in the dialog, so this needs showDialog to have run first; it draws a 200x200
        // QR from the stored pay code with the brand logo added.
        ivQrcode = (ImageView) dialog.findViewById(R.id.iv_qrcode);

        Bitmap qrcode = QRUtils.generateBitmap(qrcodeStr, 200, 200);

        Bitmap logo;
        if (paymentType == 2) {//微信
            logo = ((BitmapDrawable) getResources().getDrawable(R.drawable.sm_wx)).getBitmap();
        } else {//支付宝
            logo = ((BitmapDrawable) getResources().getDrawable(R.drawable.sm_zfb)).getBitmap();
        }

        Bitmap qrcodeWithLogo = QRUtils.addLogo(qrcode, logo);

        ivQrcode.setImageBitmap(qrcodeWithLogo);
    }

    private void queryOrderState() {
        // Each outcome other than a definite result schedules another poll in 5 s: network
        // failure, non-200 code, body status other than "200", bad JSON, or a payStatus other than
        // 1 or 2. Polling ends only on payStatus 1 or 2, or once isTimeOut is set.
        if (!isTimeOut) {
            NetApi.getOrderInfo(orderNo, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    mHandler.sendEmptyMessageDelayed(MSG_QUERY_STATE, 5 * 1000);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.code() == 200) {
                        String jsonStr = response.body().string();
                        Log.d("", "jsonStr:" + jsonStr);
                        try {
                            JSONObject jsonObject = new JSONObject(jsonStr);
                            String status = jsonObject.getString("status");
                            if ("200".equals(status)) {
                                //支付成功状态
                                int payStatus = jsonObject.getInt("payStatus");
                                // On payStatus 1, the dialog is dismissed now and the pick-up page
                                // opens 1.5 s later; payStatus 2 returns home at once.
                                if (payStatus == 1) {//支付成功
                                    mHandler.sendEmptyMessage(MSG_DLG_DISMISS);
                                    mHandler.sendEmptyMessageDelayed(MSG_PAY_OK, 1500);
                                } else if (payStatus == 2) {//支付失败
                                    mHandler.sendEmptyMessage(MSG_PAY_FAIL);
                                } else {//继续查询
                                    mHandler.sendEmptyMessageDelayed(MSG_QUERY_STATE, 5 * 1000);
                                }
                            } else {
                                mHandler.sendEmptyMessageDelayed(MSG_QUERY_STATE, 5 * 1000);
                            }
                        } catch (JSONException e) {
                            mHandler.sendEmptyMessageDelayed(MSG_QUERY_STATE, 5 * 1000);
                        }
                    } else {
                        mHandler.sendEmptyMessageDelayed(MSG_QUERY_STATE, 5 * 1000);
                    }
                }
            });
        }

    }

    private void toPickUpPage() {
        // Sets the stop flag so no late poll acts, and calls the cart's updateDB before handing
        // the order number to the activity's pick-up page.
        isTimeOut = true;
        ShoppingCart.getInstance().updateDB();
        mActivity.toPickUpPage(orderNo);
    }

    private void dismissDLG() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The field is cleared even when the dialog was already hidden, so later checks in
        // toHomePage skip it.
        dialog = null;
    }


    /**
     * Static and holding only a weak reference, so delayed messages do not keep the fragment
     * alive; once it is collected, messages are dropped without effect.
     */
    private static class MyHandler extends Handler {
        WeakReference<Fragment> mFragment;

        MyHandler(Fragment fragment) {
            mFragment = new WeakReference<Fragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every case calls a fragment method on the handler's thread, which lets the network
            // callbacks reach views safely.
            PreOrderFragment orderPayFragment = (PreOrderFragment) mFragment.get();
            if (orderPayFragment != null) {
                switch (msg.what) {

                    case MSG_DLG_DISMISS:
                        orderPayFragment.dismissDLG();
                        break;

                    case MSG_SHOW_TOAST:
                        orderPayFragment.showToast((String) msg.obj);
                        break;
                    case MSG_SHOW_QRCODE:
                        orderPayFragment.showQrcode();
                        break;
                    case MSG_QUERY_STATE:
                        orderPayFragment.queryOrderState();
                        break;

                    //支付成功，跳取货页面
                    case MSG_PAY_OK:
                        orderPayFragment.toPickUpPage();
                        break;

                    //支付失败或超时，跳回主页面
                    case MSG_PAY_FAIL:
                    case MSG_TIME_OUT:
                        orderPayFragment.toHomePage();
                        break;
                }
            }
        }
    }

    //================================================================
    private void getDataFromDB() {

        List<Goods> goodsList = goodsManager.getAllList();

        // 注意这里要进行 --1--数据去重操作
        ArrayList<Goods> newList = new ArrayList<>();
        for (Goods goods : goodsList) {
            boolean isContain = false;
            for (int i = 0; i < newList.size(); i++) {
                if (goods.getGoodsId().intValue() == newList.get(i).getGoodsId().intValue()) {
                    if (goods.getCupboardNo().intValue() == newList.get(i).getCupboardNo().intValue()) {
                        isContain = true;
                        break;
                    }
                }
            }
            if (!isContain) {
                newList.add(goods);
            }
        }

        // The list is replaced under its own lock so other code synchronizing on it never sees it
        // half filled.
        synchronized (goodsArrayList) {
            goodsArrayList.clear();
            goodsArrayList.addAll(newList);
        }
    }


    private void getDataFromNet() {
        NetApi.getGoodsByMachineNo(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // On failure the local tables are left as they are; only the progress dialog is
                // closed and the UI refreshed.
                mHandler.post(new UpdateUIRunnable());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (response.code() == 200) {
                    /**
                     * 1.删除Goods 的表记录
                     * 2.更新Goods 记录
                     * 3.更新 GoodsDetail 记录
                     */
                    /** 更新 Goods 表和 GoodsDetail 表*/
                    Gson gson = new Gson();
                    //遍历商品列表
                    String jsonStr = response.body().string();
                    Log.d("", "jsonStr:" + jsonStr);

                    try {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        String status = jsonObject.getString("status");
                        // Tables change only for HTTP 200 with status "200" and a data field. A
                        // non-empty array replaces goods and details, and an empty one clears both
                        // tables.
                        if ("200".equals(status) && jsonObject.has("data")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            if (jsonArray != null && jsonArray.length() > 0) {

                                ArrayList<Goods> goodsList = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject goodsJson = jsonArray.getJSONObject(i);
                                    Goods goods = gson.fromJson(goodsJson.toString(), Goods.class);
                                    if (goods != null) {
                                        goodsList.add(goods);
                                        // getJSONArray throws when sliderList is absent. The catch
                                        // below then ends the whole parse before updateGoods, so
                                        // goods already read are not saved, while their details
                                        // written by updateGoodsDetail remain.
                                        JSONArray detailJsArray = goodsJson.getJSONArray("sliderList");
                                        if (detailJsArray != null && detailJsArray.length() > 0) {
                                            ArrayList<GoodsDetail> detailArrayList = new ArrayList<>();
                                            for (int j = 0; j < detailJsArray.length(); j++) {
                                                JSONObject detailJson = detailJsArray.getJSONObject(j);
                                                GoodsDetail detail = gson.fromJson(detailJson.toString(), GoodsDetail.class);
                                                // Each detail is tied to its parent goods id,
                                                // because updateGoodsDetail replaces details by that
                                                // id.
                                                detail.setGoodsId(goods.getGoodsId());
                                                detailArrayList.add(detail);
                                            }
                                            updateGoodsDetail(goods.getGoodsId(), detailArrayList);
                                        }
                                    }
                                }
                                updateGoods(goodsList);
                            } else {//返回商品列表为空，清空本地数据库
                                goodsDetailDaoManager.clear();
                                goodsManager.clear();
                            }
                        }
                    } catch (JSONException e) {
                    }
                }

                // Reached on every response path, including errors, so the progress dialog is
                // always closed.
                mHandler.post(new UpdateUIRunnable());
            }
        });
    }

    private class UpdateUIRunnable implements Runnable {

        @Override
        public void run() {
            // Runs on the handler's thread; it closes the progress dialog if it is still showing,
            // then redraws the amount and goods list.
            if (pgDialog != null && pgDialog.isShowing()) {
                pgDialog.dismiss();
            }

            updateUI();
        }
    }

    private boolean updateGoods(ArrayList<Goods> list) {
        // The table is cleared and refilled, so the server list fully replaces local goods.
        goodsManager.clear();
        goodsManager.insertList(list);

        tempList.clear();
        ArrayList<PreOrderInfo> preOrderInfos = ShoppingCart.getInstance().getPreOrderList();
        // Rebuilds the cart from the pre-order entries against fresh stock. An entry wanting 3
        // with stock 5 keeps 3, one with stock 2 is cut to 2, and one with stock 0 is dropped. A
        // goods row matching several entries is added once per match.
        for (int i = 0; i < preOrderInfos.size(); i++) {
            for (Goods goods : list) {
                if (goods.getGoodsId() == preOrderInfos.get(i).getGoodsId()) {
                    if (goods.getStock() >= preOrderInfos.get(i).getNumber()) {
                        goods.setbNum(preOrderInfos.get(i).getNumber());
                    } else if (goods.getStock() == 0) {
                        continue;//为0，算作没有
                    } else {
                        goods.setbNum(goods.getStock());//保存少的库存
                    }
                    tempList.add(goods);
                }
            }
        }
        ShoppingCart.getInstance().setGoodsArrayList(tempList);

        return true;
    }

    private void updateGoodsDetail(long gid, ArrayList<GoodsDetail> list) {
        // Deletes, then inserts, so the stored details for this goods id equal the list received,
        // with no leftovers.
        goodsDetailDaoManager.deleteByGid(gid);
        goodsDetailDaoManager.insertList(list);
    }
}
