package com.rd.automat;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Robolectric host (robolectric.properties): the DownloadManager of the machines' Android (API 19
 * to 23). A queued request is fetched over HTTP (through the JVM's proxy setting, so the back-end
 * stand-in serves it) into its destination in the background; then it is marked successful or
 * failed and ACTION_DOWNLOAD_COMPLETE is sent with its id, as Android does.
 */
@Implements(DownloadManager.class)
public class ShadowDownloads extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest shadow = shadowOf(request);
        shadow.setStatus(DownloadManager.STATUS_RUNNING);
        new Thread(() -> {
            int status = fetch(shadow.getUri(), new File(shadow.getDestination().getPath()));
            new Handler(Looper.getMainLooper()).post(() -> {
                shadow.setStatus(status);
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            });
        }, "download-" + id).start();
        return id;
    }

    private static int fetch(Uri uri, File file) {
        try {
            try (InputStream in = new URL(uri.toString()).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return DownloadManager.STATUS_SUCCESSFUL;
        } catch (Exception e) {
            file.delete();
            return DownloadManager.STATUS_FAILED;
        }
    }

    /** A finished download into a public folder is named by its file, as on those versions. */
    @Implementation
    protected Uri getUriForDownloadedFile(long id) {
        DownloadManager.Request request = getRequest(id);
        return request != null && shadowOf(request).getStatus() == DownloadManager.STATUS_SUCCESSFUL
                ? shadowOf(request).getDestination() : null;
    }

    /**
     * A request takes any folder of external storage, where the app keeps ad videos (rd/video) and
     * updates (rd); Robolectric's own shadow follows API 29+, which takes only the standard
     * folders, and puts public folders outside external storage.
     */
    @Implements(DownloadManager.Request.class)
    public static class Request extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File dir = new File(Environment.getExternalStorageDirectory(), dirType);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IllegalStateException("cannot make " + dir);
            }
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }
}
