package com.jauker.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the outside BadgeView library (not served): a small red count shown over the top
 * right corner of a target view. Only the members the app calls.
 */
public class BadgeView extends TextView {

	public BadgeView(Context context) {
		super(context);
		setTextColor(Color.WHITE);
		setTextSize(12);
		setGravity(Gravity.CENTER);
		int pad = (int) (4 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, 0, pad, 0);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.RED);
		bg.setCornerRadius(20 * context.getResources().getDisplayMetrics().density);
		setBackground(bg);
		setVisibility(View.GONE);
	}

	public void setBadgeCount(int count) {
		setText(String.valueOf(count));
	}

	/**
	 * Puts the badge over target: target's place in its parent is taken by a frame holding target
	 * and the badge. Calling it again for the same target keeps that frame.
	 */
	public void setTargetView(View target) {
		ViewParent parent = target == null ? null : target.getParent();
		if (!(parent instanceof ViewGroup)) {
			return;
		}
		FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
		if (getParent() == parent) {
			return;
		}
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
		ViewGroup group = (ViewGroup) parent;
		int index = group.indexOfChild(target);
		ViewGroup.LayoutParams targetParams = target.getLayoutParams();
		group.removeView(target);
		FrameLayout frame = new FrameLayout(getContext());
		group.addView(frame, index, targetParams);
		frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		frame.addView(this, badgeParams);
	}
}
