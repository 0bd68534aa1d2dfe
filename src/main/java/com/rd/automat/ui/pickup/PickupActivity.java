/*
 * Runs the dispensing screen for a checkout: it takes the items from ShoppingCart, builds a start
 * frame and a poll frame for the current item, and hands them to a background ThreadTHJ. That
 * thread talks over a serial port through tmc and writes each item's outcome into pStatus. It
 * reports back only by posting messages to mHandler, which drives the UI on the main thread: the
 * item counter, the success layouts with a 30-second close countdown, or the failure layout. A
 * shared Timer rotates the bottom ads and runs a timeout check fed by the static lastTime.
 * toADPage uploads a log when any item has status 0, then returns to MainActivity.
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rd.automat.R;
import com.rd.automat.db.ADDaoManager;
import com.rd.automat.global.Constans;
import com.rd.automat.global.RDApp;
import com.rd.automat.global.ShoppingCart;
import com.rd.automat.model.GoodsInfo;
import com.rd.automat.net.NetApi;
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
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品出货页.
 * 
 */
public class PickupActivity extends Activity {

	private static final String TAG = "PickupActivity";

	private Button button_back;
	private TextView tv_title;
	private TextView tv_current, tv_tips;
	private ImageView iv_ad_left, iv_ad_right;
	/**
	 * Message codes handled by mHandler. Values 12 and 0 come only from the worker thread or the
	 * timeout task. Value 2 carries the 1-based item number as a String in msg.obj.
	 */
	public static final int MSG_TO_ADPAGE = 1;
	public static final int MSG_FINISH = 0;
	public static final int MSG_UPDATE_TIPS = 2;
	public static final int MSG_CHANGE_AD = 11;
	public static final int BAOYUNYING_THJ = 12;
	static final int COMPLETE = 2;

	private String orderNo;
	public static String billflag_start = "03";
	public static String billflag_poll = "01";
	/**
	 * Time of the last start frame or end-of-dispense reply. It is written by the worker thread
	 * and read and reset by isTimeOut on the Timer thread. It is static, so it outlives this
	 * activity instance.
	 */
	private static long lastTime = 0;

	private ArrayList<Advertisement> bottomAds;
	/**
	 * Index of the ad shown on the left. It advances by 2 per rotation and is saved to preferences
	 * in onStop, so the next visit resumes the sequence.
	 */
	private int adIndex = 0;
	private Timer timer;
	private TimerTask adTask;
	private TimerTask checkTimeOutTask;// 超时检测
	/**
	 * Position in infoList of the item being dispensed. Only the worker thread advances it. The
	 * error layout and pStatus updates read it.
	 */
	int motorindex = 0;
	ArrayList<GoodsInfo> infoList = new ArrayList<GoodsInfo>();
	private boolean hasGZG = false;
	private boolean hasTHJ = false;
	private tmc m_tmc = null;
	/**
	 * Handle returned by m_tmc.open. -1 means the port is not open. The close paths reset it to -1
	 * so a later close is skipped.
	 */
	private int openTHJ = -1;
	private ThreadTHJ m_threadTHJ = null;
	/**
	 * Loop condition of ThreadTHJ. Clearing it ends the loop after the current pass. It is set to
	 * false on the last item, on a failure, or when the screen finishes.
	 */
	private volatile Boolean isTHJThread = false;
	/**
	 * Hex text of the start frame for the current item. It is rebuilt by sum_command_start,
	 * including on the worker thread after each success, and parsed back to bytes by ThreadTHJ.
	 */
	private String m_zhiling = "";
	private int m_HDBH = -1;
	private String m_zhiling_poll = "";
	private CountDownTimer cdTimer;
	/**
	 * One slot per cart item: 1 means dispensed, 0 means not dispensed or failed. The extra last
	 * slot receives the 1-based position of an item that reported a fault code.
	 */
	int[] pStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pickup_new);
		RDApp.getInstance();
		RDApp.addActivity(this);

		initData();
		initView();

		// The 1.5-second delay lets the layout show before the motors start. If the activity is
		// destroyed first, onDestroy's removeCallbacksAndMessages drops this runnable.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				packUp();
			}
		}, 1500);// 延时1.5秒后出货
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 友盟页面统计
		MobclickAgent.onResume(this);
		// 友盟：取货
		MobclickAgent.onEventValue(this, "PICKUP_00", RDApp.getUmengEventMap(), 1);
	}

	/**
	 * home/back键暂停
	 */
	@Override
	protected void onStop() {
		super.onStop();
		MobclickAgent.onPause(this);
		// Saved on every stop, not just on finish, so the next PickupActivity continues the ad
		// sequence.
		PreferencesUtils.putInt(this, "bottomADIndex", adIndex);

		// A screen that is only covered goes on dispensing; onDestroy releases the port.
		if (isFinishing()) {
			if (checkTimeOutTask != null) {
				checkTimeOutTask.cancel();
			}
			// Closing the port and clearing the flag ends the worker loop.
			if (openTHJ != -1) {
				m_tmc.close(openTHJ);
				openTHJ = -1;
			}

			isTHJThread = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A stop that still shows the finished screen keeps the countdown alive. It is cancelled
		// only here or in toADPage.
		if (cdTimer != null) {
			cdTimer.cancel();
			cdTimer = null;
		}

		// 销毁定时任务
		if (timer != null) {
			timer.cancel();
		}
		// Drops pending tips, finish and error messages so none of them touch views after destroy.
		mHandler.removeCallbacksAndMessages(null);

		// onStop may already have closed the port. The -1 check keeps a second close from being
		// issued.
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
		infoList = ShoppingCart.getInstance().getGoodsInfoList();
		// The size is cart count + 1. For a 3-item cart, slots 0 to 2 are the items and slot 3 is
		// the fault-position slot. Java already zero-fills new arrays, so the loop below changes
		// nothing.
		pStatus = new int[infoList.size() + 1];
		for (int i = 0; i < pStatus.length - 1; i++) {
			pStatus[i] = 0;
		}

		for (int i = 0; i < infoList.size(); i++) {
			GoodsInfo goodsInfo = infoList.get(i);
			// Motor type 0 sets hasGZG. Every other type, including 3, sets hasTHJ. The two flags
			// later choose which success layout pickupFinish shows.
			if (goodsInfo.getMotorType() == 0) {
				hasGZG = true;
			} else if (goodsInfo.getMotorType() == 3) {
				hasTHJ = true;
			} else {
				hasTHJ = true;
			}
		}

	}

	private void initView() {
		button_back = (Button) findViewById(R.id.button_back);
		button_back.setVisibility(View.GONE);
		tv_title = (TextView) findViewById(R.id.textView_title);
		tv_title.setText("商品出货");

		if (!TextUtils.isEmpty(Constans.TEL)) {
			TextView tv_tel = (TextView) findViewById(R.id.tv_tel);
			tv_tel.setText("合作热线：" + Constans.TEL);
		}

		// 出货布局
		RelativeLayout layout_picking = (RelativeLayout) findViewById(R.id.layout_picking);
		TextView tv_total = (TextView) layout_picking.findViewById(R.id.tv_total);
		// The total always shows the cart count taken in initData. The current counter starts at 1
		// and is moved by MSG_UPDATE_TIPS.
		tv_total.setText(infoList.size() + "件");
		tv_current = (TextView) layout_picking.findViewById(R.id.tv_current);
		tv_current.setText("1件");

		bottomAds = new ArrayList<>();
		ArrayList<Advertisement> adList;
		// 取货页面底部两侧广告初始化
		ADDaoManager adDaoManager = ADDaoManager.getInstance();
		adList = (ArrayList<Advertisement>) adDaoManager.getAllAd();
		if (adList != null) {
			for (Advertisement advertisement : adList) {
				// Only ads whose seat is 2 are kept for the two bottom image slots.
				if (advertisement.getAdSeat().byteValue() == 2) {
					bottomAds.add(advertisement);
				}
			}
		}
		iv_ad_left = (ImageView) findViewById(R.id.iv_ad_left);
		iv_ad_right = (ImageView) findViewById(R.id.iv_ad_right);

		// The first two ads are shown at once. The saved index is read after this, so it is used
		// only from the first rotation tick onward.
		if (bottomAds.size() > 0) {
			ImageLoader.getInstance().displayImage(bottomAds.get(0).getAdPath(), iv_ad_left, Utils.displayAdOptions);
			if (bottomAds.size() > 1) {
				ImageLoader.getInstance().displayImage(bottomAds.get(1).getAdPath(), iv_ad_right,
						Utils.displayAdOptions);
			}
		}
		// 定时更新底部两侧广告
		timer = new Timer();
		adTask = new TimerTask() {

			@Override
			public void run() {
				mHandler.sendEmptyMessage(MSG_CHANGE_AD);
			}
		};
		// Rotation runs every 20 seconds on the Timer thread. It only posts MSG_CHANGE_AD, because
		// image views must be changed on the main thread.
		timer.schedule(adTask, 20000, 20000);
		adIndex = PreferencesUtils.getInt(this, "bottomADIndex", 0);// 读取上次的索引
	}

	/**
	 * Shows ads in pairs starting at adIndex. With 5 ads the pairs are (0,1), then (2,3), then 4
	 * alone, and the right slot keeps ad 3. After that the index wraps to 0.
	 */
	private void changeAD() {
		if (bottomAds.size() == 0) {
			return;
		}
		if (adIndex < bottomAds.size()) {
			ImageLoader.getInstance().displayImage(bottomAds.get(adIndex).getAdPath(), iv_ad_left,
					Utils.displayAdOptions);

			if (adIndex + 1 < bottomAds.size()) {
				ImageLoader.getInstance().displayImage(bottomAds.get(adIndex + 1).getAdPath(), iv_ad_right,
						Utils.displayAdOptions);
			}

			adIndex += 2;
			if (adIndex >= bottomAds.size()) {
				adIndex = 0;
			}
		} else {
			// A saved index can exceed the list if fewer ads are stored now. That tick then shows
			// nothing and only restarts from 0.
			adIndex = 0;
		}
	}

	private void updateTips(String current) {
		tv_current.setText(current + "件");
	}

	/**
	 * Created as a field on the main thread, so handleMessage runs on the UI thread even for
	 * messages sent by ThreadTHJ and the Timer tasks.
	 */
	private Handler mHandler = new Handler() {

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
				// 更换底部两侧广告
				changeAD();
				break;
			case BAOYUNYING_THJ:
				showErrorDlg();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Stops further timeout checks and swaps the progress layout for the failure layout. The rest
	 * of the screen is left as it is.
	 */
	private void showErrorDlg() {
		if (checkTimeOutTask != null) {
			checkTimeOutTask.cancel();
		}

		RelativeLayout layout_picking = (RelativeLayout) findViewById(R.id.layout_picking);
		layout_picking.setVisibility(View.GONE);
		RelativeLayout layout_fail = (RelativeLayout) findViewById(R.id.layout_fail);
		layout_fail.setVisibility(View.VISIBLE);
		TextView tv_tips = (TextView) layout_fail.findViewById(R.id.tv_tips);
		// The total uses pStatus.length - 1, which is the original cart size, so an appended fault
		// record does not change it. A failure on item 2 of 3 shows "2/3".
		tv_tips.setText("订单编号：" + orderNo + " # " + String.valueOf(motorindex + 1) + "/" + (pStatus.length - 1));
	}

	/**
	 * Runs on MSG_FINISH after every item has reported completion. It picks one success layout
	 * from hasGZG and hasTHJ and starts a 30-second auto-close.
	 */
	private void pickupFinish() {
		if (checkTimeOutTask != null) {
			checkTimeOutTask.cancel();
		}

		// 友盟：出货完成
		MobclickAgent.onEventValue(this, "PICKUP_01", RDApp.getUmengEventMap(), 1);

		RelativeLayout layout_picking = (RelativeLayout) findViewById(R.id.layout_picking);
		layout_picking.setVisibility(View.GONE);
		findViewById(R.id.layout_fail).setVisibility(View.GONE);

		button_back.setVisibility(View.VISIBLE);
		button_back.setText("购买完成");
		button_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toADPage();
			}
		});

		// A cart mixing motor type 0 with other types shows both messages. A cart with only one
		// kind shows the matching single layout.
		if (hasGZG && hasTHJ) {
			RelativeLayout layout_ok_double = (RelativeLayout) findViewById(R.id.layout_ok_double);
			layout_ok_double.setVisibility(View.VISIBLE);

			String sourceString1 = "商品已掉落成功，请从下方取走物品";
			int startIndex1 = sourceString1.indexOf("下方");
			int endIndex1 = startIndex1 + "下方".length();
			SpannableStringBuilder style1 = new SpannableStringBuilder(sourceString1);
			style1.setSpan(new ForegroundColorSpan(Color.RED), startIndex1, endIndex1,
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			TextView tv_content_1 = (TextView) findViewById(R.id.tv_content_1);
			tv_content_1.setText(style1);

			int count = 0;
			StringBuilder sb = new StringBuilder();
			// Lists at most three type-0 items as cupboard-slider labels. Items 1-3, 1-5, 2-1 and
			// 2-4 give "1-3,1-5,2-1...". Other types are skipped.
			for (int i = 0; i < infoList.size(); i++) {
				GoodsInfo goodsInfo = infoList.get(i);
				if (goodsInfo.getMotorType() == 0) {
					count++;
					if (count == 1) {
						sb.append(goodsInfo.getCupboardNo() + "-" + goodsInfo.getSliderNo());
					} else {
						sb.append("," + goodsInfo.getCupboardNo() + "-" + goodsInfo.getSliderNo());
					}
					if (count >= 3) {
						sb.append("...");
						break;
					}
				}
			}

			String sourceString2 = sb.toString() + "货柜已打开，请从两侧取走物品";
			// The label list is the prefix, so startIndex is 0. With an empty list both bounds are
			// 0 and the first span covers no text.
			int startIndex = sourceString2.indexOf(sb.toString());
			int endIndex = startIndex + sb.toString().length();

			int startIndex2 = sourceString2.indexOf("两侧");
			int endIndex2 = startIndex2 + "两侧".length();

			SpannableStringBuilder style2 = new SpannableStringBuilder(sourceString2);
			style2.setSpan(new ForegroundColorSpan(Color.RED), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			style2.setSpan(new ForegroundColorSpan(Color.RED), startIndex2, endIndex2,
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			TextView tv_content_2 = (TextView) findViewById(R.id.tv_content_2);
			tv_content_2.setText(style2);

		} else if (hasTHJ && !hasGZG) {
			RelativeLayout layout_ok_down = (RelativeLayout) findViewById(R.id.layout_ok_down);
			layout_ok_down.setVisibility(View.VISIBLE);

			String sourceString = "商品已掉落成功，请从下方取走物品";
			int startIndex = sourceString.indexOf("下方");
			int endIndex = startIndex + "下方".length();
			SpannableStringBuilder style = new SpannableStringBuilder(sourceString);
			style.setSpan(new ForegroundColorSpan(Color.RED), startIndex, endIndex,
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			TextView tv_content = (TextView) findViewById(R.id.tv_content);
			tv_content.setText(style);

		} else if (!hasTHJ && hasGZG) {
			RelativeLayout layout_ok_cell = (RelativeLayout) findViewById(R.id.layout_ok_cell);
			layout_ok_cell.setVisibility(View.VISIBLE);

			int count = 0;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < infoList.size(); i++) {
				GoodsInfo goodsInfo = infoList.get(i);
				if (goodsInfo.getMotorType() == 0) {
					count++;
					if (count == 1) {
						sb.append(goodsInfo.getCupboardNo() + "-" + goodsInfo.getSliderNo());
					} else {
						sb.append("," + goodsInfo.getCupboardNo() + "-" + goodsInfo.getSliderNo());
					}
					if (count >= 3) {
						sb.append("...");
						break;
					}
				}
			}

			String sourceString = sb.toString() + "货柜已打开，请从两侧取走物品";
			int startIndex = sourceString.indexOf(sb.toString());
			int endIndex = startIndex + sb.toString().length();

			int startIndex2 = sourceString.indexOf("两侧");
			int endIndex2 = startIndex2 + "两侧".length();

			SpannableStringBuilder style = new SpannableStringBuilder(sourceString);
			style.setSpan(new ForegroundColorSpan(Color.RED), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			style.setSpan(new ForegroundColorSpan(Color.RED), startIndex2, endIndex2,
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			TextView tv_content = (TextView) layout_ok_cell.findViewById(R.id.tv_content);

			tv_content.setText(style);
		}

		// Ticks once a second so the title counts down from about 29 to 0. onFinish leaves the
		// screen just as the button does.
		cdTimer = new CountDownTimer(30000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				tv_title.setText("页面关闭(" + (millisUntilFinished / 1000) + ")");
			}

			@Override
			public void onFinish() {
				tv_title.setText("页面关闭(0)");
				toADPage();
			}
		};
		cdTimer.start();

	}

	/**
	 * The exit path for the button, the countdown, the ad message and an empty cart. Only a cart
	 * with at least one 0 in pStatus is uploaded.
	 */
	private void toADPage() {
		ArrayList<Integer> statusList = new ArrayList<>();
		boolean hasErr = false;
		// Walks infoList, which may now end with an appended fault record. Its status is read from
		// pStatus's last slot, the 1-based failing position.
		for (int i = 0; i < infoList.size(); i++) {
			GoodsInfo goodsInfo = infoList.get(i);
			int motorNo = goodsInfo.getMotorNo();
			int status = pStatus[i];
			statusList.add(status);
			if (status == 0) {
				hasErr = true;
			}
		}
		// The upload is asynchronous. Its reply is only parsed and logged, and navigation below
		// does not wait for it.
		if (hasErr) {
			NetApi.outGoodsLog(orderNo, infoList, statusList, new Callback() {

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					if (response.code() == 200) {
						String jsonStr = response.body().string();
						Log.d("", "jsonStr:" + jsonStr);
						JSONObject obj;
						try {
							obj = new JSONObject(jsonStr);
							String status = obj.getString("status");
							boolean isSuccess = "200".equals(status);
						} catch (JSONException e) {
						}
					}

				}

				@Override
				public void onFailure(Call call, IOException e) {
				}
			});
		}

		if (cdTimer != null) {
			cdTimer.cancel();
			cdTimer = null;
		}

		Intent intent = new Intent(this, MainActivity.class);
		// REORDER_TO_FRONT brings an existing MainActivity in the task to the front instead of
		// stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}

	/**
	 * The start and poll frames must be built before FetchGoods starts the worker, because the
	 * thread parses m_zhiling on its first pass.
	 */
	public void packUp() {
		if (infoList.size() == 0) {
			toADPage();
			return;
		}

		motorindex = 0;
		GoodsInfo goodsInfo = infoList.get(motorindex);
		sum_command_start(goodsInfo);
		sum_command_poll(goodsInfo);
		FetchGoods();

		// 开启出货超时检测定时任务
		checkTimeOutTask = new TimerTask() {

			@Override
			public void run() {
				if (PickupActivity.this.isTimeOut()) {
					// 友盟：出货超时
					MobclickAgent.onEventValue(PickupActivity.this, "PICKUP_02", RDApp.getUmengEventMap(), 1);
					mHandler.sendEmptyMessage(BAOYUNYING_THJ);
				}
			}
		};
		// 每十秒检测一次，有货物掉落时会重置计时
		timer.schedule(checkTimeOutTask, 30 * SECOND, 10 * SECOND);
	}

	/**
	 * Builds the 18-byte start frame: byte 0 is the cupboard, byte 1 is 0x05, byte 2 is the motor
	 * number and byte 3 is the motor type. The int fields are cast to byte, so values above 255
	 * wrap.
	 */
	private void sum_command_start(GoodsInfo goodsInfo) {
		// 设置电机
		byte[] byteArray = new byte[18];
		byteArray[0] = (byte) goodsInfo.getCupboardNo();
		byteArray[1] = (byte) 0x05;
		byteArray[2] = (byte) goodsInfo.getMotorNo();
		byteArray[3] = (byte) goodsInfo.getMotorType();
		byteArray[4] = 0x00;
		// Byte 4 becomes 0x01 only when both the motor type and Constans.MachineType are 3. In
		// every other case it stays 0x00.
		if (goodsInfo.getMotorType() == 3) {
			if (Constans.MachineType == 3) {
				byteArray[4] = 0x01;
			}
		}
		byteArray[5] = 0x00;
		byteArray[6] = 0x00;
		byteArray[7] = 0x00;
		byteArray[8] = 0x00;
		byteArray[9] = 0x00;
		byteArray[10] = 0x00;
		byteArray[11] = 0x00;
		byteArray[12] = 0x00;
		byteArray[13] = 0x00;
		byteArray[14] = 0x00;
		byteArray[15] = 0x00;
		byteArray[16] = 0x00;
		byteArray[17] = 0x00;
		String CRC = Tool.Make_CRC(byteArray);
		// The worker parses the first 40 hex characters of this text back into 20 bytes, so the
		// frame hex and the CRC text must cover at least that length.
		m_zhiling = Tool.bytesToHexString(byteArray) + CRC;
		Log.d("sum_command_start", "m_zhiling=" + m_zhiling);
	}

	/**
	 * Same layout as the start frame, with byte 1 set to 0x03 and no type. A reply is recognised
	 * as an answer to this poll by its own byte 1 being 03.
	 */
	private void sum_command_poll(GoodsInfo goodsInfo) {
		byte[] byteArray = new byte[18];
		byteArray[0] = (byte) goodsInfo.getCupboardNo();
		byteArray[1] = 0x03;
		byteArray[2] = (byte) goodsInfo.getMotorNo();
		byteArray[3] = 0x00;
		byteArray[4] = 0x00;
		byteArray[5] = 0x00;
		byteArray[6] = 0x00;
		byteArray[7] = 0x00;
		byteArray[8] = 0x00;
		byteArray[9] = 0x00;
		byteArray[10] = 0x00;
		byteArray[11] = 0x00;
		byteArray[12] = 0x00;
		byteArray[13] = 0x00;
		byteArray[14] = 0x00;
		byteArray[15] = 0x00;
		byteArray[16] = 0x00;
		byteArray[17] = 0x00;
		String CRC = Tool.Make_CRC(byteArray);
		m_zhiling_poll = Tool.bytesToHexString(byteArray) + CRC;
		Log.d("sum_command_poll", "m_zhiling_poll=" + m_zhiling_poll);
	}

	private void FetchGoods() {
		if (m_tmc == null) {
			m_tmc = new tmc();
		}
		OpenTanhuangji();// 开启弹簧机串口
		isTHJThread = true;
		// Only one worker is ever created. Later items are fed to it through m_zhiling and
		// m_zhiling_poll rather than through new threads.
		if (m_threadTHJ == null) {
			m_threadTHJ = new ThreadTHJ();
			m_threadTHJ.start();
		}
	}

	private void OpenTanhuangji() {
		if (-1 == openTHJ) {
			// 打开弹簧机控制串口
			openTHJ = m_tmc.open("/dev/ttyS3", 9600);
		}
	}

	private static final int SECOND = 1000;

	/**
	 * Resets lastTime whenever it returns true, so without fresh activity it reports true at most
	 * once per 30 s.
	 */
	public static boolean isTimeOut() {
		boolean isTimeOut = false;
		if ((System.currentTimeMillis() - lastTime) > 30 * SECOND) {// 30秒超时
			isTimeOut = true;
			lastTime = System.currentTimeMillis();
		}
		return isTimeOut;
	}

	/**
	 * Each pass sends the start frame if StartFlag is 0, then sends a poll and reads the reply.
	 * Reply byte 2 = 01 means the motor is running. Byte 2 = 02 means the item is done, and byte 4
	 * then gives the result: 00 for success, anything else for a fault.
	 */
	class ThreadTHJ extends Thread {
		public void run() {
			boolean runFlag = false;
			boolean reTry = true;
			byte[] send_start = new byte[20];
			byte[] send_poll = new byte[20];
			int StartFlag = 0;
			while (isTHJThread) {
				if (isTHJThread) {
					// While the port is not open, the thread sleeps a second and retries instead
					// of sending.
					if (-1 == openTHJ) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}

					byte[] strByte = null;// 接收到的数据转换成byte[]
					// StartFlag 0 means a start frame is due. It goes back to 0 after a success, a
					// retry or a failure, so the next pass restarts the motor for the current
					// motorindex.
					if (StartFlag == 0) {
						StartFlag = 1;
						Log.e(TAG, "===========ThreadTHJ=========m_zhiling=" + m_zhiling);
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
						// A new start refreshes the timeout clock, so each item gets its own 30 s
						// window.
						lastTime = System.currentTimeMillis();
						Log.e(TAG, "-------ThreadTHJ-------send_start--------" + "send_start=" + m_zhiling.toString());

						try {
							Thread.sleep(100);
						} catch (Exception e) {
							e.printStackTrace();
						}

						/* 读出接收到的数据 */
						strByte = m_tmc.receiver(openTHJ, 1000);
						if (strByte != null) {
							String status = Tool.bytesToHexString(strByte);
							Log.e(TAG, "----------ThreadTHJ---------send_start------" + "status=" + status.toString());
						}
					}

					Log.e(TAG, "===========ThreadTHJ=========m_zhiling_poll=" + m_zhiling_poll);
					// Rebuilt every pass because the worker may have replaced m_zhiling_poll after
					// a success.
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
					} catch (Exception e) {
						e.printStackTrace();
					}
					m_tmc.send(openTHJ, send_poll);
					Log.e(TAG, "----------ThreadTHJ---------send_poll------" + "send_poll=" + m_zhiling_poll.toString());
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						e.printStackTrace();
					}
					/* 读出接收到的数据 */
					strByte = m_tmc.receiver(openTHJ, 1000);
					if (strByte != null) {
						String status = Tool.bytesToHexString(strByte);
						Log.e(TAG, "----------ThreadTHJ---------send_poll------" + "status=" + status);

						try {
							int length = status.length();
							// Only 20-byte replies are examined. Shorter or longer replies are
							// ignored and the loop polls again.
							if (length == 40) {
								if (status.substring(2, 4).equals("03")
										&& status.substring(4, 6).equals("01")) {// 正在取货
									Log.e(TAG, "runFlag is " + runFlag);
									runFlag = true;// 更新取货状态

									continue;
								}

								// A completion reply with result 00. If no running reply was seen
								// first, the motor is treated as not having moved. The first time,
								// StartFlag resets and the start frame is resent. The second time,
								// the error screen is shown and the item keeps status 0.
								if (status.substring(2, 4).equals("03") && status.substring(4, 6).equals("02")
										&& status.substring(8, 10).equals("00")) {
									// 该时刻已收到出货结束的通知，更新超时
									lastTime = System.currentTimeMillis();
									if (!runFlag) {// runFlag==false表示电机没有动作
										if (reTry == true) {
											// 重发一次出货指令
											reTry = false;
										} else {
											mHandler.sendEmptyMessageDelayed(BAOYUNYING_THJ, 3 * SECOND);
											isTHJThread = false;
										}
										StartFlag = 0;
										continue;
									}
									// 更新出货成功状态
									pStatus[motorindex] = 1;
									// 特殊处理：电机类型为3时，该字节为00视为出货失败
									if (Constans.MachineType == 3) {
										GoodsInfo goodsInfo = infoList.get(motorindex);
										if (goodsInfo.getMotorType() == 3) {
											// Reply byte 11 is checked only for motor type 3 on
											// machine type 3. A value of 00 marks the item failed,
											// but dispensing still moves on to the next item.
											String substring = status.substring(22, 24);
											if (substring.equals("00")) {
												pStatus[motorindex] = 0;
											}
										}
									}

									// Resets the per-item state: a new start is due, no motion has
									// been seen yet, and one retry is allowed again.
									StartFlag = 0;
									// 出货商品索引
									motorindex++;
									runFlag = false;// 更新为状态未取货
									reTry = true;

									// 判断是否还有商品待出货
									if (motorindex < infoList.size()) {
										// The next item's frames replace the shared strings before
										// the next pass reads them. The counter shows motorindex +
										// 1, so it reads "2件" after the first item.
										GoodsInfo goodsInfo = infoList.get(motorindex);
										sum_command_start(goodsInfo);
										sum_command_poll(goodsInfo);
										// 主线程更新UI
										Message message = Message.obtain();
										message.what = MSG_UPDATE_TIPS;
										message.obj = String.valueOf(motorindex + 1);
										mHandler.sendMessage(message);
									} else {// 购物车中的商品全部完成出货
											// 全部商品掉落完成后界面延迟1秒显示掉落成功
										mHandler.sendEmptyMessageDelayed(MSG_FINISH, 1000);
										// The cart is cleared only when every item has reported
										// completion. The finish layout follows one second later.
										ShoppingCart.getInstance().clear();
										isTHJThread = false;
									}
								}

								// A fault reply marks the current item 0, appends a fault record
								// for the upload and stops the worker. The error layout appears
								// after 3 s.
								if (status.substring(2, 4).equals("03") && status.substring(4, 6).equals("02")
										&& !status.substring(8, 10).equals("00")) {
									// 更新出货失败状态
									pStatus[motorindex] = 0;
									// The fault type is read from the low hex digit of byte 4
									// alone. Reply byte 4 = 05 gives type 5 and motor number 995.
									// A hex letter there makes valueOf throw, which falls into the
									// catch below.
									int faulttype = Integer.valueOf(status.substring(9, 10));
									Integer errMotorNo = 990 + faulttype;
									GoodsInfo errInfo = new GoodsInfo(999L, "故障信息");
									errInfo.setCupboardNo(999);
									errInfo.setMotorNo(errMotorNo);
									infoList.add(errInfo);
									// Stores the failing item's 1-based position. toADPage reads
									// it as the status of the fault record just appended.
									pStatus[pStatus.length - 1] = motorindex + 1;

									// 友盟：出货失败
									MobclickAgent.onEventValue(PickupActivity.this, "PICKUP_03",
											RDApp.getUmengEventMap(), 1);

									mHandler.sendEmptyMessageDelayed(BAOYUNYING_THJ, 3 * SECOND);
									isTHJThread = false;
									StartFlag = 0;
								}
							}
						} catch (Exception e) {
							// 取货失败
							pStatus[motorindex] = 0;
							// Any parse or index error while handling a reply counts as a
							// dispensing failure for the current item and stops the worker, just
							// like a fault reply.
							MobclickAgent.onEventValue(PickupActivity.this, "PICKUP_03", RDApp.getUmengEventMap(), 1);
							mHandler.sendEmptyMessageDelayed(BAOYUNYING_THJ, 3 * SECOND);
							isTHJThread = false;
							StartFlag = 0;
						}
					}
				}
			}
		}
	}

}
