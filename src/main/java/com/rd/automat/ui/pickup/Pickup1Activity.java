/*
 * Runs the dispensing screen shown after payment: for each entry of the cart's pickup list it
 * sends a start command over a serial port through tmc, then polls the device until a reply
 * reports success or a fault. A background ThreadTHJ does all port I/O and reports back only
 * through mHandler, so text and timers change on the main thread. One Timer drives two tasks: one
 * rotates the bottom ads in pairs every 20 s, the other posts a fault when no progress is seen for
 * over 30 s. Success and fault each start a countdown that ends in toADPage, which clears the cart
 * and returns to MainActivity.
 */
package com.rd.automat.ui.pickup;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.jbs.tmc;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rd.automat.R;
import com.rd.automat.db.ADDaoManager;
import com.rd.automat.global.RDApp;
import com.rd.automat.global.ShoppingCart;
import com.rd.automat.ui.MainActivity;
import com.rd.automat.utils.PreferencesUtils;
import com.rd.automat.utils.Tool;
import com.rd.automat.utils.Utils;
import com.rd.db.entity.Advertisement;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 取货界面
 */
public class Pickup1Activity extends Activity {

	/**
	 * Message codes handled by mHandler: BAOYUNYING_THJ shows the fault text, MSG_FINISH the
	 * success text, MSG_CHANGE_AD the next ad pair.
	 */
	public static final int MSG_FINISH = 0;
	public static final int MSG_TO_ADPAGE = 1;
	public static final int COMPLETE = 2;
	public static final int BAOYUNYING_THJ = 999;
	public static final int MSG_CHANGE_AD = 11;
	private static final String TAG = Pickup1Activity.class.getSimpleName();
	private int totalAmount;
	private String orderNo;

	/**
	 * Position in infoList of the item being dispensed; the worker advances it after each success
	 * and the fault text shows it counted from one.
	 */
	int motorindex=0;
	/**
	 * Replaced in initData by the cart's pickup list; each entry is passed as hdbh to
	 * sum_command_start.
	 */
	ArrayList<Integer> infoList = new ArrayList<Integer>();
	private TextView tvAmount;
	private TextView tvTips;
	private TextView tvTitle;
	private CountDownTimer cdTimer;
	/**
	 * Time of the last sign of progress (start command sent, success or fault); static, so it is
	 * shared by every instance, and isTimeOut compares against it and resets it.
	 */
	private static long lastTime=0;
	private Timer timer;

	private ImageView ivLeft;
	private ImageView ivRight;
	private ArrayList<Advertisement> bottomAds;
	private TimerTask adTask;
	private TimerTask checkTimeOutTask;

	private int adIndex = 0;
	/**
	 * Both flags are static and toggled by the worker after each use, so the alternation carries
	 * over to the next screen: the poll frame changes every pass, the start code every start
	 * command.
	 */
	public static String billflag_poll = "01";
	public static String billflag_start = "03";
	private tmc m_tmc=null;
	private int openTHJ=-1;
	private ThreadTHJ m_threadTHJ=null;
	/**
	 * Keeps the worker loop running; written by both the UI thread and the worker, hence volatile.
	 */
	private volatile Boolean isTHJThread=false;
	/**
	 * Start command for m_HDBH as a hex string, built by sum_command_start and parsed two
	 * characters per byte by the worker.
	 */
	private String m_zhiling="";
	private int m_HDBH=-1;
	private String m_zhiling_poll="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pickup);
		RDApp.getInstance().addActivity(this);
		// Order matters: initData fills infoList, initView creates timer, and packUp needs both.
		initData();
		initView();
		packUp();
	}



	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStop() {
		super.onStop();
		PreferencesUtils.putInt(this, "bottomADIndex", adIndex);
		// A screen that is only covered goes on dispensing; onDestroy releases the port.
		if (isFinishing()) {
			if(checkTimeOutTask != null){
				checkTimeOutTask.cancel();
			}
			isTHJThread = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(cdTimer != null){
			cdTimer.cancel();
			cdTimer = null;
		}
		// Cancelling the Timer stops both the ad task and the stall check.
		if(timer != null){
			timer.cancel();
		}
		// Closes the port only if it was opened.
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

	/*
	 * 初始化数据
	 */
	private void initData() {

		// 获取取货信息
		infoList = ShoppingCart.getInstance().getPickupList();
		// Falls back to 0 when the caller gave no amount.
		totalAmount = getIntent().getIntExtra("totalAmount", 0);
		orderNo = getIntent().getStringExtra("orderNo");
	}

	/*
	 * 初始化“UI”
	 */
	private void initView() {
		Button btnBack = (Button)findViewById(R.id.button_back);
		btnBack.setVisibility(View.GONE);
		tvAmount = (TextView) findViewById(R.id.tv_amount);
		tvAmount.setText("您已成功支付" + Utils.changeF2Y(totalAmount) + "元，请尽快取走您的物件");

		tvTips = (TextView) findViewById(R.id.tv_tips);
		tvTitle = (TextView) findViewById(R.id.textView_title);
		tvTitle.setText("商品出货");

		bottomAds = new ArrayList<Advertisement>();
		ADDaoManager advm = ADDaoManager.getInstance();
		ArrayList<Advertisement> adList = (ArrayList<Advertisement>) advm.getAllAd();
		if (adList != null) {
			for (Advertisement ad : adList) {
				// Only ads with seat 2 go into the bottom rotation.
				if (ad.getAdSeat().byteValue() == 2) {
					bottomAds.add(ad);
				}
			}
		}
		ivLeft = (ImageView) findViewById(R.id.iv_ad_left);
		ivRight = (ImageView) findViewById(R.id.iv_ad_right);
		// The first display always uses the first two ads; the saved index restored below takes
		// effect from the first rotation.
		if (bottomAds.size() > 0) {
			ImageLoader.getInstance().displayImage(bottomAds.get(0).getAdPath(), ivLeft,
					Utils.displayAdOptions);

			if (bottomAds.size() > 1) {
				ImageLoader.getInstance().displayImage(bottomAds.get(1).getAdPath(), ivRight,
						Utils.displayAdOptions);
			}
		}

		timer = new Timer();
		adTask = new TimerTask() {

			@Override
			public void run() {
				mHandler.sendEmptyMessage(MSG_CHANGE_AD);
			}
		};
		// First change after 20 s, then every 20 s; the task only posts a message because views
		// must change on the main thread.
		timer.schedule(adTask, 20 * 1000, 20 * 1000);
		adIndex = PreferencesUtils.getInt(this, "bottomADIndex", 0);
	}
	private void initMotor() {

	}

	/**
	 * Shows the ad at adIndex on the left and the next one on the right, then moves on by two and
	 * wraps to 0. With 5 ads and adIndex 4, ad 4 goes left, the right image keeps its earlier ad,
	 * and 6 wraps to 0. A saved index beyond a shrunken list only resets to 0, so that tick shows
	 * nothing new.
	 */
	private void changeAD() {
		if (bottomAds.size() == 0) {
			return;
		}
		if (adIndex < bottomAds.size()) {
			ImageLoader.getInstance().displayImage(bottomAds.get(adIndex).getAdPath(), ivLeft,
					Utils.displayAdOptions);
			if (adIndex + 1 < bottomAds.size()) {
				ImageLoader.getInstance().displayImage(bottomAds.get(adIndex + 1).getAdPath(), ivRight,
						Utils.displayAdOptions);
			}
			adIndex += 2;
			if (adIndex >= bottomAds.size()) {
				adIndex = 0;
			}
		} else {
			adIndex = 0;
		}
	}



	// 新出货错误提示
	private void showErrorDlg() {
		StringBuffer sb = new StringBuffer();
		sb.append("订单 ")
			.append(orderNo)
			.append(" 出货故障 ")
			.append(motorindex+ 1)
			.append("/")
			.append(infoList.size());
		tvTips.setText(sb.toString());
		tvAmount.setText("1.请拍照保留订单号\n2.联系客服(屏幕下方客服热线)");
		// Created only once, so repeated fault messages from the stall check don't restart the 60
		// s countdown.
		if (cdTimer == null) {
			cdTimer = new CountDownTimer(60 * 1000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					tvTitle.setText("页面关闭(" + millisUntilFinished / 1000 + ")");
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

	// 出货完成
	private void pickupFinish() {
		tvTips.setText("请从取货口取走您的货物");
		tvAmount.setText("您已成功支付" + Utils.changeF2Y(totalAmount) + "元，请尽快取走您的物件");
		// A running fault countdown is replaced by the 10 s success countdown.
		if (cdTimer != null) {
			cdTimer.cancel();
		}
		cdTimer = new CountDownTimer(10 * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				tvTitle.setText("商品出货(" + millisUntilFinished / 1000 + ")");
			}

			@Override
			public void onFinish() {
				tvTitle.setText("商品出货(0)");
				toADPage();
			}
		};
		cdTimer.start();
	}

	private void toADPage() {
		ShoppingCart.getInstance().clear();
		if (cdTimer != null) {
			cdTimer.cancel();
			cdTimer = null;
		}
		Intent intent = new Intent(Pickup1Activity.this, com.rd.automat.ui.MainActivity.class);
		// Brings an existing MainActivity to the front instead of stacking a new one; finish then
		// removes this screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}

	// 异步延时操作设计
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {

				case BAOYUNYING_THJ: {
					showErrorDlg();
					break;
				}
				case MSG_TO_ADPAGE: {
					toADPage();
					break;
				}
				case MSG_FINISH:{
					pickupFinish();
					break;
				}
				case MSG_CHANGE_AD: {
					changeAD();
					break;
				}
			}
		};
	};

	/**
	 * With an empty pickup list it leaves at once. Otherwise the first command must be built
	 * before FetchGoods starts the worker, which parses m_zhiling on its first pass. The stall
	 * check runs first after 30 s, then every 10 s, and posts a fault whenever isTimeOut reports
	 * more than 30 s without progress.
	 */
	public   void  packUp() {
		if(infoList.size() == 0){
			toADPage();
		}else{
			motorindex = 0;
			m_HDBH = infoList.get(motorindex);
			sum_command_start(m_HDBH);
			FetchGoods();
			checkTimeOutTask = new TimerTask() {
				@Override
				public void run() {
					if( isTimeOut()){
						mHandler.sendEmptyMessage(BAOYUNYING_THJ);
					}
				}
			};
			timer.schedule(checkTimeOutTask, 30 * 1000, 10 * 1000);
		}

	}
	// 运行语句
	private void  sum_command_start(int hdbh)
	{
		// Builds the start command for hdbh from the current billflag_start. The last two hex
		// digits of 284+hdbh (285+hdbh for the other flag) form the final byte: hdbh 5 with "03"
		// gives 289, hex 121, kept as 21. For non-negative hdbh the sum has at least three hex
		// digits, so the trim always leaves two.
		byte[] bHDBH=new byte[1];
		bHDBH[0] = (byte)hdbh;
		String sumstr="";
		if(Pickup1Activity.billflag_start == "03"){
			long sum= 284+hdbh;
			 sumstr= Long.toHexString(sum);
		}else{
			long sum= 285+hdbh;
			sumstr= Long.toHexString(sum);
		}
		if(sumstr.length()>2){
			sumstr = sumstr.substring(sumstr.length()-2,sumstr.length());
		}

		// The worker reads exactly 20 hex characters from this string, one byte per pair.
		m_zhiling="5758006600"+ billflag_start+"0301" + Tool.bytesToHexString(bHDBH)+ sumstr;
		Log.d("sum_command_start","m_zhiling="+m_zhiling);
	}
	/**
	 * Creates the tmc and opens the port only once, and starts the worker only if none exists; a
	 * repeat call just sets the run flag again.
	 */
	private void FetchGoods()
	{
		if(null == m_tmc)
		{
			m_tmc=new tmc();
		}
		OpenTanhuangji();
		isTHJThread=true;
		if(null == m_threadTHJ){
			m_threadTHJ = new ThreadTHJ();
			m_threadTHJ.start();
		}
	}
	private void OpenTanhuangji()
	{

		// The worker treats an openTHJ of -1 as no port and waits in 1 s steps.
		if(-1 == openTHJ) {
			openTHJ = m_tmc.open("/dev/ttyS3",9600);
		}
	}

	/**
	 * Returns true when more than 30 s have passed since lastTime and restarts the interval, so
	 * with the 10 s check a stall is reported at most once per 30 s. If no command was sent,
	 * lastTime comes from an earlier screen or is 0, and the first check reports at once.
	 */
	public static boolean isTimeOut(){
		boolean ret = false;
		long time = System.currentTimeMillis()-lastTime;
		if(time>30000) {
			lastTime=System.currentTimeMillis();
			ret = true;
		}
		return ret;
	}
	/**
	 * Worker loop: while StartFlag is 0 it sends the start command for the current item, then on
	 * every pass sends one poll frame and inspects the reply. Replies of another shape are ignored
	 * and polling goes on, leaving stalls to isTimeOut.
	 */
	class  ThreadTHJ  extends  Thread{

		public  void  run(){
			// 0 means the current item still needs its start command.
			int StartFlag=0;

			byte[] send_start =new byte[10];
			byte[] send_poll =new byte[9];

			while(isTHJThread)
			{
				if(isTHJThread) {
					if(-1==openTHJ) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					String status="";
					if(StartFlag==0) {
						StartFlag=1;
						// The flag flips after m_zhiling was built, so the next sum_command_start
						// uses the other code and base.
						if(Pickup1Activity.billflag_start == "03"){
							Pickup1Activity.billflag_start = "04";
						}else{
							Pickup1Activity.billflag_start = "03";
						}

						send_start[0] = (byte) Integer.parseInt(m_zhiling.substring(0,2), 16);
						send_start[1] = (byte) Integer.parseInt(m_zhiling.substring(2,4), 16);
						send_start[2] = (byte) Integer.parseInt(m_zhiling.substring(4,6), 16);
						send_start[3] = (byte) Integer.parseInt(m_zhiling.substring(6,8), 16);
						send_start[4] = (byte) Integer.parseInt(m_zhiling.substring(8,10), 16);
						send_start[5] = (byte) Integer.parseInt(m_zhiling.substring(10,12), 16);
						send_start[6] = (byte) Integer.parseInt(m_zhiling.substring(12,14), 16);
						send_start[7] = (byte) Integer.parseInt(m_zhiling.substring(14,16), 16);
						send_start[8] = (byte) Integer.parseInt(m_zhiling.substring(16,18), 16);
						send_start[9] = (byte) Integer.parseInt(m_zhiling.substring(18,20), 16);
						Log.e(TAG, "-------ThreadTHJ-------send_start--------send_start=" + m_zhiling);
						m_tmc.send(openTHJ, send_start);
						lastTime=System.currentTimeMillis();
						try {
							Thread.sleep(300);
						}catch (Exception e){
							e.printStackTrace();
						}
						// The reply to the start command is only logged, not checked.
						byte [] strByte = m_tmc.receiver(openTHJ, 1000);
						if(null != strByte) {
							status = Tool.bytesToHexString(strByte);
							Log.e(TAG, "----------ThreadTHJ---------send_start------status=" + status);
						}

					}
					if(billflag_poll.equals("01")){
						send_poll[0] = (byte) 0x57;
						send_poll[1] = (byte) 0x58;
						send_poll[2] = (byte) 0x00;
						send_poll[3] = (byte) 0x66;
						send_poll[4] = (byte) 0x00;
						send_poll[5] = (byte) 0x01;
						send_poll[6] = (byte) 0x02;
						send_poll[7] = (byte) 0x00;
						send_poll[8] = (byte) 0x18;

						billflag_poll = "02";

					}else{
						send_poll[0] = (byte) 0x57;
						send_poll[1] = (byte) 0x58;
						send_poll[2] = (byte) 0x00;
						send_poll[3] = (byte) 0x66;
						send_poll[4] = (byte) 0x00;
						send_poll[5] = (byte) 0x02;
						send_poll[6] = (byte) 0x02;
						send_poll[7] = (byte) 0x00;
						send_poll[8] = (byte) 0x19;

						billflag_poll = "01";
					}
					try {
						Thread.sleep(300);
					} catch (Exception e) {
						e.printStackTrace();
					}
					m_tmc.send(openTHJ, send_poll);
					Log.e(TAG, "----------ThreadTHJ---------send_poll------send_poll=" + send_poll);
					try {
						Thread.sleep(300);
					} catch (Exception e) {
						e.printStackTrace();
					}
					byte[] strByte;
					strByte = m_tmc.receiver(openTHJ,1000);
					if(null != strByte) {
						status = Tool.bytesToHexString(strByte);
						Log.e(TAG, "----------ThreadTHJ---------send_poll------status=" + status);
						try {
							// A reply counts only at 28 hex characters with 02 at characters 12–13
							// and 00 or 0A at 16–17; characters 18–19 then tell success (00) from
							// fault.
							if(status.length() == 28 && status.substring(12,14).equals("02") && (status.substring(16,18).equals("00") ||status.substring(16,18).equals("0A")) ) {
								if(status.substring(18,20).equals("00")){
									//出货成功
									Log.d(TAG,"电机"+m_HDBH+"成功运转"+", motorindex:"+motorindex);
									// Progress restarts the stall interval before the next item
									// begins.
									lastTime=System.currentTimeMillis();
									motorindex++;
									// More items: build the next command and let StartFlag 0 send
									// it on the next pass; after the last, post the success text
									// and stop the loop.
									if(motorindex < infoList.size()){
										m_HDBH = infoList.get(motorindex);
										sum_command_start(m_HDBH);
									}else{
										mHandler.sendEmptyMessage(MSG_FINISH);
										ShoppingCart.getInstance().clear();
										isTHJThread = false;
									}
									StartFlag = 0;
								}else{
									lastTime=System.currentTimeMillis();
									// 出货故障
									mHandler.sendEmptyMessage(BAOYUNYING_THJ);
									isTHJThread=false;
									StartFlag=0;
								}
							}
						}catch (Exception e){
							// Any exception while checking the reply is handled as a fault.
							lastTime=System.currentTimeMillis();
							// 出货故障
							mHandler.sendEmptyMessage(BAOYUNYING_THJ);
							isTHJThread=false;
							StartFlag=0;
						}
					}
				}
			}
		}
	}

}
