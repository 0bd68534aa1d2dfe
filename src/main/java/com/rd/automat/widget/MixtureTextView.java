package com.rd.automat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The text of the goods detail dialog. It is a layout, so the dialog's layout may place other
 * views (the goods picture) inside it; the text comes first.
 */
public class MixtureTextView extends LinearLayout {
	private TextView mTextView;

	public MixtureTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTextView = new TextView(context);
		mTextView.setTextSize(20);
		addView(mTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setText(String text) {
		mTextView.setText(text);
	}
}
