package com.rd.automat;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Robolectric host (robolectric.properties): the DownloadManager of the machines' Android (API 19
 * to 23). Downloads do not run here; a test completes one with ShadowRequest.setStatus and the
 * ACTION_DOWNLOAD_COMPLETE broadcast.
 */
@Implements(DownloadManager.class)
public class ShadowDownloads extends ShadowDownloadManager {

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
