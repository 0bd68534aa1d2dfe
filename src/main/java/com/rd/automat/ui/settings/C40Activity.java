/*
 * Drives the motors of a cabinet over the serial port /dev/ttyS3 at 9600 baud through the native
 * tmc library, either one motor or a list of motor numbers. A button tap fills motorList and calls
 * startMotor, which builds an 18-byte start frame and an 18-byte poll frame as hex text, each
 * followed by a CRC string, and then raises isTHJThread. The background ThreadTHJ sees that flag,
 * sends both frames, reads the poll reply, lowers the flag and posts MSG_FINISH or BAOYUNYING_THJ
 * to mHandler. On the main thread the handler advances motorIndex and either starts the next motor
 * or ends the run and hides the progress dialog. onResume opens the port and starts the thread,
 * and onStop closes the port and stops the thread.
 */
package com.rd.automat.ui.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.jbs.tmc;
import com.rd.automat.R;
import com.rd.automat.global.Constans;
import com.rd.automat.global.RDApp;
import com.rd.automat.utils.PreferencesUtils;
import com.rd.automat.utils.ToastMaster;
import com.rd.automat.utils.Tool;

import java.util.ArrayList;

public class C40Activity extends Activity implements OnClickListener {
	static
	{
		// Runs once when the class is initialised, so the native code behind tmc is loaded before
		// onCreate creates a tmc instance.
		System.loadLibrary("tmc");
	}

	/**
	 * Message code that ThreadTHJ posts when a reply counts as finished; onResponseFinish handles
	 * it.
	 */
	public static final int MSG_FINISH = 0; // 响应消息;
	/**
	 * Message code that ThreadTHJ posts when a reply has a nonzero status byte or cannot be
	 * parsed; onResponseFail handles it.
	 */
	public static final int BAOYUNYING_THJ = 12; // VMC响应;

	private static final String TAG = "C40Activity";

	/**
	 * Run flag for ThreadTHJ; it is volatile because onStop and onDestroy clear it on the main
	 * thread while the worker reads it.
	 */
	private volatile boolean m_statue = true;

	private tmc m_tmc = null;
	private EditText edtAddress;
	private EditText edtType;
	private EditText edtMotor;

	/**
	 * Handle returned by tmc.open; -1 means the port is not open, which makes initSerialPort open
	 * it and makes the worker wait.
	 */
	private int openTHJ = -1;
	/**
	 * The worker keeps looping only while this field still points at itself, so setting it to null
	 * ends that thread and lets initSerialPort start a new one.
	 */
	private volatile ThreadTHJ m_threadTHJ = null;
	/**
	 * Hand-off flag: startMotor sets it once both frames are built, and the worker clears it after
	 * posting a result; while it is false the worker sends nothing.
	 */
	private volatile Boolean isTHJThread = false; // VMC上下分线程;
	/**
	 * Start frame as hex text; the worker decodes exactly 20 bytes from it, two hex digits per
	 * byte.
	 */
	private String m_zhiling = "";
	private int m_HDBH = -1;
	private String m_zhiling_poll = "";

	private ProgressDialog pgDialog;

	/**
	 * Motor numbers of the current run; motorIndex points at the motor being driven, and isList
	 * marks that a multi-motor run is in progress.
	 */
	private ArrayList<Integer> motorList;

	private int motorIndex = 0;
	private boolean isList = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RDApp.getInstance();
		RDApp.addActivity(this);
		setContentView(R.layout.activity_c40);
		Button btnBack = (Button) findViewById(R.id.button_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView textview = (TextView) findViewById(R.id.textView_title);
		textview.setText("C40机柜补货");
		edtAddress = (EditText) findViewById(R.id.edt_address);
		// Restores the cabinet number that onStop saved, or 2 on first start.
		String address = PreferencesUtils.getString(this,
				"Cupboard_Address", "2");

		edtAddress.setText(address);

		edtType = (EditText) findViewById(R.id.edt_type);

		edtMotor = (EditText)findViewById(R.id.edt_motor);

		initButton();

		// onResume calls this again; on first launch the second call finds the port open and the
		// thread running, so it only sets m_statue again.
		initSerialPort();

		motorList = new ArrayList<Integer>();

		
	}

	@Override
	protected void onResume() {
		super.onResume();
		initSerialPort();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saved before the port closes so the next onCreate shows the same cabinet number.
		PreferencesUtils.putString(this, "Cupboard_Address", edtAddress.getText().toString());
		m_statue = false;
		// Clearing the thread reference together with m_statue makes ThreadTHJ leave its loop
		// after its current pass.
		m_threadTHJ = null;
		if (openTHJ != -1) {
			// The handle is reset to -1 so that onResume opens the port again.
			m_tmc.close(openTHJ);
			openTHJ = -1;

		}

		if(pgDialog != null && pgDialog.isShowing())
		{
			pgDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_statue = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void initButton() {
		Button  btnFL = (Button)findViewById(R.id.btn_s00);
		btnFL.setOnClickListener(this);
		btnFL = (Button)findViewById(R.id.btn_s10);
		btnFL.setOnClickListener(this);
		btnFL = (Button)findViewById(R.id.btn_l20);
		btnFL.setOnClickListener(this);
		btnFL = (Button)findViewById(R.id.btn_l30);
		btnFL.setOnClickListener(this);
		btnFL = (Button)findViewById(R.id.btn_m40);
		btnFL.setOnClickListener(this);
		btnFL = (Button)findViewById(R.id.btn_s01);
		btnFL.setOnClickListener(this);
		btnFL = (Button)findViewById(R.id.btn_s11);
		btnFL.setOnClickListener(this);
		btnFL = (Button)findViewById(R.id.btn_l21);
		btnFL.setOnClickListener(this);
		btnFL = (Button)findViewById(R.id.btn_l31);
		btnFL.setOnClickListener(this);
		btnFL = (Button)findViewById(R.id.btn_m41);
		btnFL.setOnClickListener(this);

		btnFL = (Button)findViewById(R.id.btn_do);
		btnFL.setOnClickListener(this);


	}



	@Override
	public void onClick(View view) {

		// Both fields are checked for every button, btn_do included, because each command frame
		// parses the cabinet number and the motor type.
		if (TextUtils.isEmpty(edtAddress.getText()) || TextUtils.isEmpty(edtType.getText())) {
			ToastMaster.popToast(this,"机柜编号或电机类型不能为空",1);
			return;
		}
		switch (view.getId()) {
			case R.id.btn_s00:
				// Inclusive range, so six motors, 0 through 5, are driven in order.
				startBlock(0, 5);
				break;
			case R.id.btn_s10:

				startBlock(10, 15);
				break;
			case R.id.btn_l20:
				startBlock(20, 24);
				break;
			case R.id.btn_l30:
				startBlock(30, 34);

				break;
			case R.id.btn_m40:

				startBlock(40, 43);

				break;
			case R.id.btn_s01:

				// Blocks that are not one contiguous range are passed as explicit lists.
				Integer arrS01[] = {6, 7, 8, 9, 50, 51, 52};
				startBlock(arrS01);
				break;
			case R.id.btn_s11:
				Integer arrS11[] = {16, 17, 18, 19, 53, 54, 55};
				startBlock(arrS11);

				break;

			case R.id.btn_m41:
				startBlock(44, 47);
				break;

			case R.id.btn_do:

				if (TextUtils.isEmpty(edtMotor.getText())) {
					ToastMaster.popToast(this,"电机编号不能为空",1);
					return;
				}
				// When no list run is active, isList is false, so onResponseFinish ends after this
				// one motor; Integer.parseInt throws on text that is not a decimal integer.
				startMotor(Integer.parseInt(edtMotor.getText().toString()));
				break;

			default:
				break;
		}
	}

	private void startBlock(int beginIndex, int endIndex)
	{
		// The dialog can be cancelled, but that only hides it; the run keeps going through the
		// handler.
		pgDialog = ProgressDialog.show(this, null, "正在驱动电机。。。", true, true);
		pgDialog.setCanceledOnTouchOutside(true);
		Window dialogWindow = pgDialog.getWindow();
		dialogWindow.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// With CENTER gravity, y is an offset from the centre, so -400 moves the dialog 400 pixels
		// up.
		lp.y = -400;
		dialogWindow.setAttributes(lp);



		isList = true;
		motorIndex = 0;
		motorList.clear();


		// Both bounds are inclusive: startBlock(40, 43) queues 40, 41, 42 and 43.
		for(int i = beginIndex; i <= endIndex; i ++) {
			motorList.add(i);
		}

		// Only the first motor starts here; the handler starts each later motor after the previous
		// reply arrives.
		startMotor(motorList.get(motorIndex));

	}


	/**
	 * Same as the range form, but it queues the array in its given order, for example 6, 7, 8, 9,
	 * 50, 51, 52.
	 */
	private void startBlock(Integer arr[])
	{
		pgDialog = ProgressDialog.show(this, null, "正在驱动电机。。。", true, true);
		pgDialog.setCanceledOnTouchOutside(true);
		Window dialogWindow = pgDialog.getWindow();
		dialogWindow.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.y = -400;
		dialogWindow.setAttributes(lp);



		isList = true;
		motorIndex = 0;
		motorList.clear();


		for(int i = 0; i <= arr.length -1; i ++) {
			motorList.add(arr[i]);
		}

		startMotor(motorList.get(motorIndex));

	}
	
	private void startAll(int row, int line)
	{
		pgDialog = ProgressDialog.show(this, null, "正在驱动电机。。。", true, true);
		pgDialog.setCanceledOnTouchOutside(true);
		Window dialogWindow = pgDialog.getWindow();
		dialogWindow.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.y = -400;
		dialogWindow.setAttributes(lp);
		
		
		
		isList = true;
		motorIndex = 0;
		motorList.clear();
		
		for(int i = 0; i < row; i ++) {
			for(int j = 0; j < line; j ++) {
				motorList.add(i * 10 + j);
			}
		}
		
		startMotor(motorList.get(motorIndex));
		
	}

	private void startMotor(int index)
	{
		String addStr = edtAddress.getText().toString();
		try {
			byte addByte = Byte.parseByte(addStr);
			// A cabinet number outside 1 to 8, or text that Byte.parseByte rejects, is replaced
			// with 2 before the frame builders read the field again; for example, 9 becomes 2.
			if(addByte < 1 || addByte > 8) {
				edtAddress.setText("2");
			}
		} catch(Exception e) {
			edtAddress.setText("2");
		}

		sum_command_start(index);
		sum_command_poll(index);
		// This is set last, and the volatile write publishes m_zhiling and m_zhiling_poll, so the
		// worker never sends a half-built pair.
		isTHJThread = true;

	}

	private void sum_command_start(int index) {
		// 升降机上下分指令控制;
		byte[] data = new byte[18];
		data[0] = Byte.parseByte(edtAddress.getText().toString());

		data[1] = (byte) 0x05;

		// The cast keeps only the low eight bits, so motor 260 would be sent as 4.
		data[2] = (byte)index;

		// The motor type must be a number from -128 to 127, or Byte.parseByte throws.
		data[3] = Byte.parseByte(edtType.getText().toString());

		// New Java arrays are zero-filled, so byte 4 is 1 only when the type is "3" and
		// MachineType is 3; every other case leaves it 0.
		if(Constans.MachineType == 2) {
			
			data[4] = (byte)0x00;
		} else if (edtType.getText().toString().equals("3") && Constans.MachineType == 3){
			data[4] = (byte)0x01;
		}

		data[5] = (byte) 0x00;
		data[6] = (byte) 0x00;
		data[7] = (byte) 0x00;
		data[8] = (byte) 0x00;
		data[9] = (byte) 0x00;
		data[10] = (byte) 0x00;
		data[11] = (byte) 0x00;
		data[12] = (byte) 0x00;
		data[13] = (byte) 0x00;
		data[14] = (byte) 0x00;
		data[15] = (byte) 0x00;
		data[16] = (byte) 0x00;
		data[17] = (byte) 0x00;

		// The CRC covers the 18 bytes already filled and is appended after them, giving the 20
		// bytes the worker decodes.
		String crcStr = Tool.Make_CRC(data); // CRC校验码;

		m_zhiling = Tool.bytesToHexString(data) + crcStr;

		Log.d("sum_command_start", "m_zhiling=" + m_zhiling);
	}

	private void sum_command_poll(int index) {
		// 查询上下分指令;
		byte[] data = new byte[18];

		data[0] = Byte.parseByte(edtAddress.getText().toString());

		// Command 0x03 queries the motor named in byte 2; bytes 3 onward stay zero.
		data[1] = (byte) 0x03;

		data[2] = (byte)index;

		data[3] = (byte) 0x00;
		data[4] = (byte) 0x00;
		data[5] = (byte) 0x00;
		data[6] = (byte) 0x00;
		data[7] = (byte) 0x00;
		data[8] = (byte) 0x00;
		data[9] = (byte) 0x00;
		data[10] = (byte) 0x00;
		data[11] = (byte) 0x00;
		data[12] = (byte) 0x00;
		data[13] = (byte) 0x00;
		data[14] = (byte) 0x00;
		data[15] = (byte) 0x00;
		data[16] = (byte) 0x00;
		data[17] = (byte) 0x00;

		String crcStr = Tool.Make_CRC(data); // CRC校验码;

		m_zhiling_poll = Tool.bytesToHexString(data) + crcStr;

		Log.d("sum_command_poll", "m_zhiling_poll=" + m_zhiling_poll);

	}

	private void initSerialPort() {
		// Each step is guarded, so repeated calls reuse the open port and the running thread.
		if (m_tmc == null)
			m_tmc = new tmc();

		// 升降机串口;
		if (-1 == openTHJ) {
			// The returned handle is the one later passed to send, receiver and close.
			openTHJ = m_tmc.open("/dev/ttyS3", 9600);

		}

		m_statue = true;

		if (m_threadTHJ == null) {
			m_threadTHJ = new ThreadTHJ();
			m_threadTHJ.start();
		}

	}

	/**
	 * Created with the Activity on the main thread, so results posted by the worker are handled
	 * here and can touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_FINISH:
					onResponseFinish();
					break;

				case BAOYUNYING_THJ:
					onResponseFail();
					break;
				default:
					break;
			}
		}
	};
	
	private void onResponseFinish()
	{
		// motorIndex is advanced first, so it names the next motor; reaching motorList.size() ends
		// the run, clears the list and hides the dialog.
		motorIndex ++;
		
		if(isList && motorIndex < motorList.size())
		{
			startMotor(motorList.get(motorIndex));
		} 
		else {
			isList = false;
			motorIndex = 0;
			motorList.clear();
			
			// 隐藏进度对话框
			if(pgDialog != null && pgDialog.isShowing())
			{
				pgDialog.dismiss();
			}
		}	
	}

	/**
	 * A failed motor does not stop a list run: the next motor starts, and the toast appears only
	 * when the last motor's reply was a failure.
	 */
	private void onResponseFail()
	{
		motorIndex ++;
		
		if(isList && motorIndex < motorList.size())
		{
			startMotor(motorList.get(motorIndex));
		} 
		else {
			isList = false;
			motorIndex = 0;
			motorList.clear();
			
			ToastMaster.popToast(this,"电机反馈异常",1);
			// 隐藏进度对话框
			if(pgDialog != null && pgDialog.isShowing())
			{
				pgDialog.dismiss();
			}
		}

	}

	// 串口收发线程: 发送启动指令, 再发送查询指令并解析结果;
	class ThreadTHJ extends Thread {
		@Override
		public void run() {
			// Every branch resets this to 0, so each cycle sends the start frame before the poll
			// frame.
			int StartFlag = 0; // 0:发送启动指令;

			byte[] send_start = new byte[20];
			byte[] send_poll = new byte[20];

			// Ends when m_statue drops or when m_threadTHJ no longer refers to this thread.
			while (m_statue && m_threadTHJ == this) {
				// Until startMotor raises the flag there is nothing to send, and the pass goes
				// straight back to the loop test.
				if (!isTHJThread) {
					continue;
				}
				// If the port is not open, the worker retries every 200 ms.
				if (-1 == openTHJ) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
					continue;
				}

				if (StartFlag == 0) {
					Log.e(TAG, "===========ThreadTHJ=========m_zhiling="
							+ m_zhiling);

					// Decodes the hex text back into 20 raw bytes; substring(38, 40) needs
					// m_zhiling to be at least 40 characters long.
					send_start[0] = (byte) Integer.parseInt(
							m_zhiling.substring(0, 2), 16);
					send_start[1] = (byte) Integer.parseInt(
							m_zhiling.substring(2, 4), 16);
					send_start[2] = (byte) Integer.parseInt(
							m_zhiling.substring(4, 6), 16);
					send_start[3] = (byte) Integer.parseInt(
							m_zhiling.substring(6, 8), 16);
					send_start[4] = (byte) Integer.parseInt(
							m_zhiling.substring(8, 10), 16);
					send_start[5] = (byte) Integer.parseInt(
							m_zhiling.substring(10, 12), 16);
					send_start[6] = (byte) Integer.parseInt(
							m_zhiling.substring(12, 14), 16);
					send_start[7] = (byte) Integer.parseInt(
							m_zhiling.substring(14, 16), 16);
					send_start[8] = (byte) Integer.parseInt(
							m_zhiling.substring(16, 18), 16);
					send_start[9] = (byte) Integer.parseInt(
							m_zhiling.substring(18, 20), 16);
					send_start[10] = (byte) Integer.parseInt(
							m_zhiling.substring(20, 22), 16);
					send_start[11] = (byte) Integer.parseInt(
							m_zhiling.substring(22, 24), 16);
					send_start[12] = (byte) Integer.parseInt(
							m_zhiling.substring(24, 26), 16);
					send_start[13] = (byte) Integer.parseInt(
							m_zhiling.substring(26, 28), 16);
					send_start[14] = (byte) Integer.parseInt(
							m_zhiling.substring(28, 30), 16);
					send_start[15] = (byte) Integer.parseInt(
							m_zhiling.substring(30, 32), 16);
					send_start[16] = (byte) Integer.parseInt(
							m_zhiling.substring(32, 34), 16);
					send_start[17] = (byte) Integer.parseInt(
							m_zhiling.substring(34, 36), 16);
					send_start[18] = (byte) Integer.parseInt(
							m_zhiling.substring(36, 38), 16);
					send_start[19] = (byte) Integer.parseInt(
							m_zhiling.substring(38, 40), 16);

					m_tmc.send(openTHJ, send_start);
                    Log.e(TAG,
							"-------ThreadTHJ-------send_start--------send_start="
									+ m_zhiling);

					try {
						Thread.sleep(100);
					} catch (Exception e2) {
						e2.printStackTrace();
					}

					// The reply to the start frame is only logged; the outcome comes from the poll
					// reply.
					byte[] strByte_send = m_tmc.receiver(openTHJ, 200);

					if (strByte_send != null) {
						String status = Tool.bytesToHexString(strByte_send);
						Log.e(TAG,
								"----------ThreadTHJ---------send_start------status="
										+ status);
					}
				}
				// 查询指令;
				Log.e(TAG,
						"===========ThreadTHJ=========m_zhiling_poll="
								+ m_zhiling_poll);

				send_poll[0] = (byte) Integer.parseInt(
						m_zhiling_poll.substring(0, 2), 16);
				send_poll[1] = (byte) Integer.parseInt(
						m_zhiling_poll.substring(2, 4), 16);
				send_poll[2] = (byte) Integer.parseInt(
						m_zhiling_poll.substring(4, 6), 16);
				send_poll[3] = (byte) Integer.parseInt(
						m_zhiling_poll.substring(6, 8), 16);
				send_poll[4] = (byte) Integer.parseInt(
						m_zhiling_poll.substring(8, 10), 16);
				send_poll[5] = (byte) Integer.parseInt(
						m_zhiling_poll.substring(10, 12), 16);
				send_poll[6] = (byte) Integer.parseInt(
						m_zhiling_poll.substring(12, 14), 16);
				send_poll[7] = (byte) Integer.parseInt(
						m_zhiling_poll.substring(14, 16), 16);
				send_poll[8] = (byte) Integer.parseInt(
						m_zhiling_poll.substring(16, 18), 16);
				send_poll[9] = (byte) Integer.parseInt(
						m_zhiling_poll.substring(18, 20), 16);
				send_poll[10] = (byte) Integer.parseInt(
						m_zhiling_poll.substring(20, 22), 16);
				send_poll[11] = (byte) Integer.parseInt(
						m_zhiling_poll.substring(22, 24), 16);
				send_poll[12] = (byte) Integer.parseInt(
						m_zhiling_poll.substring(24, 26), 16);
				send_poll[13] = (byte) Integer.parseInt(
						m_zhiling_poll.substring(26, 28), 16);
				send_poll[14] = (byte) Integer.parseInt(
						m_zhiling_poll.substring(28, 30), 16);
				send_poll[15] = (byte) Integer.parseInt(
						m_zhiling_poll.substring(30, 32), 16);
				send_poll[16] = (byte) Integer.parseInt(
						m_zhiling_poll.substring(32, 34), 16);
				send_poll[17] = (byte) Integer.parseInt(
						m_zhiling_poll.substring(34, 36), 16);
				send_poll[18] = (byte) Integer.parseInt(
						m_zhiling_poll.substring(36, 38), 16);
				send_poll[19] = (byte) Integer.parseInt(
						m_zhiling_poll.substring(38, 40), 16);

				// Waits 100 ms before sending the poll frame and another 100 ms before reading its
				// reply.
				try {
					Thread.sleep(100);
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				m_tmc.send(openTHJ, send_poll);

				Log.e(TAG,
						"----------ThreadTHJ---------send_poll------send_poll="
								+ m_zhiling_poll);

				try {
					Thread.sleep(100);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				byte[] strByte_poll = m_tmc.receiver(openTHJ, 1000);

				if (strByte_poll != null) {
					String status = Tool.bytesToHexString(strByte_poll);
					Log.e(TAG,"----------ThreadTHJ---------send_poll------status="
									+ status);

					try {

						// Only a 20-byte reply is examined: byte 1 must be 03 and byte 2 must be
						// 02, and then byte 4 decides. A value of 00 posts MSG_FINISH, and any
						// other value, as in a reply whose hex starts 02 03 02 xx 01, posts
						// BAOYUNYING_THJ.
						if (status.length() == 40) {
							if (status.substring(2, 4).equals("03")
									&& status.substring(4, 6).equals("02")
									&& status.substring(8, 10).equals("00")) {
								if (Constans.MachineType == 3) {

									if (status.substring(22, 24).equals("00")) {

									}
								}
								StartFlag = 0;
								mHandler.sendEmptyMessageDelayed(MSG_FINISH, 100);
								// Cleared after posting, so the worker idles until the handler
								// starts the next motor.
								isTHJThread = false;
							} else if (status.substring(2, 4).equals("03")
									&& status.substring(4, 6).equals("02")
									&& !status.substring(8, 10).equals("00")) {
								// 电机反馈异常;
								mHandler.sendEmptyMessageDelayed(BAOYUNYING_THJ, 100);
								isTHJThread = false;
								StartFlag = 0;
							} else {
								// Any other 20-byte reply still counts as finished.
								StartFlag = 0;
								mHandler.sendEmptyMessageDelayed(MSG_FINISH, 100);
								isTHJThread = false;
							}
						} else {
							// A reply of any other length also counts as finished.
							StartFlag = 0;
							mHandler.sendEmptyMessageDelayed(MSG_FINISH, 100);
							isTHJThread = false;
						}
					} catch (Exception ex) {
						// A parse error counts as a failure.
						mHandler.sendEmptyMessageDelayed(BAOYUNYING_THJ, 100);
						isTHJThread = false;
						StartFlag = 0;
					}
				} else {
					// No reply within the 1000 ms read counts as finished, so a list run moves on
					// to the next motor.
					StartFlag = 0;
					mHandler.sendEmptyMessageDelayed(MSG_FINISH, 100);
					isTHJThread = false;
				}
			}
		}
	}

	
}
