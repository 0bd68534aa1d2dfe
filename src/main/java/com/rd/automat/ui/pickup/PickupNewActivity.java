/*
 * Runs the dispensing screen for an order. It reads the cart items and, from a background thread,
 * sends each item a start frame and then repeated poll frames over a serial port. Depending on the
 * replies it switches to a success or a failure layout. ThreadTHJ and the main-thread Handler
 * share motorindex, pStatus, the two hex frames and the isTHJThread flag, and the thread only
 * posts messages instead of touching views. A Timer rotates the bottom ads every 20s and, once
 * dispensing starts, checks every 10s whether the static lastTime is more than 30s old. Leaving
 * through toADPage reports results to NetApi when any item is still unmarked, then returns to
 * MainActivity.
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
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PrinterObserver so it can be registered with Printer when SWITCH_PRINTER is 1;
 * onReceived is empty.
 */
public class PickupNewActivity extends Activity implements PrinterObserver{
	
	/**
	 * Handler message codes. They must differ from each other and from
	 * Serialport_Factory.PAPER_STATE, because one switch in mHandler handles all of them.
	 */
	public static final int MSG_FINISH = 0;
	public static final int MSG_TO_ADPAGE = 1;
	public static final int MSG_UPDATE_TIPS = 2;
	public static final int MSG_CHANGE_AD = 11;
	/**
	 * Posted on a poll reply with a nonzero status byte, on a reply that throws while being
	 * parsed, and when isTimeOut fires; each of these shows the failure layout.
	 */
	public static final int BAOYUNYING_THJ = 12;
	private static final String TAG = "PickupNewActivity";
	private String orderNo;
	private TextView tvTitle;
	private TextView tvCurrent;
	private TimerTask adTask;
	private Timer timer;
	private TimerTask checkTimeOutTask;
	private ArrayList<Advertisement> bottomAds;
	private CountDownTimer cdTimer;
	private int adIndex = 0;
	private ImageView ivLeft;
	private ImageView ivRight;
	private TextView tvTips;
	/**
	 * One slot per cart item, set to 1 on a good poll reply and left 0 otherwise, plus a last slot
	 * that receives the 1-based position of the item that failed.
	 */
	int[] pStatus;
	/**
	 * Index into infoList of the item being dispensed; the thread advances it and showErrorDlg
	 * displays it, 1-based.
	 */
	int motorindex=0;
	ArrayList<GoodsInfo> infoList = new ArrayList<GoodsInfo>();
	/**
	 * These three flags are set only in initData and only pick the success layout in pickupFinish.
	 */
	private boolean hasGZG = false;
	private boolean hasTHJ = false;
	private boolean hasVM = false;//柜号大于9的为自贩机
	private tmc m_tmc=null;
	static final int COMPLETE = 2;
	/**
	 * Serial handle from m_tmc.open; -1 means no port is open, and the close paths reset it to -1
	 * so the port is closed once.
	 */
	private int openTHJ=-1;
	private ThreadTHJ m_threadTHJ=null;
	/**
	 * Loop condition of ThreadTHJ; set false on finish, on failure and in onStop/onDestroy, which
	 * ends the thread after its current pass.
	 */
	private volatile Boolean isTHJThread = false;
	/**
	 * 40 hex characters (18 data bytes plus a 2-byte CRC) rebuilt for each item; ThreadTHJ parses
	 * it back into bytes.
	 */
	private String m_zhiling="";
	private int m_HDBH=-1;
	/**
	 * Static printer port used by print(); it is not assigned in this class.
	 */
	public		static	Serialport_Factory	sf	;
	private String m_zhiling_poll="";
	
	public static String billflag_poll = "01";
	public static String billflag_start = "03";
	
	/**
	 * Static time of the last start frame or good reply, read by isTimeOut.
	 */
	private static long lastTime = 0;
	private int totalAmount;
	private int payType	=	2;//2:微信 3:支付宝
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pickup_new);
		RDApp.getInstance().addActivity(this);
		//打印监听
		if(Constans.SWITCH_PRINTER==1){
			Printer.getInstance().init();
			Printer.getInstance().registerObserver(this);
		}
		initData();
		initView();
		// Dispensing starts one second after creation, on the main thread.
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
		MobclickAgent.onResume(this);
		MobclickAgent.onEventValue(this, "PICKUP_00", RDApp.getUmengEventMap(), 1);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		MobclickAgent.onPause(this);
		// Saves the ad rotation position so the next instance, which reads it in initView,
		// continues from here.
		PreferencesUtils.putInt(this, "bottomADIndex", adIndex);
		// A screen that is only covered goes on dispensing; onDestroy releases the port.
		if (isFinishing()) {
			if(checkTimeOutTask!=null){
				checkTimeOutTask.cancel();
			}
			if(-1!=openTHJ){
				m_tmc.close(openTHJ);
				openTHJ=-1;
			}
			isTHJThread = false;
		}
		Printer.getInstance().removeObserver(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(cdTimer!=null){
			cdTimer.cancel();
			cdTimer = null;
		}
		if(timer!=null){
			timer.cancel();
		}
		// Drops any pending delayed MSG_FINISH or BAOYUNYING_THJ and the ad changes, so none runs
		// after the activity is gone.
		mHandler.removeCallbacksAndMessages(null);
		if(-1!=openTHJ){
			m_tmc.close(openTHJ);
			openTHJ=-1;
		}
		isTHJThread = false;
	}
	
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void initData(){
		orderNo = getIntent().getStringExtra("orderNo");
		Log.d(TAG, "orderNo:"+orderNo);
		infoList = ShoppingCart.getInstance().getGoodsInfoList();
		// One extra slot past the item count. For 3 items the length is 4; slots 0–2 hold results
		// and slot 3 holds the failed position.
		pStatus = new int[infoList.size()+1];
		for (int i = 0; i < pStatus.length-1; i++) {
			pStatus[i] = 0;
		}
		for (int i = 0; i < infoList.size(); i++) {
			GoodsInfo info = infoList.get(i);
			// Cupboard numbers above 9 take precedence and set hasVM. Otherwise motor type 0 sets
			// hasGZG and every other motor type, 3 included, sets hasTHJ.
			if(info.getCupboardNo()>9){
				hasVM = true;
			}else if(info.getMotorType()==0){
				hasGZG = true;
			}else if(info.getMotorType()==3){
				hasTHJ = true;
			}else{
				hasTHJ = true;
			}
		}
		Log.d(TAG, "Constans.SWITCH_PRINTER:"+Constans.SWITCH_PRINTER);
		if(Constans.SWITCH_PRINTER==1){
			// Pay type 2 and 3 get their own label; any other value gets the generic
			// online-payment label.
			payType	=	getIntent().getIntExtra("payType", 2);//支付方式
			String payTypeStr;
			if(payType==2){
				payTypeStr	=	"微信";
			}else if(payType==3){
				payTypeStr	=	"支付宝";
			}else{
				payTypeStr	=	"线上支付";
			}
			String createTime	=	getIntent().getStringExtra("createTime");
			String url	=	getIntent().getStringExtra("url");
			Printer.getInstance().print(orderNo,createTime,payTypeStr,url);
		}
	}
	
	private void initView(){
		Button btnBack = (Button)findViewById(R.id.button_back);
		btnBack.setVisibility(View.GONE);
		tvTitle  = (TextView)findViewById(R.id.textView_title);
		tvTitle.setText("商品出货");
		if(!TextUtils.isEmpty(Constans.TEL)){
			TextView tvTel = (TextView)findViewById(R.id.tv_tel);
			tvTel.setText("合作热线："+Constans.TEL);
		}
		RelativeLayout layoutPicking = (RelativeLayout)findViewById(R.id.layout_picking);
		TextView tvTotal = (TextView)layoutPicking.findViewById(R.id.tv_total);
		// Shows the item count taken before dispensing starts; a failure may later append an entry
		// to infoList, which this text does not reflect.
		tvTotal.setText(infoList.size()+"件");
		tvCurrent = (TextView)layoutPicking.findViewById(R.id.tv_current);
		
		tvCurrent.setText("1件");
		bottomAds = new ArrayList<Advertisement>();
		ADDaoManager manager = ADDaoManager.getInstance();
		ArrayList<Advertisement> list = (ArrayList<Advertisement>) manager.getAllAd();
		if(list!=null){
			for (Advertisement ad : list) {
				// Keeps only ads whose seat value is 2 for the two bottom image slots.
				if(ad.getAdSeat().byteValue()==2){
					bottomAds.add(ad);
				}
			}
		}
		ivLeft = (ImageView)findViewById(R.id.iv_ad_left);
		ivRight = (ImageView)findViewById(R.id.iv_ad_right);
		if(bottomAds.size()>0){
			// The first two ads are shown right away; adIndex is only restored afterwards, so the
			// saved position takes effect from the first 20s rotation.
			ImageLoader.getInstance().displayImage(bottomAds.get(0).getAdPath(), ivLeft, Utils.displayAdOptions);
			if(bottomAds.size()>1){
				ImageLoader.getInstance().displayImage(bottomAds.get(1).getAdPath(), ivRight, Utils.displayAdOptions);
			}
		}
		timer = new Timer();
		adTask = new TimerTask() {
			
			@Override
			public void run() {
				mHandler.sendEmptyMessage(MSG_CHANGE_AD);
			}
		};
		// First rotation after 20s, then every 20s; the TimerTask runs on the Timer thread, so it
		// only posts MSG_CHANGE_AD.
		timer.schedule(adTask, 20*1000, 20*1000);
		adIndex = PreferencesUtils.getInt(this, "bottomADIndex", 0);
	}
	
	
	/**
	 * Main-thread handler; ThreadTHJ and the Timer tasks reach the UI only through messages to it.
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
				updateTips((String)msg.obj);
				break;
			case MSG_CHANGE_AD:
				changeAD();
				break;
			case BAOYUNYING_THJ:
				showErrorDlg();
				break;
			// With paper, the receipt is printed and the success screen follows; without paper,
			// dispensing is started again through packUp.
			case Serialport_Factory.PAPER_STATE:
				Bundle data	=	msg.getData();
				boolean	hasPaper	=	data.getBoolean("PAPER_STATE");
				Log.d(TAG, "PAPER_STATE:"+hasPaper);
				if(hasPaper){
					print();
				}else{
					//不打印了
					packUp();
				}
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Shows two ads per call and advances by 2. With 5 ads: 0 and 1, then 2 and 3, then 4 alone (6
	 * ≥ 5 resets to 0).
	 */
	private void changeAD(){
		if(bottomAds.size()==0){
			return;
		}
		if(adIndex<bottomAds.size()){
			ImageLoader.getInstance().displayImage(bottomAds.get(adIndex).getAdPath(), ivLeft, Utils.displayAdOptions);
			if(adIndex+1<bottomAds.size()){
				ImageLoader.getInstance().displayImage(bottomAds.get(adIndex+1).getAdPath(), ivRight, Utils.displayAdOptions);
			}
			adIndex += 2;
			if(adIndex>=bottomAds.size()){
				adIndex = 0;
			}
		}else{
			// A saved index beyond the current list, for example after ads were removed, shows
			// nothing this tick and restarts at 0.
			adIndex = 0;
		}
	}
	
	
	private void updateTips(String current){
		tvCurrent.setText(current+"件");
	}
	
	private void showErrorDlg(){
		// Stops the 30s timeout check so it cannot post BAOYUNYING_THJ again while the failure
		// screen is up.
		if(checkTimeOutTask!=null){
			checkTimeOutTask.cancel();
		}
		findViewById(R.id.layout_picking).setVisibility(View.GONE);
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout_fail);
		layout.setVisibility(View.VISIBLE);
		TextView tvOrder = (TextView)layout.findViewById(R.id.tv_tips);
		// Shows the order number and the failed position as k/n, where n is the original item
		// count (pStatus.length-1).
		tvOrder.setText("订单编号："+orderNo+" # "+String.valueOf(motorindex+1)+"/"+(pStatus.length-1));
		// Created only once, so a second error message (for example a timeout after a failed
		// reply) does not restart the 60s countdown.
		if(cdTimer==null){
			cdTimer = new CountDownTimer(60*1000, 1000){

				@Override
				public void onFinish() {
					tvTitle.setText("页面关闭(0)");
					toADPage();
				}

				@Override
				public void onTick(long millisUntilFinished) {
					tvTitle.setText("页面关闭("+millisUntilFinished/1000+")");
				}
				
			};
			cdTimer.start();
		}
	}
	
	/**
	 * Hides the dispensing and failure layouts, shows the success layout that matches the item
	 * flags, and gives the user 45s before returning to MainActivity.
	 */
	private void pickupFinish(){
		if(checkTimeOutTask!=null){
			checkTimeOutTask.cancel();
		}
		MobclickAgent.onEventValue(this, "PICKUP_01", RDApp.getUmengEventMap(), 1);
		RelativeLayout layoutPicking = (RelativeLayout)findViewById(R.id.layout_picking);
		layoutPicking.setVisibility(View.GONE);
		findViewById(R.id.layout_fail).setVisibility(View.GONE);
		Button btnBack = (Button)findViewById(R.id.button_back);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setText("购买完成");
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toADPage();
			}
		});
		// hasVM is checked first, so any item in a cupboard above 9 selects this layout whatever
		// the other flags are; the shorter text is used when every item is of that kind.
		if(hasVM){
			RelativeLayout layout	=	(RelativeLayout)findViewById(R.id.layout_ok_down);
			layout.setVisibility(View.VISIBLE);
		
			String	str	=	"商品已出货完成，请取走物品\n另所购部分商品为配送模式，请联系客服提货配送";
			if(!hasTHJ&&!hasGZG){
				str	 =	"所购商品为配送模式\n请联系客服提货配送";
			}
			// Colours the contact-service phrase red; the span end is its start index plus its
			// length.
			int index = str.indexOf("联系客服");
			int len = index+"联系客服".length();
			SpannableStringBuilder style = new SpannableStringBuilder(str);
			style.setSpan(new ForegroundColorSpan(Color.RED), index, len, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			TextView tvContent = (TextView)findViewById(R.id.tv_content);
			tvContent.setText(style);
		}
		else if(hasGZG&&hasTHJ){	//货柜加提货机
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout_ok_double);
			layout.setVisibility(View.VISIBLE);
			String str1 = "商品已掉落成功，请从下方取走物品";
			int index1 = str1.indexOf("下方");
			int len1 = index1+"下方".length();
			SpannableStringBuilder style1 = new SpannableStringBuilder(str1);
			style1.setSpan(new ForegroundColorSpan(Color.RED), index1, len1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			TextView tvContent1 = (TextView)findViewById(R.id.tv_content_1);
			tvContent1.setText(style1);
			
			//找到货柜编号
			StringBuilder sb = new StringBuilder();
			// Lists at most three motor-type-0 items as cupboard-slider and adds "..." once the
			// third is reached. Items (1,3),(2,5),(1,7) give "1-3,2-5,1-7...".
			int count2 = 0;
			for (int i = 0; i < infoList.size(); i++) {
				GoodsInfo info = infoList.get(i);
				if(info.getMotorType()==0){
					count2++;
					if(count2==1){
						sb.append(info.getCupboardNo()+"-"+info.getSliderNo());
					}else{
						sb.append(","+info.getCupboardNo()+"-"+info.getSliderNo());
					}
					if(count2>=3){
						sb.append("...");
						break;
					}
				}
			}
			String str2 = sb.toString() + "货柜已打开，请从两侧取走物品";
			// The list is at the start of the text, so this index is 0; with an empty list the
			// span is empty.
			int index21 = str2.indexOf(sb.toString());
			int len21 = index21+sb.toString().length();
			int index22 = str2.indexOf("两侧");
			int len22 = index22 + "两侧".length();
			SpannableStringBuilder style2 = new SpannableStringBuilder(str2);
			style2.setSpan(new ForegroundColorSpan(Color.RED), index21, len21, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			style2.setSpan(new ForegroundColorSpan(Color.RED), index22, len22, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			TextView tvContent2 = (TextView)findViewById(R.id.tv_content_2);
			tvContent2.setText(style2);
		
		}else if(hasTHJ&&!hasGZG){	//提货机
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout_ok_down);
			layout.setVisibility(View.VISIBLE);
			String str = "商品已掉落成功，请从下方取走物品";
			int index = str.indexOf("下方");
			int len = index+"下方".length();
			SpannableStringBuilder style = new SpannableStringBuilder(str);
			style.setSpan(new ForegroundColorSpan(Color.RED), index, len, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			TextView tvContent = (TextView)findViewById(R.id.tv_content);
			tvContent.setText(style);
		}else if(!hasTHJ&&hasGZG){	//货柜
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout_ok_cell);
			layout.setVisibility(View.VISIBLE);
			StringBuilder sb = new StringBuilder();
			int count = 0;
			for (int i = 0; i < infoList.size(); i++) {
				GoodsInfo info = infoList.get(i);
				if(info.getMotorType()==0){
					count++;
					if(count==1){
						sb.append(info.getCupboardNo()+"-"+info.getSliderNo());
					}else{
						sb.append(","+info.getCupboardNo()+"-"+info.getSliderNo());
					}
					if(count>=3){
						sb.append("...");
						break;
					}
				}
			}
			String str = sb.toString() + "货柜已打开，请从两侧取走物品";
			int index1 = str.indexOf(sb.toString());
			int len1 = index1+sb.toString().length();
			int index2 = str.indexOf("两侧");
			int len2 = index2 + "两侧".length();
			SpannableStringBuilder style = new SpannableStringBuilder(str);
			style.setSpan(new ForegroundColorSpan(Color.RED), index1, len1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			style.setSpan(new ForegroundColorSpan(Color.RED), index2, len2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			TextView tvContent = (TextView)layout.findViewById(R.id.tv_content);
			tvContent.setText(style);
		}
		
		// Replaces any 60s countdown from showErrorDlg with a 45s countdown that ends in toADPage.
		if(cdTimer!=null){
			cdTimer.cancel();
		}
		cdTimer = new CountDownTimer(45*1000, 1000){
			
			@Override
			public void onFinish() {
				tvTitle.setText("页面关闭(0)");
				toADPage();
			}
			
			@Override
			public void onTick(long millisUntilFinished) {
				tvTitle.setText("页面关闭("+millisUntilFinished/1000+")");
			}
		};
		cdTimer.start();
	}
	

	
	
	private void print(){
		// Each PrintText call passes the text and then three numbers; only the header uses 2 and
		// 30, and every other line uses 1, 1, 20.
		sf.PrintText("\r\n消费凭证", 2, 1, 30);
		sf.PrintText("单号："+orderNo, 1, 1, 20);
		sf.PrintText("设备编号："+Constans.MID , 1, 1, 20);
		sf.PrintText("================================" , 1, 1, 20);
		// Every item block reads infoList.get(0).
		GoodsInfo	gInfo	=	infoList.get(0);
		sf.PrintText("商品："+gInfo.getgName(), 1, 1, 20);
		sf.PrintText("单价："+Utils.changeF2Y(gInfo.getgPrice())	+ "元", 1, 1, 20);
		sf.PrintText("货道："+gInfo.getCupboardNo()+"号柜"+gInfo.getSliderNo()+"货道",1,1,20);
		sf.PrintText("================================" , 1, 1, 20);
		gInfo	=	infoList.get(0);
		sf.PrintText("商品："+gInfo.getgName(), 1, 1, 20);
		sf.PrintText("单价："+Utils.changeF2Y(gInfo.getgPrice())	+ "元", 1, 1, 20);
		sf.PrintText("货道："+gInfo.getCupboardNo()+"号柜"+gInfo.getSliderNo()+"货道",1,1,20);
		sf.PrintText("================================" , 1, 1, 20);
		gInfo	=	infoList.get(0);
		sf.PrintText("商品："+gInfo.getgName(), 1, 1, 20);
		sf.PrintText("单价："+Utils.changeF2Y(gInfo.getgPrice())	+ "元", 1, 1, 20);
		sf.PrintText("货道："+gInfo.getCupboardNo()+"号柜"+gInfo.getSliderNo()+"货道",1,1,20);
		sf.PrintText("================================" , 1, 1, 20);
		gInfo	=	infoList.get(0);
		sf.PrintText("商品："+gInfo.getgName(), 1, 1, 20);
		sf.PrintText("单价："+Utils.changeF2Y(gInfo.getgPrice())	+ "元", 1, 1, 20);
		sf.PrintText("货道："+gInfo.getCupboardNo()+"号柜"+gInfo.getSliderNo()+"货道",1,1,20);
		sf.PrintText("================================" , 1, 1, 20);
		gInfo	=	infoList.get(0);
		sf.PrintText("商品："+gInfo.getgName(), 1, 1, 20);
		sf.PrintText("单价："+Utils.changeF2Y(gInfo.getgPrice())	+ "元", 1, 1, 20);
		sf.PrintText("货道："+gInfo.getCupboardNo()+"号柜"+gInfo.getSliderNo()+"货道",1,1,20);
		sf.PrintText("================================" , 1, 1, 20);
		sf.PrintText("\n\n\n", 1 , 1, 20);
		// Cuts the paper and then shows the success screen directly, without waiting for the
		// dispensing thread.
		sf.PaperCut();
		pickupFinish();
	}

	@Override
	public void onReceived(String code) {
		
	}



	/**
	 * If any item is still unmarked, posts the order, items and per-item statuses to NetApi, then
	 * brings MainActivity forward and closes this screen.
	 */
	private void toADPage(){
		boolean flag	=	false;
		ArrayList<Integer> statusList = new ArrayList<Integer>();
		// Walks infoList and takes pStatus at the same index. After a failure the appended fault
		// entry lines up with the last pStatus slot, so its status is the 1-based failed position.
		for (int i = 0; i < infoList.size(); i++) {
			GoodsInfo gInfo = infoList.get(i);
			gInfo.getMotorNo();
			int status = pStatus[i];
			statusList.add(status);
			if(status==0)
				flag	=	true;
		}
		// Two items that both succeeded give statuses [1,1], so nothing is sent; any 0 triggers
		// the upload.
		if(flag){
			NetApi.outGoodsLog(orderNo, infoList, statusList, new okhttp3.Callback() {
				@Override
				public void onFailure(Call arg0, IOException arg1) {}
				@Override
				public void onResponse(Call arg0, Response arg1) throws IOException {
					if(arg1.code()==200){
						String jsonStr = arg1.body().string();
						Log.d("","jsonStr:"+jsonStr);
						try {
							JSONObject json = new JSONObject(jsonStr);
							String status = json.getString("status");
							"200".equals(status);
						} catch (JSONException e) {
						}
					}
				}
			});
		}
		if(cdTimer!=null){
			cdTimer.cancel();
			cdTimer = null;
		}
		Intent intent = new Intent(this,MainActivity.class);
		// REORDER_TO_FRONT brings an existing MainActivity instance forward instead of stacking a
		// new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}
	
	
	
	/**
	 * Starts with item 0: a cupboard above 9 goes straight to the success screen, and any other
	 * cupboard gets its frames built and the serial thread started, followed by the timeout check.
	 */
	public void	packUp(){
		// With an empty cart, the screen returns at once.
		if(infoList.size()==0){
			toADPage();
			return;
		}
		motorindex=0;
		GoodsInfo info	=	infoList.get(motorindex);
		if(info.getCupboardNo()>9){
			mHandler.sendEmptyMessageDelayed(MSG_FINISH,1000);
			// Clears the shopping cart and keeps the serial thread from running; the same three
			// steps end the thread's success path.
			ShoppingCart.getInstance().clear();
			isTHJThread = false;
		}else{
			// Both frames must be built before FetchGoods, because the thread parses m_zhiling and
			// m_zhiling_poll as soon as the port is open.
			sum_command_start(info);
			sum_command_poll(info);
			FetchGoods();
			checkTimeOutTask = new TimerTask(){

				@Override
				public void run() {
					if(isTimeOut()){
						MobclickAgent.onEventValue(PickupNewActivity.this, "PICKUP_02", RDApp.getUmengEventMap(), 1);
						mHandler.sendEmptyMessage(BAOYUNYING_THJ);
					}
				}
				
			};
			// First check 30s after dispensing starts, then every 10s. Since lastTime moves with
			// each start frame and good reply, a stalled item is reported at the first check more
			// than 30s after it.
			timer.schedule(checkTimeOutTask, 30*1000, 10*1000);
		}
	}
	
	
	
	/**
	 * Builds the start frame: cupboard, 0x05, motor number, motor type and an extra flag byte,
	 * then zeros, with the CRC hex appended. The (byte) casts keep only the low 8 bits of each
	 * value.
	 */
	private void sum_command_start(GoodsInfo info) {
		byte[] data	=	new byte[18];
		data[0]	=	(byte) info.getCupboardNo();
		data[1]	=	0x05;
		data[2]	=	(byte) info.getMotorNo();
		data[3]	=	(byte) info.getMotorType();
		data[4]	=	0;
		// The flag byte is 1 only when both the item's motor type and the machine type are 3; it
		// pairs with the extra reply check in ThreadTHJ.
		if(info.getMotorType()==3 && Constans.MachineType == 3){
			data[4]	=	1;
		}
		data[5]	=	0;
		data[6]	=	0;
		data[7]	=	0;
		data[8]	=	0;
		data[9]	=	0;
		data[10]	=	0;
		data[11]	=	0;
		data[12]	=	0;
		data[13]	=	0;
		data[14]	=	0;
		data[15]	=	0;
		data[16]	=	0;
		data[17]	=	0;
		// ThreadTHJ expects a 40-character string in total, so the CRC hex must be 4 characters
		// (two bytes).
		String code = Tool.Make_CRC(data);
		m_zhiling	=	Tool.bytesToHexString(data)	+ code;
		Log.d("sum_command_start","m_zhiling="+m_zhiling);
	}
	
	/**
	 * Builds the poll frame for the same cupboard and motor, with 0x03 in byte 1 and zeros
	 * elsewhere, plus the CRC hex.
	 */
	private void sum_command_poll(GoodsInfo info) {
		byte[] data	=	new byte[18];
		data[0]	=	(byte) info.getCupboardNo();
		data[1]	=	0x03;
		data[2]	=	(byte) info.getMotorNo();
		data[3]	=	0;
		data[4]	=	0;
		data[5]	=	0;
		data[6]	=	0;
		data[7]	=	0;
		data[8]	=	0;
		data[9]	=	0;
		data[10]	=	0;
		data[11]	=	0;
		data[12]	=	0;
		data[13]	=	0;
		data[14]	=	0;
		data[15]	=	0;
		data[16]	=	0;
		data[17]	=	0;
		String code = Tool.Make_CRC(data);
		m_zhiling_poll	=	Tool.bytesToHexString(data)	+ code;
		Log.d("sum_command_poll","m_zhiling_poll="+m_zhiling_poll);
	}
	
	/**
	 * Creates m_tmc on first use and opens the port. It starts ThreadTHJ only if no thread object
	 * exists yet.
	 */
	private void FetchGoods() {
		if(m_tmc==null)
			m_tmc = new tmc();
		OpenTanhuangji();
		isTHJThread = true;
		if(m_threadTHJ==null){
			m_threadTHJ = new ThreadTHJ();
			m_threadTHJ.start();
		}
	}
	
	
	
	/**
	 * Opens the port only while no handle is held, so repeated calls keep the first handle.
	 */
	private void OpenTanhuangji() {
		if(-1==openTHJ){
			openTHJ = m_tmc.open("/dev/ttyS3", 9600);
		}

	}
	
	


	/**
	 * Per pass: waits while the port is closed; sends the start frame once per item; then sends a
	 * poll frame and reads the reply. Replies that match neither check leave the state unchanged,
	 * so polling repeats.
	 */
	class ThreadTHJ extends Thread{
		@Override
		public void run() {
			int StartFlag = 0;
			byte	[]send_start=new byte[20];
			byte	[]send_poll=new byte[20];
			while(isTHJThread){
				if(isTHJThread){
					// The port may fail to open; the thread then sleeps one second per pass until
					// it opens or the loop flag is cleared.
					if(-1==openTHJ){
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
						continue;
					}
					//1.第一步是先发启动指令
					if(StartFlag==0){
						// Reset to 0 only after a good reply or a failure, so each item gets
						// exactly one start frame between those events.
						StartFlag=1;
						Log.e(TAG, "===========ThreadTHJ=========m_zhiling="+m_zhiling);
						// Each pair of hex characters becomes one byte; parseInt gives 0–255 and
						// the cast keeps the bit pattern, so "ff" becomes -1.
						send_start[0] = (byte) Integer.parseInt(m_zhiling.substring(0, 2),16);
						send_start[1] = (byte) Integer.parseInt(m_zhiling.substring(2, 4),16);
						send_start[2] = (byte) Integer.parseInt(m_zhiling.substring(4, 6),16);
						send_start[3] = (byte) Integer.parseInt(m_zhiling.substring(6, 8),16);
						send_start[4] = (byte) Integer.parseInt(m_zhiling.substring(8, 10),16);
						send_start[5] = (byte) Integer.parseInt(m_zhiling.substring(10, 12),16);
						send_start[6] = (byte) Integer.parseInt(m_zhiling.substring(12, 14),16);//暂时不用 0x00
						send_start[7] = (byte) Integer.parseInt(m_zhiling.substring(14, 16),16);//暂时不用 0x00
						send_start[8] = (byte) Integer.parseInt(m_zhiling.substring(16, 18),16);//暂时不用 0x00
						send_start[9] = (byte) Integer.parseInt(m_zhiling.substring(18, 20),16);//暂时不用 0x00
						send_start[10] = (byte) Integer.parseInt(m_zhiling.substring(20, 22),16);//暂时不用 0x00
						send_start[11] = (byte) Integer.parseInt(m_zhiling.substring(22, 24),16);//暂时不用 0x00
						send_start[12] = (byte) Integer.parseInt(m_zhiling.substring(24, 26),16);//暂时不用 0x00
						send_start[13] = (byte) Integer.parseInt(m_zhiling.substring(26, 28),16);//暂时不用 0x00
						send_start[14] = (byte) Integer.parseInt(m_zhiling.substring(28, 30),16);//暂时不用 0x00
						send_start[15] = (byte) Integer.parseInt(m_zhiling.substring(30, 32),16);//暂时不用 0x00
						send_start[16] = (byte) Integer.parseInt(m_zhiling.substring(32, 34),16);//暂时不用 0x00
						send_start[17] = (byte) Integer.parseInt(m_zhiling.substring(34, 36),16);//暂时不用 0x00
						send_start[18] = (byte) Integer.parseInt(m_zhiling.substring(36, 38),16);//校验第一字节
						send_start[19] = (byte) Integer.parseInt(m_zhiling.substring(38, 40),16);//校验第二字节	
						m_tmc.send(openTHJ, send_start);
						// The start time resets the timeout clock that isTimeOut reads.
						lastTime = System.currentTimeMillis();
						Log.e(TAG, "-------ThreadTHJ-------send_start--------send_start="+m_zhiling);
						try {
							Thread.sleep(100);
						} catch (Exception e2) {
							e2.printStackTrace();
						}
						// The reply to the start frame is only logged; the poll reply decides the
						// outcome.
						byte[] strByte = m_tmc.receiver(openTHJ, 1000);
						if(strByte!=null){
							String status = Tool.bytesToHexString(strByte);
							Log.e(TAG, "----------ThreadTHJ---------send_start------status="+status);
						}
					}
					//2.第二步是再查询指令
					Log.e(TAG, "===========ThreadTHJ=========m_zhiling_poll="+m_zhiling_poll);
					// The poll frame is re-parsed on every pass because the main flow may have
					// replaced m_zhiling_poll for the next item.
					send_poll[0] = (byte) Integer.parseInt(m_zhiling_poll.substring(0, 2),16);
					send_poll[1] = (byte) Integer.parseInt(m_zhiling_poll.substring(2, 4),16);
					send_poll[2] = (byte) Integer.parseInt(m_zhiling_poll.substring(4, 6),16);
					send_poll[3] = (byte) Integer.parseInt(m_zhiling_poll.substring(6, 8),16);
					send_poll[4] = (byte) Integer.parseInt(m_zhiling_poll.substring(8, 10),16);
					send_poll[5] = (byte) Integer.parseInt(m_zhiling_poll.substring(10, 12),16);
					send_poll[6] = (byte) Integer.parseInt(m_zhiling_poll.substring(12, 14),16);//暂时不用 0x00
					send_poll[7] = (byte) Integer.parseInt(m_zhiling_poll.substring(14, 16),16);//暂时不用 0x00
					send_poll[8] = (byte) Integer.parseInt(m_zhiling_poll.substring(16, 18),16);//暂时不用 0x00
					send_poll[9] = (byte) Integer.parseInt(m_zhiling_poll.substring(18, 20),16);//暂时不用 0x00
					send_poll[10] = (byte) Integer.parseInt(m_zhiling_poll.substring(20, 22),16);//暂时不用 0x00
					send_poll[11] = (byte) Integer.parseInt(m_zhiling_poll.substring(22, 24),16);//暂时不用 0x00
					send_poll[12] = (byte) Integer.parseInt(m_zhiling_poll.substring(24, 26),16);//暂时不用 0x00
					send_poll[13] = (byte) Integer.parseInt(m_zhiling_poll.substring(26, 28),16);//暂时不用 0x00
					send_poll[14] = (byte) Integer.parseInt(m_zhiling_poll.substring(28, 30),16);//暂时不用 0x00
					send_poll[15] = (byte) Integer.parseInt(m_zhiling_poll.substring(30, 32),16);//暂时不用 0x00
					send_poll[16] = (byte) Integer.parseInt(m_zhiling_poll.substring(32, 34),16);//暂时不用 0x00
					send_poll[17] = (byte) Integer.parseInt(m_zhiling_poll.substring(34, 36),16);//暂时不用 0x00
					send_poll[18] = (byte) Integer.parseInt(m_zhiling_poll.substring(36, 38),16);//校验第一字节
					send_poll[19] = (byte) Integer.parseInt(m_zhiling_poll.substring(38, 40),16);//校验第二字节
					try {
						Thread.sleep(100);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// There is a 100ms pause before sending and another before reading, with a
					// receive argument of 1000.
					m_tmc.send(openTHJ, send_poll);
					Log.e(TAG, "----------ThreadTHJ---------send_poll------send_poll="+m_zhiling_poll);
					try {
						Thread.sleep(100);
					} catch (Exception  e) {
						e.printStackTrace();
					}
					byte[] strByte = m_tmc.receiver(openTHJ, 1000);
					if(strByte!=null){
						String status = Tool.bytesToHexString(strByte);
						Log.e(TAG, "----------ThreadTHJ---------send_poll------status="+status);
						try {
							// Only a 40-character (20-byte) reply is checked; anything else is
							// ignored and the item is polled again.
							if(status.length()==40){
								// Success when byte 1 is "03", byte 2 is "02" and byte 4 is "00".
								// It marks the item 1 and refreshes lastTime.
								if(status.substring(2, 4).equals("03") && status.substring(4, 6).equals("02") && status.substring(8, 10).equals("00")){
									lastTime = System.currentTimeMillis();
									pStatus[motorindex] = 1;
									// For machine type 3 and motor type 3, a byte 11 of "00" turns
									// the mark back to 0 even though the reply matched.
									if(Constans.MachineType == 3 &&infoList.get(motorindex).getMotorType()==3 ){
										String dianziStatus = status.substring(22, 24);
										if(dianziStatus.equals("00"))
											pStatus[motorindex] = 0;
									}
									// StartFlag returns to 0 so the next pass sends the next
									// item's start frame.
									StartFlag=0;
									motorindex++;
									if(motorindex<infoList.size()){
										GoodsInfo info	=	infoList.get(motorindex);
										// A cupboard above 9 ends the run here: later items get no
										// frames and the success screen follows.
										if(info.getCupboardNo()>9){
											mHandler.sendEmptyMessageDelayed(MSG_FINISH,1000);
											ShoppingCart.getInstance().clear();
											isTHJThread = false;
										}else{
											sum_command_start(info);
											sum_command_poll(info);	
											// A Message goes to the main thread with the 1-based
											// number of the item now dispensing, for the "current"
											// text.
											Message msg	=	Message.obtain();
											msg.what	=	MSG_UPDATE_TIPS;
											msg.obj		=	String.valueOf(motorindex+1);
											mHandler.sendMessage(msg);
										}
									}else{
										// Last item done: success screen after 1s, cart cleared,
										// loop stopped.
										mHandler.sendEmptyMessageDelayed(MSG_FINISH,1000);
										ShoppingCart.getInstance().clear();
										isTHJThread = false;
									}
								}
								
								// Same bytes 1 and 2 but a nonzero byte 4 marks the item 0 and
								// ends the loop with the failure screen after 3s.
								if(status.substring(2, 4).equals("03") && status.substring(4, 6).equals("02") && !status.substring(8, 10).equals("00")){
									pStatus[motorindex] = 0;
									// Takes the second hex digit of byte 4 and parses it as a
									// decimal digit. A digit 3 gives motor number 993; a digit a–f
									// throws and reaches the catch below.
									String errCodeStr = status.substring(9, 10);
									int errcode = Integer.valueOf(errCodeStr);
									int motor_no = errcode+990;
									GoodsInfo errInfo = new GoodsInfo(999L, "故障信息");
									errInfo.setCupboardNo(999);
									errInfo.setMotorNo(motor_no);
									// The fault entry is appended to infoList so toADPage reports
									// it with the item results.
									infoList.add(errInfo);
									// Records the failed item as a 1-based position: a failure on
									// item index 1 stores 2.
									pStatus[pStatus.length-1] = motorindex+1;
									MobclickAgent.onEventValue(PickupNewActivity.this, "PICKUP_03", RDApp.getUmengEventMap(), 1);
									mHandler.sendEmptyMessageDelayed(BAOYUNYING_THJ, 3000);
									isTHJThread = false;
									StartFlag=0;
								}
							}
						} catch (Exception e) {
							// A parse error is handled like a failed reply, except that no fault
							// entry is added and the last pStatus slot is not set.
							pStatus[motorindex] = 0;
							MobclickAgent.onEventValue(PickupNewActivity.this, "PICKUP_03", RDApp.getUmengEventMap(), 1);
							mHandler.sendEmptyMessageDelayed(BAOYUNYING_THJ, 3000);
							isTHJThread = false;
							StartFlag=0;
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Returns true at most once per 30s: on a hit it resets lastTime, so the next true needs
	 * another 30 idle seconds.
	 */
	public static boolean isTimeOut(){
		boolean flag = false;
		long current = System.currentTimeMillis();
		if(current-lastTime>30*1000){
			flag = true;
			lastTime = System.currentTimeMillis();
		}
		return flag;
	}
}
