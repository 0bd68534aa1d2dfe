package com.rd.automat.ui.settings;

import com.rd.automat.R;

/**
 * Motor test of the A15 cabinet: the T37 test on its own layout, three rows of five motors.
 */
public class A15Activity extends T37Activity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_a15;
	}

	@Override
	protected String getBoardTitle() {
		return "A15机柜补货";
	}

	@Override
	protected int[] getRowSizes() {
		return new int[]{5, 5, 5};
	}
}
