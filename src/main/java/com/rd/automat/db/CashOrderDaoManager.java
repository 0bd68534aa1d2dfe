/*
 * Provides insert, batch insert, update, delete, clear and load operations on the CashOrder table.
 * It uses one lazily created shared instance bound to the CashOrder DAO of the shared DaoManager
 * session. Every write except insert catches exceptions, prints the stack trace and returns false;
 * insert and the loads let them reach the caller.
 */
package com.rd.automat.db;

import com.rd.db.dao.CashOrderDao;
import com.rd.db.entity.CashOrder;

import java.util.List;

public class CashOrderDaoManager {


    private static final String TAG = CashOrderDaoManager.class.getSimpleName();
    private static volatile CashOrderDaoManager manager;

    private DaoManager daoManager;
    private CashOrderDao mDao;

    /**
     * Double-checked locking with the volatile field: the lock is taken only while the instance is
     * still null, and the second check keeps a racing thread from creating another.
     */
    public static CashOrderDaoManager getInstance() {
        if (manager == null) {
            synchronized (CashOrderDaoManager.class) {
                if (manager == null) {
                    manager = new CashOrderDaoManager();
                }
            }
        }
        return manager;
    }

    private CashOrderDaoManager() {

        daoManager = DaoManager.getInstance();
        mDao = daoManager.getDaoSession().getCashOrderDao();
    }

    /**
     * 插入订单
     *
     * @param data rd
     */
    public boolean insert(CashOrder data) {
        // true when the returned row id is not -1.
        boolean flag = (mDao.insert(data) != -1);
        return flag;
    }

    /**
     * 批量插入订单
     */
    public boolean insertList(final List<CashOrder> list) {

        boolean flag = false;
        try {
            // All rows go in one transaction; insertOrReplace overwrites rows with an existing
            // key, and any failure rolls back the batch and returns false.
            daoManager.getDaoSession().runInTx(new Runnable() {
                @Override
                public void run() {
                    for (CashOrder data : list) {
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
     * 更新订单
     */
    public boolean update(CashOrder data) {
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
     * 删除订单
     *
     * @param data  CashOrder
     */
    public boolean delete(CashOrder data) {
        boolean flag = false;
        try {
            mDao.delete(data);
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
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

    public CashOrder getDataByKey(long key) {
        // null when no order has this key.
        return mDao.load(key);
    }


    public List<CashOrder> getAll() {
        return mDao.loadAll();
    }



}
