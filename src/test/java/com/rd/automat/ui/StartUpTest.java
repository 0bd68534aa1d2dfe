/*
 * Runs SplashActivity's self-check against a server whose data this class rewrites. It then checks
 * what the check stores, the update path, and MainActivity's ad rotation and its exit on back.
 * startServer writes the data file and two local video files. selfCheck clears the ad tables and
 * returns the intent the splash screen starts. The helpers run, startedService, tick and
 * exitStatus let the tests drive time, services, the timer task and System.exit.
 */
package com.rd.automat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.rd.automat.AppTestRunner;
import com.rd.automat.R;
import com.rd.automat.StandInServer;
import com.rd.automat.db.ADDaoManager;
import com.rd.automat.db.ADDetailDaoManager;
import com.rd.automat.global.Constans;
import com.rd.automat.global.SecurityService;
import com.rd.automat.global.ShoppingCart;
import com.rd.automat.net.DownloadService;
import com.rd.automat.utils.PreferencesUtils;
import com.rd.db.entity.Advertisement;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start-up self-check from SplashActivity against the stand-in server, then the
 * main screen and its ad playback.
 */
@RunWith(AppTestRunner.class)
public class StartUpTest {
    /**
     * Set only by tests that start a server, so stopServer skips it when it is null.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper on Robolectric's clock, giving OkHttp's threads real time, until done. */
    public static boolean run(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 250 ms on the looper clock, 100 s in all, each followed by 10 ms of
        // real sleep for the network threads.
        for (int i = 0; i < 400; i++) {
            if (done.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(10);
        }
        // One last check after the final round, so a result that arrived during it still counts.
        return done.getAsBoolean();
    }

    /**
     * Starts the stand-in with its data plus two USB video ads on this machine (one whose file
     * matches the digest, one whose file does not), machine type 2 and the given app version.
     */
    public static StandInServer startServer(int versionCode) throws Exception {
        // The temporary folder holds the data file and both video files; deleteOnExit deletes in
        // reverse order of registration, so the files go before their folder.
        File dir = Files.createTempDirectory("usb").toFile();
        dir.deleteOnExit();
        for (String name : new String[] {"data.json", "usb7.mp4", "usb8.mp4"}) {
            new File(dir, name).deleteOnExit();
        }
        // Template for one USB video ad taking its id, file number, path and sort; the trailing
        // comma and space let it sit in front of the ads already listed.
        String usb = "{\"adId\": %d, \"adType\": 3, \"adSeat\": 1, \"file\": \"usb%d.mp4\", \"path\": \"%s\","
                + " \"sort\": %d, \"limitType\": 0, \"playLimitNum\": 0, \"playTotalNum\": 0,"
                + " \"timeList\": [{\"startTime\": \"00:00:00\", \"endTime\": \"00:00:00\"}]}, ";
        // The data file is read relative to the working directory; each replace needs its exact
        // text there and changes nothing if that text is absent.
        String data = new String(Files.readAllBytes(Paths.get("stubs/server-data.json")), StandardCharsets.UTF_8)
                .replace("\"hardwareType\": 4", "\"hardwareType\": 2")
                .replace("\"versionCode\": 1", "\"versionCode\": " + versionCode)
                .replace("\"ads\": [", "\"ads\": [" + String.format(usb, 7, 7, dir + "/usb7.mp4", 7)
                        + String.format(usb, 8, 8, dir + "/usb8.mp4", 8));
        File file = new File(dir, "data.json");
        Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
        // The server is started on the rewritten data file.
        StandInServer server = StandInServer.start("--data", file.getPath());
        // usb7.mp4 is copied from the server's own file of that name, so its digest matches the
        // one the server lists.
        try (InputStream in = new URL("http://api.vendor.example/as-api/files/usb7.mp4").openStream()) {
            Files.copy(in, new File(dir, "usb7.mp4").toPath());
        }
        // Three bytes of content make usb8.mp4 fail the digest check.
        Files.write(new File(dir, "usb8.mp4").toPath(), new byte[] {1, 2, 3});
        return server;
    }

    /** Runs SplashActivity's self-check on a new machine and returns the activity it starts next. */
    public static Intent selfCheck() throws InterruptedException {
        ADDaoManager.getInstance().clearAds(); // the database outlives a test
        // Ad detail rows are cleared along with the ads, so the counts start from zero.
        ADDetailDaoManager.getInstance().clear();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // A one-slot array lets the lambda keep the intent it found, because
        // getNextStartedActivity removes that intent from the queue.
        Intent[] next = new Intent[1];
        assertTrue(run(() -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null));
        // The splash screen must finish itself after starting the next activity.
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();
        return next[0];
    }

    /** The next started service of that class, skipping others; null if none. */
    public static Intent startedService(Class<?> cls) {
        // Each call takes the next service intent from the queue, so services of other classes it
        // passes over are gone for later calls.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (cls.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    private static Advertisement ad(long adId) {
        // Throws when no ad with that id is stored.
        return ADDaoManager.getInstance().getListByGid(adId).get(0);
    }

    @Test
    public void selfCheckStoresSettingsAndAdsThenOpensMain() throws Exception {
        server = startServer(1);
        Intent main = selfCheck();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // startedService consumes the queued services, so later lookups start after
        // SecurityService.
        assertNotNull(startedService(SecurityService.class));

        // Machine type 2 comes from the hardwareType rewritten in startServer, and the same value
        // is stored in preferences.
        assertEquals(2, Constans.MachineType);
        assertEquals(2, PreferencesUtils.getInt(RuntimeEnvironment.getApplication(), "MachineType", 0));
        assertEquals("400-000-0000", Constans.TEL);
        assertEquals(Arrays.asList(1), ShoppingCart.getInstance().getCupboardList());
        // All 8 ads are stored, 6 of them in seat 1, with 8 detail rows.
        assertEquals(8, ADDaoManager.getInstance().getAllAd().size());
        assertEquals(6, ADDaoManager.getInstance().getListBySeat((byte) 1).size());
        assertEquals(8, ADDetailDaoManager.getInstance().getAll().size());
        assertEquals("http://api.vendor.example/as-api/files/ad1.png", ad(1).getAdPath());
        // the MD5 check marks the USB ad whose file matches as present, the other as missing
        assertEquals(1, (int) ad(7).getDlState());
        assertEquals(0, (int) ad(8).getDlState());
        // Ad 4 is outside its play time, which the rotation test below relies on.
        assertFalse(ADDetailDaoManager.getInstance().isAdPlayTime(4L));
    }

    @Test
    public void newerVersionOnServerStartsTheUpdate() throws Exception {
        // The server offers version 2, where the other tests keep it at 1.
        server = startServer(2);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] update = new Intent[1];
        // The splash screen starts an app download from the server's apk address.
        assertTrue(run(() -> (update[0] = startedService(DownloadService.class)) != null));
        assertEquals("app", update[0].getStringExtra("download_type"));
        assertEquals("http://api.vendor.example/as-api/files/automat.apk", update[0].getStringExtra("download_url"));
        // 30 s later the screen still shows the update message and has started no other activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TextView text = splash.get().findViewById(R.id.tv_content);
        assertEquals(splash.get().getString(R.string.version_update), text.getText().toString());
        assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());
        splash.pause().stop().destroy();
    }

    @Test
    public void adsAllPastTheirLimitGoHomeWhenPagesJumpByHand() throws Exception {
        server = startServer(1);
        Intent next = selfCheck();
        for (Advertisement ad : ADDaoManager.getInstance().getAllAd()) {
            // Limit type 1 with a limit of 0 puts every ad past its limit.
            ad.setLimitType((byte) 1);
            ad.setPlayLimitNum(0);
            ADDaoManager.getInstance().updateAD(ad);
        }
        // PageJump 1 is stored before MainActivity is built from the splash screen's intent.
        PreferencesUtils.putInt(RuntimeEnvironment.getApplication(), "PageJump", 1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Runs the pending fragment transaction so the page can be read at once.
        main.get().getFragmentManager().executePendingTransactions();
        assertTrue(main.get().getFragmentManager().findFragmentById(R.id.frameLayout_container) instanceof HomeFragmentNew);
        main.pause().stop().destroy();
    }

    /** Runs MainActivity's bottom-strip timer task once, as its Timer does every 20 s. */
    private static void tick(MainActivity activity) throws Exception {
        // Reads the private Runnable field task by reflection and runs it on the test thread, then
        // idles the looper to run what it posted.
        ReflectionHelpers.<Runnable>getField(activity, "task").run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The exit status System.exit was called with while running action, or null. */
    public static Integer exitStatus(Runnable action) {
        // A one-slot array lets the anonymous manager report the exit code back.
        Integer[] status = new Integer[1];
        SecurityManager old = System.getSecurityManager();
        // This manager allows every permission but turns System.exit into a SecurityException
        // after recording the code; the previous manager is put back in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
        } catch (SecurityException e) {
            // System.exit was stopped
        } finally {
            System.setSecurityManager(old);
        }
        // Null when action returned without calling System.exit.
        return status[0];
    }

    @Test
    public void adsPlayAndRotateThenHomeAndDoubleBackExits() throws Exception {
        server = startServer(1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, selfCheck()).setup();
        MainActivity activity = main.get();
        Fragment page = activity.getFragmentManager().findFragmentById(R.id.frameLayout_container);
        assertTrue(page instanceof ADFragment);
        View image = activity.findViewById(R.id.iv_ad);
        VideoView video = activity.findViewById(R.id.vv_ad);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The first image ad is shown and counted as soon as the screen opens.
        assertEquals(1, (int) ad(1).getPlayNum());

        tick(activity); // image ad 2; the bottom strip shows ads 5 and 6
        assertEquals(1, (int) ad(2).getPlayNum());
        assertEquals(1, (int) ad(5).getPlayNum());
        assertEquals(1, (int) ad(6).getPlayNum());
        tick(activity); // network video ad 3 not downloaded yet: its download starts
        Intent download = startedService(DownloadService.class);
        assertNotNull(download);
        assertEquals("video", download.getStringExtra("download_type"));
        assertEquals(3L, download.getLongExtra("id", 0));
        assertEquals("http://api.vendor.example/as-api/files/ad3.mp4", download.getStringExtra("download_url"));
        tick(activity); // ad 4 is outside its play time: USB video ad 7 plays
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, image.getVisibility());
        assertEquals("file://" + ad(7).getAdPath(), shadowOf(video).getVideoURIString());
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Video plays at 40% of the music stream's maximum, using integer division: a maximum of
        // 15 gives 15 × 40 / 100 = 6.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 40 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Ad 4 was skipped, so it was never counted.
        assertEquals(0, (int) ad(4).getPlayNum());
        tick(activity); // a playing video is not cut short
        assertTrue(video.isPlaying());
        // Ad 5 was counted once on each of the four ticks so far.
        assertEquals(4, (int) ad(5).getPlayNum());
        video.pause();
        // The completion listener is called by hand, as the video would call it on reaching its
        // end.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // ad 7 counted; ad 8's file failed the MD5 check; the last ad ends the round on the home page
        assertEquals(1, (int) ad(7).getPlayNum());
        assertEquals(0, (int) ad(8).getPlayNum());
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.frameLayout_container) instanceof HomeFragmentNew);
        main.pause().stop(); // another screen in front: the bottom strip counts no plays
        tick(activity);
        // The tick while stopped adds nothing, and the tick after resume brings ad 5 to 5.
        assertEquals(4, (int) ad(5).getPlayNum());
        main.restart().resume();
        tick(activity);
        assertEquals(5, (int) ad(5).getPlayNum());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only shows the press-again toast and leaves the activity running.
        assertEquals(null, exitStatus(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The second press exits with status 0, finishes the activity and stops SecurityService.
        assertEquals(Integer.valueOf(0), exitStatus(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
        assertTrue(activity.isFinishing());
        assertEquals(SecurityService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        main.pause().stop().destroy();
    }
}
