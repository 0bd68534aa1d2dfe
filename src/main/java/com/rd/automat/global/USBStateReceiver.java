/*
 * Reacts to removable media events: on unmount it resets the state of each type-3 advertisement
 * and stores "unmounted" under the preference key usbState; on mount it stores "mounted" and then,
 * on a new thread, checks each type-3 ad file against its stored MD5 digest. dlState ends as 1 for
 * a matching file and 0 for a mismatch, and the result is written back through ADDaoManager.
 */
package com.rd.automat.global;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.rd.automat.db.ADDaoManager;
import com.rd.automat.utils.Md5Util;
import com.rd.automat.utils.PreferencesUtils;
import com.rd.db.entity.Advertisement;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;

public class USBStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        final String path = intent.getData().getPath();
        // Events whose data URI has an empty path are ignored.
        if (!TextUtils.isEmpty(path)) {
            if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                Log.d("usb", "unmounted");

                ArrayList<Advertisement> mediaArrayList = (ArrayList<Advertisement>) ADDaoManager.getInstance().getAllAd();

                if (mediaArrayList != null) {
                    for (Advertisement ad : mediaArrayList) {
                        if (ad.getAdType() == 3) {
                            ad.setDlState(0);
                        }

                        // Every ad is written back, including ones whose type is not 3 and so were
                        // left unchanged.
                        ADDaoManager.getInstance().updateAD(ad);
                    }
                }

                PreferencesUtils.putString(context, "usbState", "unmounted");
            }

            if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                Log.d("usb", "mounted:" + path);

                PreferencesUtils.putString(context, "usbState", "mounted");

                // Hashing whole files is kept off the main thread, where onReceive runs.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        md5Check();
                    }
                }).start();


            }
        }
    }

    private void md5Check() {
        ArrayList<Advertisement> mediaArrayList = (ArrayList<Advertisement>) ADDaoManager.getInstance().getAllAd();

        if (mediaArrayList != null) {
            for (Advertisement ad : mediaArrayList) {
                // Only ads with a path and type 3 are hashed; others stay as stored.
                if (ad != null && !TextUtils.isEmpty(ad.getAdPath())) {
                    if (ad.getAdType() == 3) {//usb
                        // Any failure, such as a missing file, is swallowed, leaving that ad's
                        // state unchanged.
                        try {
                            MessageDigest md5 = MessageDigest.getInstance("MD5");
                            byte[] result = md5.digest();

                            String filePath = ad.getAdPath();


                            InputStream is = new FileInputStream(filePath);
                            DigestInputStream dis = new DigestInputStream(is, md5);
                            try {
                                // Each read feeds its bytes into md5, so when the loop reaches end
                                // of file md5 holds the digest of the whole file.
                                byte[] buffer = new byte[1024];
                                while (dis.read(buffer) > 0) ;

                                String digestStr = Md5Util.byteArrayToHex(md5.digest());
                                // The stored digest is uppercased before the exact comparison with
                                // the hex string.
                                if (ad.getFileDigest().toUpperCase().equals(digestStr)) {
                                    ad.setDlState(1);
                                } else {
                                    ad.setDlState(0);
                                }

                                ADDaoManager.getInstance().updateAD(ad);
                            } finally {
                                // Both streams are closed even when reading or the update throws.
                                dis.close();
                                is.close();
                            }


                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }
}
