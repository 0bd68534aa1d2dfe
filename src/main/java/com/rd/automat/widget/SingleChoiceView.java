package com.rd.automat.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.rd.automat.R;

/**
 * A row of a single-choice payment list: logo, name and a radio mark. The list checks it through
 * Checkable.
 */
public class SingleChoiceView extends LinearLayout implements Checkable {
	private ImageView ivLogo;
	private TextView tvText;
	private RadioButton rbCheck;

	public SingleChoiceView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);

		ivLogo = new ImageView(context);
		ivLogo.setVisibility(View.GONE);
		addView(ivLogo, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		tvText = new TextView(context);
		tvText.setPadding(pad, 0, pad, 0);
		tvText.setTextSize(22);
		addView(tvText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		// The row handles the touch; the radio mark only shows the state.
		rbCheck = new RadioButton(context);
		rbCheck.setClickable(false);
		rbCheck.setFocusable(false);
		addView(rbCheck, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * 1 cash, 2 WeChat, 3 Alipay, 4 the third payment. Only WeChat and Alipay have a logo image;
	 * the others show none.
	 */
	public void setLogo(int type) {
		switch (type) {
			case 2:
				ivLogo.setImageResource(R.drawable.sm_wx);
				ivLogo.setVisibility(View.VISIBLE);
				break;
			case 3:
				ivLogo.setImageResource(R.drawable.sm_zfb);
				ivLogo.setVisibility(View.VISIBLE);
				break;
			default:
				ivLogo.setImageDrawable(null);
				ivLogo.setVisibility(View.GONE);
				break;
		}
	}

	public void setText(String text) {
		tvText.setText(text);
	}

	public String getText() {
		return tvText.getText().toString();
	}

	@Override
	public void setChecked(boolean checked) {
		rbCheck.setChecked(checked);
	}

	@Override
	public boolean isChecked() {
		return rbCheck.isChecked();
	}

	@Override
	public void toggle() {
		rbCheck.toggle();
	}
}
