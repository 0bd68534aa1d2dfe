/*
 * Drives the app's background parts inside Robolectric. Broadcasts are delivered by idling the
 * main looper, and services are built and started with ServiceController. The ad database is read
 * through ADDaoManager to see each ad's download state. The USB and download test runs against a
 * StandInServer from StartUpTest and begins with its self-check; the crash test swaps the default
 * uncaught-exception handler and restores it afterwards.
 */
package com.rd.automat.global;

import static com.rd.automat.ui.StartUpTest.run;
import static com.rd.automat.ui.StartUpTest.selfCheck;
import static com.rd.automat.ui.StartUpTest.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.rd.automat.AppTestRunner;
import com.rd.automat.StandInServer;
import com.rd.automat.db.ADDaoManager;
import com.rd.automat.net.DownloadService;
import com.rd.automat.start.Launcher;
import com.rd.automat.utils.PreferencesUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The watchdog's pause and resume, USB mounts, ad video and app downloads, crash logs.
 */
@RunWith(AppTestRunner.class)
public class BackgroundTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Manifest receivers are registered before each test, because the USB and state-change
     * broadcasts below reach the app only through them.
     */
    @Before
    public void registerManifestReceivers() throws Exception {
        Launcher.registerManifestReceivers(app);
    }

    /**
     * Reads the download state of the first ad stored under adId; an id with no rows makes get(0)
     * throw.
     */
    private static int dlState(long adId) {
        return ADDaoManager.getInstance().getListByGid(adId).get(0).getDlState();
    }

    @Test
    public void stateChangePausesAndResumesTheWatchdog() throws Exception {
        ServiceController<SecurityService> service = Robolectric.buildService(SecurityService.class).create().startCommand(0, 1);
        // After close, and after an unknown flag, the static state field reads false; only start
        // sets it to true.
        for (String flag : new String[] {"close", "other", "start"}) {
            app.sendBroadcast(new Intent("com.rd.security.action.STATE_CHANGE").putExtra("flag", flag));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(flag, !flag.equals("start"), !ReflectionHelpers.<Boolean>getStaticField(SecurityService.class, "state"));
        }
        service.destroy();
    }

    @Test
    public void usbMountsMarkUsbAdsAndDownloadsFinish() throws Exception {
        StandInServer server = startServer(1);
        try {
            usbMountsAndDownloads();
        } finally {
            server.stop();
        }
    }

    private void usbMountsAndDownloads() throws Exception {
        // After the self-check, ad 7 is marked downloaded (1). Unmounting the USB disk clears it
        // to 0 and records unmounted; mounting records mounted and brings it back to 1, while ad 8
        // stays 0.
        selfCheck();
        assertEquals(1, dlState(7));
        Uri usb = Uri.fromFile(new File("/mnt/usb_storage/USB_DISK2"));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, usb));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, dlState(7));
        assertEquals("unmounted", PreferencesUtils.getString(app, "usbState"));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, usb));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Environment.MEDIA_MOUNTED, PreferencesUtils.getString(app, "usbState"));
        assertTrue(run(() -> dlState(7) == 1));
        assertEquals(0, dlState(8));

        // the network video ad 3 is downloaded into rd/video and marked; an update into rd is installed
        String video = "http://api.vendor.example/as-api/files/ad3.mp4";
        download(new Intent().putExtra("id", 3L).putExtra("download_type", "video"), video, "rd/video/ad3.mp4");
        assertEquals(1, dlState(3));
        File old = new File(Environment.getExternalStorageDirectory(), "rd/automat.apk");
        // createNewFile must succeed, so no apk was there before; the empty file placed now means
        // the later length check shows that the download wrote over it.
        assertTrue(old.getParentFile().isDirectory() && old.createNewFile());
        File apk = download(new Intent().putExtra("download_type", "app"), "http://api.vendor.example/as-api/files/automat.apk", "rd/automat.apk");
        // The finished app download asks to start the installer view for the new file.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    /** Runs DownloadService for url until the download manager has fetched it to path; returns the file. */
    private File download(Intent intent, String url, String path) throws Exception {
        // The url goes in as download_url and the class is set here, so callers pass only their
        // own extras.
        intent.setClass(app, DownloadService.class).putExtra("download_url", url);
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        // The service counts as done once it has stopped itself; only then is the file checked to
        // be non-empty.
        assertTrue(run(() -> shadowOf(service.get()).isStoppedBySelf()));
        File file = new File(Environment.getExternalStorageDirectory(), path);
        assertTrue(file.length() > 0);
        service.destroy();
        return file;
    }

    @Test
    public void crashIsLoggedThenHandedOn() throws Exception {
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // The recorder is installed before CrashHandler.init, so it is the handler the crash is
        // handed on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
        try {
            CrashHandler.getInstance().init(app);
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            }, "worker");
            thread.start();
            thread.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null); // as before: a crash ends the process
            CrashHandler.getInstance().init(app);
        }
        assertEquals("boom", handedOn.get().getMessage());
        File[] logs = new File(app.getFilesDir(), "crash").listFiles();
        // Exactly one crash file is expected, holding the thread name and the exception.
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(log.contains("thread: worker") && log.contains("IllegalStateException: boom"));
    }
}
