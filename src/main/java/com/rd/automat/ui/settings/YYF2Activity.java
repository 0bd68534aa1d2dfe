package com.rd.automat.ui.settings;

import android.widget.EditText;

import com.rd.automat.R;

/**
 * Delivery test of type 2, the type PickupIVActivity sends for motor type 0: cupboard 1 is the
 * main board, any other the sub board.
 */
public class YYF2Activity extends YYF1Activity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_yyf2;
	}

	@Override
	protected String getBoardTitle() {
		return "YYF2出货测试";
	}

	@Override
	protected int getDeliveryType() {
		return 2;
	}

	@Override
	protected String getMcuid() {
		String cupboard = ((EditText) findViewById(R.id.edt_cupboard)).getText().toString().trim();
		return "1".equals(cupboard) ? mainMcuid : subMcuid;
	}
}
