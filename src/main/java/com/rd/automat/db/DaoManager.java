package com.rd.automat.db;

import com.rd.automat.global.RDApp;
import com.rd.db.dao.DaoMaster;
import com.rd.db.dao.DaoSession;

/**
 * Opens the app's database once, with the application context from RDApp, and shares one
 * DaoSession. getInstance may be called from worker threads.
 */
public class DaoManager {
    private static final String DB_NAME = "automat.db";

    private static volatile DaoManager manager;

    private final DaoSession mDaoSession;

    private DaoManager() {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(RDApp.getInstance(), DB_NAME, null);
        mDaoSession = new DaoMaster(helper.getWritableDatabase()).newSession();
    }

    public static DaoManager getInstance() {
        if (manager == null) {
            synchronized (DaoManager.class) {
                if (manager == null) {
                    manager = new DaoManager();
                }
            }
        }
        return manager;
    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }
}
