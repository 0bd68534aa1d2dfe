/*
 * Stores per-ad detail rows that carry start and end times. It works through one lazily created
 * shared instance over the ADDetail DAO from the shared DaoManager session. Writes other than
 * insert and deleteByADId catch exceptions, print them and return false. isAdPlayTime reads the
 * rows for one ad id and decides whether the current clock time falls inside any of their windows.
 */
package com.rd.automat.db;

import com.rd.db.dao.ADDetailDao;
import com.rd.db.entity.ADDetail;

import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.QueryBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ADDetailDaoManager {


    private static final String TAG = ADDetailDaoManager.class.getSimpleName();
    private static volatile ADDetailDaoManager manager;

    private DaoManager daoManager;
    private ADDetailDao mDao;

    /**
     * Double-checked locking on the volatile field; the lock is taken only while no instance
     * exists yet.
     */
    public static ADDetailDaoManager getInstance() {
        if (manager == null) {
            synchronized (ADDetailDaoManager.class) {
                if (manager == null) {
                    manager = new ADDetailDaoManager();
                }
            }
        }
        return manager;
    }

    private ADDetailDaoManager() {

        daoManager = DaoManager.getInstance();
        mDao = daoManager.getDaoSession().getADDetailDao();
    }

    /**
     * 插入广告
     *
     * @param data rd
     */
    public boolean insert(ADDetail data) {
        // true when the returned row id is not -1; exceptions are not caught.
        boolean flag = (mDao.insert(data) != -1);
        return flag;
    }

    /**
     * 批量插入AD
     */
    public boolean insertList(final List<ADDetail> list) {

        boolean flag = false;
        try {
            // One transaction for the whole batch; any failure rolls it back and returns false.
            daoManager.getDaoSession().runInTx(new Runnable() {
                @Override
                public void run() {
                    for (ADDetail data : list) {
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
     * 更新广告
     */
    public boolean update(ADDetail data) {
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
     * 删除广告
     *
     * @param data ADDetail
     */
    public boolean delete(ADDetail data) {
        boolean flag = false;
        try {
            mDao.delete(data);
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    public void deleteByADId(Long id) {
        QueryBuilder qb = mDao.queryBuilder();
        // Deletes all rows for this ad id in one SQL statement without detaching matching entities
        // from the session, so objects already loaded stay in memory; exceptions propagate.
        DeleteQuery bd = qb.where(ADDetailDao.Properties.AdId.eq(id))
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

    public ADDetail getDataByKey(long key) {
        // null when no row has this key.
        return mDao.load(key);
    }


    public List<ADDetail> getAll() {
        return mDao.loadAll();
    }

    public List<ADDetail> getListByADid(Long id) {
        QueryBuilder qb = mDao.queryBuilder();
        List<ADDetail> list = qb.where(ADDetailDao.Properties.AdId.eq(id))
                .list();
        return list;
    }


    /**
     * 判断播放时间是否符合规定
     */
    public boolean isAdPlayTime(Long id) {
        ArrayList<ADDetail> list = (ArrayList<ADDetail>) getListByADid(id);

        if (list == null || list.size() == 0) {
            return true;
        }

        for (ADDetail adDetail : list) {

            //获取当前时分时间
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            String curTime = sdf.format(new Date());
            String startTime = adDetail.getStartTime();
            String endTime = adDetail.getEndTime();
            // An end of 00:00:00 means midnight at the end of the day; "24:00:00" sorts after
            // every formatted current time.
            if (endTime.equals("00:00:00")) {
                endTime = "24:00:00";
            }
            if (curTime.compareTo(endTime) >= 0) {

            } else {
                // Both bounds are strict. Example: start 08:00:00 with end 00:00:00 becomes
                // 08:00:00 to 24:00:00; at 13:45:10 the time is below the end and above the start,
                // so true, but at exactly 08:00:00 this window does not match.
                if (curTime.compareTo(startTime) > 0) {
                    return true;
                }
            }

        }
        // Reached when no row's window contains the current time.
        return false;
    }


}
