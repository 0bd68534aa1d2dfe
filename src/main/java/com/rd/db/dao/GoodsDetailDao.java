/*
 * Maps GoodsDetail objects to and from rows of the GOODS_DETAIL SQLite table through greenDAO's
 * AbstractDao. One fixed column order ties the whole class together: the Properties ordinals 0 to
 * 7, the columns in createTable, the statement bind positions 1 to 8 and the cursor offsets 0 to 7
 * all follow it, so a column added or moved must change all four together. A null field is left
 * unbound on write, so it is stored as NULL, and a NULL column is read back as null. When an
 * entity is inserted with no id, SQLite picks the key and updateKeyAfterInsert copies it back into
 * the entity.
 */
package com.rd.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.rd.db.entity.GoodsDetail;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * The Long type argument is the primary key type, held in the "_id" column and reached through
 * getId and setId.
 */
public class GoodsDetailDao extends AbstractDao<GoodsDetail, Long> {

    public static final String TABLENAME = "GOODS_DETAIL";

    /**
     * Properties of entity GoodsDetail.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 with the primary-key flag set; each ordinal here equals the column's cursor
         * offset and is one less than its bind position.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property GoodsId = new Property(1, Long.class, "goodsId", false, "GOODS_ID");
        public final static Property SliderNo = new Property(2, Integer.class, "sliderNo", false, "SLIDER_NO");
        public final static Property MotorNo = new Property(3, Integer.class, "motorNo", false, "MOTOR_NO");
        public final static Property MotorType = new Property(4, Integer.class, "motorType", false, "MOTOR_TYPE");
        public final static Property SliderStock = new Property(5, Integer.class, "sliderStock", false, "SLIDER_STOCK");
        public final static Property GoodsPartNo = new Property(6, Integer.class, "goodsPartNo", false, "GOODS_PART_NO");
        public final static Property CupboardNo = new Property(7, Integer.class, "cupboardNo", false, "CUPBOARD_NO");
    }


    public GoodsDetailDao(DaoConfig config) {
        super(config);
    }
    
    public GoodsDetailDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Chooses between a plain CREATE TABLE, which fails if the table already exists, and one
        // that is skipped when it exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id" is INTEGER PRIMARY KEY, so SQLite fills it from the rowid when an insert leaves it
        // NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"GOODS_DETAIL\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"GOODS_ID\" INTEGER," + // 1: goodsId
                "\"SLIDER_NO\" INTEGER," + // 2: sliderNo
                "\"MOTOR_NO\" INTEGER," + // 3: motorNo
                "\"MOTOR_TYPE\" INTEGER," + // 4: motorType
                "\"SLIDER_STOCK\" INTEGER," + // 5: sliderStock
                "\"GOODS_PART_NO\" INTEGER," + // 6: goodsPartNo
                "\"CUPBOARD_NO\" INTEGER);"); // 7: cupboardNo
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without "IF EXISTS" the statement fails when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GOODS_DETAIL\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, GoodsDetail entity) {
        // Resets every parameter to NULL first, so a field skipped below as null is written as
        // NULL and not as a value left over from an earlier binding of the same statement.
        stmt.clearBindings();
 
        // A null id stays unbound, which lets SQLite assign the key on insert.
        Long id = entity.getId();
        if (id != null) {
            // Bind positions start at 1, so the id column at offset 0 binds at position 1.
            stmt.bindLong(1, id);
        }
 
        Long goodsId = entity.getGoodsId();
        if (goodsId != null) {
            stmt.bindLong(2, goodsId);
        }
 
        // bindLong widens each Integer value to long, since SQLite stores them all as INTEGER.
        Integer sliderNo = entity.getSliderNo();
        if (sliderNo != null) {
            stmt.bindLong(3, sliderNo);
        }
 
        Integer motorNo = entity.getMotorNo();
        if (motorNo != null) {
            stmt.bindLong(4, motorNo);
        }
 
        Integer motorType = entity.getMotorType();
        if (motorType != null) {
            stmt.bindLong(5, motorType);
        }
 
        Integer sliderStock = entity.getSliderStock();
        if (sliderStock != null) {
            stmt.bindLong(6, sliderStock);
        }
 
        Integer goodsPartNo = entity.getGoodsPartNo();
        if (goodsPartNo != null) {
            stmt.bindLong(7, goodsPartNo);
        }
 
        Integer cupboardNo = entity.getCupboardNo();
        if (cupboardNo != null) {
            stmt.bindLong(8, cupboardNo);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column; with offset 3, the key is read
        // from column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public GoodsDetail readEntity(Cursor cursor, int offset) {
        // Argument order must match the eight-argument GoodsDetail constructor and the column
        // order, or values land in the wrong fields.
        GoodsDetail entity = new GoodsDetail(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // goodsId
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // sliderNo
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // motorNo
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // motorType
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // sliderStock
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // goodsPartNo
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7) // cupboardNo
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GoodsDetail entity, int offset) {
        // Overwrites every field of the given entity in place, including setting a field to null
        // when its column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGoodsId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setSliderNo(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setMotorNo(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setMotorType(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setSliderStock(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setGoodsPartNo(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setCupboardNo(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(GoodsDetail entity, long rowId) {
        // rowId is the key SQLite chose; for example, an insert that returns rowId 42 leaves the
        // entity with id 42 and returns 42.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(GoodsDetail entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true allows this DAO to update existing rows.
        return true;
    }
    
}
