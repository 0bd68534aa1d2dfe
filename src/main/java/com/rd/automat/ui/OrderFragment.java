/*
 * Shows the checkout screen for the shared cart: a list of cart goods, a list of payment methods,
 * and a pay button that shows the total. onCreateView builds the views and listeners. onResume
 * then starts a 120-second countdown and rebuilds the payment list, so each return to the screen
 * restarts the clock and clears the chosen method. Cart edits from the goods adapter refresh the
 * total and send the user home when the cart empties. The back button, a timeout and an empty cart
 * all leave through toHomePage, which stops the timer before MainActivity switches fragments; a
 * confirmed payment also stops the timer and hands off to MainActivity.toOnlinePage.
 */
package com.rd.automat.ui;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rd.automat.R;
import com.rd.automat.global.Constans;
import com.rd.automat.global.ShoppingCart;
import com.rd.automat.model.GoodsListViewAdapter;
import com.rd.automat.utils.ToastMaster;
import com.rd.automat.utils.Utils;
import com.rd.automat.widget.SingleChoiceView;
import com.rd.db.entity.Goods;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class OrderFragment extends Fragment {

	private List<String> data;
	private ListView lvGoods;
	private ListView lvPayment;
	private TextView tvTitle;
	private Button btnBuy;
	private MainActivity mActivity;
	private ListAdapter paymentAdapter;
	private CountDownTimer cdTimer;
	private GoodsListViewAdapter goodsAdapter;
	
	/**
	 * Chosen method: -1 means none, 1 cash, 2 the WeChat label and 3 the Alipay label. It is set
	 * from the tapped row's text and read by the buy button.
	 */
	private int paymentType = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast fails unless the host activity is a MainActivity; every later navigation call
		// goes through this reference.
		mActivity = (MainActivity) getActivity();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-enables a button that a confirmed payment disabled; views from onCreateView already
		// exist by the time onResume runs.
		btnBuy.setEnabled(true);
		
		// Counts 120 seconds in 1-second ticks, and the title shows the whole seconds left, e.g.
		// 119500 ms left shows 119. A new timer is built on each resume because onPause cancels
		// and drops the old one.
		cdTimer = new CountDownTimer(120*1000, 1000) {
			public void onTick(long millisUntilFinished) {
				tvTitle.setText("支付商品("+millisUntilFinished/1000+")");
			}
			public void onFinish() {
				// The finish callback can arrive after the fragment has left the foreground, so it
				// navigates home only while the fragment is resumed.
				if (isResumed()) {
					tvTitle.setText("支付商品(0)");
					toHomePage();
				}
			}
		};
		cdTimer.start();
		
		data = new ArrayList<String>();
		// The cash row is offered only when the cash switch is on, so the rows are cash, WeChat,
		// Alipay, or just WeChat, Alipay.
		if (Constans.SWITCH_CASH != 0) {
			data.add("纸币支付");
		}
		data.add("微信支付");
		data.add("支付宝支付");
		
		// Reset together with the rebuilt list, whose rows all start unchecked, so no stale choice
		// survives a resume.
		paymentType = -1;
		paymentAdapter = new ArrayAdapter<String>(mActivity, R.layout.item_radiobutton_payment, data) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
            	SingleChoiceView view;
            	if (convertView == null) {
            		view = new SingleChoiceView(mActivity);
				}else {
					view = (SingleChoiceView) convertView;
				}
            	// The logo index matches the payment code. With cash on, position 0 gets 1. With
            	// cash off, position 0 is WeChat and gets 2.
            	if (Constans.SWITCH_CASH != 0) {
					view.setLogo(position+1);
				}else {
					view.setLogo(position+2);
				}
            	view.setText(getItem(position));
            	// Rows are recycled, so the check mark is cleared each time rather than inherited
            	// from another row.
            	view.setChecked(false);
            	return view;  
            }
        };
		lvPayment.setAdapter(paymentAdapter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (cdTimer != null) {
			cdTimer.cancel();
			cdTimer = null;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (cdTimer!=null) {
			cdTimer.cancel();
			cdTimer = null;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_order, container, false);
			tvTitle = (TextView) view.findViewById(R.id.textView_title);
			// Initial title, shown before the first tick of the timer started in onResume.
			tvTitle.setText("支付商品(120)");
			Button btnBack = (Button) view.findViewById(R.id.button_back);
			btnBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Disabled at once so repeated taps don't queue several fragment switches.
					v.setEnabled(false);
					toHomePage();
				}
			});
			btnBack.setEnabled(true);
			lvGoods = (ListView) view.findViewById(R.id.lv_goods);
			// Rows come from the shared cart's goods list; the listener below keeps the button
			// total and the cart in step with edits.
			goodsAdapter = new GoodsListViewAdapter(getActivity(), ShoppingCart.getInstance().getGoodsArrayList());
			goodsAdapter.setNumberChangeListener(new GoodsListViewAdapter.NumberChangeListener() {
				@Override
				public void onNumberChange() {
					btnBuy.setText("确定支付:"+Utils.changeF2Y(ShoppingCart.getInstance().getAmount())+"元");
				}
				
				@Override
				public void onGoodsDelete(Goods deleteGoods) {
					ShoppingCart.getInstance().removeGoods(deleteGoods);
					btnBuy.setText("确定支付:"+Utils.changeF2Y(ShoppingCart.getInstance().getAmount())+"元");
					goodsAdapter.notifyDataSetChanged();
					// An empty cart leaves nothing to pay for, so the screen returns home.
					if (ShoppingCart.getInstance().getGoodsArrayList().size()==0) {
						toHomePage();
					}
				}
			});
			lvGoods.setAdapter(goodsAdapter);
			GifImageView gifImageView = (GifImageView) view.findViewById(R.id.image_view);
			// Shown only when the cart holds more than three entries at view creation; deletions
			// don't re-evaluate it.
			if (ShoppingCart.getInstance().getGoodsArrayList().size()>3) {
				gifImageView.setVisibility(View.VISIBLE);
			}else {
				gifImageView.setVisibility(View.GONE);
			}
			
			lvPayment = (ListView) view.findViewById(R.id.lv_payment);
			lvPayment.setChoiceMode(ListView.CHOICE_MODE_SINGLE); //SINGLE 单选 MULTIPLE 多选 NORMAL 默认
			lvPayment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(android.widget.AdapterView<?> parent,
						View view, int position, long id) {
					SingleChoiceView sv = (SingleChoiceView)view;
					// The method is picked by comparing the row label, so these strings must match
					// the ones added in onResume exactly.
					if (sv.getText().equals("纸币支付")) {
						paymentType = 1;
					}else if (sv.getText().equals("微信支付")) {
						paymentType = 2;
					}else if (sv.getText().equals("支付宝支付")) {
						paymentType = 3;
					}
				}
			});
			
			btnBuy = (Button) view.findViewById(R.id.btn_confirm);
			btnBuy.setText("确定支付:"+Utils.changeF2Y(ShoppingCart.getInstance().getAmount())+"元");
			btnBuy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cash needs no network check. The timer is stopped and the button disabled
					// before the hand-off, so a late timeout or a second tap can't navigate again.
					if (paymentType == 1) {
						if (cdTimer != null) {
							cdTimer.cancel();
							cdTimer = null;
						}
						btnBuy.setEnabled(false);	
						mActivity.toOnlinePage(2);
					} else if (paymentType == 2 || paymentType == 3) {
						// Online methods need a network. When none is found the screen stays, and
						// the toast wording depends on whether cash is offered as a fallback.
						if (Utils.checkNetWork(mActivity)) {
							if (cdTimer != null) {
								cdTimer.cancel();
								cdTimer = null;
							}
							btnBuy.setEnabled(false);
							mActivity.toOnlinePage(paymentType);
						}else {
							if (Constans.SWITCH_CASH == 0) {
								ToastMaster.popToast(mActivity, "未检测到可用网络，请联系客服检修设备", Toast.LENGTH_LONG);
							}else {
								ToastMaster.popToast(mActivity, "未检测到可用网络，请选择纸币支付方式购买", Toast.LENGTH_LONG);
							}
						}
					}else {
						ToastMaster.popToast(mActivity, "请选择支付方式", Toast.LENGTH_LONG);
					}
				}
			});
			return view;
	}
	
	/**
	 * Shared exit path. Cancelling first keeps the countdown from firing another return home after
	 * the switch.
	 */
	private void toHomePage() {
		if (cdTimer != null) {
			cdTimer.cancel();
			cdTimer = null;
		}
		if (mActivity != null) {
			mActivity.changFragment(MainActivity.FRAGMENT_HOME);
		}
	}
	
	/**
	 * Refreshes the total and the rows after outside cart changes. It needs onCreateView to have
	 * run, because btnBuy and goodsAdapter are set there.
	 */
	public void updateUI() {
		btnBuy.setText("确定支付:"+Utils.changeF2Y(ShoppingCart.getInstance().getAmount())+"元");
		goodsAdapter.notifyDataSetChanged();
	}
}
