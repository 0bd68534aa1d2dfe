/*
 * Shows a paged goods-selection screen and hands the selected goods to the order, pre-order or ad
 * screens of MainActivity. On resume it loads goods from the network and writes them to the local
 * database, or it reads the database when offline. The rows are then reloaded with duplicates
 * removed, filtered by the doctor id and goods-for-doctor list held in ShoppingCart, and laid out
 * in grid pages of twelve inside a ViewPager with arrow buttons and page dots. Tapping a grid cell
 * toggles the goods in a local cart whose total and badge are redrawn after each change. A shared
 * CountDownTimer sends the screen back to FRAGMENT_AD after 120 seconds, and the numeric code
 * dialog swaps in a 30-second timer. Network callbacks post their UI work through mHandler.
 */
package com.rd.automat.ui;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jauker.widget.BadgeView;
import com.rd.automat.R;
import com.rd.automat.db.GoodsDaoManager;
import com.rd.automat.db.GoodsDetailDaoManager;
import com.rd.automat.global.Constans;
import com.rd.automat.global.RDApp;
import com.rd.automat.global.ShoppingCart;
import com.rd.automat.model.HomeViewPagerAdapter;
import com.rd.automat.model.NewGoodsGridViewAdpter;
import com.rd.automat.net.NetApi;
import com.rd.automat.ui.settings.LoginActivity;
import com.rd.automat.utils.ToastMaster;
import com.rd.automat.utils.Utils;
import com.rd.automat.widget.GoodsDetailDialog;
import com.rd.automat.widget.NumberDialog;
import com.rd.automat.widget.NumberIgnoreDialog;
import com.rd.db.entity.Goods;
import com.rd.db.entity.GoodsDescription;
import com.rd.db.entity.GoodsDetail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so the fragment itself can handle the keypad, close and ignore
 * buttons inside the code dialog.
 */
public class HomeFragmentNew extends Fragment implements View.OnClickListener {
    private static final String TAG = "HomeFragment";
    /**
     * Message code sent to mHandler when a goods description is ready, so the detail dialog is
     * built by the handler rather than inside the network callback.
     */
    private static final int MSG_SHOW_DETAIL_DLG = 1;
    private List<View> viewPagerList;
    private MainActivity mActivity;
    private Button btnComfirm;
    private TextView tvAmount;
    private GoodsDaoManager goodsManager;
    private GoodsDetailDaoManager goodsDetailDaoManager;
    /**
     * Deduplicated goods rows from the database; it is the source that initGoodsList filters into
     * goodsOnShow.
     */
    private ArrayList<Goods> goodsArrayList;
    /**
     * The filtered goods behind the grid pages; pages and click positions index into this list.
     */
    private ArrayList<Goods> goodsOnShow;
    /**
     * Goods the user has selected on this screen; it holds the same Goods objects as goodsOnShow,
     * so their selected flag and bNum are shared with the grid.
     */
    private ArrayList<Goods> shoppingCart;
    private ViewPager homeViewPager;
    private HomeViewPagerAdapter homeViewPagerAdapter;
    private LinearLayout pointsGroup;
    /**
     * One dot per page, rebuilt by initGoodsList; the selected page's dot uses flip_02 and the
     * others use flip_01.
     */
    private ImageView[] ivPoints;
    private ImageView ivShoppingcart;
    private BadgeView badgeView;
    private ProgressDialog pgDialog;
    private GoodsDetailDialog dialog;
    /**
     * Page count, computed in initGoodsList and used by the right arrow and the page listener as
     * the upper bound.
     */
    private int totalPage;
    //点击后开始动画
    private boolean isAnimationStart = false;
    private Animation mAnimation;
    /**
     * Goods per grid page; paging, the page count and the overall item index in the click handler
     * all depend on it.
     */
    private int mPageSize = 12;
    private TextView tvTitle;
    private NumberDialog inputDialog;
    /**
     * cdTimer is shared by the 120-second screen timeout and the 30-second code-dialog timeout;
     * code that replaces it cancels the old one first so two timers never run at once.
     */
    private CountDownTimer cdTimer, cdTimerInput;
    private TextView tvCode;
    private int salesStrategy = 0;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment, and its
     * messages and posts run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_DETAIL_DLG:
                    GoodsDescription gdesc = (GoodsDescription) msg.obj;
                    showDetailDialog(gdesc);
                    break;
            }
        }
    };

    /**
     * Shared description cache taken from RDApp; lookups read it, and new entries are added
     * through mHandler.post.
     */
    private ArrayList<GoodsDescription> goodsDescriptionArrayList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the host activity to be MainActivity; any other host throws ClassCastException
        // here.
        mActivity = (MainActivity) getActivity();
        goodsArrayList = new ArrayList<>();
        goodsOnShow = new ArrayList<>();
        goodsManager = new GoodsDaoManager();
        goodsDetailDaoManager = new GoodsDetailDaoManager();
        shoppingCart = new ArrayList<>();
        // Replaces the empty list created above with the database rows, so the first grid build in
        // onCreateView has data before any network refresh.
        goodsArrayList = (ArrayList<Goods>) goodsManager.getAllList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_new, container,
                false);

        tvTitle = (TextView) view.findViewById(R.id.textView_title);
        tvTitle.setText("请选择商品");
        ImageButton ibAdmin = (ImageButton) view.findViewById(R.id.ib_admin);
        ibAdmin.setVisibility(View.VISIBLE);
        ibAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timer is cancelled and cleared before opening the login screen so it cannot
                // fire toADPage while away; onResume then builds a fresh timer because cdTimer is
                // null.
                if (cdTimer != null) {
                    cdTimer.cancel();
                    cdTimer = null;
                }
                Intent intent = new Intent();
                intent.setClass(mActivity, LoginActivity.class);
                startActivity(intent);
            }
        });

        Button btnBack = (Button) view.findViewById(R.id.button_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button stops a second tap from calling toADPage twice; it is
                // enabled again when the view is next created.
                v.setEnabled(false);
                toADPage();
            }
        });
        btnBack.setEnabled(true);

        // The contact line is filled only when Constans.TEL is non-empty; otherwise the layout's
        // default text stays.
        if (!TextUtils.isEmpty(Constans.TEL)) {
            TextView tvTel = (TextView) view.findViewById(R.id.tv_tel);
            tvTel.setText("合作热线：" + Constans.TEL);
        }

        //CONFIRM监听
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the blinking that the first selection started on the confirm button.
                if (btnComfirm != null) {
                    btnComfirm.clearAnimation();
                }
                if (shoppingCart.size() == 0) {
                    ToastMaster.popToast(mActivity, "请先选择商品", Toast.LENGTH_LONG);
                } else {
                    // Checks run in order, and a doctor id of zero or less counts as none: a
                    // strategy 2 or 12 item asks for a code, a strategy 1 or 11 item asks for a
                    // scan, then SHOPPING_TYPE 2 asks for a scan and 3 asks for a code. For
                    // example, a cart with one strategy 12 item and doctor id -1 gets 2 from
                    // checkSalesStrategy and opens the code dialog.
                    if (checkSalesStrategy() == 2 && ShoppingCart.getInstance().getDoctorId() <= 0) {
                        showInputDialog();
                    } else if (checkSalesStrategy() == 1 && ShoppingCart.getInstance().getDoctorId() <= 0) {
                        ToastMaster.popToast(mActivity, Constans.TIPS_SCAN, Toast.LENGTH_LONG);
                    } else if (Constans.SHOPPING_TYPE == 2
                            && ShoppingCart.getInstance().getDoctorId() <= 0) {
                        ToastMaster.popToast(mActivity, Constans.TIPS_SCAN, Toast.LENGTH_LONG);
                    } else if (Constans.SHOPPING_TYPE == 3
                            && ShoppingCart.getInstance().getDoctorId() <= 0) {
                        showInputDialog();
                    } else if (Constans.SHOPPING_TYPE == 5) {
                        btnComfirm.setEnabled(false);
                        toOrderPage();
                    } else {
                        btnComfirm.setEnabled(false);
                        toOrderPage();
                    }
                }
            }
        };

        //定义动画
        mAnimation = new AlphaAnimation(1.0f, 0.0f);
        mAnimation.setDuration(500);//设置动画持续时间
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.REVERSE);

        btnComfirm = (Button) view.findViewById(R.id.btn_confirm);
        btnComfirm.setEnabled(true);
        btnComfirm.setOnClickListener(listener);
        // The badge is attached to the cart icon and given its count in updateAmount.
        badgeView = new BadgeView(mActivity);
        ivShoppingcart = (ImageView) view.findViewById(R.id.iv_shoppingcart);
        ivShoppingcart.setOnClickListener(listener);
        tvAmount = (TextView) view.findViewById(R.id.tv_amount);
        tvAmount.setOnClickListener(listener);
        // Draws the total and badge for whatever the cart holds now, before any refresh.
        updateAmount();

        goodsDescriptionArrayList = RDApp.getInstance().getGoodsDescriptionArrayList();

        homeViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        pointsGroup = (LinearLayout) view.findViewById(R.id.points);

        // The first build uses the rows read in onCreate; updateUI rebuilds the pages after each
        // network or database refresh.
        initGoodsList();

        return view;
    }

    /**
     * Both SHOPPING_TYPE branches apply the same rule. With a doctor id above zero and a non-empty
     * goods-for-doctor list, only goods whose id is in that list are shown, in database order.
     * Otherwise goods with strategy 3 or 13 are shown only when the doctor id is above zero, and
     * all other goods are always shown. Example: doctor id -1 and strategies [0, 3, 13, 1] show
     * the first and last goods only.
     */
    private void initGoodsList() {
        // Cleared first so each rebuild starts empty and never duplicates goods.
        goodsOnShow.clear();
        if (Constans.SHOPPING_TYPE == 5) {
            if (ShoppingCart.getInstance().getDoctorId() > 0 &&
                    ShoppingCart.getInstance().getGoodsForDoctor().size() > 0) {
                for (Goods goods : goodsArrayList) {
                    for (Long goodsIdLong : ShoppingCart.getInstance().getGoodsForDoctor()) {
                        Log.d(TAG, "goodsIdLong:" + goodsIdLong + " / GoodsId:" + goods.getGoodsId());
                        // The break stops at the first matching id, so a goods is added at most
                        // once even if its id repeats in the doctor list.
                        if (goods.getGoodsId().equals(goodsIdLong)) {
                            goodsOnShow.add(goods);
                            break;
                        }
                    }
                }
            } else {
                for (Goods goods : goodsArrayList) {
                    if (goods.getStrategy() == 3 || goods.getStrategy() == 13) {
                        if (goods.getStrategy() == 3 && ShoppingCart.getInstance().getDoctorId() > 0) {
                            goodsOnShow.add(goods);
                        } else if (goods.getStrategy() == 13 && ShoppingCart.getInstance().getDoctorId() > 0) {
                            goodsOnShow.add(goods);
                        }
                    } else {
                        goodsOnShow.add(goods);
                    }
                }
            }
        } else {
            if (ShoppingCart.getInstance().getDoctorId() > 0 &&
                    ShoppingCart.getInstance().getGoodsForDoctor().size() > 0) {
                for (Goods goods : goodsArrayList) {
                    for (Long goodsIdLong : ShoppingCart.getInstance().getGoodsForDoctor()) {
                        Log.d(TAG, "goodsIdLong:" + goodsIdLong + " / GoodsId:" + goods.getGoodsId());
                        if (goods.getGoodsId().equals(goodsIdLong)) {
                            goodsOnShow.add(goods);
                            break;
                        }
                    }
                }
            } else {
                for (Goods goods : goodsArrayList) {
                    if (goods.getStrategy() == 3 || goods.getStrategy() == 13) {
                        if (goods.getStrategy() == 3 && ShoppingCart.getInstance().getDoctorId() > 0) {
                            goodsOnShow.add(goods);
                        } else if (goods.getStrategy() == 13 && ShoppingCart.getInstance().getDoctorId() > 0) {
                            goodsOnShow.add(goods);
                        }
                    } else {
                        goodsOnShow.add(goods);
                    }
                }
            }
        }

        // Rounds up so a partial last page still gets a grid: 25 goods with 12 per page gives 3
        // pages, and 0 goods gives 0 pages and an empty pager.
        totalPage = (int) Math.ceil(goodsOnShow.size() * 1.0 / mPageSize);
        viewPagerList = new ArrayList<View>();
        for (int i = 0; i < totalPage; i++) {// 每个页面都是inflate出一个布局
            final GridView gridView = (GridView) View.inflate(mActivity,
                    R.layout.gridview, null);
            // Captured so the click listener can turn a cell position into an overall index: page
            // 1, position 3 is index 15.
            final int pageIndex = i;
            // Each page's adapter receives the whole goodsOnShow list along with its page index
            // and the page size.
            final NewGoodsGridViewAdpter adpter = new NewGoodsGridViewAdpter(
                    mActivity, goodsOnShow, i, mPageSize);
            adpter.setOnShowDetailInfoListener(new NewGoodsGridViewAdpter.OnShowDetailInfoListener() {
                @Override
                public void onShow(Goods goods) {
                    // When no update is needed, a cached description with the same goods id is
                    // shown at once through the handler and the method returns. When an update is
                    // needed, the cache is cleared and the description is fetched again.
                    if (!Utils.isNeedUpdate()) {
                        for (GoodsDescription goodsDescription : goodsDescriptionArrayList) {
                            if (goods.getGoodsId().equals(goodsDescription.getGid())) {
                                Message msg = mHandler.obtainMessage();
                                msg.what = MSG_SHOW_DETAIL_DLG;
                                msg.obj = goodsDescription;
                                mHandler.sendMessage(msg);
                                return;
                            }
                        }
                    } else {
                        goodsDescriptionArrayList.clear();
                    }

                    // Runs on a cache miss or after the cache is cleared; a failed request does
                    // nothing, so no dialog appears.
                    NetApi.getGoodsDesc(String.valueOf(goods.getGoodsId()), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.code() == 200) {
                                // The body can be read only once, so it is kept in jsonStr.
                                String jsonStr = response.body().string();
                                Log.d("", "jsonStr:" + jsonStr);
                                try {
                                    JSONObject obj = new JSONObject(jsonStr);
                                    String status = obj.getString("status");
                                    // Success is the string "200" in the JSON status field, which
                                    // is separate from the HTTP code checked above.
                                    if ("200".equals(status)) {
                                        JSONObject objResult = obj.getJSONObject("result");
                                        GoodsDescription gdesc = new GoodsDescription();
                                        gdesc.setGid(goods.getGoodsId());
                                        gdesc.setGDesc(objResult.getString("gDesc"));
                                        gdesc.setgPic(goods.getGoodsPic());
                                        // The cache add is posted to mHandler and the show message
                                        // is sent afterwards to the same handler, so the entry is
                                        // in the cache before the dialog is shown.
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                goodsDescriptionArrayList.add(gdesc);
                                            }
                                        });
                                        Message msg = mHandler.obtainMessage();
                                        msg.what = MSG_SHOW_DETAIL_DLG;
                                        msg.obj = gdesc;
                                        mHandler.sendMessage(msg);
                                    }
                                } catch (JSONException e) {
                                    // On malformed JSON a placeholder description with no goods id
                                    // is shown and not cached, so a later tap fetches again.
                                    GoodsDescription gdesc = new GoodsDescription();
                                    gdesc.setGDesc(getString(R.string.no_description));
                                    gdesc.setgPic(goods.getGoodsPic());
                                    Message msg = mHandler.obtainMessage();
                                    msg.what = MSG_SHOW_DETAIL_DLG;
                                    msg.obj = gdesc;
                                    mHandler.sendMessage(msg);
                                }
                            }
                        }
                    });
                }
            });
            gridView.setAdapter(adpter);

            // Each page gets its own listener, and the page index is needed because positions
            // restart at 0 on every page.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    // With SHOPPING_TYPE 5, the item whose overall index equals the last index of
                    // goodsOnShow opens the code dialog instead of toggling a selection.
                    if (Constans.SHOPPING_TYPE == 5
                            && pageIndex * mPageSize + position == goodsOnShow.size() - 1) {
                        showInputDialog();
                    } else {
                        // The goods object comes from this page's adapter, so changing it also
                        // changes the instance in goodsOnShow.
                        Goods goods = (Goods) gridView.getItemAtPosition(position);
                        // Goods with no stock cannot be selected and only show a sold-out toast.
                        if (goods.getStock() > 0) {
                            // Tapping toggles the goods: deselecting resets bNum to 0 and removes
                            // it from the cart, and selecting sets bNum to 1 and adds it, so each
                            // goods is in the cart at most once with quantity 1.
                            if (goods.isSelected()) {
                                goods.setSelected(false);
                                goods.setbNum(0);
                                shoppingCart.remove(goods);
                                // Calls getView again with the tapped cell's view so that cell
                                // shows the new selection state at once.
                                gridView.getAdapter().getView(position, view, parent);
                            } else {
                                // The blink starts only on the first selection of a visit;
                                // clearing it on confirm does not reset the flag, so it stays off
                                // until onResume sets the flag to false again.
                                if (!isAnimationStart) {
                                    isAnimationStart = true;
                                    btnComfirm.startAnimation(mAnimation);
                                }
                                goods.setSelected(true);
                                goods.setbNum(1);
                                shoppingCart.add(goods);
                                // Notifies the pager adapter of the change after each selection.
                                homeViewPagerAdapter.notifyDataSetChanged();
                                gridView.getAdapter().getView(position, view, parent);
                            }
                            // The total and badge are recomputed after both selecting and
                            // deselecting.
                            updateAmount();
                        } else {
                            ToastMaster.popToast(mActivity, "该商品已售罄", Toast.LENGTH_SHORT);
                        }
                    }
                }
            });

            viewPagerList.add(gridView);
        }
        // A new pager adapter is built on every rebuild from the fresh page views.
        homeViewPagerAdapter = new HomeViewPagerAdapter(viewPagerList);
        homeViewPager.setAdapter(homeViewPagerAdapter);

        // 加载底部的点
        pointsGroup.removeAllViews();
        // With no goods, no arrows, dots or page listener are added.
        if (goodsOnShow.size() != 0) {
            ImageButton ibLeft = new ImageButton(mActivity);
            ibLeft.setBackgroundResource(R.drawable.ic_left_arr_selector);
            ibLeft.setPadding(0, 0, 8, 0);
            ibLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int current = homeViewPager.getCurrentItem();
                    // Moving left stops at the first page.
                    if (current > 0) {
                        homeViewPager.setCurrentItem(current - 1, true);
                    }
                }
            });
            pointsGroup.addView(ibLeft);

            // One dot per page; only the first starts highlighted.
            ivPoints = new ImageView[totalPage];
            for (int i = 0; i < ivPoints.length; i++) {
                ImageView imageView = new ImageView(mActivity);
                if (i == 0) {
                    imageView.setImageResource(R.drawable.flip_02);
                } else {
                    imageView.setImageResource(R.drawable.flip_01);
                }
                imageView.setPadding(8, 8, 8, 8);

                ivPoints[i] = imageView;
                pointsGroup.addView(ivPoints[i]);
            }

            ImageButton ibRight = new ImageButton(mActivity);
            ibRight.setBackgroundResource(R.drawable.ic_right_arr_selector);
            ibRight.setPadding(8, 0, 0, 0);
            ibRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int current = homeViewPager.getCurrentItem();
                    // Moving right stops at the last page, index totalPage - 1.
                    if (current < totalPage - 1) {
                        homeViewPager.setCurrentItem(current + 1, true);
                    }
                }
            });
            pointsGroup.addView(ibRight);
            // Old listeners are cleared so each rebuild leaves exactly one listener whose ivPoints
            // matches the current pages.
            homeViewPager.clearOnPageChangeListeners();
            homeViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Highlights only the dot of the selected page: with 3 pages and position 1,
                    // dot 1 gets flip_02 and dots 0 and 2 get flip_01.
                    for (int i = 0; i < totalPage; i++) {
                        if (i == position) {
                            ivPoints[i].setImageResource(R.drawable.flip_02);

                        } else {
                            ivPoints[i].setImageResource(R.drawable.flip_01);
                        }
                    }
                }
            });
        }
    }

    /**
     * Each visit starts with an empty cart and the blink flag reset. Online it shows a cancelable
     * progress dialog and fetches; offline it only refreshes goodsArrayList from the database and
     * does not rebuild the pages.
     */
    @Override
    public void onResume() {
        super.onResume();

        shoppingCart.clear();
        isAnimationStart = false;

        if (Utils.checkNetWork(mActivity)) {
            pgDialog = ProgressDialog.show(mActivity, null, "正在加载商品列表，请稍候...", true, true);
            pgDialog.setCanceledOnTouchOutside(true);
            Window dialogWindow = pgDialog.getWindow();
            dialogWindow.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // Moves the progress dialog 400 pixels up from the center of the screen.
            lp.y = -400;
            dialogWindow.setAttributes(lp);
            getDataFromNet();
        } else {
            getDataFromDB();
        }

        // A timer is built only when none exists, since onStop and the leave paths set it to null;
        // it runs 120 seconds with 100 ms ticks.
        if (cdTimer == null) {
            cdTimer = new CountDownTimer(120000L, 100L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division shows whole seconds left: 119950 ms shows 119.
                    tvTitle.setText("请选择商品(" + millisUntilFinished / 1000 + ")");
                }

                @Override
                public void onFinish() {
                    tvTitle.setText("请选择商品(0)");
                    toADPage();
                }
            };
        }
        cdTimer.start();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dialogs are closed and the timer is cancelled and cleared when the screen stops, so
        // nothing fires while it is hidden and onResume builds a new timer.
        if (pgDialog != null && pgDialog.isShowing()) {
            pgDialog.dismiss();
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (cdTimer != null) {
            cdTimer.cancel();
            cdTimer = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The timer is cancelled first so its onFinish cannot call this again. Quantities, selections,
     * the local cart and the doctor's goods list are all reset before showing FRAGMENT_AD.
     */
    private void toADPage() {
        if (cdTimer != null) {
            cdTimer.cancel();
            cdTimer = null;
        }
        for (Goods goods : goodsOnShow) {
            goods.setbNum(0);
            goods.setSelected(false);
        }
        shoppingCart.clear();
        // Clearing the shared doctor list means the next initGoodsList falls back to the
        // strategy-based filter.
        ShoppingCart.getInstance().getGoodsForDoctor().clear();
        mActivity.changFragment(MainActivity.FRAGMENT_AD);
    }

    /**
     * Selection flags are cleared but quantities are kept, and the local cart list is passed to
     * ShoppingCart before showing FRAGMENT_ORDER.
     */
    private void toOrderPage() {
        if (cdTimer != null) {
            cdTimer.cancel();
            cdTimer = null;
        }

        for (Goods goods : goodsOnShow) {
            goods.setSelected(false);
        }
        // Quantities stay set, since bNum is not reset here, so the order screen receives the
        // chosen goods with their counts.
        ShoppingCart.getInstance().setGoodsArrayList(shoppingCart);
        mActivity.changFragment(MainActivity.FRAGMENT_ORDER);
    }

    /**
     * Rows count as duplicates only when their goods ids are equal and both have non-null, equal
     * cupboard numbers. Example: id 7 in cupboard 1 and id 7 in cupboard 2 are both kept, and two
     * id 7 rows with null cupboard numbers are both kept too.
     */
    private void getDataFromDB() {
        List<Goods> goodsList = goodsManager.getAllList();
        ArrayList<Goods> newList = new ArrayList<>();
        for (Goods goods : goodsList) {
            boolean isContain = false;
            for (int i = 0; i < newList.size(); i++) {
                if (goods.getGoodsId().intValue() == newList.get(i).getGoodsId().intValue()) {
                    if (goods.getCupboardNo() != null && newList.get(i).getCupboardNo() != null) {
                        if (goods.getCupboardNo().intValue() == newList.get(i).getCupboardNo().intValue()) {
                            isContain = true;
                            break;
                        }
                    }
                }
            }
            if (!isContain) {
                newList.add(goods);
            }
        }

        // The clear and addAll run in one synchronized block on goodsArrayList, so any other code
        // locking the same list never sees it half filled.
        synchronized (goodsArrayList) {
            goodsArrayList.clear();
            goodsArrayList.addAll(newList);
        }
    }

    /**
     * Success replaces the stored goods, and for each goods that has slider entries it replaces
     * that goods' detail rows. An empty data array clears both tables. A non-200 response, a
     * missing data key or a JSON error leaves the goods table as it was. A missing sliderList
     * throws JSONException and stops parsing before updateGoods, although details already written
     * for earlier goods stay. Every path, including failure, posts UpdateUIRunnable so the screen
     * reloads from the database.
     */
    private void getDataFromNet() {
        NetApi.getGoodsByMachineNo(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                mHandler.post(new UpdateUIRunnable());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    Gson gson = new Gson();
                    String jsonStr = response.body().string();// 此处只能调用一次，结果保存起来，方便后面使用
                    Log.d("", "jsonStr:" + jsonStr);
                    try {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        String status = jsonObject.getString("status");
                        if ("200".equals(status)) {
                            if (jsonObject.has("data")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    ArrayList<Goods> goodsList = new ArrayList<>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject goodsJson = jsonArray.getJSONObject(i);
                                        Goods goods = gson.fromJson(goodsJson.toString(), Goods.class);
                                        if (goods != null) {
                                            goodsList.add(goods);

                                            // Each detail row is tagged with its parent goods id
                                            // before being stored, since updateGoodsDetail deletes
                                            // and rewrites rows by that id.
                                            JSONArray detailJsArray = goodsJson.getJSONArray("sliderList");
                                            if (detailJsArray != null && detailJsArray.length() > 0) {
                                                ArrayList<GoodsDetail> detailArrayList = new ArrayList<>();
                                                for (int j = 0; j < detailJsArray.length(); j++) {
                                                    JSONObject detailJson = detailJsArray.getJSONObject(j);
                                                    GoodsDetail detail = gson.fromJson(detailJson.toString(), GoodsDetail.class);
                                                    detail.setGoodsId(goods.getGoodsId());
                                                    detailArrayList.add(detail);
                                                }
                                                updateGoodsDetail(goods.getGoodsId(), detailArrayList);
                                            }
                                        }
                                    }
                                    updateGoods(goodsList);
                                } else {
                                    goodsDetailDaoManager.clear();
                                    goodsManager.clear();
                                }
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
                mHandler.post(new UpdateUIRunnable());
            }
        });
    }

    /**
     * The table is emptied and then refilled, so the result is the new list rather than a merge;
     * the insert result is not used by getDataFromNet.
     */
    private boolean updateGoods(ArrayList<Goods> list) {
        goodsManager.clear();
        return goodsManager.insertList(list);
    }

    /**
     * Details are replaced per goods: old rows for this gid are deleted and the new list is
     * inserted.
     */
    private void updateGoodsDetail(long gid, ArrayList<GoodsDetail> list) {
        goodsDetailDaoManager.deleteByGid(gid);
        goodsDetailDaoManager.insertList(list);
    }

    /**
     * Closes the progress dialog before redrawing, so the fetch's loading dialog ends whether the
     * request succeeded or failed.
     */
    private class UpdateUIRunnable implements Runnable {
        @Override
        public void run() {
            if (pgDialog != null && pgDialog.isShowing()) {
                pgDialog.dismiss();
            }
            updateUI();
        }
    }

    /**
     * Order matters: goodsArrayList is reloaded and deduplicated first, then the total is redrawn,
     * then the pages are rebuilt from the new list.
     */
    public void updateUI() {
        getDataFromDB();
        updateAmount();
        initGoodsList();
    }

    /**
     * Like updateUI, and it also restarts the 120-second timer; if the cart already has goods, it
     * closes the code dialog and goes straight to the order screen.
     */
    public void updateUIByScan() {
        getDataFromDB();
        updateAmount();
        initGoodsList();
        restartCountDownTimer();
        if (shoppingCart.size() > 0) {
            dismissDLG();
            toOrderPage();
        }
    }

    /**
     * Unlike onResume, this always builds a new 120-second timer, replacing the 30-second dialog
     * timer or any earlier one.
     */
    private void restartCountDownTimer() {
        if (cdTimer != null) {
            cdTimer.cancel();
        }
        cdTimer = new CountDownTimer(120000L, 100L) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvTitle.setText("请选择商品(" + millisUntilFinished / 1000 + ")");
            }

            @Override
            public void onFinish() {
                tvTitle.setText("请选择商品(0)");
                toADPage();
            }
        };
        cdTimer.start();
    }

    /**
     * Only a doctor id of exactly -1 uses the list price; any other id, including 0, uses the
     * discounted price. Example: two goods with bNum 1 at 350 and 150 give amount 500, which is
     * passed to Utils.changeF2Y.
     */
    private void updateAmount() {
        int amount = 0;
        for (Goods goods : shoppingCart) {
            if (ShoppingCart.getInstance().getDoctorId() == -1) {
                amount += goods.getbNum() * goods.getPrice();
            } else {
                amount += goods.getbNum() * goods.getDiscountedPrice();
            }
        }
        String amountStr = Utils.changeF2Y(amount);

        String str = "商品共计：" + amountStr + " 元";
        // The label before the amount is fixed, so the first match of amountStr is the amount
        // itself; that span is drawn red at 1.33 times the size.
        int fStart = str.indexOf(amountStr);
        int fEnd = fStart + amountStr.length();
        SpannableStringBuilder style = new SpannableStringBuilder(str);
        style.setSpan(new ForegroundColorSpan(Color.RED), fStart, fEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(new RelativeSizeSpan(1.33f), fStart, fEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tvAmount.setText(style);

        badgeView.setTargetView(ivShoppingcart);
        // The badge is hidden whenever the total is 0, so a cart holding only zero-priced goods
        // shows no badge; otherwise it shows how many goods are in the cart, not the sum of their
        // quantities.
        if (amount == 0) {
            badgeView.setVisibility(View.GONE);
        } else {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setBadgeCount(shoppingCart.size());
        }
    }

    /**
     * The dialog is kept in a field so onStop can close it; it is shifted 500 pixels up and closes
     * on an outside touch.
     */
    private void showDetailDialog(GoodsDescription gdesc) {
        GoodsDetailDialog.Builder builder = new GoodsDetailDialog.Builder(mActivity);
        dialog = builder.setText(gdesc.getGDesc()).setImage(gdesc.getgPic()).create();
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.y = -500;
        dialogWindow.setAttributes(lp);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Closes the code dialog and switches to FRAGMENT_PRE_ORDER.
     */
    public void onGetPreOrderSuccess() {
        if (inputDialog != null && inputDialog.isShowing()) {
            inputDialog.dismiss();
        }
        mActivity.changFragment(MainActivity.FRAGMENT_PRE_ORDER);
    }

    /**
     * Only closes the code dialog; the screen and its timer stay as they are.
     */
    public void onGetPcodeSuccess() {
        if (inputDialog != null && inputDialog.isShowing()) {
            inputDialog.dismiss();
        }
    }

    /**
     * Any open code dialog is closed first, and SHOPPING_TYPE 7 uses the variant that has an
     * ignore button.
     */
    private void showInputDialog() {
        if (inputDialog != null && inputDialog.isShowing()) {
            inputDialog.dismiss();
        }

        if (Constans.SHOPPING_TYPE == 7) {
            inputDialog = new NumberIgnoreDialog.Builder(mActivity).create();
        } else {
            inputDialog = new NumberDialog.Builder(mActivity).create();
        }

        Window dialogWindow = inputDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Subtracts 200 from the window's existing y offset instead of setting an absolute value.
        lp.y -= 200;
        dialogWindow.setAttributes(lp);
        // Outside touches do not close this dialog; it closes through the close or confirm button,
        // the ignore button, or the 30-second timeout.
        inputDialog.setCanceledOnTouchOutside(false);

        inputDialog.show();

        final TextView tvTips = (TextView) dialogWindow.findViewById(R.id.tv_input_tips);
        tvTips.setText(Constans.TIPS_INPUT);

        if (Constans.SHOPPING_TYPE == 7) {
            Button btnIgnore = (Button) dialogWindow.findViewById(R.id.btn_ignore);
            btnIgnore.setOnClickListener(this);
        }

        // Kept in a field because addCode and the back key edit this view's text.
        tvCode = (TextView) dialogWindow.findViewById(R.id.tv_code);

        Button btn1 = (Button) dialogWindow.findViewById(R.id.btn_1);
        btn1.setOnClickListener(this);

        Button btn2 = (Button) dialogWindow.findViewById(R.id.btn_2);
        btn2.setOnClickListener(this);

        Button btn3 = (Button) dialogWindow.findViewById(R.id.btn_3);
        btn3.setOnClickListener(this);

        Button btn4 = (Button) dialogWindow.findViewById(R.id.btn_4);
        btn4.setOnClickListener(this);

        Button btn5 = (Button) dialogWindow.findViewById(R.id.btn_5);
        btn5.setOnClickListener(this);

        Button btn6 = (Button) dialogWindow.findViewById(R.id.btn_6);
        btn6.setOnClickListener(this);

        Button btn7 = (Button) dialogWindow.findViewById(R.id.btn_7);
        btn7.setOnClickListener(this);

        Button btn8 = (Button) dialogWindow.findViewById(R.id.btn_8);
        btn8.setOnClickListener(this);

        Button btn9 = (Button) dialogWindow.findViewById(R.id.btn_9);
        btn9.setOnClickListener(this);

        Button btn0 = (Button) dialogWindow.findViewById(R.id.btn_0);
        btn0.setOnClickListener(this);

        Button btnBack = (Button) dialogWindow.findViewById(R.id.btn_b);
        btnBack.setOnClickListener(this);

        Button btnConfirm = (Button) dialogWindow.findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);

        ImageButton ibClose = (ImageButton) dialogWindow.findViewById(R.id.ib_close);
        ibClose.setOnClickListener(this);

        // The 120-second timer is replaced by a 30-second one whose tick does nothing, so the
        // title keeps its last count. When it finishes, it closes the dialog and restarts the
        // 120-second timer.
        if (cdTimer != null) {
            cdTimer.cancel();
            cdTimer = null;
        }

        cdTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                dismissDLG();
                restartCountDownTimer();
            }
        };
        cdTimer.start();
    }

    /**
     * The field is set to null so later checks treat the dialog as gone.
     */
    private void dismissDLG() {
        if (inputDialog != null && inputDialog.isShowing()) {
            inputDialog.dismiss();
        }
        inputDialog = null;
    }

    @Override
    public void onClick(View v) {
        // Digit keys append to the code, and the back key removes its last character, so "123"
        // becomes "12".
        switch (v.getId()) {
            case R.id.btn_1:
                addCode(1 + "");
                break;
            case R.id.btn_2:
                addCode(2 + "");
                break;
            case R.id.btn_3:
                addCode(3 + "");
                break;
            case R.id.btn_4:
                addCode(4 + "");
                break;
            case R.id.btn_5:
                addCode(5 + "");
                break;
            case R.id.btn_6:
                addCode(6 + "");
                break;
            case R.id.btn_7:
                addCode(7 + "");
                break;
            case R.id.btn_8:
                addCode(8 + "");
                break;
            case R.id.btn_9:
                addCode(9 + "");
                break;
            case R.id.btn_0:
                addCode(0 + "");
                break;
            case R.id.btn_b:
                String code = tvCode.getText().toString();
                if (code != null && code.length() > 0) {
                    tvCode.setText(code.substring(0, code.length() - 1));
                }
                break;
            case R.id.btn_confirm:
                // The code is read after the dialog closes, which works because tvCode still
                // refers to the same view. An empty code shows a toast; otherwise MainActivity
                // looks up the doctor id for that code.
                dismissDLG();
                restartCountDownTimer();
                String codeStr = tvCode.getText().toString().trim();
                if (TextUtils.isEmpty(codeStr)) {
                    ToastMaster.popToast(mActivity, "请输入有效的编码", Toast.LENGTH_LONG);
                } else {
                    mActivity.getDoctorIdByNumber(codeStr);
                }
                break;
            case R.id.ib_close:
                dismissDLG();
                restartCountDownTimer();
                break;
            case R.id.btn_ignore:
                // toOrderPage also cancels the 30-second timer, so the dialog timeout cannot fire
                // after leaving.
                dismissDLG();
                toOrderPage();
                break;
            default:
                break;
        }
    }

    /**
     * Appends without a length limit, so the code grows as long as keys are pressed.
     */
    private void addCode(String code) {
        tvCode.setText(tvCode.getText() + code);
    }

    /**
     * Strategy 2 or 12 wins at once and ends the loop, and 1 or 11 gives 1 unless a later 2 or 12
     * appears; other values give 0. Example: strategies [1, 12] return 2, [11, 0] return 1, and an
     * empty cart returns 0.
     */
    private int checkSalesStrategy() {
        int result = 0;
        for (Goods good : shoppingCart) {
            if (good.getStrategy() == 2 || good.getStrategy() == 12) {
                result = 2;
                break;
            }

            if (good.getStrategy() == 1 || good.getStrategy() == 11) {
                result = 1;
            }
        }
        return result;
    }
}
