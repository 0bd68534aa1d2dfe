/*
 * Keeps the app's main package running: a foreground service starts a background thread that wakes
 * every ten seconds, checks the running processes and opens the package's launch activity when its
 * process is missing or not in the foreground. A broadcast with action
 * com.rd.security.action.STATE_CHANGE pauses or resumes these checks through the static state
 * flag. onDestroy clears isRunning to end the loop.
 */
package com.rd.automat.global;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import java.util.List;

public class SecurityService extends Service {
    private static final String TAG = "SecurityService";

    private String Process_Name = "com.rd.automat";

    /**
     * Volatile so the watch thread sees the false written by onDestroy; the loop reads it only
     * after each ten-second sleep.
     */
    private volatile boolean isRunning = true;
    /**
     * Static because StateReceiver, a separate static class, changes it; true means the checks
     * run.
     */
    private static boolean state = true;
    private MyThread mThread;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("SecurityService", "onStartCommand");

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        mBuilder.setPriority(Notification.PRIORITY_MIN);
        Notification notification = mBuilder.build();
        // Running in the foreground with a minimum-priority notification (id 1) makes the system
        // less likely to stop this service.
        startForeground(1, notification);

        // Repeated start requests reuse the existing thread, so one service instance runs a single
        // watch loop.
        if (mThread == null) {
            mThread = new MyThread();
            mThread.start();
            state = true;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        // This only signals the loop; a thread already sleeping may still run one more check
        // before it ends.
        isRunning = false;
        mThread = null;
    }

    public void srartApp(String packageName) {
        Intent intent = this.getPackageManager().getLaunchIntentForPackage(Process_Name);
        if( intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Scans every entry and reports true if any process name equals proessName exactly.
     */
    public static boolean isProessRunning(Context context, String proessName) {
        boolean isRunning = false;

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> lists = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : lists) {
            if (info.processName.equals(proessName)) {
                isRunning = true;
            }
        }

        return isRunning;
    }

    /**
     * Needs both a name match and IMPORTANCE_FOREGROUND; a null context or no match gives false.
     */
    private boolean isForeground(Context ctx, String proessName) {
        if (ctx != null) {
            ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                if (processInfo.processName.equals(proessName) && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    return true;
            }
        }
        return false;
    }

    private class MyThread extends Thread {

        @Override
        public void run() {
            while (isRunning) {

                try {
                    sleep(10000);

                    if (state) {
                        boolean isRun = isProessRunning(SecurityService.this, Process_Name);

                        // A missing process is relaunched and the foreground check is skipped for
                        // this round.
                        if (!isRun) {
                            srartApp(Process_Name);
                            continue;
                        }

                        boolean isFore = isForeground(SecurityService.this, Process_Name);

                        if (!isFore) srartApp(Process_Name);

                    } else {
                        Log.d(TAG, "waiting");
                    }

                } catch (Exception e) {
                    // An error in one round is printed and the loop goes on to the next sleep.
                    e.printStackTrace();
                }
            }
        }

    }

    public static class StateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.rd.security.action.STATE_CHANGE")) {
                String TAG = "StateReceiver";
                Log.d(TAG, "onReceive");
                // "close" pauses the checks and "start" resumes them; any other flag value leaves
                // state unchanged.
                if (intent.getStringExtra("flag").equals("close")) {
                    Log.d(TAG, "onReceive flag:close");
                    state = false;
                } else if (intent.getStringExtra("flag").equals("start")) {
                    Log.d(TAG, "onReceive flag:start");
                    state = true;
                }
            }
        }

    }

}
