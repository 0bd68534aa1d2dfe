/*
 * Shows one page of a longer goods list in a grid. Page mIndex of size mPargerSize maps grid
 * position p to list index mIndex*mPargerSize+p. getCount gives a full page except on the last,
 * and getItem, getItemId and getView all apply the same offset. Each cell shows the name, a price
 * that is the discounted one when a doctor is bound and the two prices differ (the full price
 * struck through beside it), a sold-out label driven by stock and strategy, the picture and a
 * selected mark. The detail button passes the goods to OnShowDetailInfoListener, which has to be
 * set before a tap.
 */
package com.rd.automat.model;

import android.content.Context;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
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
import com.rd.automat.utils.Utils;
import com.rd.db.entity.Goods;

import java.util.ArrayList;

public  class NewGoodsGridViewAdpter extends BaseAdapter {
    private Context context;
	protected ArrayList<Goods> mList;
	private OnShowDetailInfoListener mListener;
	private static final String numberStr = "编号:";
	/**
	 * mIndex is the page number and mPargerSize the page size; both are fixed at construction.
	 */
	private int mIndex;
	private int mPargerSize;
    public NewGoodsGridViewAdpter(Context context ,ArrayList<Goods> lists,int mIndex,int mPargerSize) {
    	this.context = context;
    	this.mList = lists;
    	this.mIndex = mIndex;
    	this.mPargerSize = mPargerSize;
    }
    //返回mPagerSize个数
    @Override
    public int getCount() {
        // With 23 goods and a page size of 10, pages 0 and 1 return 10 and page 2 returns 23-20=3;
        // with exactly 20 goods, page 1 gets 20-10=10 because 20 > 20 is false. A page past the
        // end yields 0 or a negative count.
        return mList.size()>(mIndex+1)*mPargerSize?mPargerSize:mList.size()-mIndex*mPargerSize;
    }
    
    @Override
    public Goods getItem(int arg0) {
        // arg0 is the position within the page, e.g. page 2, size 10, position 1 gives list index
        // 21.
        return mList.get(mIndex*mPargerSize+arg0);
    }
    
    @Override
    public long getItemId(int arg0) {
        // The id is the absolute list index, not the position within the page.
        return mIndex*mPargerSize+arg0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder viewHolder = null;
		if(null == convertView){
			convertView = View.inflate(this.context, R.layout.item_gridview_goods_new, null);
	        viewHolder = new ViewHolder();
	        viewHolder.ivBg = (ImageView) convertView.findViewById(R.id.iv_bg);
	        viewHolder.ivGpic = (ImageView)convertView.findViewById(R.id.iv_good);//图片
	        viewHolder.ivSelect = (ImageView) convertView.findViewById(R.id.iv_select);//是否选择被选中首页排行中的商品图片
	        viewHolder.btnDetail = (Button) convertView.findViewById(R.id.btn_detail);//显示商品详情
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tvSellOut = (TextView) convertView.findViewById(R.id.tv_sell_out);
            viewHolder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
            viewHolder.tvMarketPrice = (TextView) convertView.findViewById(R.id.tv_discount);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
        // Converts the page position to the absolute list index, matching getItem.
        position = position + mIndex*mPargerSize;
        if(mList.size()>0){
			final Goods goods = mList.get(position); 
			viewHolder.tvName.setText(goods.getGoodsName());
			// With a bound doctor, a price of 1200 and a discounted price of 1000 show 1000 as the
			// main price and 1200 struck through; equal prices or no doctor (-1) show only the
			// price.
			if(ShoppingCart.getInstance().getDoctorId()==-1 || goods.getDiscountedPrice().intValue() == goods.getPrice().intValue()){
				viewHolder.tvPrice.setText("\u00a5" + Utils.changeF2Y(goods.getPrice().intValue()));
				viewHolder.tvMarketPrice.setVisibility(View.GONE);
			}else{
				viewHolder.tvPrice.setText("\u00a5" + Utils.changeF2Y(goods.getDiscountedPrice().intValue()));
				viewHolder.tvMarketPrice.setText("\u00a5" + Utils.changeF2Y(goods.getPrice().intValue()));
				// The strike flag is never cleared, but tvMarketPrice is visible only in this
				// branch, so it is never seen without it.
				viewHolder.tvMarketPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				viewHolder.tvMarketPrice.setVisibility(View.VISIBLE);
			}

			// Stock of zero or less shows the label in white.
			if(goods.getStock()<=0){
				viewHolder.tvSellOut.setVisibility(View.VISIBLE);
				viewHolder.tvSellOut.setTextColor(ContextCompat.getColor(context, R.color.white));

			}else{
				viewHolder.tvSellOut.setVisibility(View.GONE);
			}
			// Runs after the stock check and overrides it: strategy 10 or more always shows the
			// label, white when out of stock and in textc8c8c8 otherwise, e.g. stock 3 with
			// strategy 10 shows it in textc8c8c8, while stock 3 with strategy 5 hides it.
			if(goods.getStrategy() >= 10) {
				viewHolder.tvSellOut.setVisibility(View.VISIBLE);
				if(goods.getStock() <= 0) {
					viewHolder.tvSellOut.setTextColor(ContextCompat.getColor(context, R.color.white));
				} else {
					viewHolder.tvSellOut.setTextColor(ContextCompat.getColor(context, R.color.textc8c8c8));
				}
			}
            
			ImageLoader.getInstance().displayImage(goods.getGoodsPic(), viewHolder.ivGpic,Utils.displayItemOptions);
			// A new listener is attached per bind so a tap refers to the goods now in this
			// recycled cell.
			viewHolder.btnDetail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					mListener.onShow(goods);
				}
			});
			// Set in both cases so a recycled cell does not keep the previous goods' selected
			// mark.
			if(goods.isSelected()){
			    viewHolder.ivSelect.setVisibility(View.VISIBLE);
			}else{
				viewHolder.ivSelect.setVisibility(View.GONE);
			}
		}
        return convertView;
    }
    
	class ViewHolder{
		public ImageView ivBg;
		public Button btnDetail;//显示商品详情
		public TextView tvName;//商品名字
		public TextView tvPrice;//商品价格
        public TextView tvMarketPrice;//商品市场价
		public ImageView ivGpic;//商品图片
		public TextView tvSellOut;//售罄
        public ImageView ivSelect;
	}
	public void setOnShowDetailInfoListener(OnShowDetailInfoListener listener){
		mListener = listener;
	}
	public interface OnShowDetailInfoListener{
		public void onShow(Goods goods);
	}
}
