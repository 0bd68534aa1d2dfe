/*
 * Runs delivery tests on vending boards over two serial ports at 57600. onCreate opens both ports
 * and asks for machine info, and queryListener stores the board ids that deliveries go to. A click
 * sends one delivery or starts a row run. The reply to each delivery (operation 2) posts its
 * result text and an MSG_NEXT message, and the handler then sends the next column, up to column 9.
 * The waiting flag drops replies that arrive with no delivery pending. rowToRun at -1 means no row
 * run is active.
 */
package com.rd.automat.ui.settings;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.rd.automat.R;
import com.rd.automat.global.Constans;
import com.rd.automat.global.RDApp;
import com.rd.automat.utils.ToastMaster;
import com.solrovik.serialportsdk.VendingMachineMultiMachineQueryListener;
import com.solrovik.serialportsdk.VendingMachineMultiResponseListener;
import com.solrovik.serialportsdk.VendingMachineMultiSerialManager;
import com.solrovik.serialportsdk.entity.LCMachineInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Delivery test of the drive boards of MachineType 1 and 4, through the same SDK calls and ports
 * (57600) as PickupIVActivity: one delivery of type 1 on the main board for the given row and
 * column, or a whole row, columns 0 to 9 one after another.
 */
public class YYF1Activity extends Activity implements OnClickListener, VendingMachineMultiMachineQueryListener {

	/**
	 * Handler message whose obj is the text to show in tvResult.
	 */
	private static final int MSG_RESULT = 1;
	/**
	 * Handler message that moves a row run on by one column.
	 */
	private static final int MSG_NEXT = 2;

	/**
	 * Default ports; with MachineType 1, onCreate switches them to ttyS1 and ttyS3 before they are
	 * added to the manager.
	 */
	protected String strPathMain = "/dev/ttyS4";
	protected String strPathSub = "/dev/ttyS1";
	/**
	 * Board ids filled in by queryListener; they stay null until a query finds a machine, and
	 * deliver refuses to send while the chosen id is empty.
	 */
	protected String mainMcuid;
	protected String subMcuid;

	private VendingMachineMultiSerialManager serialManager;
	private EditText edtRow;
	private EditText edtCol;
	private TextView tvResult;
	/** One delivery at a time: set before it is sent, cleared by its reply, which may come at once. */
	private volatile boolean waiting = false;
	/**
	 * Row being run column by column, or -1 when no row run is active; colToRun is the column sent
	 * last in that run.
	 */
	private int rowToRun = -1;
	private int colToRun = 0;

	/**
	 * Created with the activity, so messages are handled on its thread; the serial callbacks reach
	 * the views and the next delivery only through these messages.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_RESULT) {
				tvResult.setText((String) msg.obj);
			} else if (msg.what == MSG_NEXT) {
				// Columns run from 0 to 9: once the reply for column 9 arrives, colToRun is 9, so
				// the run ends and rowToRun returns to -1. A single delivery also posts MSG_NEXT,
				// but rowToRun is -1 then, so nothing follows it.
				if (rowToRun >= 0 && colToRun < 9) {
					colToRun++;
					deliver(rowToRun, colToRun);
				} else {
					rowToRun = -1;
				}
			}
		}
	};

	protected int getLayoutId() {
		return R.layout.activity_yyf1;
	}

	protected String getBoardTitle() {
		return "YYF1出货测试";
	}

	/** Delivery type sent to the board. */
	protected int getDeliveryType() {
		return 1;
	}

	/** Board the delivery goes to. */
	protected String getMcuid() {
		return mainMcuid;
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
		edtRow = (EditText) findViewById(R.id.edt_row);
		edtCol = (EditText) findViewById(R.id.edt_col);
		tvResult = (TextView) findViewById(R.id.tv_result);
		findViewById(R.id.btn_do).setOnClickListener(this);
		findViewById(R.id.btn_row).setOnClickListener(this);

		// The port paths must be chosen here, before addSerialPort uses them below.
		if (Constans.MachineType == 1) {
			strPathMain = "/dev/ttyS1";
			strPathSub = "/dev/ttyS3";
		}
		serialManager = new VendingMachineMultiSerialManager(this);
		serialManager.addSerialPort(strPathMain, 57600);
		serialManager.addSerialPort(strPathSub, 57600);
		// The query listener is registered before sendQueryMachineInfo, so the answer to that
		// query reaches queryListener.
		serialManager.addMultiMachineQueryListener(this);
		serialManager.initVendingMachines();
		serialManager.sendQueryMachineInfo();
		serialManager.addMultiMachineResponseListener(new VendingMachineMultiResponseListener() {
			@Override
			public void response(String path, String machine, int operation, int state, String seq, int... commandVals) {
				// Only delivery replies count, and only while a delivery is pending, so a stray or
				// repeated reply cannot push a row run forward twice.
				if (2 != operation || !waiting) {
					return;
				}
				waiting = false;
				// State 1001 is reported as success and any other state as failure; either way the
				// row run goes on to the next column.
				String text = "设备：" + machine + " seq：" + seq + (state == 1001 ? " 操作成功" : " 操作失败");
				mHandler.obtainMessage(MSG_RESULT, text).sendToTarget();
				mHandler.sendEmptyMessage(MSG_NEXT);
			}
		});
	}

	@Override
	public void queryListener(HashMap<String, List<LCMachineInfo>> data) {
		// A machine counts as found when any port's list is non-empty; a null map counts as none.
		boolean hasMachine = false;
		if (data != null) {
			for (String key : data.keySet()) {
				if (data.get(key).size() > 0) {
					hasMachine = true;
				}
			}
		}
		// The ids are read only when a machine was found; otherwise they keep their earlier
		// values, null at first.
		if (hasMachine) {
			mainMcuid = serialManager.getMachineNumberByPort(strPathMain, (byte) 0xCB);
			subMcuid = serialManager.getMachineNumberByPort(strPathSub, (byte) 0xCB);
		}
		mHandler.obtainMessage(MSG_RESULT, hasMachine
				? "主板：" + mainMcuid + " 副板：" + subMcuid : "未查询到机器").sendToTarget();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends any row run and drops queued messages, so no delivery is sent after the ports are
		// recycled.
		rowToRun = -1;
		mHandler.removeCallbacksAndMessages(null);
		if (serialManager != null) {
			serialManager.recycleVendingMachines();
			serialManager = null;
		}
	}

	@Override
	public void onClick(View view) {
		// Both buttons need a row number.
		if (TextUtils.isEmpty(edtRow.getText())) {
			ToastMaster.popToast(this, "行号不能为空", 1);
			return;
		}
		int row = Integer.parseInt(edtRow.getText().toString());
		// The row button ignores the column field and starts at column 0; the other button needs a
		// column and cancels any row run.
		if (view.getId() == R.id.btn_row) {
			rowToRun = row;
			colToRun = 0;
			deliver(row, 0);
		} else {
			if (TextUtils.isEmpty(edtCol.getText())) {
				ToastMaster.popToast(this, "列号不能为空", 1);
				return;
			}
			// With rowToRun at -1, the MSG_NEXT that this reply posts sends nothing further.
			rowToRun = -1;
			deliver(row, Integer.parseInt(edtCol.getText().toString()));
		}
	}

	private void deliver(int row, int col) {
		String mcuid = getMcuid();
		// With no board id there is nothing to send to, so a row run stops here as well.
		if (TextUtils.isEmpty(mcuid)) {
			rowToRun = -1;
			ToastMaster.popToast(this, "未查询到机器", 1);
			return;
		}
		tvResult.setText("正在出货：" + row + "行" + col + "列");
		waiting = true;
		// The board id and delivery type come from getMcuid and getDeliveryType, which subclasses
		// override.
		serialManager.sendDeliveryPacketMsg(mcuid, row, col, getDeliveryType());
	}
}
