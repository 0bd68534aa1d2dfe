/*
 * Shows a rotation of image and video ads taken from MainActivity.getTopAds and leaves for the
 * home fragment when the rotation ends or a visitor taps. setAdvertisement picks the ad at
 * adIndex, advances the index, skips ads past their play-count, date or play-time limits, and
 * shows or plays the rest. Video completion, video errors and MainActivity's OnAdChangeListener
 * callbacks all come back in through onChange. The index is saved to preferences in onStop and
 * read back in onResume. In SHOPPING_TYPE 1 a tap opens a numeric code dialog that closes itself
 * after 30 seconds; otherwise a tap goes straight home.
 */
package com.rd.automat.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rd.automat.R;
import com.rd.automat.db.ADDaoManager;
import com.rd.automat.db.ADDetailDaoManager;
import com.rd.automat.global.Constans;
import com.rd.automat.global.ShoppingCart;
import com.rd.automat.net.DownloadService;
import com.rd.automat.utils.PreferencesUtils;
import com.rd.automat.utils.ToastMaster;
import com.rd.automat.utils.Utils;
import com.rd.automat.widget.NumberDialog;
import com.rd.db.entity.Advertisement;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 广告Fragment
 *
 */
public class ADFragment extends Fragment implements MainActivity.OnAdChangeListener, View.OnClickListener {

    private static final String TAG = "ADFragment";
    private ImageView ivAD; // 广告容器
    private VideoView videoView; // 视频播放
    private RelativeLayout layout; // 最外层
    private MainActivity mActivity;
    private ADDaoManager mManager;
    /** 广告集合 */
    private ArrayList<Advertisement> ads;
    /**
     * Position of the next ad to show, stored under the preference key "adIndex" between stops and
     * resumes.
     */
    private int adIndex = 0; // 广告索引
    /**
     * Set when the index wraps past the last ad or the list is empty; with PAGE_JUMP_MODE 0, the
     * next onChange then goes home instead of showing another ad.
     */
    private boolean isEnd = false;
    /** Ads passed over in a row without one being shown. */
    private int skipped = 0;
    private NumberDialog inputDialog;
    /** 输入数字的容器 */
    private TextView tvCode;
    /**
     * Auto-dismiss timer for the code dialog; only one runs at a time because showDialog cancels
     * the previous one.
     */
    private CountDownTimer cdTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host activity is a MainActivity, whose ad list and listener hook
        // the rest of this class relies on.
        mActivity = (MainActivity) getActivity();
        mManager = ADDaoManager.getInstance();
        initAds();
        mActivity.setOnAdChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every return to the ad screen clears the doctor id, so Printer falls back to regular
        // prices until a new code is accepted.
        ShoppingCart.getInstance().setDoctorId(-1);

        isEnd = false;
        mActivity.setOnAdChangeListener(this);
        // The saved index replaces whatever initAds chose. It is not clamped here, but
        // setAdvertisement falls back to the first ad when it is out of range.
        adIndex = PreferencesUtils.getInt(mActivity, "adIndex", 0);

        // Play counts are refreshed before the first ad of this visit is checked against its
        // limit.
        if (Utils.isNeedUpdateAD()) {
            Log.d(TAG, "isNeedUpdate");
            mActivity.updateAdPlayNum();
        }
        setAdvertisement();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the listener keeps MainActivity from calling onChange on a stopped fragment;
        // onResume registers it again.
        PreferencesUtils.putInt(mActivity, "adIndex", adIndex);
        mActivity.setOnAdChangeListener(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ad, container, false);
        layout = (RelativeLayout) view.findViewById(R.id.layout_ad);
        // Disabling the view blocks repeat taps while the dialog opens; the dialog's dismiss
        // listener enables it again.
        layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                layout.setEnabled(false);
                if (Constans.SHOPPING_TYPE == 1)
                    showDialog();
                else
                    toHomePage();
            }
        });
        layout.setEnabled(true);
        ivAD = (ImageView) view.findViewById(R.id.iv_ad);
        ivAD.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ivAD.setEnabled(false);
                if (Constans.SHOPPING_TYPE == 1)
                    showDialog();
                else
                    toHomePage();
            }
        });
        ivAD.setEnabled(true);
        videoView = (VideoView) view.findViewById(R.id.vv_ad);
        // Disabling the view stops Android from passing further touch events to this listener, so
        // one gesture opens one dialog rather than one per event; returning true consumes the
        // event.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                videoView.setEnabled(false);
                if (Constans.SHOPPING_TYPE == 1)
                    showDialog();
                else
                    toHomePage();
                return true;
            }
        });
        videoView.setEnabled(true);
        return view;
    }

    /**
     * On the first call it loads the list, uses an empty list if it gets null, and restores the
     * saved index. On later calls it reloads the list and only resets the index to 0 when it
     * points past the end, so a list of 3 with a saved index of 5 starts again at 0.
     */
    public void initAds() {
        if (ads != null) {
            // The lock is taken on the list object held before the reload, not on the new one
            // assigned inside the block.
            synchronized (ads) {
                ads = mActivity.getTopAds();
                if (adIndex >= ads.size()) {
                    adIndex = 0;
                }
            }
        } else {
            ads = mActivity.getTopAds();
            if (ads == null)
                ads = new ArrayList<Advertisement>();
            adIndex = PreferencesUtils.getInt(mActivity, "adIndex", 0);
            if (adIndex >= ads.size()) {
                adIndex = 0;
            }
        }
    }

    private void setAdvertisement() {
        // With no ads it marks the end and, in PAGE_JUMP_MODE 0, calls onChange, which sees isEnd
        // and goes home unless a video is playing.
        if (ads == null || ads.size() == 0) {
            isEnd = true;
            adIndex = 0;
            if (Constans.PAGE_JUMP_MODE == 0) {
                onChange();
            }
            return;
        }
        // Once every ad in the list has been passed over in a row, it goes home instead of cycling
        // through the list again.
        if (skipped >= ads.size()) {
            toHomePage();
            return;
        }
        Advertisement ad;
        // Falls back to the first ad when the index is out of range, for example after a reload
        // shortened the list.
        if (adIndex < ads.size()) {
            ad = ads.get(adIndex);
        } else {
            ad = ads.get(0);
        }
        // The index moves forward before the limit checks, so a skipped ad still advances the
        // rotation. With 3 ads and index 2, ad 2 is chosen, the index becomes 3, wraps to 0, and
        // isEnd is set.
        if (++adIndex >= ads.size()) {
            isEnd = true;
            adIndex = 0;
        }
        if (ad.getLimitType() == 1) // 播放次数限制
        {
            // The play limit counts plays from both sources: with a total of 8, a local count of 2
            // and a limit of 10, 8 + 2 >= 10, so the ad is skipped.
            if (ad.getPlayTotalNum() + ad.getPlayNum() >= ad.getPlayLimitNum()) {
                skipped++;
                toHomeOrNext();
                return;
            }
        } else if (ad.getLimitType() == 2) // 播放时间限制
        {
            // The current time is compared with the limit as text. This matches time order only
            // because the pattern is fixed-width from year down to second, and it requires
            // playLimitDate to be stored in the same pattern.
            SimpleDateFormat sdfDate = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            String str = sdfDate.format(new Date());
            if (str.compareTo(ad.getPlayLimitDate()) > 0) {
                skipped++;
                toHomeOrNext();
                return;
            }
        }
        // An ad outside its play time also counts as skipped, and onChange then tries the next ad
        // or goes home.
        if (!ADDetailDaoManager.getInstance().isAdPlayTime(ad.getAdId())) {
            skipped++;
            onChange();
        } else {
            // Showing an ad ends the run of skips.
            skipped = 0;
            if (ad.getAdType() == 1) // 图片广告
            {
                ivAD.setVisibility(View.VISIBLE);
                if (videoView != null && videoView.isPlaying()) {
                    videoView.stopPlayback();
                }
                videoView.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage(
                        ad.getAdPath(), ivAD, Utils.displayAdOptions);
                // An image counts as played as soon as it is shown and saved to the database; a
                // video counts only when playback completes.
                ad.setPlayNum(ad.getPlayNum() + 1);
                mManager.updateAD(ad);
            } else if (ad.getAdType() == 2) // 视频广告[网络]
            {
                // A network video that has not been downloaded only starts DownloadService with
                // its id, URL and the type "video"; nothing is displayed on this pass.
                if (ad.getDlState() == 0) { // 未下载
                    Intent service = new Intent(mActivity,
                            DownloadService.class);
                    service.putExtra("id", ad.getAdId());
                    service.putExtra("download_url", ad.getAdPath());
                    service.putExtra("download_type", "video");
                    mActivity.startService(service);
                } else {
                    playVideo(ad);
                }
            } else if (ad.getAdType() == 3) // 视频广告[本地]
            {
                Log.d(TAG, ad.getAdPath() + "：" + ad.getDlState());
                if (ad.getDlState() == 1) // 已下载
                {
                    Log.d(TAG, "usbState:" + PreferencesUtils.getString(mActivity, "usbState"));
                    // A local video plays only when the stored usbState equals MEDIA_MOUNTED;
                    // otherwise this branch does nothing.
                    if (Environment.MEDIA_MOUNTED.equals(PreferencesUtils.getString(mActivity, "usbState")))
                        playVideo(ad);
                } else {
                    toHomeOrNext();
                }
            }
        }
    }

    /**
     * 播放视频
     */
    private void playVideo(Advertisement ad) {
        // Music volume is set to the saved percentage of the maximum (default 40) before the path
        // is checked, so an ad with an empty path still changes the volume.
        AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int ratio = PreferencesUtils.getInt(mActivity, "volume", 40);
        // Integer arithmetic rounds down: a maximum of 15 at 40 percent gives 15 * 40 / 100 = 6.
        int v = (maxVolume * ratio / 100);
        // The result leaves the range 0 to maxVolume only when the saved percentage is negative or
        // above 100; volume 5 is used in that case.
        if (v < 0 || v > maxVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, AudioManager.FLAG_PLAY_SOUND);
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, v, AudioManager.FLAG_PLAY_SOUND);
        }
        String videoUrl = ad.getAdPath();
        // An empty path returns before the views are switched, so the previous image stays visible
        // and nothing re-enters onChange.
        if (TextUtils.isEmpty(videoUrl)) {
            return;
        }
        ivAD.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        String filePath;
        if (videoUrl.contains("http://") || videoUrl.contains("https://")) {
            filePath = "file://"
                    + Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator
                    + "rd/video"
                    + File.separator
                    + videoUrl.substring(videoUrl.lastIndexOf("/") + 1,
                            videoUrl.length());
        } else {
            filePath = "file://" + videoUrl;
        }
        try {
            Uri uri = Uri.parse(filePath);
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // A finished video is counted, saved, and then onChange moves on, ending with
                    // the home page when isEnd is set and PAGE_JUMP_MODE is 0.
                    ad.setPlayNum(ad.getPlayNum() + 1);
                    mManager.updateAD(ad);
                    onChange();
                }
            });
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    toHomeOrNext();
                    return true;
                }
            });
            videoView.setVideoURI(uri);
            videoView.start();
        } catch (Exception e) {
            // If setting up playback throws, it behaves like onChange after the last ad, or else
            // tries the next ad.
            if (isEnd && Constans.PAGE_JUMP_MODE == 0) {
                toHomePage();
            } else {
                toHomeOrNext();
            }
        }
    }

    /**
     * With two or more ads it tries the next one; with one ad or none it goes home, which avoids
     * retrying the same failing ad.
     */
    private void toHomeOrNext() {
        if (ads.size() > 1)
            onChange();
        else
            toHomePage();
    }
    
    /**
     * 返回首页
     */
    private void toHomePage() {
        // In SHOPPING_TYPE 1 the fragment stays and restarts from the first ad; otherwise it
        // switches to FRAGMENT_HOME.
        skipped = 0;
        if(Constans.SHOPPING_TYPE == 1) {
            isEnd = false;
            adIndex = 0;
        } else {
            mActivity.changFragment(MainActivity.FRAGMENT_HOME);
        }
    }

    @Override
    public void onChange() {
        // Calls that arrive while a video is playing are ignored, so the next ad starts only after
        // completion or an error.
        if (videoView == null || !videoView.isPlaying()) {
            if (isEnd && Constans.PAGE_JUMP_MODE == 0) {
                toHomePage();
            } else {
                setAdvertisement();
            }
        }
    }

    /** 显示编码输入对话框 */
    private void showDialog() {
        // Any earlier timer and dialog are cleared first, so at most one dialog and one countdown
        // exist at a time.
        if (cdTimer != null) {
            cdTimer.cancel();
            cdTimer = null;
        }
        if (inputDialog != null && inputDialog.isShowing()) {
            inputDialog.dismiss();
        }
        inputDialog = new NumberDialog.Builder(mActivity).create();
        Window dialogWindow = inputDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Moves the dialog 200 up from the centre position set above.
        lp.y -= 200;
        dialogWindow.setAttributes(lp);
        inputDialog.setCanceledOnTouchOutside(false);
        inputDialog.show();
        // The dismiss path runs for every way of closing the dialog (confirm, close button,
        // timeout, outside callbacks); it stops the timer and re-enables the three views that the
        // tap handlers disabled.
        inputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (cdTimer != null) {
                    cdTimer.cancel();
                    cdTimer = null;
                }
                if (videoView != null)
                    videoView.setEnabled(true);
                layout.setEnabled(true);
                ivAD.setEnabled(true);
            }
        });
        TextView tvInputTips = (TextView) dialogWindow.findViewById(R.id.tv_input_tips);
        if(Constans.SHOPPING_TYPE == 1)
            tvInputTips.setText("请输入医嘱码");
        tvCode = (TextView) dialogWindow.findViewById(R.id.tv_code);
        Button btn = (Button) dialogWindow.findViewById(R.id.btn_1);
        btn.setOnClickListener(this);
        btn = (Button) dialogWindow.findViewById(R.id.btn_2);
        btn.setOnClickListener(this);
        btn = (Button) dialogWindow.findViewById(R.id.btn_3);
        btn.setOnClickListener(this);
        btn = (Button) dialogWindow.findViewById(R.id.btn_4);
        btn.setOnClickListener(this);
        btn = (Button) dialogWindow.findViewById(R.id.btn_5);
        btn.setOnClickListener(this);
        btn = (Button) dialogWindow.findViewById(R.id.btn_6);
        btn.setOnClickListener(this);
        btn = (Button) dialogWindow.findViewById(R.id.btn_7);
        btn.setOnClickListener(this);
        btn = (Button) dialogWindow.findViewById(R.id.btn_8);
        btn.setOnClickListener(this);
        btn = (Button) dialogWindow.findViewById(R.id.btn_9);
        btn.setOnClickListener(this);
        btn = (Button) dialogWindow.findViewById(R.id.btn_0);
        btn.setOnClickListener(this);
        btn = (Button) dialogWindow.findViewById(R.id.btn_b);
        btn.setOnClickListener(this);
        btn = (Button) dialogWindow.findViewById(R.id.btn_confirm);
        btn.setOnClickListener(this);
        ImageButton ib = (ImageButton) dialogWindow.findViewById(R.id.ib_close);
        ib.setOnClickListener(this);
        // Thirty one-second ticks with nothing done on each tick; when it finishes, the open
        // dialog is dismissed, which runs the dismiss listener above.
        cdTimer = new CountDownTimer(30000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (inputDialog != null && inputDialog.isShowing()) {
                    inputDialog.dismiss();
                }
            }
        };
        cdTimer.start();
    }

    /**
     * Closes any open code dialog and switches to the home fragment.
     */
    public void onDiscountChange() {
        if (inputDialog != null && inputDialog.isShowing()) {
            inputDialog.dismiss();
        }
        mActivity.changFragment(MainActivity.FRAGMENT_HOME);
    }

    /**
     * Only shows a long toast; the dialog has already been closed by the confirm button, so the
     * visitor must tap again to re-enter a code.
     */
    public void onGetDoctorIdFail() {
        ToastMaster.popToast(mActivity, "无效或错误的编码", Toast.LENGTH_LONG);
    }

    /**
     * Closes any open code dialog and opens the pre-order fragment.
     */
    public void onGetPreOrderSuccess() {
        if (inputDialog != null && inputDialog.isShowing()) {
            inputDialog.dismiss();
        }
        mActivity.changFragment(MainActivity.FRAGMENT_PRE_ORDER);
    }

    /**
     * Closes any open code dialog and switches to the home fragment.
     */
    public void onGetPCodeSuccess() {
        if (inputDialog != null && inputDialog.isShowing()) {
            inputDialog.dismiss();
        }
        mActivity.changFragment(MainActivity.FRAGMENT_HOME);
    }
    
    /**
     * Closes any open code dialog and switches to the home fragment.
     */
    public void onGetGCodeSuccess() {
        if (inputDialog != null && inputDialog.isShowing()) {
            inputDialog.dismiss();
        }
        mActivity.changFragment(MainActivity.FRAGMENT_HOME);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // The dialog closes before the input is checked, so an empty entry closes it and
                // shows a toast instead of leaving it open.
                if (inputDialog != null && inputDialog.isShowing())
                    inputDialog.dismiss();
                String str = tvCode.getText().toString().trim();
                if (TextUtils.isEmpty(str)) {
                    ToastMaster.popToast(mActivity, "请输入有效的编码", Toast.LENGTH_LONG);
                    return;
                }
                // Types 1 and 5 both look up the entered code; for any other type, confirm only
                // closes the dialog.
                if(Constans.SHOPPING_TYPE == 1)
                    mActivity.getDoctorIdByNumber(str);
                else if(Constans.SHOPPING_TYPE == 5) {
                    mActivity.getDoctorIdByNumber(str);
                }
                break;
            case R.id.btn_1:
                addCode("1");
                break;
            case R.id.btn_2:
                addCode("2");
                break;
            case R.id.btn_3:
                addCode("3");
                break;
            case R.id.btn_4:
                addCode("4");
                break;
            case R.id.btn_5:
                addCode("5");
                break;
            case R.id.btn_6:
                addCode("6");
                break;
            case R.id.btn_7:
                addCode("7");
                break;
            case R.id.btn_8:
                addCode("8");
                break;
            case R.id.btn_9:
                addCode("9");
                break;
            case R.id.ib_close:
                if (inputDialog != null && inputDialog.isShowing())
                    inputDialog.dismiss();
                break;
            case R.id.btn_0:
                addCode("0");
                break;
            case R.id.btn_b:
                // Backspace removes the last character and does nothing on empty input.
                String code = tvCode.getText().toString();
                if (code != null && code.length() > 0)
                    tvCode.setText(code.substring(0, code.length() - 1));
                break;
        }
    }

    /**
     * Appends one digit to the displayed code; the length is not limited here.
     */
    private void addCode(String s) {
        tvCode.setText(tvCode.getText() + s);
    }

}
