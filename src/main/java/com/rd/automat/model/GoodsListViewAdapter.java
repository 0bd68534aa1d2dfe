/*
 * Backs a cart-style list in which each row shows a picture, a name, a price with an optional
 * discounted price, and a quantity with minus, plus and delete buttons. A quantity press writes
 * the new count into the Goods through setbNum and into the row text, then calls
 * NumberChangeListener.onNumberChange so the owner can recompute totals. Delete removes the goods
 * from the list shared with the caller and calls onGoodsDelete. The adapter does not call
 * notifyDataSetChanged itself, so the owner has to refresh the list after a delete.
 */
package com.rd.automat.model;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rd.automat.R;
import com.rd.automat.global.ShoppingCart;
import com.rd.automat.utils.Utils;
import com.rd.db.entity.Goods;

import java.util.ArrayList;

public class GoodsListViewAdapter extends BaseAdapter {
	protected Context mContext;
	protected LayoutInflater inflater;
	protected ArrayList<Goods> mList;
	private NumberChangeListener mChangeListener;

	public GoodsListViewAdapter(Context context, ArrayList<Goods> list) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Falls back to the position when the list is null or the position is out of range;
		// otherwise it uses the goods' id, so a row keeps its id when rows shift.
		if (mList == null || position >= mList.size()) {
			return position;
		} else {
			return mList.get(position).getId().longValue();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.item_listview_goods, null);
			viewHolder = new ViewHolder();
			viewHolder.ivGpic = (ImageView) convertView.findViewById(R.id.iv_good);// 图片
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
			viewHolder.tvDiscountPrice = (TextView) convertView.findViewById(R.id.tv_discount);
			viewHolder.tvNumber = (TextView) convertView.findViewById(R.id.tv_number);
			viewHolder.ibSub = (ImageButton) convertView.findViewById(R.id.ib_sub);
			viewHolder.ibAdd = (ImageButton) convertView.findViewById(R.id.ib_add);
			viewHolder.ibDel = (ImageButton) convertView.findViewById(R.id.ib_delete);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final Goods goods = mList.get(position);
        ImageLoader.getInstance().displayImage(goods.getGoodsPic(), viewHolder.ivGpic, Utils.displayItemOptions);
		viewHolder.tvName.setText(goods.getGoodsName());
		viewHolder.tvPrice.setText("\u00a5" + Utils.changeF2Y(goods.getPrice().intValue()));
		//如果价格相同则不显示折扣价格
		if(ShoppingCart.getInstance().getDoctorId()==-1 || goods.getDiscountedPrice().intValue() == goods.getPrice().intValue()){
			//如果该用户没有绑定，则不显示折扣价格
			viewHolder.tvPrice.setTextColor(mContext.getResources().getColor(R.color.red));
			// Flags are cleared because a recycled row may still carry the strike-through from the
			// other branch.
			viewHolder.tvPrice.getPaint().setFlags(0);
			// INVISIBLE keeps the discount view's space in the row, unlike GONE.
			viewHolder.tvDiscountPrice.setVisibility(View.INVISIBLE);
		}else{
			viewHolder.tvPrice.setTextColor(mContext.getResources().getColor(R.color.black));
			viewHolder.tvPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			viewHolder.tvDiscountPrice.setVisibility(View.VISIBLE);
			viewHolder.tvDiscountPrice.setText("\u00a5" + Utils.changeF2Y(goods.getDiscountedPrice().intValue()));
		}
		// The click handlers below read the count back from this text rather than from the goods.
		viewHolder.tvNumber.setText(String.valueOf(goods.getbNum()));
		
		// A final copy lets the anonymous listeners capture this row's holder.
		final ViewHolder holder = viewHolder;
		viewHolder.ibSub.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The text always comes from an int set by this adapter, so parseInt gets a
				// number.
				int number = Integer.parseInt(holder.tvNumber.getText()
						.toString());
				// The lower bound is 1: 3 becomes 2, but at 1 neither the goods nor the text
				// change, though the listener is still notified.
				if (number > 1) {
					number = number - 1;
					goods.setbNum(number);
				}
				holder.tvNumber.setText(String.valueOf(number));
				if (mChangeListener != null)
					mChangeListener.onNumberChange();
			}
		});
		viewHolder.ibAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				int number = Integer.parseInt(holder.tvNumber.getText()
						.toString());
				// The upper bound is stock: with stock 5, a count of 4 becomes 5, and at 5 the
				// press changes nothing but still notifies.
				if (number < goods.getStock()) {
					number = number + 1;
					goods.setbNum(number);
				}
				holder.tvNumber.setText(String.valueOf(number));
				if (mChangeListener != null)
					mChangeListener.onNumberChange();
			}

		});
		viewHolder.ibDel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Removes by equality from the shared list, then calls the listener with no null
				// check, so a listener must be set before delete is pressed.
				mList.remove(goods);
				mChangeListener.onGoodsDelete(goods);
			}
		});

		return convertView;
	}

	class ViewHolder {
		public TextView tvName;// 商品名字
		public TextView tvPrice;// 商品价格
        public TextView tvDiscountPrice;// 商品折扣价格
		public ImageView ivGpic;// 商品图片
		public TextView tvNumber;
		public ImageButton ibSub;
		public ImageButton ibAdd;
		public ImageButton ibDel;
	}

	public void setNumberChangeListener(NumberChangeListener listener) {
		mChangeListener = listener;
	}

	/**
	 * onNumberChange fires after every plus or minus press, changed or not; onGoodsDelete fires
	 * after the goods has left the list.
	 */
	public interface NumberChangeListener {
		public void onNumberChange();

		public void onGoodsDelete(Goods goods);
	}

}
