/*
 * Shows the machine's goods as a paged grid, lets the user toggle items into a cart, and hands the
 * cart to the order screen or returns to the ad screen. Each onResume empties the cart, uploads
 * any locally stored cash orders, then refreshes the goods. The refresh is either one machine-wide
 * request, when the cupboard list is empty, or a chain of per-cupboard requests that share
 * cupboardIndex and tempList. Results are written to the database, and the pager is rebuilt from
 * it. OkHttp callbacks run off the main thread and return through mHandler. A 120-second countdown
 * switches to MainActivity.FRAGMENT_AD when it runs out.
 */
package com.rd.automat.ui;

import android.annotation.SuppressLint;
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
import com.rd.automat.db.CashOrderDaoManager;
import com.rd.automat.db.GoodsDaoManager;
import com.rd.automat.db.GoodsDetailDaoManager;
import com.rd.automat.global.Constans;
import com.rd.automat.global.RDApp;
import com.rd.automat.global.ShoppingCart;
import com.rd.automat.model.GoodsGridViewAdapter;
import com.rd.automat.model.HomeViewPagerAdapter;
import com.rd.automat.model.NewGoodsGridViewAdpter;
import com.rd.automat.net.NetApi;
import com.rd.automat.ui.settings.LoginActivity;
import com.rd.automat.utils.PreferencesUtils;
import com.rd.automat.utils.ToastMaster;
import com.rd.automat.utils.Utils;
import com.rd.automat.widget.GoodsDetailDialog;
import com.rd.db.entity.CashOrder;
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
 * 首页商品选择界面
 */
@SuppressLint("HandlerLeak")
public class HomeFragment extends Fragment {
    private final static String TAG = "HomeFragment";

    /**
     * Description cache taken from RDApp in onCreateView, so the list object is shared with the
     * application. Entries are added after a successful description fetch and the list is emptied
     * when Utils.isNeedUpdate() returns true.
     */
    private ArrayList<GoodsDescription> goodsDescriptionArrayList;

    /**
     * Created on the thread that builds the fragment, the main thread here, so network callbacks
     * use it both to queue Runnables and to send messages that must touch views. Only
     * MSG_SHOW_DETAIL_DLG is handled; any other what value is ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_DETAIL_DLG:
                    //弹窗显示
                    GoodsDescription gdesc = (GoodsDescription) msg.obj;
                    // msg.obj must be a GoodsDescription; every sender in this fragment puts one
                    // there.
                    showDetailDialog(gdesc);
                    break;
            }
        }
    };
    private GoodsDetailDaoManager goodsDetailDaoManager;

    /**
     * Message code read by mHandler to open the goods detail dialog.
     */
    private static final int MSG_SHOW_DETAIL_DLG = 1;

    private MainActivity mActivity;

    /**
     * Latest detail dialog, kept so onStop can dismiss it; each showDetailDialog call replaces the
     * reference.
     */
    private GoodsDetailDialog dialog;

    /**
     * 所有商品集合，数据库存储使用
     */
    private ArrayList<Goods> goodsArrayList;

    /**
     * Loading dialog shown in onResume only when the network is up. It is dismissed by
     * GetDataRunnable at the end of the chain, by UpdateUIRunnable, or by onStop.
     */
    private ProgressDialog pgDialog;

    /**
     * Badge attached to the cart icon in updateAmount; it shows the number of selected goods.
     */
    private BadgeView badgeView;

    /**
     * Goods gathered from every per-cupboard response in one refresh chain. It is cleared in
     * onResume, and updateOrGetData dedupes it and writes it to the database once the last
     * cupboard is done.
     */
    private ArrayList<Goods> tempList;

    /**
     * Inactivity countdown; null means no timer exists. Every path that cancels it for navigation
     * or onStop also nulls it, so the next onResume builds a new one.
     */
    private CountDownTimer cdTimer;

    /**
     * Callback of the most recent per-cupboard request; onStop disables it so a late response does
     * not advance the chain.
     */
    private DataFromNetCallback callback;

    /**
     * 购物车商品集合
     */
    private ArrayList<Goods> shoppingCart;

    /**
     * Raw list of Integer cupboard numbers shared with the ShoppingCart singleton; an empty list
     * selects the single machine-wide request instead of the per-cupboard chain.
     */
    private ArrayList cupboardList;

    /**
     * Index into cupboardList of the cupboard being fetched; onResume resets it to 0 and each
     * finished request adds one.
     */
    private int cupboardIndex = 0;

    private GoodsDaoManager goodsManager;

    private GoodsGridViewAdapter goodsAdapter;

    private ViewPager homeViewPager;

    private TextView tvTitle;

    private Button btnComfirm;

    private ImageView ivShoppingcart;

    private TextView tvAmount;

    private LinearLayout pointsGroup;

    private List<View> viewPagerList;

    /**
     * One dot per page; the dot for the current page uses flip_02 and all others use flip_01.
     */
    private ImageView[] ivPoints;

    private HomeViewPagerAdapter homeViewPagerAdapter;

    /**
     * Number of grid pages, recomputed by every initGoodsList call.
     */
    private int totalPage;

    private int mPageSize = 12;/* 每页显示的最大的数量 */

    /**
     * Loads every stored Goods row and keeps only the first row for each (goodsId, cupboardNo)
     * pair. Rows (5,1), (5,1), (5,2) become (5,1), (5,2). The check is a nested scan, so cost
     * grows with the square of the row count.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
        goodsArrayList = new ArrayList<Goods>();
        shoppingCart = new ArrayList<Goods>();
        goodsManager = new GoodsDaoManager();
        goodsDetailDaoManager = new GoodsDetailDaoManager();
        // This replaces the empty list created a few lines up.
        goodsArrayList = (ArrayList<Goods>) goodsManager.getAllList();
        //去除数据库中重复的商品
        ArrayList<Goods> newList = new ArrayList<Goods>();
        for (Goods goods : goodsArrayList) {
            boolean isContain = false;
            for (int i = 0; i < newList.size(); i++) {
                // intValue() compares the ids and cupboard numbers by value rather than by boxed
                // reference.
                if (goods.getGoodsId().intValue() == newList.get(i).getGoodsId().intValue()
                        && goods.getCupboardNo().intValue() == newList.get(i).getCupboardNo().intValue()) {
                    isContain = true;
                    break;
                }
            }
            if (!isContain) {
                newList.add(goods);
            }
        }

        // From here on, getDataFromDB refills this same list object in place, so the page adapters
        // built from it keep seeing the current goods.
        goodsArrayList = newList;
        // The fragment reads the singleton's list directly rather than a copy it made itself.
        cupboardList = ShoppingCart.getInstance().getCupboardList();
        tempList = new ArrayList<Goods>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // findViewById calls must finish before initGoodsList, which needs homeViewPager,
        // pointsGroup and goodsDescriptionArrayList already set.
        View view = inflater.inflate(R.layout.fragment_home_new, container, false);

        tvTitle = (TextView) view.findViewById(R.id.textView_title);

        tvTitle.setText("请选择商品");

        //设置管理员登录入口
        ImageButton ibAdmin = (ImageButton) view.findViewById(R.id.ib_admin);
        ibAdmin.setVisibility(View.VISIBLE);
        ibAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timer is cancelled and nulled before LoginActivity opens, so it cannot call
                // toADPage while the login screen is up. onResume then creates a fresh timer on
                // return.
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
                // Disabling the button blocks a second tap from switching fragments twice; the
                // button is re-enabled each time the view is inflated.
                v.setEnabled(false);
                toADPage();
            }
        });
        btnBack.setEnabled(true);

        // When Constans.TEL is empty the phone line keeps whatever the layout defines.
        if (!TextUtils.isEmpty(Constans.TEL)) {
            TextView tvTel = (TextView) view.findViewById(R.id.tv_tel);
            tvTel.setText("合作热线：" + Constans.TEL);
        }

        btnComfirm = (Button) view.findViewById(R.id.btn_confirm);
        btnComfirm.setEnabled(true);
        btnComfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In shopping type 1 a doctor id above zero is required, and this check runs
                // before the empty-cart check, so the doctor message wins even when nothing is
                // selected.
                if (Constans.SHOPPING_TYPE == 1 && ShoppingCart.getInstance().getDoctorId() <= 0) {
                    ToastMaster.popToast(mActivity, "请在医生指导下购买", Toast.LENGTH_LONG);
                } else if (shoppingCart.size() > 0) {
                    // Disabled so a double tap cannot start two order transitions; onCreateView
                    // enables it again.
                    btnComfirm.setEnabled(false);
                    toOrderPage();
                } else {
                    ToastMaster.popToast(mActivity, "请先选择商品", Toast.LENGTH_LONG);
                }
            }
        });

        badgeView = new BadgeView(mActivity);
        ivShoppingcart = (ImageView) view.findViewById(R.id.iv_shoppingcart);
        tvAmount = (TextView) view.findViewById(R.id.tv_amount);
        // The badge, cart icon and amount view must all be assigned before this first call, which
        // shows zero.
        updateAmount();

        goodsDescriptionArrayList = RDApp.getInstance().getGoodsDescriptionArrayList();

        homeViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        pointsGroup = (LinearLayout) view.findViewById(R.id.points);
        initGoodsList();
        return view;
    }


    /**
     * Rebuilds every grid page, the pager adapter and the arrow-and-dot bar from goodsArrayList.
     * It runs on view creation and again after each refresh through updateUI.
     */
    private void initGoodsList() {

        //总页数=总数/每页数量，并取整
        totalPage = (int) Math.ceil(goodsArrayList.size() * 1.0 / mPageSize);

        viewPagerList = new ArrayList<>();
        for (int i = 0; i < totalPage; i++) {
            // 每个页面都是inflate出一个新实例
            final GridView gridView = (GridView) View.inflate(mActivity, R.layout.gridview, null);

            // Each page adapter receives the whole goods list plus its page index and page size,
            // leaving it to pick its own slice.
            NewGoodsGridViewAdpter adpter = new NewGoodsGridViewAdpter(mActivity, goodsArrayList, i, mPageSize);

            adpter.setOnShowDetailInfoListener(new NewGoodsGridViewAdpter.OnShowDetailInfoListener() {
                @Override
                public void onShow(final Goods goods) {
                    // While Utils.isNeedUpdate() is false, a cached description whose gid matches
                    // is shown at once through mHandler and no request is made. With no match, it
                    // falls through to the network fetch.
                    if (!Utils.isNeedUpdate()) {
                        for (GoodsDescription goodsDescription : goodsDescriptionArrayList) {
                            if (goods.getGoodsId() == goodsDescription.getGid()) {
                                Message msg = mHandler.obtainMessage();
                                msg.what = MSG_SHOW_DETAIL_DLG;
                                msg.obj = goodsDescription;
                                mHandler.sendMessage(msg);
                                return;
                            }
                        }
                    } else {
                        // The cache is emptied before fetching, so descriptions are fetched again
                        // one by one as goods are tapped.
                        goodsDescriptionArrayList.clear();
                    }

                    // On failure, on a non-200 HTTP code, or on a status other than "200", no
                    // dialog appears.
                    NetApi.getGoodsDesc(String.valueOf(goods.getGoodsId()), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.code() == 200) {

                                String jsonStr = response.body().string();

                                Log.d("", "jsonStr:" + jsonStr);

                                try {
                                    JSONObject obj = new JSONObject(jsonStr);

                                    String status = obj.getString("status");

                                    if ("200".equals(status)) {
                                        JSONObject objResult = obj.getJSONObject("result");
                                        final GoodsDescription gdesc = new GoodsDescription();
                                        gdesc.setGid(goods.getGoodsId());
                                        gdesc.setGDesc(objResult.getString("gDesc"));
                                        gdesc.setgPic(goods.getGoodsPic());
                                        // The cache add is posted before the show message is sent,
                                        // so on the main thread the entry is added first. The
                                        // shared list is only changed on the handler's thread.
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                goodsDescriptionArrayList.add(gdesc);
                                            }
                                        });
                                        // onResponse runs off the main thread, so the dialog is
                                        // shown through mHandler.
                                        Message msg = mHandler.obtainMessage();
                                        msg.what = MSG_SHOW_DETAIL_DLG;
                                        msg.obj = gdesc;
                                        mHandler.sendMessage(msg);
                                    }
                                } catch (JSONException e) {
                                    // A malformed body still opens a dialog, with the
                                    // no_description text and the goods picture. This entry has no
                                    // gid and is not cached, so the next tap fetches again.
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

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item comes from the page adapter, so it is the same Goods object held in
                    // goodsArrayList, and its flags change in place.
                    Goods goods = (Goods) gridView.getItemAtPosition(position);

                    // Goods with stock of zero or less cannot be selected or deselected; only the
                    // sold-out toast appears.
                    if (goods.getStock() > 0) {
                        // A second tap deselects the item: its count goes back to 0 and it leaves
                        // the cart. Calling getView with the existing cell view redraws just that
                        // cell; the returned view is not used.
                        if (goods.isSelected()) {
                            goods.setSelected(false);
                            goods.setbNum(0);
                            shoppingCart.remove(goods);
                            gridView.getAdapter().getView(position, view, parent);
                        } else {
                            goods.setSelected(true);
                            // A new selection always starts with a quantity of 1.
                            goods.setbNum(1);
                            shoppingCart.add(goods);
                            homeViewPagerAdapter.notifyDataSetChanged();
                            gridView.getAdapter().getView(position, view, parent);
                        }
                        // The total and badge are recalculated after either toggle.
                        updateAmount();
                    } else {
                        ToastMaster.popToast(mActivity, "该商品已售罄", Toast.LENGTH_SHORT);
                    }

                }
            });

            viewPagerList.add(gridView);
        }

        // A new pager adapter replaces the previous one, dropping the old pages.
        homeViewPagerAdapter = new HomeViewPagerAdapter(viewPagerList);
        homeViewPager.setAdapter(homeViewPagerAdapter);

        //添加左右箭头和中间的圆点
        pointsGroup.removeAllViews();

        // With no goods the pager has zero pages, and neither arrows nor dots are added.
        if (goodsArrayList.size() == 0) {
            return;
        }

        ImageButton ibLeft = new ImageButton(mActivity);
        ibLeft.setBackgroundResource(R.drawable.ic_left_arr_selector);
        ibLeft.setPadding(0, 0, 8, 0);

        ibLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left arrow moves back one page and does nothing on page 0.
                int current = homeViewPager.getCurrentItem();
                if (current > 0) {
                    homeViewPager.setCurrentItem(current - 1, true);
                }

            }
        });

        pointsGroup.addView(ibLeft);

        // The array is sized to the page count, so the page-change listener below can index it by
        // position.
        ivPoints = new ImageView[totalPage];
        for (int j = 0; j < totalPage; j++) {
            ivPoints[j] = new ImageView(mActivity);
            if (j == 0) {
                ivPoints[j].setImageResource(R.drawable.flip_02);//当前页面为选中的样式
            } else {
                ivPoints[j].setImageResource(R.drawable.flip_01);
            }
            ivPoints[j].setPadding(8, 8, 8, 8);
            pointsGroup.addView(ivPoints[j]);

        }

        ImageButton ibRight = new ImageButton(mActivity);
        ibRight.setBackgroundResource(R.drawable.ic_right_arr_selector);
        ibRight.setPadding(8, 0, 0, 0);

        ibRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right arrow stops at the last page, totalPage - 1.
                int current = homeViewPager.getCurrentItem();
                if (current < totalPage - 1) {
                    homeViewPager.setCurrentItem(current + 1, true);
                }
            }
        });

        pointsGroup.addView(ibRight);

        // Setting this listener replaces the one from any earlier initGoodsList call, so only the
        // current ivPoints array is updated.
        homeViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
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

    @Override
    public void onResume() {
        super.onResume();

        // The cart is emptied on every return to this screen.
        shoppingCart.clear();//清空选中的商品
        tempList.clear();

        // Starting at 0 makes the per-cupboard chain begin from the first cupboard.
        cupboardIndex = 0;

        // Online, the loading dialog opens and submitLocalOrder starts the refresh chain. Offline,
        // only the database is read into goodsArrayList, and the pages are not rebuilt here.
        if (Utils.checkNetWork(mActivity)) {
            // The dialog is indeterminate and cancelable, and touching outside also closes it.
            // lp.y = -400 moves it 400 pixels up from the centre.
            pgDialog = ProgressDialog.show(mActivity, null, "正在加载商品列表，请稍候...", true, true);
            pgDialog.setCanceledOnTouchOutside(true);
            Window dialogWindow = pgDialog.getWindow();
            dialogWindow.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.y = -400;
            dialogWindow.setAttributes(lp);
            submitLocalOrder();
        } else {
            getDataFromDB();
        }

        // A timer is only built when none exists. Since every cancel path also nulls the field, a
        // return after onStop or navigation always gets a new one.
        if (cdTimer == null) {

            // The timer runs 120000 ms and ticks every 100 ms. The title shows whole seconds
            // remaining: 119950 / 1000 shows 119.
            cdTimer = new CountDownTimer(120000, 100) {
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
        }

        cdTimer.start();
    }

    /**
     * Always discards the current timer and starts a new full 120-second countdown, whatever time
     * was left.
     */
    private void restartCountDownTimer() {
        if (cdTimer != null) {
            cdTimer.cancel();
        }

        cdTimer = new CountDownTimer(120000, 100) {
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

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The dialogs are dismissed so no window outlives the stopped fragment. Disabling callback
     * keeps an in-flight per-cupboard response from advancing cupboardIndex or posting UI work.
     */
    @Override
    public void onStop() {
        super.onStop();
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

        if (callback != null) {
            callback.setEnable(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 进入广告页
     */
    private void toADPage() {
        // Cancelling first stops a pending onFinish from calling this method a second time.
        if (cdTimer != null) {
            cdTimer.cancel();
            cdTimer = null;
        }

        // Every goods item is reset to unselected with a count of 0, so the grid starts clean the
        // next time it is shown.
        for (Goods goods : goodsArrayList) {
            goods.setbNum(0);
            goods.setSelected(false);
        }

        shoppingCart.clear();
        mActivity.changFragment(MainActivity.FRAGMENT_AD);
    }


    /**
     * 跳转到相关订单界面
     */
    private void toOrderPage() {
        if (cdTimer != null) {
            cdTimer.cancel();
            cdTimer = null;
        }
        // Only the selected flag is cleared here. bNum stays, so the goods handed to the order
        // screen keep their quantities.
        for (Goods goods : goodsArrayList) {
            goods.setSelected(false);
        }

        // The cart list is handed to the singleton before the fragment switch.
        ShoppingCart.getInstance().setGoodsArrayList(shoppingCart);
        mActivity.changFragment(MainActivity.FRAGMENT_ORDER);
    }

    /**
     * 检查是否存在未提交的本地订单，如果存在，则提交
     */
    private void submitLocalOrder() {
        // All pending cash orders go up in a single createOrder request. Whatever the outcome,
        // GetDataRunnable is posted afterwards, so the goods refresh only starts once the upload
        // attempt ends.
        ArrayList<CashOrder> orders = (ArrayList<CashOrder>) CashOrderDaoManager.getInstance().getAll();
        if (orders != null && orders.size() > 0) {
            NetApi.createOrder(orders, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure keeps the orders stored for the next resume and still
                    // continues the refresh.
                    mHandler.post(new GetDataRunnable());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.code() == 200) {
                        String jsonStr = response.body().string();
                        Log.d("", "jsonStr:" + jsonStr);

                        try {
                            JSONObject jsonObject = new JSONObject(jsonStr);
                            String status = jsonObject.getString("status");
                            // After an HTTP 200 with a readable status field, the local orders are
                            // cleared whatever the status value. A non-200 code or a parse error
                            // leaves them in place.
                            if ("200".equals(status)) {
                                CashOrderDaoManager.getInstance().clear();
                            } else {
                                CashOrderDaoManager.getInstance().clear();
                            }
                        } catch (JSONException e) {

                        }

                    }

                    mHandler.post(new GetDataRunnable());
                }
            });
        } else {
            mHandler.post(new GetDataRunnable());
        }
    }

    /**
     * 从数据库中获取数据
     */
    private void getDataFromDB() {
        // Applies the same (goodsId, cupboardNo) dedupe as onCreate, keeping the first row of each
        // pair.
        List<Goods> goodsList = goodsManager.getAllList();
        ArrayList<Goods> newList = new ArrayList<Goods>();
        for (Goods goods : goodsList) {
            boolean isContain = false;
            for (int i = 0; i < newList.size(); i++) {
                if (goods.getGoodsId().intValue() == newList.get(i).getGoodsId().intValue()
                        && goods.getCupboardNo().intValue() == newList.get(i).getCupboardNo().intValue()) {
                    isContain = true;
                    break;
                }
            }
            if (!isContain) {
                newList.add(goods);
            }
        }
        // The list is refilled in place rather than replaced, so the page adapters holding this
        // object see the new contents.
        synchronized (goodsArrayList) {
            goodsArrayList.clear();
            goodsArrayList.addAll(newList);
        }
        if (null != goodsAdapter) {
            goodsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 从网络获取本机商品数据
     */
    private void getDataFromNet() {
        // Machine-wide refresh, used when cupboardList is empty. It stores the notice and the coin
        // and note counts in preferences, copies each goods entry into a Goods forced to cupboard
        // 1, and replaces that goods' detail rows in the database. It then replaces the whole
        // goods table. UpdateUIRunnable is posted on every outcome, including failure.
        NetApi.getMachineInfo(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.post(new UpdateUIRunnable());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    Gson gson = new Gson();
                    String jsonStr = response.body().string();
                    Log.d("", "jsonStr:" + jsonStr);
                    try {

                        JSONObject jsonObject = new JSONObject(jsonStr);
                        String status = jsonObject.getString("status");

                        // A status other than "200" writes nothing, and the UI is rebuilt from the
                        // existing database rows.
                        if ("200".equals(status)) {

                            //更新机器公告
                            if (jsonObject.has("machineNotice")) {
                                String machineNotice = jsonObject.getString("machineNotice");
                                PreferencesUtils.putString(mActivity,"machineNotice",machineNotice);
                            }

                            //更新机器各种面额的零钱个数
                            if (jsonObject.has("leftCoin")) {
                                int leftCoin = jsonObject.getInt("leftCoin");
                                PreferencesUtils.putInt(mActivity,"leftCoin",leftCoin);
                            }
                            if (jsonObject.has("leftPaperMoney")) {
                                int leftPaperMoney = jsonObject.getInt("leftPaperMoney");
                                PreferencesUtils.putInt(mActivity,"leftPaperMoney",leftPaperMoney);
                            }
                            if (jsonObject.has("detailList")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("detailList");

                                if (jsonArray != null && jsonArray.length() > 0) {
                                    ArrayList<Goods> goodsList = new ArrayList<Goods>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject goodsJson = jsonArray.getJSONObject(i);
                                        // After Gson maps the object, the named fields are set
                                        // again from explicit keys. Any missing key throws
                                        // JSONException, which skips the remaining goods and the
                                        // updateGoods call, though detail rows already written
                                        // stay.
                                        Goods goods = gson.fromJson(goodsJson.toString(), Goods.class);
                                        if (goods != null) {
                                            goods.setCupboardNo(1);//传过来的所有商品都是存在1号格子的
                                            goods.setGoodsId(goodsJson.getLong("gid"));
                                            goods.setGoodsName(goodsJson.getString("gName"));
                                            goods.setGoodsNumber(goodsJson.getString("number"));
                                            goods.setGoodsPic(goodsJson.getString("gPic"));
                                            goods.setGoodsPartCount(goodsJson.getInt("partCount"));
                                            goods.setStock(goodsJson.getInt("gNum"));
                                            goods.setDiscountedPrice(goodsJson.getInt("gDiscountedPrice"));
                                            goods.setPrice(goodsJson.getInt("gPrice"));
                                            goodsList.add(goods);
                                            // getJSONArray throws when "detail" is absent, ending
                                            // the parse the same way as any other missing key.
                                            JSONArray detailJsArray = goodsJson.getJSONArray("detail");
                                            if (null != detailJsArray && detailJsArray.length() > 0) {

                                                ArrayList<GoodsDetail> detailArrayList = new ArrayList<GoodsDetail>();

                                                for (int j = 0; j < detailJsArray.length(); j++) {

                                                    JSONObject detailJson = detailJsArray.getJSONObject(j);

                                                    GoodsDetail detail = gson.fromJson(detailJson.toString(), GoodsDetail.class);

                                                    detail.setGoodsId(goods.getGoodsId());

                                                    detail.setCupboardNo(1);

                                                    detail.setMotorType(3);

                                                    detail.setSliderStock(detailJson.getInt("gStock"));

                                                    detail.setGoodsPartNo(detailJson.getInt("partNo"));
                                                    detailArrayList.add(detail);
                                                }
                                                //更新商品的详情到数据库
                                                updateGoodsDetail(goods.getGoodsId(), goods.getCupboardNo(), detailArrayList);
                                            }
                                        }

                                    }

                                    //更新商品信息到数据库
                                    updateGoods(goodsList);
                                } else {//返回来的商品信息为空，清空数据库对应的缓存
                                    // An empty detailList array empties both the detail and goods
                                    // tables. A missing detailList key leaves the database as it
                                    // was.
                                    goodsDetailDaoManager.clear();
                                    goodsManager.clear();
                                }
                            }
                        }


                    } catch (JSONException e) {
                    }

                }
                // Reached after success, a non-200 code or a parse error, so the loading dialog
                // always closes and the grid is rebuilt.
                mHandler.post(new UpdateUIRunnable());
            }
        });
    }


    private void getCupboardDataFromNet(int cupboardNo) {
        // Each cupboard gets a new callback that replaces the field, so onStop disables only the
        // request currently in flight.
        callback = new DataFromNetCallback(cupboardNo);
        NetApi.getGoodsByCupboardNo(String.valueOf(cupboardNo),
                callback);
    }

    /**
     * Replaces the whole goods table, not just the cupboards in the list, and returns the insert
     * result, which the callers here ignore.
     */
    private boolean updateGoods(ArrayList<Goods> list) {
        goodsManager.clear();
        return goodsManager.insertList(list);
    }


    /**
     * Deletes the detail rows for this goods id and cupboard, then inserts the new ones, so each
     * pair holds only the latest rows.
     */
    private void updateGoodsDetail(long gid, int cupboardNo, ArrayList<GoodsDetail> list) {
        goodsDetailDaoManager.deleteByGid(gid, cupboardNo);
        goodsDetailDaoManager.insertList(list);
    }


    /**
     * The order matters: the database is read into goodsArrayList first, then the total and the
     * pages are recomputed from it. It is called on the main thread through UpdateUIRunnable.
     */
    public void updateUI() {
        getDataFromDB();
        updateAmount();
        initGoodsList();
    }

    /**
     * Sums bNum times unit price over the cart. A doctor id of exactly -1 uses getPrice, and any
     * other id uses getDiscountedPrice. For example, two goods at 350 and 1200 with count 1 give
     * 1550, which Utils.changeF2Y then formats.
     */
    private void updateAmount() {
        int amount = 0;
        for (Goods goods : shoppingCart) {
            if (ShoppingCart.getInstance().getDoctorId() == -1) {
                amount += (goods.getbNum() * goods.getPrice());
            } else {
                amount += (goods.getbNum() * goods.getDiscountedPrice());
            }
        }

        String amountStr = Utils.changeF2Y(amount);

        String str = "商品共计：" + amountStr + " 元";

        // The prefix before the amount contains no digits, so indexOf finds the amount itself. The
        // red colour and the 1.33x size apply only to that range.
        int fStart = str.indexOf(amountStr);
        int fEnd = fStart + amountStr.length();

        SpannableStringBuilder style = new SpannableStringBuilder(str);
        style.setSpan(new ForegroundColorSpan(Color.RED), fStart, fEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(new RelativeSizeSpan(1.33f), fStart, fEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tvAmount.setText(style);

        badgeView.setTargetView(ivShoppingcart);
        // The badge is hidden whenever the total is 0, which includes a cart where every price is
        // 0.
        if (amount == 0) {
            badgeView.setVisibility(View.GONE);
        } else {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setBadgeCount(shoppingCart.size());
        }
    }

    /**
     * Builds a new dialog on every call and stores it for onStop. lp.y = -500 moves it 500 pixels
     * up from the centre, and touching outside closes it.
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
     * Chooses the next refresh step on the main thread. An empty cupboard list starts the
     * machine-wide request, an index in range fetches that cupboard, and anything else just closes
     * the loading dialog.
     */
    private class GetDataRunnable implements Runnable {
        @Override
        public void run() {
            if (cupboardList.size() == 0) {
                getDataFromNet();
            } else if (cupboardIndex < cupboardList.size()) {
                getCupboardDataFromNet((Integer) cupboardList.get(cupboardIndex));
            } else {
                if (pgDialog != null && pgDialog.isShowing()) {
                    pgDialog.dismiss();
                }
            }
        }
    }


    /**
     * Closes the loading dialog, then rebuilds the grid from the database.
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
     * One callback per cupboard request, remembering which cupboard it belongs to so returned
     * goods and detail rows can be tagged with it.
     */
    private class DataFromNetCallback implements Callback {

        private int cupboardNo;
        /**
         * Turned off by onStop; while false, both callbacks return without touching shared state.
         */
        private boolean enable = true;

        public DataFromNetCallback(int cupboardNo) {
            this.cupboardNo = cupboardNo;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // On failure the chain moves to the next cupboard. At the end it only posts
            // UpdateUIRunnable, skipping updateOrGetData, so tempList is not written and the goods
            // table keeps its previous rows.
            if (enable) {
                cupboardIndex++;
                if (cupboardIndex < cupboardList.size()) {
                    mHandler.post(new GetDataRunnable());
                } else {
                    mHandler.post(new UpdateUIRunnable());
                }
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if (enable) {
                if (response.code() == 200) {
                    Gson gson = new Gson();
                    String jsonStr = response.body().string();
                    Log.d("", "jsonStr:" + jsonStr);
                    try {

                        JSONObject jsonObject = new JSONObject(jsonStr);
                        String status = jsonObject.getString("status");

                        if ("200".equals(status)) {

                            // Unlike the machine-wide response, the payload sits under a "data"
                            // object.
                            JSONObject jsonData = jsonObject.getJSONObject("data");

                            //更新机器各种面额的零钱个数
                            if (jsonData.has("leftCoin")) {
                                int leftCoin = jsonData.getInt("leftCoin");
                                PreferencesUtils.putInt(mActivity, "leftCoin", leftCoin);
                            }
                            if (jsonData.has("leftPaperMoney")) {
                                int leftPaperMoney = jsonData.getInt("leftPaperMoney");
                                PreferencesUtils.putInt(mActivity, "leftPaperMoney", leftPaperMoney);
                            }

                            if (jsonData.has("goodsList")) {
                                JSONArray jsonArray = jsonData.getJSONArray("goodsList");

                                if (jsonArray != null && jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject goodsJson = jsonArray.getJSONObject(i);
                                        Goods goods = gson.fromJson(goodsJson.toString(), Goods.class);
                                        if (goods != null) {
                                            // Each goods item is tagged with the cupboard of this
                                            // request and collected in tempList. It only reaches
                                            // the goods table once the whole chain is done.
                                            goods.setCupboardNo(cupboardNo);
                                            tempList.add(goods);

                                            // A missing "sliderList" throws JSONException and
                                            // skips the remaining goods of this response; goods
                                            // already added to tempList stay there.
                                            JSONArray detailJsArray = goodsJson.getJSONArray("sliderList");
                                            if (null != detailJsArray && detailJsArray.length() > 0) {

                                                ArrayList<GoodsDetail> detailArrayList = new ArrayList<GoodsDetail>();

                                                for (int j = 0; j < detailJsArray.length(); j++) {

                                                    GoodsDetail detail = gson.fromJson(detailJsArray.get(j)
                                                            .toString(), GoodsDetail.class);
                                                    detail.setGoodsId(goods.getGoodsId());

                                                    detail.setCupboardNo(goods.getCupboardNo());

                                                    detailArrayList.add(detail);
                                                }

                                                updateGoodsDetail(goods.getGoodsId(), goods.getCupboardNo(), detailArrayList);
                                            }
                                        }
                                    }


                                } else {
                                    // An empty goodsList array removes this cupboard's goods and
                                    // detail rows at once.
                                    goodsDetailDaoManager.deleteByCupboardNo(cupboardNo);
                                    goodsManager.deleteByCupboardNo(cupboardNo);
                                }

                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // Reached for every enabled response, including non-200 codes and parse errors, so
                // the chain always moves on.
                updateOrGetData();
            }
        }

    }

    /**
     * Advances the per-cupboard chain. With cupboardList [1, 2]: index 0 fetches cupboard 1, its
     * response moves the index to 1 and fetches cupboard 2, and the next response reaches 2. Then
     * tempList is deduped by (goodsId, cupboardNo) and replaces the whole goods table, and the UI
     * is rebuilt.
     */
    private synchronized void updateOrGetData() {
        cupboardIndex++;
        if (cupboardIndex < cupboardList.size()) {
            mHandler.post(new GetDataRunnable());
        } else {
            //去除重复的商品
            ArrayList<Goods> newList = new ArrayList<Goods>();
            for (Goods goods : tempList) {
                boolean isContain = false;
                for (int i = 0; i < newList.size(); i++) {
                    // This scan has no break, but the result is the same: the first item of each
                    // pair is kept.
                    if (goods.getGoodsId().intValue() == newList.get(i).getGoodsId().intValue()
                            && goods.getCupboardNo().intValue() == newList.get(i).getCupboardNo().intValue()) {
                        isContain = true;
                    }
                }
                if (!isContain) {
                    newList.add(goods);
                }
            }

            updateGoods(newList);
            mHandler.post(new UpdateUIRunnable());
        }

    }
}
