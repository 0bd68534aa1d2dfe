/*
 * Builds the device settings screen. It loads saved options from PreferencesUtils into the global
 * Constans fields, marks the matching radio buttons, and saves each change the user makes. A
 * change of machine type is reported with NetApi instead of being saved. Buttons open the hardware
 * test screens or exit the app. Tapping the device ID asks the server for the latest version. The
 * OkHttp callback passes its result to handlerAddress, which runs updata on the main thread to
 * start DownloadService.
 */
package com.rd.automat.ui.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rd.automat.R;
import com.rd.automat.global.Constans;
import com.rd.automat.global.RDApp;
import com.rd.automat.global.SecurityService;
import com.rd.automat.net.DownloadService;
import com.rd.automat.net.NetApi;
import com.rd.automat.ui.MainActivity;
import com.rd.automat.utils.PreferencesUtils;
import com.rd.automat.utils.ToastMaster;
import com.rd.automat.utils.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends Activity implements View.OnClickListener {
	private String TAG = "SettingActivity";

	/**
	 * What codes used by handlerAddress; they must differ from each other.
	 */
	private static final int CHECK_VERSION = 9;
	private static final int MSG_TOAST = 10;// toast提示

	TextView tvTitle;
	TextView dvtext;
	TextView buttonBack;
	protected LinearLayout llTest;
	Button btnC40;
	Button btnT37;
	Button btnA15;
	Button btnScanTest;
	Button btnYYF1;
	Button btnYYF2;

	private ProgressDialog pgDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RDApp.getInstance();
		RDApp.addActivity(this);
		setContentView(R.layout.activity_setting);
		// All views and listeners are set up once here; onResume does not reload them.
		this.initView();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	private void initView() {
		tvTitle = (TextView) this.findViewById(R.id.textView_title);
		// The device serial shown in dvtext doubles as the button that starts checkVersion.
		tvTitle.setText("设备设置");
		// deviceId
		dvtext = (TextView) this.findViewById(R.id.deviceId);
		dvtext.setText("设备序列号:" + Constans.MID);
		dvtext.setOnClickListener(this);

		buttonBack = (TextView) this.findViewById(R.id.button_back);
		buttonBack.setOnClickListener(this);

		llTest = (LinearLayout) this.findViewById(R.id.ll_test);
		// Shows and then hides the soft keyboard, so tapping the test area dismisses any open
		// input. Returning false lets the touch continue to the views beneath.
		llTest.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				return false;
			}

		});

		btnC40 = (Button) this.findViewById(R.id.btn_c40);
		btnT37 = (Button) this.findViewById(R.id.btn_t37);
		btnA15 = (Button) this.findViewById(R.id.btn_a15);
		btnYYF1 = (Button) this.findViewById(R.id.btn_yyf1);
		btnYYF2 = (Button) this.findViewById(R.id.btn_yyf2);

		// Machine types 2 and 3 show only the C40, T37 and A15 test buttons. Any other type,
		// including 0 or an unknown value, shows only the two YYF buttons. The value is read once
		// here, so a new selection below only takes effect after the screen is reopened.
		if (Constans.MachineType == 2 || Constans.MachineType == 3) {
			btnC40.setOnClickListener(this);
			btnC40.setVisibility(View.VISIBLE);
			btnT37.setOnClickListener(this);
			btnT37.setVisibility(View.VISIBLE);
			btnA15.setOnClickListener(this);
			btnA15.setVisibility(View.VISIBLE);

			btnYYF1.setVisibility(View.GONE);
			btnYYF2.setVisibility(View.GONE);
		} else {
			btnC40.setVisibility(View.GONE);
			btnT37.setVisibility(View.GONE);
			btnA15.setVisibility(View.GONE);

			btnYYF1.setVisibility(View.VISIBLE);
			btnYYF1.setOnClickListener(this);
			btnYYF2.setVisibility(View.VISIBLE);
			btnYYF2.setOnClickListener(this);
		}

		btnScanTest = (Button) this.findViewById(R.id.btn_scan_test);
		btnScanTest.setOnClickListener(this);

		Button backEsc = (Button) this.findViewById(R.id.backEsc);
		backEsc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stops SecurityService first, then closes every registered activity and ends the
				// process.
				Intent intent = new Intent(SettingActivity.this, SecurityService.class);
				stopService(intent);
				finish();
				RDApp.getInstance();
				RDApp.closeActivity();
				System.exit(0);
			}
		});

		// 付款方式
		Constans.PAYMENT = PreferencesUtils.getInt(this, "PAYMENT", 0);

		RadioGroup rgPayment = (RadioGroup) findViewById(R.id.radioGroup_payment);
		// Every listener in this method maps a choice by the button's label text, not its id, so
		// changing a label in the layout silently stops that choice from updating Constans. A
		// label with no match leaves the old value but saves it again.
		rgPayment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checked) {

				int radioButtonId = radioGroup.getCheckedRadioButtonId();
				RadioButton rb = (RadioButton) findViewById(radioButtonId);
				if ("全选".equals(rb.getText())) {
					Constans.PAYMENT = 0;
				} else if ("仅微信".equals(rb.getText())) {
					Constans.PAYMENT = 1;
				} else if ("仅支付宝".equals(rb.getText())) {
					Constans.PAYMENT = 2;
				} else if ("仅付惠吧".equals(rb.getText())) {
					Constans.PAYMENT = 3;
				}
				PreferencesUtils.putInt(SettingActivity.this, "PAYMENT", Constans.PAYMENT);
			}

		});

		// The listener is already attached, so checking a button here also fires it and writes the
		// same value back to preferences.
		if (Constans.PAYMENT == 0) {
			((RadioButton) findViewById(R.id.radio_all)).setChecked(true);
		} else if (Constans.PAYMENT == 1) {
			((RadioButton) findViewById(R.id.radio_wepay)).setChecked(true);
		} else if (Constans.PAYMENT == 2) {
			((RadioButton) findViewById(R.id.radio_alipay)).setChecked(true);
		} else if (Constans.PAYMENT == 3) {
			((RadioButton) findViewById(R.id.radio_fhb)).setChecked(true);
		}

		// 小票开关
		Constans.SWITCH_PRINTER = PreferencesUtils.getInt(this, "SWITCH_PRINTER", 0);

		RadioGroup rgReceiptsSwitch = (RadioGroup) findViewById(R.id.radioGroup_receipts_switch);
		rgReceiptsSwitch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checked) {

				int radioButtonId = radioGroup.getCheckedRadioButtonId();
				RadioButton rb = (RadioButton) findViewById(radioButtonId);
				if ("开".equals(rb.getText())) {
					Constans.SWITCH_PRINTER = 1;
				} else if ("关".equals(rb.getText())) {
					Constans.SWITCH_PRINTER = 0;
				}
				PreferencesUtils.putInt(SettingActivity.this, "SWITCH_PRINTER", Constans.SWITCH_PRINTER);
			}

		});

		// A saved value other than 0 or 1 leaves both buttons unchecked.
		if (Constans.SWITCH_PRINTER == 0) {
			((RadioButton) findViewById(R.id.radio_receipts_off)).setChecked(true);
		} else if (Constans.SWITCH_PRINTER == 1) {
			((RadioButton) findViewById(R.id.radio_receipts_on)).setChecked(true);
		}

		// 页面跳转模式
		RadioGroup rgPageJump = (RadioGroup) findViewById(R.id.rg_page_jump);
		rgPageJump.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checked) {
				int radioButtonId = radioGroup.getCheckedRadioButtonId();
				RadioButton rb = (RadioButton) findViewById(radioButtonId);
				if ("自动跳转".equals(rb.getText())) {
					Constans.PAGE_JUMP_MODE = 0;
				} else if ("无跳转".equals(rb.getText())) {
					Constans.PAGE_JUMP_MODE = 1;
				}
				// Saved under "PageJump", but this screen does not load it; the starting choice
				// comes from whatever Constans.PAGE_JUMP_MODE already holds.
				PreferencesUtils.putInt(SettingActivity.this, "PageJump", Constans.PAGE_JUMP_MODE);
			}
		});

		if (Constans.PAGE_JUMP_MODE == 0) {
			((RadioButton) findViewById(R.id.radio_jump)).setChecked(true);
		} else if (Constans.PAGE_JUMP_MODE == 1) {
			((RadioButton) findViewById(R.id.radio_no_jump)).setChecked(true);
		}
		// 机构型号
		RadioGroup group = (RadioGroup) findViewById(R.id.radioGroup);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checked) {

				int radioButtonId = radioGroup.getCheckedRadioButtonId();
				RadioButton rb = (RadioButton) findViewById(radioButtonId);
				if ("1型".equals(rb.getText())) {
					Constans.MachineType = 1;
				} else if ("2型".equals(rb.getText())) {
					Constans.MachineType = 2;
				} else if ("3型".equals(rb.getText())) {
					Constans.MachineType = 3;
				} else if ("4型".equals(rb.getText())) {
					Constans.MachineType = 4;
				}

				// 上报自动贩卖机硬件型号
				NetApi.updateOrQueryHardwareType(Constans.MachineType, new okhttp3.Callback() {
					@Override
					public void onResponse(Call call, Response response) throws IOException {
					}

					@Override
					public void onFailure(Call call, IOException e) {
					}
				});
			}

		});

		// Setting the starting button fires the listener above, so the machine type is reported to
		// the server each time this screen is built, if the value is 1 to 4.
		if (Constans.MachineType == 1) {
			((RadioButton) findViewById(R.id.radio1)).setChecked(true);
		} else if (Constans.MachineType == 2) {
			((RadioButton) findViewById(R.id.radio2)).setChecked(true);
		} else if (Constans.MachineType == 3) {
			((RadioButton) findViewById(R.id.radio3)).setChecked(true);
		} else if (Constans.MachineType == 4) {
			((RadioButton) findViewById(R.id.radio4)).setChecked(true);
		}

		// 纸钞开关
		Constans.SWITCH_INVOICE = PreferencesUtils.getInt(this, "SWITCH_INVOICE", 0);

		RadioGroup groupCoin = (RadioGroup) findViewById(R.id.radioGroupInvoice);
		groupCoin.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checked) {

				int radioButtonId = radioGroup.getCheckedRadioButtonId();
				RadioButton rb = (RadioButton) findViewById(radioButtonId);
				if ("开".equals(rb.getText())) {
					Constans.SWITCH_INVOICE = 1;
				} else if ("关".equals(rb.getText())) {
					Constans.SWITCH_INVOICE = 0;
				}
				PreferencesUtils.putInt(SettingActivity.this, "SWITCH_INVOICE", Constans.SWITCH_INVOICE);
			}

		});

		// Any value other than 1, including 0, checks the second button.
		if (Constans.SWITCH_INVOICE == 1) {
			((RadioButton) findViewById(R.id.radioCoin1)).setChecked(true);
		} else {
			((RadioButton) findViewById(R.id.radioCoin2)).setChecked(true);
		}

		// 购物类型
		RadioGroup rgShoppingType = (RadioGroup) findViewById(R.id.radioGroupShoppingType);
		rgShoppingType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checked) {

				int radioButtonId = radioGroup.getCheckedRadioButtonId();
				RadioButton rb = (RadioButton) findViewById(radioButtonId);
				if ("无限制".equals(rb.getText())) {
					Constans.SHOPPING_TYPE = 0;
				} else if ("强制模式".equals(rb.getText())) {
					Constans.SHOPPING_TYPE = 1;
				} else if ("扫码购买".equals(rb.getText())) {
					Constans.SHOPPING_TYPE = 2;
				} else if ("输码购买".equals(rb.getText())) {
					Constans.SHOPPING_TYPE = 3;
				} else if ("产品码模式".equals(rb.getText())) {
					Constans.SHOPPING_TYPE = 5;
				} else if ("跳过优惠".equals(rb.getText())) {
					// Value 4 is skipped and 6 has no button; such saved values fall to
					// radioIgnore below.
					Constans.SHOPPING_TYPE = 7;
				}
				PreferencesUtils.putInt(SettingActivity.this, "SHOPPING_TYPE", Constans.SHOPPING_TYPE);
			}

		});

		// The final else covers 7 and any value not listed, marking radioIgnore.
		if (Constans.SHOPPING_TYPE == 1) {
			((RadioButton) findViewById(R.id.radioDiscount)).setChecked(true);
		} else if (Constans.SHOPPING_TYPE == 0) {
			((RadioButton) findViewById(R.id.radioNormal)).setChecked(true);
		} else if (Constans.SHOPPING_TYPE == 2) {
			((RadioButton) findViewById(R.id.radioScan)).setChecked(true);
		} else if (Constans.SHOPPING_TYPE == 3) {
			((RadioButton) findViewById(R.id.radioInput)).setChecked(true);
		} else if (Constans.SHOPPING_TYPE == 5) {
			((RadioButton) findViewById(R.id.radioPCode)).setChecked(true);
		} else {
			((RadioButton) findViewById(R.id.radioIgnore)).setChecked(true);
		}

		// 读取系统当前声音
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
		int maxVolume = am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);

		// Scales the music stream volume to 0–100. For example, 7 of 15 gives 700 / 15 = 46.
		int p = currentVolume * 100 / maxVolume;
		SeekBar sb = (SeekBar) findViewById(R.id.sb_homeWork_lucency);
		sb.setMax(100);
		sb.setProgress(p);

		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Saves the position under "volume" only when the drag ends; the system volume is
				// not changed here.
				int p = seekBar.getProgress();
				PreferencesUtils.putInt(SettingActivity.this, "volume", p);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}
		});
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.button_back) {
			// Disabled at once so a second tap cannot start MainActivity twice before finish takes
			// effect.
			view.setEnabled(false);
			Intent intent = new Intent(this, MainActivity.class);
			// Brings an existing MainActivity to the front instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			finish();
		} else if (view.getId() == R.id.btn_c40) {
			Intent intent = new Intent();
			intent.setClass(this, C40Activity.class);
			startActivity(intent);
		} else if (view.getId() == R.id.btn_t37) {
			Intent intent = new Intent();
			intent.setClass(this, T37Activity.class);
			startActivity(intent);
		} else if (view.getId() == R.id.btn_scan_test) {
			Intent intent = new Intent();
			intent.setClass(this, ScanTestActivity.class);
			startActivity(intent);
		} else if (view.getId() == R.id.btn_a15) {
			Intent intent = new Intent();
			intent.setClass(this, A15Activity.class);
			startActivity(intent);
		} else if (view.getId() == R.id.btn_yyf1) {
			Intent intent = new Intent();
			intent.setClass(this, YYF1Activity.class);
			startActivity(intent);
		} else if (view.getId() == R.id.btn_yyf2) {
			Intent intent = new Intent();
			intent.setClass(this, YYF2Activity.class);
			startActivity(intent);
		} else if (view.getId() == R.id.deviceId) {
			checkVersion();
		}
	}

	// 检查版本
	private void checkVersion() {
		// OkHttp calls back on a worker thread, so results reach the UI only through
		// handlerAddress.
		NetApi.getLatest(new okhttp3.Callback() {
			@Override
			public void onResponse(Call call, Response response) throws IOException {

				// Any HTTP code other than 200, a status other than "200", a JSON error or a
				// version that is not newer all fall through to the "no new version" toast. A
				// network failure shows nothing.
				if (response.code() == 200) {
					String jsonStr = response.body().string();
					Log.d("", "jsonStr:" + jsonStr);
					JSONObject obj;
					try {
						obj = new JSONObject(jsonStr);
						String status = obj.getString("status");
						if ("200".equals(status)) {
							JSONObject data = obj.getJSONObject("data");
							int code = data.getInt("versionCode");
							data.getString("versionNo");
							String url = data.getString("url");
							int versionCode = Utils.getVersionCode(SettingActivity.this);
							// Only the numeric versionCode is compared. For example, 12 from the
							// server against 11 installed starts the download.
							if (code > versionCode) {
								Message msg = Message.obtain();
								msg.what = CHECK_VERSION;
								msg.obj = url;
								handlerAddress.sendMessage(msg);
								return;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				Message msg = Message.obtain();
				msg.what = MSG_TOAST;
				msg.obj = "未检测到新版本";
				handlerAddress.sendMessage(msg);
			}

			@Override
			public void onFailure(Call call, IOException e) {
			}

		});
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may show
	 * dialogs and toasts.
	 */
	Handler handlerAddress = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_VERSION:
				updata((String) msg.obj);
				break;
			case MSG_TOAST:
				ToastMaster.popToast(SettingActivity.this, (String) msg.obj, 1);
				break;
			}
		}
	};

	private void updata(String url) {
		// The dialog has no title and an endless spinner, and the user can cancel it. Cancelling
		// does not stop DownloadService.
		pgDialog = ProgressDialog.show(this, null, "正在后台下载新版本，请稍候...", true, true);
		Window dialogWindow = pgDialog.getWindow();
		dialogWindow.setGravity(Gravity.CENTER);

		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Moves the dialog 400 pixels up from the centre set by setGravity.
		lp.y = -400;
		dialogWindow.setAttributes(lp);

		// The download runs in the service; the "download_type" value "app" is passed along with
		// the URL.
		Intent i = new Intent(this, DownloadService.class);
		i.putExtra("download_url", url);
		i.putExtra("download_type", "app");
		startService(i);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog that is still showing, so the closing activity does not leave a
		// window behind.
		if (pgDialog != null && pgDialog.isShowing())
			pgDialog.dismiss();
	}

}
