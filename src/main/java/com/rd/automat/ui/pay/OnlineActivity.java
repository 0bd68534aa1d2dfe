/*
 * Creates a payment pre-order from the launching intent, shows the returned pay code as a QR image
 * and polls the order's pay status until it is paid, cancelled or a 120-second countdown closes
 * the page. onCreate runs initView, which starts the countdown, the back-confirm dialog and the
 * bottom ad rotation, and then initData, which builds the PreOrder and sends it. Network callbacks
 * and the ad Timer only post messages to MyHandler, and MyHandler runs the view and navigation
 * work on the thread that created it. isTimeOut stops the polling chain, isStop holds back
 * navigation while the page is stopped, and the ad position is kept in preferences across
 * instances.
 */
package com.rd.automat.ui.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rd.automat.R;
import com.rd.automat.db.ADDaoManager;
import com.rd.automat.global.Constans;
import com.rd.automat.global.RDApp;
import com.rd.automat.global.ShoppingCart;
import com.rd.automat.model.PreOrder;
import com.rd.automat.net.NetApi;
import com.rd.automat.ui.pickup.PickupIIActivity;
import com.rd.automat.ui.pickup.PickupIVActivity;
import com.rd.automat.utils.PreferencesUtils;
import com.rd.automat.utils.QRUtils;
import com.rd.automat.utils.ToastMaster;
import com.rd.automat.utils.Utils;
import com.rd.db.entity.Advertisement;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineActivity extends Activity{
	private static final int MSG_SHOW_QRCODE = 10;
	private static final int MSG_QUERY_STATE = 20;
	private static final int MSG_SHOW_TOAST = 30;
	public static final int MSG_CHANGE_AD = 11;
	
	private static final int MSG_PAY_OK = 101;
	private static final int MSG_PAY_FAIL = 102;
	private static final int MSG_TIME_OUT = 999;
	
	private MyHandler mHandler;
	
	private TextView tvTitle,tvTips, tvAmount;
	private ImageView ivQrcode, ivLeft, ivRight;
	
	private PreOrder order;
	private String qrcodeStr;
	private String orderNo;
	private String createTime;
	private String url;
	private ArrayList<Advertisement> bottomAds;
	private int adIndex = 0;
	private Timer timer;//广告轮播
	private TimerTask task;
	
	/**
	 * Replaced in initData by the "payType" extra; the values 2, 3 and 4 choose the tips text, and
	 * the value is sent with the order and passed on to the pickup page.
	 */
	private int payType = 2;
	
	private CountDownTimer cdTimer;
	
	/**
	 * While true, queryOrderState sends no request and posts nothing, so the polling chain ends;
	 * it is set by onStop and by the countdown's onFinish.
	 */
	private boolean isTimeOut = false;
	/**
	 * Set while the page is stopped; toPickUpPage does nothing while it is set.
	 */
	private boolean isStop = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		RDApp.addActivity(this);
		setContentView(R.layout.activity_onlinepay);
		 
		mHandler = new MyHandler(this);
		
		initView();
		initData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restarts polling after a stop, but only once a pre-order has returned an orderNo;
		// removing pending queries first keeps two polling chains from running at once.
		if(isStop){
			isTimeOut = false;
			if(null != orderNo){
				mHandler.removeMessages(MSG_QUERY_STATE);
				mHandler.sendEmptyMessage(MSG_QUERY_STATE);
			}
		}
		isStop = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Polling pauses while the page is stopped; onResume clears isTimeOut and queries again.
		isTimeOut = true;
		isStop = true;
		// Read back in initView so the next instance continues the ad rotation where this one left
		// off.
		PreferencesUtils.putInt(this, "bottomADIndex", adIndex);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancelling here stops onFinish from firing after the activity is gone; cancelling the
		// Timer stops further MSG_CHANGE_AD posts.
		if(null != cdTimer){
			cdTimer.cancel();
			cdTimer = null;
		}
		
		if(null!=timer){
			timer.cancel();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void initView(){
		tvTitle = (TextView) findViewById(R.id.textView_title);
		tvTitle.setText("支付商品(120)");
		
		tvTips = (TextView) findViewById(R.id.tv_tips);
		tvAmount = (TextView) findViewById(R.id.tv_amount);
		ivQrcode = (ImageView) findViewById(R.id.iv_qrcode);
		
		if(!TextUtils.isEmpty(Constans.TEL)){
			TextView tvTel= (TextView) findViewById(R.id.tv_tel);
			tvTel.setText("合作热线："+Constans.TEL);
		}
		
		// Counts 120000 ms in 1-second ticks, and the title shows whole seconds through integer
		// division. Below 15000 ms the QR is hidden and the title switches, e.g. a tick at 14300
		// ms shows 页面关闭(14).
		cdTimer = new CountDownTimer(120*1000, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				if(millisUntilFinished < 15000){ //剩余十五秒显示页面关闭
					tvTips.setText(getString(R.string.tips_unpay));
					ivQrcode.setVisibility(View.INVISIBLE);
					tvTitle.setText("页面关闭("+millisUntilFinished/1000+")");
				}else{
					tvTitle.setText("支付商品("+millisUntilFinished/1000+")");
				}
			}
			
			@Override
			public void onFinish() {
				// Set before finishing so a query response that arrives later reposts a query that
				// then does nothing.
				isTimeOut = true;
				OnlineActivity.this.finish();
			}
		};
		cdTimer.start();

		Button btnBack = (Button) findViewById(R.id.button_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the positive button leaves the page; the negative button has no listener
				// and just closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(OnlineActivity.this);
				builder.setMessage("确认放弃支付返回?").setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						OnlineActivity.this.finish();
					}
				}).setNegativeButton("取消", null).show();;
			}
		});
		
		// Only ads whose seat is 2 are used for the two bottom image views.
		bottomAds = new ArrayList<Advertisement>();
		ADDaoManager adDaoManager = ADDaoManager.getInstance();
		ArrayList<Advertisement> ads = (ArrayList<Advertisement>) adDaoManager.getAllAd();
		if(null != ads){
			for (Advertisement ad : ads) {
				if(ad.getAdSeat().byteValue() == 2){
					bottomAds.add(ad);
				}
			}
		}
		ivLeft = (ImageView) findViewById(R.id.iv_ad_left);
		ivRight = (ImageView) findViewById(R.id.iv_ad_right);
		// The first pair always shows ads 0 and 1; with a single ad the right view is left unset.
		if(bottomAds.size()>0){
			ImageLoader.getInstance().displayImage(bottomAds.get(0).getAdPath(), ivLeft, Utils.displayAdOptions);
			if(bottomAds.size()>1){//有可能为单数
				ImageLoader.getInstance().displayImage(bottomAds.get(1).getAdPath(), ivRight, Utils.displayAdOptions);
			}
		}
		
		// The Timer runs on its own thread, so it only posts MSG_CHANGE_AD, first after 20 s and
		// then every 20 s, and changeAD touches the views on the handler's thread.
		timer=new Timer();
		task=new TimerTask() {
			
			@Override
			public void run() {
				mHandler.sendEmptyMessage(MSG_CHANGE_AD);
			}
		};
		timer.schedule(task, 20000L, 20000L);
		
		// Loaded after the first pair is drawn, so the saved position only takes effect at the
		// first rotation.
		adIndex = PreferencesUtils.getInt(this, "bottomADIndex", 0);
	}
	
	private void initData(){
		Intent intent = getIntent();
		if(null!=intent){
			order = new PreOrder();
			order.setMid(Constans.MID);
			int totalAmount = intent.getIntExtra("totalAmount", 0);
			order.setTotalAmount(totalAmount);
			int discountedAmount = intent.getIntExtra("discountedAmount", 0);
			
			//优惠信息
			int doctorId = ShoppingCart.getInstance().getDoctorId();
			// A doctor id of -1 means no discount: the total is also sent as the discounted
			// amount. Otherwise the doctor id and the discounted extra are sent, and the
			// discounted extra is the amount shown.
			if(doctorId == -1){
				order.setDiscountedAmount(totalAmount);
				tvAmount.setText("商品总金额："+Utils.changeF2Y(totalAmount)+"元");
			}else{
				order.setDoctorId(doctorId);
				order.setDiscountedAmount(discountedAmount);
				tvAmount.setText("商品总金额："+Utils.changeF2Y(discountedAmount)+"元");
			}
			
			payType = intent.getIntExtra("payType", 2);
			if(payType == 2){
				tvTips.setText(getString(R.string.tips_wechatpay));
			}else if(payType == 3 ){
				tvTips.setText(getString(R.string.tips_alipay));
			}else if (payType == 4) {
				tvTips.setText("请使用微信/支付宝/云闪付扫码支付");
			}
			order.setPayType(payType);
			order.setDetailListStr(intent.getStringExtra("detailListStr"));
			
			// The QR code and polling depend entirely on this request; on any failure the page
			// stays up until the user goes back or the countdown ends.
			createPreOrder(order);
		}
	}
	
	private void createPreOrder(PreOrder order) {
		NetApi.createPreOrder(order, new Callback(){

			@Override
			public void onFailure(Call call, IOException e) {
				Message msg = Message.obtain();
				msg.what = MSG_SHOW_TOAST;
				msg.obj = "网络异常，请求无响应";
				mHandler.sendMessage(msg);
			}

			@Override
			public void onResponse(Call call, Response response)throws IOException {
				// Success needs both HTTP 200 and a JSON status string of "200"; a missing key
				// makes getString throw JSONException, which ends in the same toast as the other
				// failures.
				if(response.code() == 200){
					String jsonStr = response.body().string();
					Log.d("", "jsonStr:"+jsonStr);
					try {
						JSONObject jsonObject = new JSONObject(jsonStr);
						
						String status = jsonObject.getString("status");
						if("200".equals(status)){
							JSONObject dataJsonObj = jsonObject.getJSONObject("data");
							
							// These fields are written on the callback thread and read later by
							// showQrcode, queryOrderState and toPickUpPage through the handler.
							qrcodeStr = dataJsonObj.getString("payCode");
							orderNo = dataJsonObj.getString("orderNo");
							createTime = dataJsonObj.getString("createTime");
							url = dataJsonObj.getString("url");
							mHandler.sendEmptyMessage(MSG_SHOW_QRCODE);
						}else{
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
				}else{
					Message msg = Message.obtain();
					msg.what = MSG_SHOW_TOAST;
					msg.obj = "获取支付二维码失败，请返回重新选择支付方式支付";
					mHandler.sendMessage(msg);
				}
			}});
	}
	
	private void showQrcode() {
		// The QR is drawn at 180 by 180, and the first status query waits 10 s after it appears.
		Bitmap bm = QRUtils.generateBitmap(qrcodeStr, 180, 180);
		ivQrcode.setImageBitmap(bm);
		//轮询查询支付状态
		mHandler.sendEmptyMessageDelayed(MSG_QUERY_STATE, 10*1000);
	}
	
	private void queryOrderState() {
		if(!isTimeOut){
			// Every outcome other than paid or cancelled posts a new query, so this forms a
			// self-renewing loop: 3 s after a network failure and 5 s after an unpaid status, a
			// non-200 reply or bad JSON.
			NetApi.getOrderInfo(orderNo, new Callback(){
	
				@Override
				public void onFailure(Call call, IOException e) {
					mHandler.sendEmptyMessageDelayed(MSG_QUERY_STATE, 3*1000);
				}
	
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					if(response.code() == 200){
						String jsonStr = response.body().string();
						Log.d("", "jsonStr:"+jsonStr);
						try {
							JSONObject jsonObject = new JSONObject(jsonStr);
							
							String status = jsonObject.getString("status");
							if("200".equals(status)){
								// payStatus is read from the top level of the reply, not from a
								// data object.
								int payStatus = jsonObject.getInt("payStatus");
								if(payStatus == 1){
									//支付成功 进入取商品界面
									mHandler.sendEmptyMessage(MSG_PAY_OK);
								}
								else if(payStatus == 2){
									//已取消 结束页面
									mHandler.sendEmptyMessage(MSG_PAY_FAIL);
								}else{
									//未支付		重新查询支付状态
									mHandler.sendEmptyMessageDelayed(MSG_QUERY_STATE, 5*1000);
								}
							}else{
								//重新查询支付状态
								mHandler.sendEmptyMessageDelayed(MSG_QUERY_STATE, 5*1000);
							}
						} catch (JSONException e) {
							mHandler.sendEmptyMessageDelayed(MSG_QUERY_STATE, 5*1000);
						}
					}else{
						mHandler.sendEmptyMessageDelayed(MSG_QUERY_STATE, 5*1000);
					}
				}});
		}
	}
	
	private void toPickUpPage(){
		
		// When payment is confirmed while the page is stopped, nothing happens here; onResume then
		// queries again, a paid status posts MSG_PAY_OK once more, and the page moves on.
		if(!isStop){
			ShoppingCart.getInstance().updateDB();
			
			Intent intent = null;
			// Machine types 1 and 4 go to PickupIVActivity; any other type goes to
			// PickupIIActivity.
			if(Constans.MachineType == 4 || Constans.MachineType == 1){
				intent = new Intent(OnlineActivity.this, PickupIVActivity.class);
				
			}else{
				intent = new Intent(OnlineActivity.this, PickupIIActivity.class);
			}
			intent.putExtra("orderNo", orderNo);
			intent.putExtra("payType", payType);
			intent.putExtra("createTime", createTime);
			intent.putExtra("url", url);
			// The amount passed on is the cart's own amount, not the discounted amount sent with
			// the pre-order.
			intent.putExtra("totalAmount", ShoppingCart.getInstance().getAmount());
			intent.putExtra("detailListStr", order.getDetailListStr());
			
			startActivity(intent);
			
			// Finishing runs onDestroy, which stops the countdown and the ad Timer.
			finish();
		}
	}
	
	/**
	 * Shows two ads per step and moves the index by two, wrapping to 0. With 5 ads: 0,1 then 2,3
	 * then 4 alone on the left (the right keeps ad 3), after which 6 wraps to 0. A saved index
	 * past the list size only resets to 0, and nothing changes on that tick.
	 */
	private void changeAD() {
		if(bottomAds.size() == 0){
			return;
		}
		if(adIndex<bottomAds.size()){
			ImageLoader.getInstance().displayImage(bottomAds.get(adIndex).getAdPath(), ivLeft, Utils.displayAdOptions);
			if(adIndex+1 < bottomAds.size()){
				ImageLoader.getInstance().displayImage(bottomAds.get(adIndex+1).getAdPath(), ivRight, Utils.displayAdOptions);
			}
			adIndex+=2;
			if(adIndex >= bottomAds.size()){
				adIndex = 0;
			}
		}else{
			adIndex = 0;
		}
	}
	
	private void showToast(String str){
		ToastMaster.popToast(this, str, Toast.LENGTH_LONG);
	}
	
	/**
	 * The weak reference lets delayed polling messages outlive the activity without keeping it
	 * reachable; messages that arrive after it is collected are dropped.
	 */
	private static class MyHandler extends Handler {
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The cast holds because the only MyHandler is created with this activity in onCreate.
			OnlineActivity theActivity = (OnlineActivity)mActivity.get();		
			if(theActivity!=null){
				switch (msg.what) {
				case MSG_SHOW_QRCODE:
					theActivity.showQrcode();
					break;
				case MSG_QUERY_STATE:
					theActivity.queryOrderState();
					break;
				case MSG_SHOW_TOAST:
					theActivity.showToast((String)msg.obj);
					break;
				case MSG_CHANGE_AD:
					theActivity.changeAD();
					break;
				case MSG_PAY_OK:
					theActivity.toPickUpPage();
					break;
				case MSG_PAY_FAIL:
				// Both cases empty the shopping cart before closing the page.
				case MSG_TIME_OUT:
					ShoppingCart.getInstance().clear();
					theActivity.finish();
					break;
				default:
					break;
				}
			}
		}
	}
}
