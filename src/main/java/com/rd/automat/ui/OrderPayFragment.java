/*
 * Shows the checkout screen of a vending kiosk: the cart's goods with an editable list, a
 * single-choice list of payment methods, the total on a blinking buy button, and a 120-second
 * countdown in the title that clears the cart and returns home when it runs out. The buy button
 * stops the countdown and hands off to MainActivity.toOnlinePage. The fragment also holds a QR
 * payment path: it posts a PreOrder through NetApi, shows a QR dialog, and polls the order state
 * until it is paid, failed or timed out. OkHttp callbacks run off the main thread, so they only
 * set fields and post codes to MyHandler, which runs the matching step on the main thread. A
 * numeric keypad dialog collects a code that MainActivity resolves into the cart's doctor id.
 */
package com.rd.automat.ui;

import android.app.Fragment;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rd.automat.R;
import com.rd.automat.global.Constans;
import com.rd.automat.global.ShoppingCart;
import com.rd.automat.model.GoodsListViewAdapter;
import com.rd.automat.model.GoodsListViewAdapter.NumberChangeListener;
import com.rd.automat.model.PreOrder;
import com.rd.automat.net.NetApi;
import com.rd.automat.utils.PreferencesUtils;
import com.rd.automat.utils.QRUtils;
import com.rd.automat.utils.ToastMaster;
import com.rd.automat.utils.Utils;
import com.rd.automat.widget.NumberDialog;
import com.rd.automat.widget.QRcodeDialog;
import com.rd.automat.widget.SingleChoiceView;
import com.rd.db.entity.Goods;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Implements OnClickListener only for the keypad dialog's buttons, which showInputDialog wires to
 * this fragment and onClick dispatches by view id.
 */
public class OrderPayFragment extends Fragment implements OnClickListener {

    public static final String TAG = "OrderPayFragment";

    /**
     * Message codes for MyHandler; background callbacks post these codes instead of touching views
     * directly.
     */
    private static final int MSG_SHOW_QRCODE = 10;
    private static final int MSG_QUERY_STATE = 20;
    private static final int MSG_SHOW_TOAST = 30;
    private static final int MSG_DLG_DISMISS = 40;
    private static final int MSG_GET_DOCTORID_OK = 50;
    private static final int MSG_GET_DOCTORID_FAIL = 60;
    private static final int MSG_CHANGE_AD = 11;
    private static final int MSG_PAY_OK = 101;
    private static final int MSG_PAY_FAIL = 102;
    private static final int MSG_TIME_OUT=999;

    /**
     * Taken from getActivity() in onCreate, so the hosting activity must be a MainActivity or the
     * cast fails.
     */
    private MainActivity mActivity;

    /**
     * 商品列表
     */
    private ListView lvGoods;

    private Button btnBuy;

    private GoodsListViewAdapter goodsAdapter;

    /**
     * 用户选择的支付方式(1纸币，2微信，3支付宝，4付惠吧)
     */
    private int paymentType;

    private TextView tvTitle;

    /**
     * Shared singleton cart; the goods adapter, totals and order fields all read it, and
     * toHomePage clears it.
     */
    private ShoppingCart shoppinggCart;

    /**
     * Built from the cart's amounts, the chosen payment type and the detail list, then posted to
     * the server.
     */
    private PreOrder order;

    /**
     * Both set on the OkHttp thread when the order is created, and read later on the main thread
     * once MSG_SHOW_QRCODE arrives.
     */
    private String qrcodeStr;

    private ImageView ivQrcode;

    private String orderNo;

    private ListView lvPayment;

    private ListAdapter paymentAdapter;

    /**
     * Payment labels for lvPayment; rebuilt on every resume from the stored PAYMENT setting.
     */
    private List<String> data;

    /**
     * The single active page timer: the 120-second page countdown or the 30-second keypad idle
     * timer, never both, since each start cancels the other first.
     */
    private CountDownTimer cdTimer;

    /**
     * QR payment dialog made in showDialog; showQrcode looks up its image view, so showDialog must
     * run first.
     */
    private QRcodeDialog dialog;

    private EditText edtDiscount;

    private ImageButton ibDiscount;

    /**
     * Keypad dialog for the code; dismissDLG closes it and sets it to null.
     */
    private NumberDialog inputDialog;

    /**
     * Digits typed on the keypad pile up in this view; it is read again when the user confirms.
     */
    private TextView tvCode;

    /**
     * Created in onCreate on the main thread, so its messages are handled on the main thread.
     */
    private MyHandler mHandler;

    /**
     * Endless fade blink for the buy button: alpha from 1 to 0 over 500 ms, reversed on each
     * repeat.
     */
    private Animation mAnimation;

    /**
     * Stops order-state polling once set; toHomePage, toPickUpPage and onStop set it, and onResume
     * clears it.
     */
    private boolean isTimeOut=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
        shoppinggCart = ShoppingCart.getInstance();
        mHandler = new MyHandler(this);
        // Defaults to 2 (WeChat Pay); onResume picks the real default from the stored setting.
        paymentType = 2;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables buying after a return: the buy button disables itself on click so a second
        // tap cannot open a second payment page.
        isTimeOut=false;
        btnBuy.setEnabled(true);
        // Counts down 120 s in 1 s ticks; the title shows whole seconds left, e.g. 119600 ms left
        // shows 119.
        cdTimer = new CountDownTimer(120000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                tvTitle.setText("支付商品(" + millisUntilFinished / 1000 + ")");
            }

            @Override
            public void onFinish() {
                // The page navigates home only while resumed, so a timer finishing during a
                // transition does not swap fragments.
                if (isResumed()) {
                    tvTitle.setText("支付商品(0)");
                    toHomePage();
                }
            }
        };
        cdTimer.start();
        // Setting 0 offers both WeChat Pay and Alipay, 1 only WeChat Pay, 2 only Alipay, 3 only
        // the type-4 option; any other value falls back to both.
        Constans.PAYMENT = PreferencesUtils.getInt(mActivity, "PAYMENT", 0);
        data = new ArrayList<String>();
        switch (Constans.PAYMENT) {
            case 0:
                data.add("微信支付");
                data.add("支付宝支付");
                break;
            case 1:
                data.add("微信支付");
                break;
            case 2:
                data.add("支付宝支付");
                break;
            case 3:
                data.add("付惠吧");
                break;
            default:
                data.add("微信支付");
                data.add("支付宝支付");
        }
        // Matches the stored setting against the Constans payment constants to choose paymentType
        // (3 Alipay, 2 WeChat Pay, 4 the type-4 option); anything else gives 2.
        if (Constans.PAYMENT == Constans.PAYMENT_ALIPAY) {
            paymentType = 3;
        } else if (Constans.PAYMENT == Constans.PAYMENT_WEPAY) {
            paymentType = 2;
        } else if(Constans.PAYMENT == Constans.PAYMENT_FHB){
            paymentType = 4;
        } else {
            paymentType = 2;
        }
        // Reuses a recycled SingleChoiceView when there is one, and picks the logo from the label
        // text with the same 1 to 4 codes as paymentType.
        paymentAdapter = new ArrayAdapter<String>(mActivity, R.layout.item_radiobutton_payment, data) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SingleChoiceView view;
                if (convertView == null) {
                    view = new SingleChoiceView(mActivity);
                } else {
                    view = (SingleChoiceView) convertView;
                }
                String strPay = data.get(position);
                if (strPay.equals("纸币支付")) {
                    view.setLogo(1);
                } else if (strPay.equals("微信支付")) {
                    view.setLogo(2);
                } else if (strPay.equals("支付宝支付")) {
                    view.setLogo(3);
                } else if(strPay.equals("付惠吧")){
                    view.setLogo(4);
                }
                view.setText(strPay);
                return view;
            }
        };
        lvPayment.setAdapter(paymentAdapter);
        // Checks the first row; paymentType was set above, not from this row, and only changes
        // when a row is tapped.
        lvPayment.setItemChecked(0, true);
    }

    /**
     * Stops the countdown while hidden; onResume builds a new one, so the page restarts its 120
     * seconds on return.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (cdTimer != null) {
            cdTimer.cancel();
            cdTimer = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any pending order-state poll from sending another request once the page is no
        // longer visible.
        isTimeOut=true;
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

    /**
     * Builds the page's views and listeners; btnBuy and lvPayment are set here, so it must run
     * before onResume, which uses them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_order, container, false);
        tvTitle = (TextView) view.findViewById(R.id.textView_title);
        tvTitle.setText("支付商品(120)");
        Button btnBack = (Button) view.findViewById(R.id.button_back);
        btnBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabling the back button blocks a second tap while the fragment change is in
                // progress.
                v.setEnabled(false);
                toHomePage();
            }
        });
        btnBack.setEnabled(true);
        if (!TextUtils.isEmpty(Constans.TEL)) {
            TextView tvTel = (TextView) view.findViewById(R.id.tv_tel);
            tvTel.setText("合作热线：" + Constans.TEL);
        }
        lvGoods = (ListView) view.findViewById(R.id.lv_goods);
        // The adapter is given the cart's goods list; deletions go through ShoppingCart and then
        // refresh this adapter.
        goodsAdapter = new GoodsListViewAdapter(getActivity(), shoppinggCart.getGoodsArrayList());
        goodsAdapter.setNumberChangeListener(new NumberChangeListener() {

            @Override
            public void onNumberChange() {
                // Recomputes the button text from the cart total after a quantity change.
                btnBuy.setText("确定支付:" + Utils.changeF2Y(shoppinggCart.getAmount()) + "元");
            }

            @Override
            public void onGoodsDelete(Goods deleteGoods) {
                ShoppingCart.getInstance().removeGoods(deleteGoods);
                btnBuy.setText("确定支付:" + Utils.changeF2Y(shoppinggCart.getAmount()) + "元");
                goodsAdapter.notifyDataSetChanged();
                // Removing the last item leaves nothing to pay for, so the page returns home
                // (which also clears the cart).
                if (shoppinggCart.getGoodsArrayList().size() == 0) {
                    toHomePage();
                }
            }
        });
        lvGoods.setAdapter(goodsAdapter);
        final GifImageView gifImageView = (GifImageView) view.findViewById(R.id.image_view);
        // The GIF only shows when there are more than three items, e.g. four goods show it and
        // three hide it.
        if (shoppinggCart.getGoodsArrayList().size() > 3) {
            gifImageView.setVisibility(View.VISIBLE);
        } else {
            gifImageView.setVisibility(View.GONE);
        }
        lvPayment = (ListView) view.findViewById(R.id.lv_payment);
        lvPayment.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Maps the tapped row's label back to paymentType; the same text checks as the adapter's
        // logo selection keep the two in step.
        lvPayment.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SingleChoiceView sv = (SingleChoiceView) view;
                if (sv.getText().equals("纸币支付")) {
                    paymentType = 1;
                } else if (sv.getText().equals("微信支付")) {
                    paymentType = 2;
                } else if (sv.getText().equals("支付宝支付")) {
                    paymentType = 3;
                }  else if (sv.getText().equals("付惠吧")) {
                    paymentType = 4;
                }
            }
        });
        edtDiscount = (EditText) view.findViewById(R.id.edt_number);
        // Hidden at start; codes are entered through the keypad dialog, not this field.
        edtDiscount.setVisibility(View.INVISIBLE);
        layoutDiscount = (LinearLayout) view.findViewById(R.id.layout_discount);
        // With shopping type 2 the discount area is hidden, so no code can be entered.
        if (Constans.SHOPPING_TYPE == 2) {
            layoutDiscount.setVisibility(View.INVISIBLE);
        }
        ibDiscount = (ImageButton) view.findViewById(R.id.ib_discount);
        ibDiscount.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showInputDialog();
            }
        });
        // The blink runs forever (repeat count -1) until the view is gone or the animation is
        // cleared.
        mAnimation = new AlphaAnimation(1, 0);
        mAnimation.setDuration(500);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(-1);
        mAnimation.setRepeatMode(AlphaAnimation.REVERSE);
        btnBuy = (Button) view.findViewById(R.id.btn_confirm);
        btnBuy.startAnimation(mAnimation);
        btnBuy.setText("确定支付:" + Utils.changeF2Y(shoppinggCart.getAmount()) + "元");
        btnBuy.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cash (type 1) goes to the online page without a network check; the other three
                // types need a network first.
                if (paymentType == 1) {
                    // The countdown is cancelled before leaving, so it cannot return home while
                    // the next page is showing.
                    if (cdTimer != null) {
                        cdTimer.cancel();
                        cdTimer = null;
                    }
                    btnBuy.setEnabled(false);
                    mActivity.toOnlinePage(2);
                } else if (paymentType == 2 || paymentType == 3 || paymentType == 4) {
                    if (Utils.checkNetWork(mActivity)) {
                        if (cdTimer != null) {
                            cdTimer.cancel();
                            cdTimer = null;
                        }
                        btnBuy.setEnabled(false);
                        mActivity.toOnlinePage(paymentType);
                    } else {
                        // With no network the message depends on SWITCH_CASH: 0 tells the user to
                        // call support, any other value suggests paying with cash.
                        if (Constans.SWITCH_CASH == 0) {
                            ToastMaster.popToast(mActivity, "未检测到可用网络，请联系客服检修设备", 1);
                        } else {
                            ToastMaster.popToast(mActivity, "未检测到可用网络，请选择纸币支付方式购买", 1);
                        }
                    }
                } else {
                    ToastMaster.popToast(mActivity, "请选择支付方式", 1);
                }
            }
        });
        return view;
    }

    /**
     * Discount code area, found in onCreateView; onDiscountChange hides it after a discount is
     * applied.
     */
    private LinearLayout layoutDiscount;

    private void toHomePage() {
        // Setting the flag first stops any pending order-state poll.
        isTimeOut=true;
        dismissDLG();
        // Clears the shared cart, so any exit through here drops the current selection.
        ShoppingCart.getInstance().clear();
        if (cdTimer != null) {
            cdTimer.cancel();
            cdTimer = null;
        }
        if (mActivity != null) {
            mActivity.changFragment(MainActivity.FRAGMENT_HOME);
        }
    }

    /**
     * 页面购物车内商品发生变化，更新页面
     */
    public void updateUI() {
        // Refreshes the total and the list after outside cart changes and restarts the 120-second
        // countdown, as the user is still active.
        btnBuy.setText("确定支付:" + Utils.changeF2Y(shoppinggCart.getAmount()) + "元");
        goodsAdapter.notifyDataSetChanged();
        restartCountDownTimer();
    }

    private void restartCountDownTimer() {
        // The old timer is cancelled but keeps no reference; the new one replaces it in cdTimer.
        if (cdTimer != null) {
            cdTimer.cancel();
        }
        cdTimer = new CountDownTimer(120000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                tvTitle.setText("支付商品(" + millisUntilFinished / 1000 + ")");
            }

            @Override
            public void onFinish() {
                if (isResumed()) {
                    tvTitle.setText("支付商品(0)");
                    toHomePage();
                }
            }
        };
        cdTimer.start();
    }

    /**
     * 优惠变化，更新界面
     */
    public void onDiscountChange() {
        // Called once a discount is in force: refreshes the total and the list, then removes the
        // discount area for good (GONE, not INVISIBLE).
        btnBuy.setText("确定支付:" + Utils.changeF2Y(shoppinggCart.getAmount()) + "元");
        goodsAdapter.notifyDataSetChanged();
        layoutDiscount.setVisibility(View.GONE);
    }

    public void onGetDoctorIdFail() {
        // Shown when the typed code could not be resolved.
        ToastMaster.popToast(mActivity, "无效或错误的编码", 1);
    }

    /**
     * 请求服务器生成订单
     */
    private void creataOrder() {
        // Amounts are ints from the cart, as returned by getTotalAmount and getDisAmount.
        order = new PreOrder();
        order.setMid(Constans.MID);
        int totalAmount = shoppinggCart.getTotalAmount();
        order.setTotalAmount(totalAmount);
        int discountedAmount = shoppinggCart.getDisAmount();
        int doctorId = ShoppingCart.getInstance().getDoctorId();
        // A doctor id of -1 means no code was applied, so the discounted amount is the full total;
        // e.g. total 1000 and disAmount 800 with id -1 send 1000, while a valid id sends 800 and
        // that id.
        if (doctorId == -1) {
            order.setDiscountedAmount(totalAmount);
        } else {
            order.setDoctorId(doctorId);
            order.setDiscountedAmount(discountedAmount);
        }
        order.setPayType(paymentType);
        order.setDetailListStr(shoppinggCart.getDetailListStr());
        // The request runs at the same time as the dialog; the QR image is filled in later when
        // MSG_SHOW_QRCODE arrives.
        createPreOrder(order);
        showDialog();
    }

    /**
     * Runs on the OkHttp callback thread; each result is posted to mHandler, and any non-success
     * case shows the same retry toast.
     */
    private void createPreOrder(PreOrder order) {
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
                // A success needs both HTTP 200 and a JSON status of the string "200"; then
                // payCode and orderNo are stored before MSG_SHOW_QRCODE is sent.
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
                            return;
                        }
                    } catch (JSONException e) {
                        Message msg = Message.obtain();
                        msg.what = MSG_SHOW_TOAST;
                        msg.obj = "获取支付二维码失败，请返回重新选择支付方式支付";
                        mHandler.sendMessage(msg);
                        return;
                    }
                    // Reached when the body parsed but its status was not "200".
                    Message msg = Message.obtain();
                    msg.what = MSG_SHOW_TOAST;
                    msg.obj = "获取支付二维码失败，请返回重新选择支付方式支付";
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = Message.obtain();
                    msg.what = MSG_SHOW_TOAST;
                    msg.obj = "获取支付二维码失败，请返回重新选择支付方式支付";
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Runs on the main thread through MSG_SHOW_TOAST, as the network callbacks cannot show a toast
     * directly.
     */
    private void showToast(String str) {
        ToastMaster.popToast(mActivity, str, 1);
    }

    /**
     * Shows the QR dialog with the cart amount, centred and moved 400 px up, and not closed by
     * outside taps.
     */
    private void showDialog() {
        QRcodeDialog.Builder builder = new QRcodeDialog.Builder(mActivity);
        dialog = builder.setText("¥" + Utils.changeF2Y(shoppinggCart.getAmount())).create();
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.y = -400;
        dialogWindow.setAttributes(lp);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        SpannableStringBuilder style;
        // Any type other than 2 gets the Alipay prompt; spans [1,3) and [1,4) cover just the brand
        // name, colouring it and scaling it by 1.4.
        if (paymentType == 2) {
            style = new SpannableStringBuilder("用微信扫码支付");
            style.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style.setSpan(new ForegroundColorSpan(0xff14b83b), 1, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style.setSpan(new RelativeSizeSpan(1.4f), 1, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            style.setSpan(new ForegroundColorSpan(Color.BLACK), 3, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            style = new SpannableStringBuilder("用支付宝扫码支付");
            style.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style.setSpan(new ForegroundColorSpan(0xff48a7ff), 1, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style.setSpan(new RelativeSizeSpan(1.4f), 1, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            style.setSpan(new ForegroundColorSpan(Color.BLACK), 4, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView tvTips = (TextView) dialogWindow.findViewById(R.id.tv_tips_pay);
        tvTips.setText(style);
        ImageButton ibClose = (ImageButton) dialogWindow.findViewById(R.id.ib_close);
        ibClose.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing the dialog abandons the payment: cart cleared and page sent home.
                toHomePage();
            }
        });
        final TextView tvTime = (TextView) dialogWindow.findViewById(R.id.tv_time);
        tvTime.setText("120s");
        // A separate 120-second timer for the dialog; when it ends it also calls toHomePage, which
        // sets isTimeOut and ends polling.
        CountDownTimer timer = new CountDownTimer(120000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                tvTime.setText(millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                tvTime.setText("0s");
                toHomePage();
            }
        };
        timer.start();
        // The first order-state query waits 10 s after the dialog opens; later queries are
        // scheduled by queryOrderState itself.
        mHandler.sendEmptyMessageDelayed(MSG_QUERY_STATE, 10000);
    }

    private void showQrcode() {
        ivQrcode = (ImageView) dialog.findViewById(R.id.iv_qrcode);
        // Encodes the server's payCode as a 200×200 bitmap, then puts the WeChat logo on it for
        // type 2 or the Alipay logo otherwise.
        Bitmap qrcode = QRUtils.generateBitmap(qrcodeStr, 200, 200);
        Bitmap logo;
        if (paymentType == 2) {
            logo = ((BitmapDrawable) getResources().getDrawable(R.drawable.sm_wx)).getBitmap();
        } else {
            logo = ((BitmapDrawable) getResources().getDrawable(R.drawable.sm_zfb)).getBitmap();
        }
        Bitmap qrcodeWithLogo = QRUtils.addLogo(qrcode, logo);
        ivQrcode.setImageBitmap(qrcodeWithLogo);
    }

    private void queryOrderState() {
        // Polling ends once isTimeOut is set; a query already in flight can still post its result.
        if(!isTimeOut){
            NetApi.getOrderInfo(orderNo, new Callback() {

                // Network failures retry after 5 s, like every other non-final answer.
                @Override
                public void onFailure(Call call, IOException e) {
                    mHandler.sendEmptyMessageDelayed(MSG_QUERY_STATE, 5000);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.code() == 200) {
                        String jsonStr = response.body().string();
                        Log.d("", "jsonStr:" + jsonStr);
                        try {
                            JSONObject jsonObject = new JSONObject(jsonStr);
                            String status = jsonObject.getString("status");
                            // payStatus 1 is paid: the dialog closes now and the pickup page
                            // follows 1.5 s later; 2 is failure and goes home; any other value, a
                            // non-"200" status or bad JSON retries in 5 s.
                            if ("200".equals(status)) {
                                int payStatus = jsonObject.getInt("payStatus");
                                if (payStatus == 1) {
                                    mHandler.sendEmptyMessage(MSG_DLG_DISMISS);
                                    mHandler.sendEmptyMessageDelayed(MSG_PAY_OK, 1500);
                                } else if (payStatus == 2) {
                                    mHandler.sendEmptyMessage(MSG_PAY_FAIL);
                                } else {
                                    mHandler.sendEmptyMessageDelayed(MSG_QUERY_STATE, 5000);
                                }
                            } else {
                                mHandler.sendEmptyMessageDelayed(MSG_QUERY_STATE, 5000);
                            }
                        } catch (JSONException e) {
                            mHandler.sendEmptyMessageDelayed(MSG_QUERY_STATE, 5000);
                        }
                    } else {
                        mHandler.sendEmptyMessageDelayed(MSG_QUERY_STATE, 5000);
                    }
                }
            });
        }
    }

    private void toPickUpPage() {
        // Stops polling before leaving.
        isTimeOut=true;
        // Saves the cart to the database first, then opens the pickup page for this order number.
        ShoppingCart.getInstance().updateDB();
        mActivity.toPickUpPage(orderNo);
    }

    /**
     * Static, and holds the fragment through a WeakReference, so delayed messages such as the
     * 5-second polls do not keep a destroyed fragment alive.
     */
    private static class MyHandler extends Handler {

        WeakReference<Fragment> mFragment;

        MyHandler(Fragment fragment) {
            mFragment = new WeakReference<Fragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            OrderPayFragment orderPayFragment = (OrderPayFragment) mFragment.get();
            // Once the fragment is collected, pending messages are dropped.
            if (orderPayFragment != null) {
                switch (msg.what) {
                    case MSG_SHOW_QRCODE:
                        orderPayFragment.showQrcode();
                        break;
                    case MSG_QUERY_STATE:
                        orderPayFragment.queryOrderState();
                        break;
                    case MSG_SHOW_TOAST:
                        orderPayFragment.showToast((String) msg.obj);
                        break;
                    case MSG_DLG_DISMISS:
                        orderPayFragment.dismissDLG();
                        break;
                    case MSG_PAY_OK:
                        orderPayFragment.toPickUpPage();
                        break;
                    case MSG_PAY_FAIL:
                        orderPayFragment.toHomePage();
                        break;
                    case MSG_TIME_OUT:
                        orderPayFragment.toHomePage();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Only closes the keypad dialog; the QR dialog in the dialog field is not touched here.
     */
    private void dismissDLG() {
        if (inputDialog != null && inputDialog.isShowing()) {
            inputDialog.dismiss();
        }
        inputDialog = null;
    }

    /**
     * Any open keypad is replaced by a new one, so there is only one keypad at a time.
     */
    private void showInputDialog() {
        if (inputDialog != null && inputDialog.isShowing()) {
            inputDialog.dismiss();
        }
        inputDialog = new NumberDialog.Builder(mActivity).create();
        Window dialogWindow = inputDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Moves the keypad 200 px up from wherever the window's y offset stood.
        lp.y = lp.y - 200;
        dialogWindow.setAttributes(lp);
        inputDialog.setCanceledOnTouchOutside(false);
        inputDialog.show();
        tvCode = (TextView) dialogWindow.findViewById(R.id.tv_code);
        Button btn1 = (Button) dialogWindow.findViewById(R.id.btn_1);
        btn1.setOnClickListener(this);
        Button btn2 = (Button) dialogWindow.findViewById(R.id.btn_2);
        btn2.setOnClickListener(this);
        Button btn3 = (Button) dialogWindow.findViewById(R.id.btn_3);
        btn3.setOnClickListener(this);
        Button btn4 = (Button) dialogWindow.findViewById(R.id.btn_4);
        btn4.setOnClickListener(this);
        Button btn5 = (Button) dialogWindow.findViewById(R.id.btn_5);
        btn5.setOnClickListener(this);
        Button btn6 = (Button) dialogWindow.findViewById(R.id.btn_6);
        btn6.setOnClickListener(this);
        Button btn7 = (Button) dialogWindow.findViewById(R.id.btn_7);
        btn7.setOnClickListener(this);
        Button btn8 = (Button) dialogWindow.findViewById(R.id.btn_8);
        btn8.setOnClickListener(this);
        Button btn9 = (Button) dialogWindow.findViewById(R.id.btn_9);
        btn9.setOnClickListener(this);
        Button btn0 = (Button) dialogWindow.findViewById(R.id.btn_0);
        btn0.setOnClickListener(this);
        Button btnBack = (Button) dialogWindow.findViewById(R.id.btn_b);
        btnBack.setOnClickListener(this);
        Button btnConfirm = (Button) dialogWindow.findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);
        ImageButton ibClose = (ImageButton) dialogWindow.findViewById(R.id.ib_close);
        ibClose.setOnClickListener(this);
        // While the keypad is open the page countdown is swapped for a 30-second idle timer; when
        // it ends, the keypad closes and a fresh 120-second countdown starts.
        if (cdTimer != null) {
            cdTimer.cancel();
            cdTimer = null;
        }
        cdTimer = new CountDownTimer(30000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                dismissDLG();
                restartCountDownTimer();
            }
        };
        cdTimer.start();
    }

    /**
     * Handles only the keypad dialog's buttons; btn_confirm is also the id of the page's buy
     * button, which has its own listener, so this branch serves the dialog's confirm.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // The dialog closes before the text is read; tvCode still holds the view, so the
                // typed code can still be read.
                dismissDLG();
                restartCountDownTimer();
                String codeStr = tvCode.getText().toString().trim();
                // An empty code only shows a toast; a blank code never reaches
                // MainActivity.getDoctorIdByNumber.
                if (TextUtils.isEmpty(codeStr)) {
                    ToastMaster.popToast(mActivity, "请输入有效的编码", 1);
                    return;
                }
                mActivity.getDoctorIdByNumber(codeStr);
                break;
            case R.id.btn_1:
                addCode("1");
                break;
            case R.id.btn_2:
                addCode("2");
                break;
            case R.id.btn_3:
                addCode("3");
                break;
            case R.id.btn_4:
                addCode("4");
                break;
            case R.id.btn_5:
                addCode("5");
                break;
            case R.id.btn_6:
                addCode("6");
                break;
            case R.id.btn_7:
                addCode("7");
                break;
            case R.id.btn_8:
                addCode("8");
                break;
            case R.id.btn_9:
                addCode("9");
                break;
            case R.id.ib_close:
                dismissDLG();
                restartCountDownTimer();
                break;
            case R.id.btn_b:
                // Backspace drops the last character, e.g. "123" becomes "12"; an empty code stays
                // empty.
                String code = tvCode.getText().toString();
                if (code != null && code.length() > 0) {
                    tvCode.setText(code.substring(0, code.length() - 1));
                }
                break;
            case R.id.btn_0:
                addCode("0");
                break;
        }
    }

    /**
     * Appends one digit to the current text, e.g. "12" plus "3" gives "123"; there is no length
     * limit.
     */
    private void addCode(String code) {
        tvCode.setText(tvCode.getText() + code);
    }
}
