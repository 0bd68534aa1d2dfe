/*
 * Downloads ad videos and app packages through the system DownloadManager and records when they
 * finish. A start command carries a URL and a type. For a video it first checks whether the file
 * already sits under rd/video; if so, it marks the matching ad as downloaded and returns without
 * downloading. For an app it deletes any older copy under rd. It then registers a single
 * completion receiver if none is registered and enqueues the request on a worker thread. On a
 * successful completion the receiver either opens the package installer or flags the ads whose
 * path ends with the downloaded file name, then unregisters itself and stops the service.
 */
package com.rd.automat.net;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.rd.automat.db.ADDaoManager;
import com.rd.db.entity.Advertisement;

import java.io.File;
import java.util.ArrayList;

/**
 * 下载资源文件
 */
public class DownloadService extends Service {
    /**
     * Intent extra key for the URL; a start intent without this extra returns before any file
     * check or download.
     */
    public final static String DOWNLOAD_URL = "download_url";
    /**
     * Relative to external storage; both the existence check and DownloadManager's
     * public-directory destination use it, so the two resolve to the same folder.
     */
    public final static String DOWNLOAD_FOLDER_NAME = "rd/video";
    /**
     * Folder for app packages; DownloadRunable compares against it to choose the package MIME
     * type, and checkStatus uses it to rebuild the path handed to the installer.
     */
    public final static String DOWNLOAD_BASE_FOLDER = "rd";
    /**
     * DAO singleton shared by the start path and the completion receiver; both read every ad and
     * write back dlState changes.
     */
    ADDaoManager adDaoManager = ADDaoManager.getInstance();

    public DownloadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers reach this service only through startService with the
        // extras read below.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This URL drives both the request and the local file name, which is the text after
            // its last '/'.
            String downloadUrl = intent.getExtras().getString(DOWNLOAD_URL);
            if (downloadUrl == null) {
                return super.onStartCommand(intent, flags, startId);
            }

            String downloadType = intent.getStringExtra("download_type");
            // Stays empty for any type other than video or app, so such downloads skip both file
            // checks and are written to the root of the public external storage directory.
            String folder = new String();
            if ("video".equals(downloadType)) {
                folder = DOWNLOAD_FOLDER_NAME;
                // Filled by getLong, so an intent with no id yields 0 and matches only an ad whose
                // id is 0.
                Long adId = intent.getExtras().getLong("id");
                // Example: .../media/clip.mp4 gives clip.mp4, so the file checked is <external
                // storage>/rd/video/clip.mp4.
                String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1, downloadUrl.length());
                String filePath = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath())
                        .append(File.separator).append(folder).append(File.separator).append(fileName).toString();
                Log.d("DownloadService", "filePath:" + filePath);
                try {
                    File f = new File(filePath);
                    // An existing file counts as a finished download: every ad with this id gets
                    // dlState 1 and no new request is enqueued.
                    if (f.exists()) {
                        // 视频已存在，直接标记为已下载
                        ArrayList<Advertisement> list = (ArrayList<Advertisement>) adDaoManager.getAllAd();
                        if (list.size() > 0) {
                            for (int i = 0; i < list.size(); i++) {
                                Advertisement ad = list.get(i);
                                if (adId.equals(ad.getAdId())) {
                                    ad.setDlState(1);
                                    adDaoManager.updateAD(ad);
                                }
                            }
                        }
                        return super.onStartCommand(intent, flags, startId);
                    }
                } catch (Exception e) {

                }
            } else if ("app".equals(downloadType)) {
                // App packages go directly into rd, the same folder checkStatus uses when it
                // rebuilds the path for the installer.
                folder = DOWNLOAD_BASE_FOLDER;
                String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1, downloadUrl.length());
                String filePath = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath())
                        .append(File.separator).append(folder).append(File.separator).append(fileName).toString();
                try {
                    File f = new File(filePath);
                    // Removes any older package of the same name so that rd/<name>, the path
                    // checkStatus installs from, does not still hold a previous copy.
                    if (f.exists()) {
                        f.delete();
                    }
                } catch (Exception e) {

                }
            }
            //当下载完成，系统会发出一个intent.getAction()=DownloadManager.ACTION_DOWNLOAD_COMPLETE的广播，在这个广播中我们可以拿到下载完成的资源的id，通过这个id我们可以从DownloadManager中得到很多内容，包括资源的uri
            if (completeReceiver == null) {
                // Created and registered only when no receiver is held; checkStatus sets the field
                // back to null after unregistering, so a later start registers a new one.
                completeReceiver = new DownloadCompleteReceiver();
                /**注册下载完成广播*/
                registerReceiver(completeReceiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
            // Enqueuing runs on a plain thread so onStartCommand, which runs on the main thread,
            // returns at once; completion is reported separately through the broadcast.
            new Thread(new DownloadRunable(downloadUrl, folder)).start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Opens the system package installer on a file URI; FLAG_ACTIVITY_NEW_TASK is required because
     * the activity is started from a Service rather than from an Activity context.
     */
    private void smartInstall(String path) {
        Uri uri = Uri.fromFile(new File(path));
        Intent localIntent = new Intent(Intent.ACTION_VIEW);
        localIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(localIntent);
    }

    /**
     * Non-null while the receiver is registered; onStartCommand, checkStatus and onDestroy all
     * check it, so the receiver is never registered or unregistered twice.
     */
    DownloadCompleteReceiver completeReceiver;

    @Override
    public void onDestroy() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // check skips the call once checkStatus has already unregistered it.
        if (completeReceiver != null) {
            unregisterReceiver(completeReceiver);
        }
        super.onDestroy();
    }

    /**
     * An inner class rather than a static one, so it can use the service's adDaoManager,
     * smartInstall, completeReceiver and stopSelf.
     */
    class DownloadCompleteReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            // Becomes -1 when the broadcast carries no download id.
            long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // 下载完成
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                checkStatus(context, completeDownloadId);
            }
        }

        /**
         * 检查下载状态
         */
        private void checkStatus(Context context, long completeDownloadId) {
            DownloadManager mManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
            // Null when no downloaded file is available for this id; in that case nothing happens
            // and the service keeps running.
            Uri uriForDownloadedFile = mManager.getUriForDownloadedFile(completeDownloadId);
            if (uriForDownloadedFile != null) {
                String ustr = uriForDownloadedFile.toString();
                // The last URI segment is taken as the file name and matched against the apk test
                // and the stored ad paths.
                String pathName = ustr.substring(ustr.lastIndexOf("/") + 1, ustr.length());

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(completeDownloadId);// 筛选下载任务，传入任务ID，可变参数
                Cursor cursor = mManager.query(query);
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // Only STATUS_SUCCESSFUL acts; the paused, pending, running and failed cases
                    // leave the receiver registered and the service running.
                    switch (status) {
                        case DownloadManager.STATUS_PAUSED:
                            //下载暂停
                            break;
                        case DownloadManager.STATUS_PENDING:
                            //下载延迟
                            break;
                        case DownloadManager.STATUS_RUNNING:
                            //正在下载
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            //下载完成
                            if (pathName.contains("apk")) {
                                // Any name containing "apk" anywhere counts as a package; its path
                                // is rebuilt under rd, where DownloadRunable placed app downloads.
                                String filePath = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath())
                                    .append(File.separator).append(DOWNLOAD_BASE_FOLDER).append(File.separator)
                                    .append(pathName).toString();
                                Log.d("DownloadService", "app downlaod success:" + filePath);
                                smartInstall(filePath);
                            } else {
                                // Otherwise flags every ad of type 2 whose stored path ends with
                                // the downloaded name, e.g. a path ending in /rd/video/clip.mp4
                                // when the name is clip.mp4.
                                ArrayList<Advertisement> list = (ArrayList<Advertisement>) adDaoManager.getAllAd();
                                if (list.size() > 0) {
                                    for (int i = 0; i < list.size(); i++) {
                                        Advertisement ad = list.get(i);
                                        if (ad.getAdType() == 2 && ad.getAdPath().endsWith(pathName)) {
                                            ad.setDlState(1);
                                            adDaoManager.updateAD(ad);
                                        }
                                    }
                                }
                            }
                            // After the first success the receiver is removed and the service
                            // stops; a download enqueued by an earlier start command that finishes
                            // later is recorded only if a new start registers the receiver again.
                            if (completeReceiver != null) {
                                unregisterReceiver(completeReceiver);
                                completeReceiver = null;
                            }
                            stopSelf();
                            break;
                        case DownloadManager.STATUS_FAILED:
                            //下载失败
                            break;
                    }
                }
                // Closed after the switch, whether or not the query returned a row.
                cursor.close();
            }
        }
    }

    /**
     * Carries the URL and the folder chosen in onStartCommand to the worker thread.
     */
    class DownloadRunable implements Runnable {

        private String mDownloadUrl;
        private String mFolder;

        public DownloadRunable(String url, String folder) {
            mDownloadUrl = url;
            mFolder = folder;
        }

        @Override
        public void run() {
            startDownload();
        }

        private void startDownload() {
            // Makes sure the public target directory exists before the request names it as the
            // destination.
            File folder = Environment.getExternalStoragePublicDirectory(mFolder);
            if (!folder.exists() || !folder.isDirectory()) {
                folder.mkdirs();
            }
            DownloadManager manager = (DownloadManager) getSystemService
                (Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mDownloadUrl));
            // Only the app type uses the rd folder, so only packages are tagged with the installer
            // MIME type.
            if (DOWNLOAD_BASE_FOLDER.equals(mFolder)) {
                request.setMimeType("application/vnd.android.package-archive");
            }
            // Uses the same last-segment name as the existence checks, so the written file, the
            // checked path and the completion path agree.
            request.setDestinationInExternalPublicDir(mFolder, mDownloadUrl.substring(mDownloadUrl.lastIndexOf("/") + 1, mDownloadUrl.length()));
            request.setTitle("资源下载中");
            request.setVisibleInDownloadsUi(true);
            // The returned download id is not stored; checkStatus matches a completion by file
            // name instead.
            manager.enqueue(request);
        }

    }

}
