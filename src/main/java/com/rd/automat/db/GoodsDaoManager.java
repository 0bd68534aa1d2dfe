/*
 * Wraps the Goods DAO of the shared DaoManager session with insert, batch insert, update, delete,
 * clear and load operations, plus a bulk delete by cupboard number and a listing ordered by Sort.
 * Unlike the ad and order managers it has a public constructor, so each instance looks up the DAO
 * again from the same session. Most writes print a caught exception and return false; insert and
 * deleteByCupboardNo let exceptions through.
 */
package com.rd.automat.db;

import com.rd.db.dao.GoodsDao;
import com.rd.db.entity.Goods;

import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class GoodsDaoManager {


    private static final String TAG = GoodsDaoManager.class.getSimpleName();

    private DaoManager daoManager;
    private GoodsDao mDao;

    public GoodsDaoManager() {

        daoManager = DaoManager.getInstance();
        mDao = daoManager.getDaoSession().getGoodsDao();
    }

    /**
     * 插入商品
     *
     * @param data rd
     */
    public boolean insert(Goods data) {
        // true when the returned row id is not -1.
        boolean flag = (mDao.insert(data) != -1);
        return flag;
    }

    /**
     * 批量插入商品
     */
    public boolean insertList(final List<Goods> list) {

        boolean flag = false;
        try {
            // One transaction for the batch; existing keys are replaced, and any failure rolls
            // everything back and yields false.
            daoManager.getDaoSession().runInTx(new Runnable() {
                @Override
                public void run() {
                    for (Goods data : list) {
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
    public boolean update(Goods data) {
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
    public boolean delete(Goods data) {
        boolean flag = false;
        try {
            mDao.delete(data);
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    public void deleteByCupboardNo(int cupboardNO){
        QueryBuilder qb = mDao.queryBuilder();
        // One SQL delete for every row in this cupboard, without detaching cached entities from
        // the session, so Goods objects loaded earlier remain in memory.
        DeleteQuery bd = qb.where(GoodsDao.Properties.CupboardNo.eq(cupboardNO))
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

    public Goods getDataByKey(long key) {
        // null when no row has this key.
        return mDao.load(key);
    }

    public List<Goods> getAll() {
        return mDao.loadAll();
    }

    public List<Goods> getAllList() {
        QueryBuilder qb = mDao.queryBuilder();
        // Same rows as getAll, but ordered by Sort ascending.
        List<Goods> list = qb.orderAsc(GoodsDao.Properties.Sort).list();
        return list;
    }

}
