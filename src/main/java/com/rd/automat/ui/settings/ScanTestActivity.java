/*
 * Shows a scanner test screen that reads a serial port on a background thread and shows each
 * scanned line. onResume opens the port through tmc and starts a ThreadDianya reader, and onStop
 * or onDestroy close it and clear m_statue so the reader ends. The reader turns received bytes
 * into hex text and splits it at "0A". Each complete line goes to mHandler, which shows it as a
 * toast and in the result box on the main thread. openS1, onStop and the reader all lock on
 * serialPort, so port calls never overlap.
 */
package com.rd.automat.ui.settings;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.jbs.tmc;
import com.rd.automat.R;
import com.rd.automat.global.RDApp;
import com.rd.automat.utils.ToastMaster;
import com.rd.automat.utils.Tool;

public class ScanTestActivity extends Activity {

	private static final String TAG = "ScanTestActivity";
	private static final int MSG_TOAST = 1;// toast提示
	private static final int MSG_SCAN_RESULT = 2;// 扫码结果

	/**
	 * Keeps the reader loop running; openS1 sets it to true, and onStop and onDestroy clear it.
	 */
	private volatile boolean m_statue = true;
	static {
		System.loadLibrary("tmc");
	}

	private tmc serialPort = null;
	/**
	 * Port handle returned by open; -1 means the port is closed.
	 */
	private volatile int openInt = -1;
	/**
	 * The one live reader. A reader exits once this field points to another thread, so starting a
	 * new reader retires the old one.
	 */
	private volatile ThreadDianya threadDianya = null;


	/**
	 * 扫码结果显示框
	 */
	private EditText edtScanResult;



	/**
	 * handler消息，更新UI
	 */
	private Handler mHandler = new Handler() {
		// Runs on the main thread, which is the only place the reader's results may touch views.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_TOAST:
				ToastMaster.popToast(ScanTestActivity.this, (String) msg.obj, 1);
				break;


			case MSG_SCAN_RESULT:
				ToastMaster.popToast(ScanTestActivity.this, (String) msg.obj, 1);
				edtScanResult.setText((String) msg.obj);
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RDApp.getInstance();
		RDApp.addActivity(this);
		setContentView(R.layout.activity_scan_test);
		Button btnBack = (Button) findViewById(R.id.button_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
		TextView tvTitle = (TextView) findViewById(R.id.textView_title);
		tvTitle.setText("扫码测试");
		edtScanResult = (EditText) findViewById(R.id.edt_scan_result);
		edtScanResult.setEnabled(false);
		// Must exist before onResume, because openS1, onStop and the reader all synchronize on
		// this object.
		serialPort = new tmc();
	}


	@Override
	protected void onResume() {
		super.onResume();

		// Called on every resume, because onStop closes the port when the screen leaves view.
		onScanStart();

	}


	@Override
	protected void onStop() {
		super.onStop();
		// Holds the lock so the port is not closed while the reader is inside receiver.
		synchronized (serialPort) {
			if (openInt != -1) {
				serialPort.close(openInt);
				openInt = -1;
			}
			m_statue = false;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (openInt != -1) {
			serialPort.close(openInt);
			openInt = -1;
		}
		m_statue = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	public void onScanStart() {
		openS1();

	}

	/**
	 * 打开串口需输入串口地址，打开串口
	 */
	private void openS1() {
		// Already open: return so a second reader is not started.
		if (openInt != -1) {
			return;
		}
		synchronized (serialPort) {
			openInt = serialPort.open("/dev/ttyS2", 9600);
			m_statue = true;
			threadDianya = new ThreadDianya();
			threadDianya.start();
		}
	}


	class ThreadDianya extends Thread {

		@Override
		public void run() {
			String allProtocol = "";
			String sendStr = null;
			boolean end = false;

			// Stops when the port is shut down, or when a newer reader has replaced this one in
			// threadDianya.
			while (m_statue && threadDianya == this) {

				if (-1 == openInt) {
					try {
						sleep(1000);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				} else {

					try {
						sleep(100);
					} catch (Exception e) {

						e.printStackTrace();
					}

					byte[] strByte;
					synchronized (serialPort) {
						// Checks again under the lock, because onStop may have closed the port
						// during the sleep.
						if (!m_statue || threadDianya != this || -1 == openInt) {
							continue;
						}
						strByte = serialPort.receiver(openInt, 1000);
					}
					String temp_s = null;

					if (strByte != null) {
						try {
							temp_s = Tool.bytesToHexString(strByte);
						} catch (Exception e) {
						}

						// Example: allProtocol holds "3132" and a read gives "330A3435".
						// allProtocol becomes "3132330A3435", sendStr becomes "3132330A", and
						// "3435" is kept for the next read.
						try {

							// 一次读到的数据可能包含上一条的结尾和下一条的开始,按"0A"分开处理
							if (temp_s.indexOf("0A") >= 0)// 找到末尾"0A",计算"0A"所在位置,取出前半部分
							{

								// ---------------------------------末尾段

								allProtocol += temp_s;
								Log.e(TAG, "------末尾段--------allProtocol=-----------------" + allProtocol);
								sendStr = allProtocol.substring(0, allProtocol.indexOf("0A") + 2);
								end = true;
								// 把后半部分放入allProtocol里面
								allProtocol = allProtocol.substring(allProtocol.indexOf("0A") + 2);
							} else {

								// ---------------------------------中间段

								allProtocol += temp_s;
								Log.e(TAG, "-----开始段-----中间段---------allProtocol=-----------------" + allProtocol);
							}

						} catch (Exception e) {
						}

						// 有结尾0A,则形成一条扫码结果
						while (end) {
							try {
								// Carriage return and line feed are removed, so only the scanned
								// text reaches the screen.
								String code = toStringHex1(sendStr).replaceAll("\n", "").replaceAll("\r", "");
								Log.e(TAG, "code:" + code);
								Message msg = Message.obtain();
								msg.what = MSG_SCAN_RESULT;
								msg.obj = code;
								mHandler.sendMessage(msg);
							} catch (Exception e) {
							}

							end = false;
							int next = allProtocol.indexOf("0A");
							if (next >= 0) {
								sendStr = allProtocol.substring(0, next + 2);
								allProtocol = allProtocol.substring(next + 2);
								end = true;
							}

						}

					}
				}
			}
		};
	}

	/**
	 * Turns hex pairs into ASCII text. For example, "41420A" gives the bytes 0x41, 0x42, 0x0A and
	 * the text "AB\n". With odd length the last character is dropped, and a pair that does not
	 * parse leaves a zero byte.
	 */
	public static String toStringHex1(String s) {
		byte[] baKeyword = new byte[s.length() / 2];
		for (int i = 0; i < baKeyword.length; i++) {
			try {
				baKeyword[i] = (byte) (0xff & Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			s = new String(baKeyword, "ASCII");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

}
