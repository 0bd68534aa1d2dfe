/*
 * Ties the six DAO classes to schema version 12. The static helpers create or drop every table by
 * calling each DAO in a fixed order. OpenHelper creates all tables when Android first creates the
 * database file. DevOpenHelper handles any version change by dropping all tables and recreating
 * them, which loses the stored data. The constructor registers each DAO class so a config exists
 * for it, and newSession passes those configs to a DaoSession.
 */
package com.rd.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/** 
 * Master of DAO (schema version 12): knows all DAOs.
*/ 
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper as the database version; raising it makes an existing database go
     * through onUpgrade when it is next opened.
     */
    public static final int SCHEMA_VERSION = 12;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        AdvertisementDao.createTable(db, ifNotExists);
        ADDetailDao.createTable(db, ifNotExists);
        CashOrderDao.createTable(db, ifNotExists);
        GoodsDao.createTable(db, ifNotExists);
        GoodsDetailDao.createTable(db, ifNotExists);
        GoodsDescriptionDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        AdvertisementDao.dropTable(db, ifExists);
        ADDetailDao.dropTable(db, ifExists);
        CashOrderDao.dropTable(db, ifExists);
        GoodsDao.dropTable(db, ifExists);
        GoodsDetailDao.dropTable(db, ifExists);
        GoodsDescriptionDao.dropTable(db, ifExists);
    }
    
    /**
     * Left abstract because SQLiteOpenHelper's onUpgrade is not implemented here; subclasses must
     * supply the upgrade policy.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false is used because onCreate runs only for a new, empty database, where none of
            // the tables exist yet.
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // ifExists is true so that a table missing from the old schema does not abort the
            // upgrade; all rows in all six tables are discarded before onCreate recreates them
            // empty.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Each registration adds a DaoConfig to daoConfigMap. DaoSession looks up and clones the
        // config for each of these classes, so a DAO left out here makes that lookup return null
        // and the clone call throw.
        registerDaoClass(AdvertisementDao.class);
        registerDaoClass(ADDetailDao.class);
        registerDaoClass(CashOrderDao.class);
        registerDaoClass(GoodsDao.class);
        registerDaoClass(GoodsDetailDao.class);
        registerDaoClass(GoodsDescriptionDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // Defaults to Session scope, so within one session repeated loads of the same key can
        // return the same cached object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
