/*
 * Maps Advertisement entities to rows of the ADVERTISEMENT SQLite table for greenDAO. Properties
 * gives each field an ordinal, type and column name, and createTable creates the columns in that
 * same order. bindValues writes an entity's fields into statement slots at ordinal + 1. Both
 * readEntity overloads read cursor columns at offset + ordinal, and readKey reads the key column.
 * The _id column is the key; after an insert, updateKeyAfterInsert copies the row id into the
 * entity. These four places must stay in step when a column is added or moved.
 */
package com.rd.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.rd.db.entity.Advertisement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "ADVERTISEMENT".
*/
public class AdvertisementDao extends AbstractDao<Advertisement, Long> {

    /**
     * The same name is also written literally in the createTable and dropTable SQL, so a rename
     * must change all three.
     */
    public static final String TABLENAME = "ADVERTISEMENT";

    /**
     * Properties of entity Advertisement.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 and the true flag mark _id as the primary key. Each ordinal is the cursor
         * offset used when reading and is one less than the bind index used when writing; for
         * example, AdPath is ordinal 4, is bound at slot 5, and is read at offset + 4.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AdId = new Property(1, Long.class, "adId", false, "AD_ID");
        /**
         * Byte-typed properties such as this one are stored in INTEGER columns and narrowed back
         * to byte when read.
         */
        public final static Property AdType = new Property(2, Byte.class, "adType", false, "AD_TYPE");
        public final static Property AdSeat = new Property(3, Byte.class, "adSeat", false, "AD_SEAT");
        public final static Property AdPath = new Property(4, String.class, "adPath", false, "AD_PATH");
        public final static Property Sort = new Property(5, Integer.class, "sort", false, "SORT");
        public final static Property AdDesc = new Property(6, String.class, "adDesc", false, "AD_DESC");
        public final static Property LimitType = new Property(7, Byte.class, "limitType", false, "LIMIT_TYPE");
        public final static Property PlayLimitNum = new Property(8, Integer.class, "playLimitNum", false, "PLAY_LIMIT_NUM");
        public final static Property PlayTotalNum = new Property(9, Integer.class, "playTotalNum", false, "PLAY_TOTAL_NUM");
        public final static Property PlayLimitDate = new Property(10, String.class, "playLimitDate", false, "PLAY_LIMIT_DATE");
        public final static Property FileDigest = new Property(11, String.class, "fileDigest", false, "FILE_DIGEST");
        public final static Property DlState = new Property(12, Integer.class, "dlState", false, "DL_STATE");
        public final static Property PlayNum = new Property(13, Integer.class, "playNum", false, "PLAY_NUM");
    };


    public AdvertisementDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * DaoSession uses this constructor, passing its own cloned config and itself as the owning
     * session.
     */
    public AdvertisementDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set, SQLite skips creation quietly when the table already exists
        // instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"ADVERTISEMENT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"AD_ID\" INTEGER," + // 1: adId
                "\"AD_TYPE\" INTEGER," + // 2: adType
                "\"AD_SEAT\" INTEGER," + // 3: adSeat
                "\"AD_PATH\" TEXT," + // 4: adPath
                "\"SORT\" INTEGER," + // 5: sort
                "\"AD_DESC\" TEXT," + // 6: adDesc
                "\"LIMIT_TYPE\" INTEGER," + // 7: limitType
                "\"PLAY_LIMIT_NUM\" INTEGER," + // 8: playLimitNum
                "\"PLAY_TOTAL_NUM\" INTEGER," + // 9: playTotalNum
                "\"PLAY_LIMIT_DATE\" TEXT," + // 10: playLimitDate
                "\"FILE_DIGEST\" TEXT," + // 11: fileDigest
                "\"DL_STATE\" INTEGER," + // 12: dlState
                "\"PLAY_NUM\" INTEGER);"); // 13: playNum
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists set, dropping a table that is not there does nothing instead of raising an
        // error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ADVERTISEMENT\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Advertisement entity) {
        // Null fields are skipped below rather than bound. Clearing first resets every slot to
        // NULL, so a reused statement cannot carry a value over from the previously bound entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves slot 1 NULL, which lets SQLite generate the key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long adId = entity.getAdId();
        if (adId != null) {
            stmt.bindLong(2, adId);
        }
 
        Byte adType = entity.getAdType();
        if (adType != null) {
            // The Byte unboxes and widens to long; negative bytes are stored as negative integers.
            stmt.bindLong(3, adType);
        }
 
        Byte adSeat = entity.getAdSeat();
        if (adSeat != null) {
            stmt.bindLong(4, adSeat);
        }
 
        String adPath = entity.getAdPath();
        if (adPath != null) {
            stmt.bindString(5, adPath);
        }
 
        Integer sort = entity.getSort();
        if (sort != null) {
            stmt.bindLong(6, sort);
        }
 
        String adDesc = entity.getAdDesc();
        if (adDesc != null) {
            stmt.bindString(7, adDesc);
        }
 
        Byte limitType = entity.getLimitType();
        if (limitType != null) {
            stmt.bindLong(8, limitType);
        }
 
        Integer playLimitNum = entity.getPlayLimitNum();
        if (playLimitNum != null) {
            stmt.bindLong(9, playLimitNum);
        }
 
        Integer playTotalNum = entity.getPlayTotalNum();
        if (playTotalNum != null) {
            stmt.bindLong(10, playTotalNum);
        }
 
        String playLimitDate = entity.getPlayLimitDate();
        if (playLimitDate != null) {
            stmt.bindString(11, playLimitDate);
        }
 
        String fileDigest = entity.getFileDigest();
        if (fileDigest != null) {
            stmt.bindString(12, fileDigest);
        }
 
        Integer dlState = entity.getDlState();
        if (dlState != null) {
            stmt.bindLong(13, dlState);
        }
 
        Integer playNum = entity.getPlayNum();
        if (playNum != null) {
            stmt.bindLong(14, playNum);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor; it is zero for a plain query
        // and larger when other columns come first. A NULL _id gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Advertisement readEntity(Cursor cursor, int offset) {
        // Argument order must match the Advertisement constructor's parameter order, which here
        // follows the column ordinals.
        Advertisement entity = new Advertisement( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // adId
            cursor.isNull(offset + 2) ? null : (byte) cursor.getShort(offset + 2), // adType
            cursor.isNull(offset + 3) ? null : (byte) cursor.getShort(offset + 3), // adSeat
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // adPath
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // sort
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // adDesc
            cursor.isNull(offset + 7) ? null : (byte) cursor.getShort(offset + 7), // limitType
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // playLimitNum
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // playTotalNum
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // playLimitDate
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // fileDigest
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // dlState
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13) // playNum
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Advertisement entity, int offset) {
        // Refreshes an existing instance in place. Every field is overwritten, including with null
        // where the column is NULL, so no value from the old object survives.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAdId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setAdType(cursor.isNull(offset + 2) ? null : (byte) cursor.getShort(offset + 2));
        entity.setAdSeat(cursor.isNull(offset + 3) ? null : (byte) cursor.getShort(offset + 3));
        entity.setAdPath(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSort(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setAdDesc(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setLimitType(cursor.isNull(offset + 7) ? null : (byte) cursor.getShort(offset + 7));
        entity.setPlayLimitNum(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setPlayTotalNum(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setPlayLimitDate(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setFileDigest(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setDlState(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setPlayNum(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Advertisement entity, long rowId) {
        // Writes the SQLite row id into the entity so later updates or deletes of the same object
        // find its row; the same value is returned as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Advertisement entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO run updates on Advertisement rows.
        return true;
    }
    
}
