/*
 * Feeds a grid of goods to an Android grid widget, one cell per Goods in the list it was given.
 * Each cell shows the number and name, the price, a discounted price only when ShoppingCart
 * reports a bound doctor id, a sold-out label when stock is zero or less, the picture and a
 * selected mark. Tapping a cell's detail button passes its goods to the listener given to
 * setOnShowDetailInfoListener, which has to be set before any tap because the click calls it
 * directly. The list reference is kept as given, so callers change it in place and then call
 * notifyDataSetChanged.
 */
package com.rd.automat.model;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rd.automat.R;
import com.rd.automat.global.ShoppingCart;
import com.rd.automat.ui.MainActivity;
import com.rd.automat.utils.Utils;
import com.rd.db.entity.Goods;

import java.util.ArrayList;

public class GoodsGridViewAdapter extends BaseAdapter{
    protected Context mContext;
	protected LayoutInflater inflater;
	protected ArrayList<Goods> mList;
	private OnShowDetailInfoListener mListener;
    private MainActivity mActivity;
    private static final String numberStr = "编号:";
	public GoodsGridViewAdapter(Context context ,ArrayList<Goods> list){
		mContext = context;
		// The cast requires the context to be a MainActivity; any other context makes the
		// constructor throw ClassCastException.
		mActivity = (MainActivity)mContext;
		inflater = LayoutInflater.from(mContext);
		mList = list;
	}
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int pos) {
		return mList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The position doubles as the id, so an id follows the slot, not the goods, when the list
		// changes.
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Child views are looked up only when a fresh view is inflated; recycled views get their
		// holder back from the tag.
		if(null == convertView){
			convertView = inflater.inflate(R.layout.item_gridview_goods, null);
			
			viewHolder = new ViewHolder();
			viewHolder.ivGpic = (ImageView)convertView.findViewById(R.id.iv_good);//图片
			viewHolder.ivSelect = (ImageView) convertView.findViewById(R.id.iv_select);//是否选择被选中首页排行中的商品图片
			viewHolder.btnDetail = (Button)convertView.findViewById(R.id.btn_detail);//显示商品详情
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.tvSellOut = (TextView)convertView.findViewById(R.id.tv_sell_out);
			viewHolder.tvPrice = (TextView)convertView.findViewById(R.id.tv_price);
			viewHolder.tvDiscountPrice = (TextView)convertView.findViewById(R.id.tv_discount);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if(mList.size()>0){
			final Goods goods = mList.get(position);
			viewHolder.tvName.setText(numberStr + goods.getGoodsNumber() + "\n" + goods.getGoodsName());
			viewHolder.tvPrice.setText("\u00a5" + Utils.changeF2Y(goods.getPrice().intValue()));
			//如果该用户没有绑定，则不显示折扣价格
			if(ShoppingCart.getInstance().getDoctorId()==-1){
				viewHolder.tvPrice.setTextColor(mActivity.getResources().getColor(R.color.red));
				// Flags are cleared because a recycled cell may still carry the strike-through set
				// in the other branch.
				viewHolder.tvPrice.getPaint().setFlags(0);
				viewHolder.tvDiscountPrice.setVisibility(View.GONE);
			}else{
				viewHolder.tvPrice.setTextColor(mActivity.getResources().getColor(R.color.black));
				// The full price is struck through so the discounted price below it reads as the
				// price to pay.
				viewHolder.tvPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				viewHolder.tvDiscountPrice.setVisibility(View.VISIBLE);
				viewHolder.tvDiscountPrice.setText("\u00a5" + Utils.changeF2Y(goods.getDiscountedPrice().intValue()));
			}
			// Both branches set visibility because a recycled cell may still show the previous
			// goods' sold-out state.
			if(goods.getStock()<=0){
				viewHolder.tvSellOut.setVisibility(View.VISIBLE);
			}else{
				viewHolder.tvSellOut.setVisibility(View.GONE);
			}
			ImageLoader.getInstance().displayImage(goods.getGoodsPic(), viewHolder.ivGpic,Utils.displayItemOptions);
			
			// A new listener is attached on every bind so a tap refers to the goods now shown in
			// this recycled cell.
			viewHolder.btnDetail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					mListener.onShow(goods);
				}
			});
			
			// Set in both cases for the same recycling reason, so a cell never keeps another
			// goods' selected mark.
			if(goods.isSelected()){
			    viewHolder.ivSelect.setVisibility(View.VISIBLE);
			}else{
				viewHolder.ivSelect.setVisibility(View.GONE);
			}
		}
		return convertView;
	}
	class ViewHolder{
		public Button btnDetail;//显示商品详情
		public TextView tvName;//商品名字
		public TextView tvPrice;//商品价格
        public TextView tvDiscountPrice;//商品折扣价格
		public ImageView ivGpic;//商品图片
		public TextView tvSellOut;//售罄
        public ImageView ivSelect;
	}

	public void setOnShowDetailInfoListener(OnShowDetailInfoListener listener){
		mListener = listener;
	}
	/**
	 * Receives the goods whose detail button was tapped.
	 */
	public interface OnShowDetailInfoListener{
		public void onShow(Goods goods);
	}
}
