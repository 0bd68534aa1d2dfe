/*
 * Gives one DAO per entity type, all bound to the same database and to this session. The
 * constructor clones each registered DaoConfig and sets up its identity scope with the requested
 * type. It then builds the six DAOs from those configs and registers each under its entity class.
 * clear() empties the identity scopes. The getters hand out the DAO instances built once in the
 * constructor.
 */
package com.rd.db.dao;

import android.database.sqlite.SQLiteDatabase;

import com.rd.db.entity.ADDetail;
import com.rd.db.entity.Advertisement;
import com.rd.db.entity.CashOrder;
import com.rd.db.entity.Goods;
import com.rd.db.entity.GoodsDescription;
import com.rd.db.entity.GoodsDetail;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    /**
     * These per-session copies hold the identity scopes, so each session caches entities
     * separately.
     */
    private final DaoConfig advertisementDaoConfig;
    private final DaoConfig aDDetailDaoConfig;
    private final DaoConfig cashOrderDaoConfig;
    private final DaoConfig goodsDaoConfig;
    private final DaoConfig goodsDetailDaoConfig;
    private final DaoConfig goodsDescriptionDaoConfig;

    private final AdvertisementDao advertisementDao;
    private final ADDetailDao aDDetailDao;
    private final CashOrderDao cashOrderDao;
    private final GoodsDao goodsDao;
    private final GoodsDetailDao goodsDetailDao;
    private final GoodsDescriptionDao goodsDescriptionDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope apart from other sessions made from the same
        // DaoMaster map; a class missing from the map returns null here and the clone call throws.
        advertisementDaoConfig = daoConfigMap.get(AdvertisementDao.class).clone();
        advertisementDaoConfig.initIdentityScope(type);

        aDDetailDaoConfig = daoConfigMap.get(ADDetailDao.class).clone();
        aDDetailDaoConfig.initIdentityScope(type);

        cashOrderDaoConfig = daoConfigMap.get(CashOrderDao.class).clone();
        cashOrderDaoConfig.initIdentityScope(type);

        goodsDaoConfig = daoConfigMap.get(GoodsDao.class).clone();
        goodsDaoConfig.initIdentityScope(type);

        goodsDetailDaoConfig = daoConfigMap.get(GoodsDetailDao.class).clone();
        goodsDetailDaoConfig.initIdentityScope(type);

        goodsDescriptionDaoConfig = daoConfigMap.get(GoodsDescriptionDao.class).clone();
        goodsDescriptionDaoConfig.initIdentityScope(type);

        // The DAOs are built only after every config has its identity scope set up, and each DAO
        // receives this session.
        advertisementDao = new AdvertisementDao(advertisementDaoConfig, this);
        aDDetailDao = new ADDetailDao(aDDetailDaoConfig, this);
        cashOrderDao = new CashOrderDao(cashOrderDaoConfig, this);
        goodsDao = new GoodsDao(goodsDaoConfig, this);
        goodsDetailDao = new GoodsDetailDao(goodsDetailDaoConfig, this);
        goodsDescriptionDao = new GoodsDescriptionDao(goodsDescriptionDaoConfig, this);

        // Registering by entity class lets the session's generic entity methods find the DAO for
        // an object from its class.
        registerDao(Advertisement.class, advertisementDao);
        registerDao(ADDetail.class, aDDetailDao);
        registerDao(CashOrder.class, cashOrderDao);
        registerDao(Goods.class, goodsDao);
        registerDao(GoodsDetail.class, goodsDetailDao);
        registerDao(GoodsDescription.class, goodsDescriptionDao);
    }
    
    /**
     * Empties each DAO's cached entities; later loads read fresh objects from the database instead
     * of returning previously loaded instances.
     */
    public void clear() {
        advertisementDaoConfig.getIdentityScope().clear();
        aDDetailDaoConfig.getIdentityScope().clear();
        cashOrderDaoConfig.getIdentityScope().clear();
        goodsDaoConfig.getIdentityScope().clear();
        goodsDetailDaoConfig.getIdentityScope().clear();
        goodsDescriptionDaoConfig.getIdentityScope().clear();
    }

    /**
     * Returns the instance created in the constructor, so every call on this session gives the
     * same DAO.
     */
    public AdvertisementDao getAdvertisementDao() {
        return advertisementDao;
    }

    public ADDetailDao getADDetailDao() {
        return aDDetailDao;
    }

    public CashOrderDao getCashOrderDao() {
        return cashOrderDao;
    }

    public GoodsDao getGoodsDao() {
        return goodsDao;
    }

    public GoodsDetailDao getGoodsDetailDao() {
        return goodsDetailDao;
    }

    public GoodsDescriptionDao getGoodsDescriptionDao() {
        return goodsDescriptionDao;
    }

}
