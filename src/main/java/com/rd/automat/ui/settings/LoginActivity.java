/*
 * Two buttons drive the flow: btn_send_code asks NetApi to send a code, and btn_login checks the
 * typed code. Both network callbacks run off the main thread, so they only post messages to
 * mHandler. For MSG_TOAST the handler re-enables the login button and shows a toast; for
 * MSG_LOGIN_OK it opens SettingActivity and finishes this screen. The login button stays disabled
 * from a submit until a reply or a failure comes back.
 */
package com.rd.automat.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rd.automat.R;
import com.rd.automat.global.RDApp;
import com.rd.automat.net.NetApi;
import com.rd.automat.utils.ToastMaster;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Admin sign-in: the server sends a check code to the machine's agent, and a code it accepts opens
 * the settings.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "LoginActivity";
	private static final int MSG_TOAST = 1;
	private static final int MSG_LOGIN_OK = 2;

	private EditText edtCheckCode;
	private Button btnLogin;

	/**
	 * Created on the main thread, so handleMessage runs there, the only place these views are
	 * touched.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_TOAST:
					// Every toast message ends a pending login attempt, so the button is free
					// again for another try.
					btnLogin.setEnabled(true);
					ToastMaster.popToast(LoginActivity.this, (String) msg.obj, 1);
					break;
				case MSG_LOGIN_OK:
					startActivity(new Intent(LoginActivity.this, SettingActivity.class));
					finish();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RDApp.getInstance();
		RDApp.addActivity(this);
		setContentView(R.layout.activity_login);

		TextView tvTitle = (TextView) findViewById(R.id.textView_title);
		tvTitle.setText("管理员登录");
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.btn_send_code).setOnClickListener(this);
		btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(this);
		edtCheckCode = (EditText) findViewById(R.id.edt_check_code);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_back) {
			finish();
		} else if (v.getId() == R.id.btn_send_code) {
			sendCheckCode();
		} else if (v.getId() == R.id.btn_login) {
			// The code is trimmed; an empty code is refused on the device and no request is sent.
			String code = edtCheckCode.getText().toString().trim();
			if (TextUtils.isEmpty(code)) {
				ToastMaster.popToast(this, "请输入验证码", 1);
			} else {
				// Disabled so a second tap can't start another validation while one is still
				// running.
				btnLogin.setEnabled(false);
				validateCheckCode(code);
			}
		}
	}

	private void sendCheckCode() {
		NetApi.sendCheckCode(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				toast("网络异常，请稍后重试");
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				toast(isStatusOk(response) ? "验证码已发送" : "验证码发送失败");
			}
		});
	}

	private void validateCheckCode(String code) {
		NetApi.validateCheckCode(code, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				toast("网络异常，请稍后重试");
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (isStatusOk(response)) {
					// The new activity is started from the main thread through the handler, not
					// from this worker thread.
					mHandler.sendEmptyMessage(MSG_LOGIN_OK);
				} else {
					toast("验证码错误");
				}
			}
		});
	}

	/**
	 * True for an HTTP 200 reply whose JSON status is "200".
	 */
	private boolean isStatusOk(Response response) throws IOException {
		// A non-200 HTTP code returns false without reading the body.
		if (response.code() != 200) {
			return false;
		}
		// An OkHttp body can be read only once; this is the only read in each callback.
		String jsonStr = response.body().string();
		Log.d(TAG, "jsonStr:" + jsonStr);
		try {
			// getString also turns a number into text, so {"status":200} passes; a missing key or
			// non-JSON text throws JSONException and counts as failure.
			return "200".equals(new JSONObject(jsonStr).getString("status"));
		} catch (JSONException e) {
			return false;
		}
	}

	private void toast(String text) {
		Message msg = mHandler.obtainMessage(MSG_TOAST, text);
		mHandler.sendMessage(msg);
	}
}
