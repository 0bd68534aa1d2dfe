/*
 * Keeps the local advertisement table in step with data supplied by callers. It uses one lazily
 * created shared instance, which reuses the Advertisement DAO from the shared DaoManager session.
 * Most writes wrap the DAO call in try/catch, print any exception and return false; insertAD lets
 * exceptions pass to the caller. Reads go straight to the DAO or through query builders filtered
 * by seat or ad id. updateAds does a full sync: stored rows with a matching ad id are updated,
 * unmatched stored rows are deleted and their cached images evicted, and ads with new ad ids are
 * inserted.
 */
package com.rd.automat.db;

import android.text.TextUtils;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rd.db.dao.AdvertisementDao;
import com.rd.db.entity.Advertisement;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class ADDaoManager {


    private static final String TAG = ADDaoManager.class.getSimpleName();
    /**
     * volatile so the double-checked test in getInstance sees a fully constructed object from any
     * thread.
     */
    private static volatile ADDaoManager manager;

    private DaoManager daoManager;
    private AdvertisementDao mAdvertisementDao;

    /**
     * Double-checked locking: the outer null test skips the lock once the instance exists, and the
     * inner test stops two threads that both passed the first test from each building one.
     */
    public static ADDaoManager getInstance() {
        if (manager == null) {
            synchronized (ADDaoManager.class) {
                if (manager == null) {
                    manager = new ADDaoManager();
                }
            }
        }
        return manager;
    }

    private ADDaoManager() {

        daoManager = DaoManager.getInstance();
        mAdvertisementDao = daoManager.getDaoSession().getAdvertisementDao();
    }

    /**
     * 插入广告
     *
     * @param ad 广告rd
     */
    public boolean insertAD(Advertisement ad) {
        // greenDAO returns the new row id, so true means it is not -1; nothing is caught here, so
        // a database error reaches the caller instead of becoming false.
        boolean flag = (mAdvertisementDao.insert(ad) != -1);
        return flag;
    }

    /**
     * 批量插入广告
     *
     * @param ads 广告rd集合
     */
    public boolean insertADs(final List<Advertisement> ads) {

        boolean flag = false;
        try {
            // runInTx puts every insert in one transaction, so a failure on any element rolls back
            // the whole batch and lands in the catch, giving false; insertOrReplace overwrites
            // rows whose key already exists.
            daoManager.getDaoSession().runInTx(new Runnable() {
                @Override
                public void run() {
                    for (Advertisement ad : ads) {
                        mAdvertisementDao.insertOrReplace(ad);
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
     *
     * @param ad 广告
     */
    public boolean updateAD(Advertisement ad) {
        boolean flag = false;
        try {
            mAdvertisementDao.update(ad);
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 删除广告
     *
     * @param ad 广告
     */
    public boolean deleteAdvertisement(Advertisement ad) {
        boolean flag = false;
        try {
            mAdvertisementDao.delete(ad);
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 清除广告
     */
    public boolean clearAds() {
        boolean flag = false;
        try {
            mAdvertisementDao.deleteAll();
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 通过主键id查询出广告
     * @param key 广告主键id
     */
    public Advertisement getAdvertisementByKey(long key) {
        // Returns null when no row has this primary key.
        return mAdvertisementDao.load(key);
    }

    /**
     * 返回所有广告获取List<Advertisement>
     */
    public List<Advertisement> getAllAd() {
        return mAdvertisementDao.loadAll();
    }

    /**
     * 根据广告位置查询广告并输出日志
     */
    public void queryNative(int adSeat) {

        // Raw clause appended after the generated SELECT, with the seat bound as its only
        // parameter; the result is only logged, never returned.
        String sql = "where adSeat = ?";
        List<Advertisement> ads = mAdvertisementDao.queryRaw(sql, String.valueOf(adSeat));

        Log.i(TAG, "" + ads);

    }

    public List<Advertisement> getListBySeat(Byte adSeat) {
        QueryBuilder qb = mAdvertisementDao.queryBuilder();
        // Rows for one seat, ordered by Sort ascending; an empty list when none match.
        List<Advertisement> list = qb.where(AdvertisementDao.Properties.AdSeat.eq(adSeat))
                .orderAsc(AdvertisementDao.Properties.Sort)
                .list();

        Log.i(TAG, "" + list);

        return list;
    }

    public List<Advertisement> getListByGid(Long adId) {
        QueryBuilder qb = mAdvertisementDao.queryBuilder();
        List<Advertisement> list = qb.where(AdvertisementDao.Properties.AdId.eq(adId)).list();
        return list;
    }

    /**
     * Makes the table match ads by ad id. Example: stored ad ids {1, 2}, incoming {2, 3}: row 1 is
     * deleted, incoming 2 takes the stored primary key and is updated, and incoming 3 is inserted.
     * No transaction is used, so an exception part way keeps the changes already made and returns
     * false.
     */
    public boolean updateAds(List<Advertisement> ads) {
        boolean flag = false;
        try {
            ArrayList<Advertisement> advertisements = (ArrayList<Advertisement>) mAdvertisementDao.loadAll();
            boolean need_delete = true;
            for (Advertisement entity : advertisements) {
                need_delete = true;
                for (Advertisement ad : ads) {
                    // Ad ids are compared by their int values; a null ad id on either side throws
                    // and ends the sync with false.
                    if (ad.getAdId().intValue() == entity.getAdId().intValue()) {

                        need_delete = false;
                        // Copying the stored primary key makes update() target the existing row,
                        // and carrying playNum over keeps the local play count through the update.
                        ad.setId(entity.getId());
                        ad.setPlayNum(entity.getPlayNum());

                        //比较广告地址

                        if (!ad.getAdPath().equals(entity.getAdPath())) {
                            // The path changed, so the old image is dropped from both ImageLoader
                            // caches, keyed by the old path, and the new one must be fetched.
                            ImageLoader.getInstance().getMemoryCache().remove(entity.getAdPath());
                            ImageLoader.getInstance().getDiskCache().remove(entity.getAdPath());
                        }

                        // For type 2 a changed path resets dlState to 0; in every other case the
                        // stored download state is kept.
                        if (ad.getAdType() == 2 && !ad.getAdPath().equals(entity.getAdPath())) {
                            ad.setDlState(0);
                        } else {
                            ad.setDlState(entity.getDlState());
                        }
                        mAdvertisementDao.update(ad);
                        // Only the first incoming ad with a matching id is applied to this stored
                        // row.
                        break;
                    }
                }
                if (need_delete) {

                    String path = entity.getAdPath();
                    // Only type 1 ads with a non-empty path have their cached images evicted
                    // before the row is deleted.
                    if (!TextUtils.isEmpty(path) && entity.getAdType() == 1) {
                        ImageLoader.getInstance().getMemoryCache().remove(path);
                        ImageLoader.getInstance().getDiskCache().remove(path);
                    }
                    mAdvertisementDao.delete(entity);
                }
            }
            boolean need_insert = true;
            // advertisements still holds the originally loaded rows, including those just deleted;
            // those had no incoming match, so checking against this list still flags exactly the
            // new ad ids.
            for (Advertisement ad : ads) {
                need_insert = true;
                for (Advertisement entity : advertisements) {
                    if (ad.getAdId().intValue() == entity.getAdId().intValue()) {
                        need_insert = false;
                        break;
                    }
                }
                if (need_insert) {
                    mAdvertisementDao.insert(ad);
                }
            }
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }


}
