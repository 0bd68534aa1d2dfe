/*
 * A click on the UI thread builds a list of motor numbers and calls startMotor for the first.
 * startMotor only builds the two frames and raises isTHJThread. A worker thread owns the port: it
 * waits until the flag is up, sends the start frame, reads, sends the poll frame, reads again,
 * lowers the flag and posts MSG_FINISH or MSG_FAIL. mHandler then starts the next motor or
 * dismisses the progress dialog. Subclasses change only the layout, title and row sizes.
 */
package com.rd.automat.ui.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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

/**
 * Motor test of the T37 cabinet over the tmc board on /dev/ttyS3, the same frames as C40Activity:
 * a start frame (byte 1 0x05) then a poll frame (byte 1 0x03), 18 bytes plus Make_CRC each. Motors
 * are numbered row * 10 + column; each row button drives its row in turn, "do" drives one motor.
 */
public class T37Activity extends Activity implements OnClickListener {
	static {
		System.loadLibrary("tmc");
	}

	private static final String TAG = "T37Activity";
	private static final int MSG_FINISH = 0;
	private static final int MSG_FAIL = 1;

	/** Row buttons of the layouts, top row first. */
	private static final int[] ROW_BUTTON_IDS = {R.id.btn_row0, R.id.btn_row1, R.id.btn_row2, R.id.btn_row3};

	private EditText edtAddress;
	private EditText edtType;
	private EditText edtMotor;
	private ProgressDialog pgDialog;

	private tmc m_tmc;
	private int openTHJ = -1;
	/**
	 * Cleared in onStop and onDestroy, which ends the worker loop at its next check.
	 */
	private volatile boolean m_statue = true;
	/** Set when both frames of the current motor are built; the worker clears it after the reply. */
	private volatile boolean isTHJThread = false;
	/** The worker that owns the port; an older worker still finishing closes its port and ends. */
	private volatile ThreadTHJ threadTHJ;
	/**
	 * Written on the UI thread in startMotor before the volatile isTHJThread is set, so the worker
	 * sees both frames once it sees the flag.
	 */
	private byte[] frameStart;
	private byte[] framePoll;

	private final ArrayList<Integer> motorList = new ArrayList<Integer>();
	/**
	 * Position in motorList of the motor now running; only the UI thread reads or changes it.
	 */
	private int motorIndex = 0;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A failure mid-row moves on; the toast appears only for the last or a single motor.
			motorIndex++;
			// For a single motor the index is now 1 and equals the list size, so the run ends; for
			// a row of 10, motors 1 to 9 start one after another.
			if (motorIndex < motorList.size()) {
				startMotor(motorList.get(motorIndex));
				return;
			}
			motorList.clear();
			if (msg.what == MSG_FAIL) {
				ToastMaster.popToast(T37Activity.this, "电机反馈异常", 1);
			}
			// The dialog may already be gone: it is cancelable, and onStop dismisses it.
			if (pgDialog != null && pgDialog.isShowing()) {
				pgDialog.dismiss();
			}
		}
	};

	protected int getLayoutId() {
		return R.layout.activity_t37;
	}

	protected String getBoardTitle() {
		return "T37机柜补货";
	}

	/** Number of motors in each row, top row first: 37 in all. */
	protected int[] getRowSizes() {
		// Row r holds motors r*10 up to r*10+size-1, so here the last row is 30 to 36.
		return new int[]{10, 10, 10, 7};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RDApp.getInstance();
		RDApp.addActivity(this);
		setContentView(getLayoutId());
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.textView_title)).setText(getBoardTitle());
		edtAddress = (EditText) findViewById(R.id.edt_address);
		// The cabinet address is kept between visits: it defaults to "2" and is saved in onStop.
		edtAddress.setText(PreferencesUtils.getString(this, "Cupboard_Address", "2"));
		edtType = (EditText) findViewById(R.id.edt_type);
		edtMotor = (EditText) findViewById(R.id.edt_motor);

		// Listeners are set only for as many row buttons as there are rows, so A15's three rows
		// leave btn_row3 without one.
		int rows = getRowSizes().length;
		for (int i = 0; i < rows; i++) {
			findViewById(ROW_BUTTON_IDS[i]).setOnClickListener(this);
		}
		findViewById(R.id.btn_do).setOnClickListener(this);

		m_tmc = new tmc();
		// Opened here for the first worker; a later worker reopens the port itself after the old
		// one has closed it.
		openTHJ = m_tmc.open("/dev/ttyS3", 9600);
		threadTHJ = new ThreadTHJ(null);
		threadTHJ.start();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		m_statue = true;
		// Replacing threadTHJ also ends the old worker's loop, even though m_statue was just set
		// back to true.
		threadTHJ = new ThreadTHJ(threadTHJ);
		threadTHJ.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		PreferencesUtils.putString(this, "Cupboard_Address", edtAddress.getText().toString());
		// Stops the worker loop; the worker closes the port after it leaves the loop.
		m_statue = false;
		if (pgDialog != null && pgDialog.isShowing()) {
			pgDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_statue = false;
	}

	@Override
	public void onClick(View view) {
		// Address and type are needed for every button; the motor field is checked only for
		// btn_do.
		if (TextUtils.isEmpty(edtAddress.getText()) || TextUtils.isEmpty(edtType.getText())) {
			ToastMaster.popToast(this, "机柜编号或电机类型不能为空", 1);
			return;
		}
		// A click replaces the list and starts again from index 0.
		motorList.clear();
		motorIndex = 0;
		if (view.getId() == R.id.btn_do) {
			if (TextUtils.isEmpty(edtMotor.getText())) {
				return;
			}
			// E.g. "23" drives motor 23, which is row 2, column 3 in the row*10+column numbering.
			motorList.add(Integer.parseInt(edtMotor.getText().toString()));
		} else {
			int[] rowSizes = getRowSizes();
			for (int row = 0; row < rowSizes.length; row++) {
				if (view.getId() == ROW_BUTTON_IDS[row]) {
					for (int col = 0; col < rowSizes[row]; col++) {
						// E.g. on T37 the second row button (row 1) adds motors 10 to 19.
						motorList.add(row * 10 + col);
					}
				}
			}
		}
		// Cancelable, so the user can close the dialog while the motors keep running.
		pgDialog = ProgressDialog.show(this, null, "正在驱动电机。。。", true, true);
		startMotor(motorList.get(0));
	}

	private void startMotor(int index) {
		try {
			// An address that is outside 1..8 or doesn't parse is reset to "2" before it goes into
			// the frame.
			byte addByte = Byte.parseByte(edtAddress.getText().toString());
			if (addByte < 1 || addByte > 8) {
				edtAddress.setText("2");
			}
		} catch (Exception e) {
			edtAddress.setText("2");
		}
		byte[] start = new byte[18];
		start[0] = Byte.parseByte(edtAddress.getText().toString());
		start[1] = (byte) 0x05;
		// The motor number goes into byte 2 as it is, e.g. 36 becomes 0x24.
		start[2] = (byte) index;
		start[3] = Byte.parseByte(edtType.getText().toString());
		// Byte 4 becomes 0x01 only for motor type 3 on machine type 3; otherwise it stays 0.
		if (edtType.getText().toString().equals("3") && Constans.MachineType == 3) {
			start[4] = (byte) 0x01;
		}
		byte[] poll = new byte[18];
		poll[0] = start[0];
		poll[1] = (byte) 0x03;
		poll[2] = (byte) index;
		frameStart = withCrc(start);
		framePoll = withCrc(poll);
		// Set last, so the worker never picks up a half-built pair of frames.
		isTHJThread = true;
	}

	/** The 18 frame bytes followed by the two CRC bytes. */
	private static byte[] withCrc(byte[] data) {
		// The hex text goes back to bytes two digits at a time, e.g. "05" becomes 0x05.
		String hex = Tool.bytesToHexString(data) + Tool.Make_CRC(data);
		byte[] frame = new byte[hex.length() / 2];
		for (int i = 0; i < frame.length; i++) {
			frame[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return frame;
	}

	class ThreadTHJ extends Thread {
		/**
		 * The worker this one replaces; null for the first worker, which onCreate starts.
		 */
		private final Thread previous;

		ThreadTHJ(Thread previous) {
			this.previous = previous;
		}

		@Override
		public void run() {
			if (previous != null) {
				try {
					// Joining ensures the old worker has closed the port before this one opens it
					// again.
					previous.join();
				} catch (InterruptedException e) {
					return;
				}
				openTHJ = m_tmc.open("/dev/ttyS3", 9600);
			}
			// Ends when the activity stops, or when a newer worker has replaced this one.
			while (m_statue && threadTHJ == this) {
				// Idles in 100 ms steps while no frames are ready or the port failed to open.
				if (!isTHJThread || openTHJ == -1) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
					continue;
				}
				m_tmc.send(openTHJ, frameStart);
				Log.d(TAG, "send_start=" + Tool.bytesToHexString(frameStart));
				sleepQuietly();
				// The start reply is only logged; the result comes from the poll reply alone.
				byte[] reply = m_tmc.receiver(openTHJ, 200);
				if (reply != null) {
					Log.d(TAG, "start reply=" + Tool.bytesToHexString(reply));
				}
				sleepQuietly();
				m_tmc.send(openTHJ, framePoll);
				sleepQuietly();
				// If no poll reply arrives, the motor counts as finished, not as a fault.
				reply = m_tmc.receiver(openTHJ, 1000);
				int what = MSG_FINISH;
				if (reply != null) {
					// Two hex digits per byte, so a 20-byte reply gives 40 characters and byte n
					// sits at characters 2n and 2n+1.
					String status = Tool.bytesToHexString(reply);
					Log.d(TAG, "poll reply=" + status);
					// Byte 1 0x03 and byte 2 0x02 with a non-zero byte 4 is a motor fault.
					if (status.length() == 40 && status.substring(2, 4).equals("03")
							&& status.substring(4, 6).equals("02") && !status.substring(8, 10).equals("00")) {
						what = MSG_FAIL;
					}
				}
				// Lowered before the message is posted, so a startMotor run by the handler can
				// raise it again without this line undoing it.
				isTHJThread = false;
				// The 100 ms delay spaces out consecutive motors of a row.
				mHandler.sendEmptyMessageDelayed(what, 100);
			}
			// The worker that leaves the loop closes the port and marks it closed for the next
			// worker.
			if (openTHJ != -1) {
				m_tmc.close(openTHJ);
				openTHJ = -1;
			}
		}

		private void sleepQuietly() {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
