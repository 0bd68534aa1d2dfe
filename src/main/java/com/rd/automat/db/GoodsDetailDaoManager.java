/*
 * Manages goods detail rows, each tied to a goods id and a cupboard number, through the
 * GoodsDetail DAO of the shared DaoManager session. Alongside the single-row and batch writes it
 * deletes in bulk by goods id, by goods id within one cupboard, or by cupboard. It also lists the
 * rows for one goods item in slot order. Caught write failures are printed and turned into false;
 * insert and the bulk deletes let exceptions reach the caller.
 */
package com.rd.automat.db;

import android.util.Log;

import com.rd.db.dao.GoodsDetailDao;
import com.rd.db.entity.Goods;
import com.rd.db.entity.GoodsDetail;

import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class GoodsDetailDaoManager {


    private static final String TAG = GoodsDetailDaoManager.class.getSimpleName();
    private DaoManager daoManager;
    private GoodsDetailDao mDao;

    public GoodsDetailDaoManager() {

        daoManager = DaoManager.getInstance();
        mDao = daoManager.getDaoSession().getGoodsDetailDao();
    }

    /**
     * 插入商品
     *
     * @param data rd
     */
    public boolean insert(GoodsDetail data) {
        // true when the returned row id is not -1.
        boolean flag = (mDao.insert(data) != -1);
        return flag;
    }

    /**
     * 批量插入商品
     */
    public boolean insertList(final List<GoodsDetail> list) {

        boolean flag = false;
        try {
            // The whole batch runs in one transaction; a failure rolls it back and returns false.
            daoManager.getDaoSession().runInTx(new Runnable() {
                @Override
                public void run() {
                    for (GoodsDetail data : list) {
                        mDao.insertOrReplace(data);
                    }
                }
            });
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 更新
     */
    public boolean update(GoodsDetail data) {
        boolean flag = false;
        try {
            mDao.update(data);
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 删除
     */
    public boolean delete(GoodsDetail data) {
        boolean flag = false;
        try {
            mDao.delete(data);
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    public void deleteByGid(long gid) {
        QueryBuilder qb = mDao.queryBuilder();
        // Removes every detail row of this goods id across all cupboards in one SQL statement,
        // leaving already loaded entities attached to the session.
        DeleteQuery bd = qb.where(GoodsDetailDao.Properties.GoodsId.eq(gid))
                .buildDelete();
        bd.executeDeleteWithoutDetachingEntities();
    }

    public void deleteByGid(long gid, int cupboardNo) {
        QueryBuilder qb = mDao.queryBuilder();

        // Consecutive where calls are combined with AND, so only rows matching both the goods id
        // and the cupboard number are deleted.
        DeleteQuery bd = qb.where(GoodsDetailDao.Properties.GoodsId.eq(gid))
                .where(GoodsDetailDao.Properties.CupboardNo.eq(cupboardNo))
                .buildDelete();
        bd.executeDeleteWithoutDetachingEntities();
    }

    public void deleteByCupboardNo(int cupboardNO) {
        QueryBuilder qb = mDao.queryBuilder();

        // Removes every detail row in this cupboard, whatever its goods id.
        DeleteQuery bd = qb.where(GoodsDetailDao.Properties.CupboardNo.eq(cupboardNO))
                .buildDelete();
        bd.executeDeleteWithoutDetachingEntities();
    }

    /**
     * 清除
     */
    public boolean clear() {
        boolean flag = false;
        try {
            mDao.deleteAll();
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    public GoodsDetail getDataByKey(long key) {
        // null when no row has this key.
        return mDao.load(key);
    }

    public List<GoodsDetail> getAll() {
        return mDao.loadAll();
    }


    public List<GoodsDetail> getListByGid(Goods goods) {
        QueryBuilder qb = mDao.queryBuilder();
        // goods must not be null. Rows are sorted by part number, then cupboard, then slider, all
        // ascending, so rows sharing a part number are grouped by cupboard and then slider.
        List<GoodsDetail> list = qb.where(GoodsDetailDao.Properties.GoodsId.eq(goods.getGoodsId()))
                .orderAsc(GoodsDetailDao.Properties.GoodsPartNo)
                .orderAsc(GoodsDetailDao.Properties.CupboardNo)
                .orderAsc(GoodsDetailDao.Properties.SliderNo)
                .list();


        Log.i(TAG, "list.size:" + list.size());


        return list;
    }


}
