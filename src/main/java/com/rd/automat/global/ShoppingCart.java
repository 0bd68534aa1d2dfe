/*
 * Process-wide cart that totals the selected goods, turns them into dispense lines and later
 * writes stock changes to the database. getDetailListStr picks a slider for each unit from the
 * goods' detail rows, returns the lines as JSON and fills the motor list, the goods info list and
 * the used detail list exposed by getPickupList, getGoodsInfoList and getGoodsDetailArrayList.
 * updateDB repeats the same slider choice on rows loaded again and saves the lowered stock.
 * doctorId decides whether discounted or list prices are charged.
 */
package com.rd.automat.global;

import android.util.Log;

import com.google.gson.Gson;
import com.rd.automat.db.GoodsDaoManager;
import com.rd.automat.db.GoodsDetailDaoManager;
import com.rd.automat.model.GoodsInfo;
import com.rd.automat.model.PreOrderInfo;
import com.rd.db.entity.Goods;
import com.rd.db.entity.GoodsDetail;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ShoppingCart {
    private static final String TAG = "ShoppingCart";

    /**
     * -1 means no doctor; any positive value switches amounts and JSON prices to the discounted
     * price.
     */
    private int doctorId = -1;

    private GoodsDaoManager goodsDaoManager = new GoodsDaoManager();
    private GoodsDetailDaoManager goodsDetailDaoManager = new GoodsDetailDaoManager();

    private ArrayList<Goods> goodsArrayList = new ArrayList<>();
    private ArrayList<GoodsDetail> goodsDetailArrayList = new ArrayList<>();
    /**
     * Rebuilt on each getDetailListStr call: one motor number per unit to dispense, in dispense
     * order.
     */
    private ArrayList<Integer> motorNoList = new ArrayList<Integer>();
    private ArrayList<GoodsInfo> goodsInfoList = new ArrayList<GoodsInfo>();
    private ArrayList<Integer> cupboardList = new ArrayList<>();
    private ArrayList<PreOrderInfo> preOrderList = new ArrayList<PreOrderInfo>();
    private ArrayList<Long> goodsForDoctor = new ArrayList<Long>();

    /**
     * Volatile so the double-checked creation in getInstance never hands another thread a partly
     * built instance.
     */
    private volatile static ShoppingCart manager;

    private ShoppingCart() {
    }

    public static ShoppingCart getInstance() {

        if (manager == null) {
            synchronized (ShoppingCart.class) {
                // 如果instance为空则创建实例
                if (manager == null) {
                    manager = new ShoppingCart();
                }
            }

        }
        return manager;
    }

    public void setGoodsForDoctor(ArrayList<Long> goodsForDoctor) {
        this.goodsForDoctor = goodsForDoctor;
    }

    public ArrayList<Long> getGoodsForDoctor() {
        return this.goodsForDoctor;
    }

    public void setPreOrderList(ArrayList<PreOrderInfo> preOrderList) {
        this.preOrderList = preOrderList;
    }

    /**
     * Appends into the current list, unlike setPreOrderList, which replaces the reference with the
     * caller's list.
     */
    public void addPreOrderList(ArrayList<PreOrderInfo> preOrderList) {
        this.preOrderList.addAll(preOrderList);
    }

    public ArrayList<PreOrderInfo> getPreOrderList() {
        return this.preOrderList;
    }

    public void setCupboardList(ArrayList<Integer> cupboardList) {
        this.cupboardList = cupboardList;
    }

    public ArrayList<Integer> getCupboardList() {
        return this.cupboardList;
    }

    /**
     * Copies into the existing list rather than replacing it, so references already handed out and
     * the lock object stay the same; passing this cart's own list empties it, because clear runs
     * first.
     */
    public void setGoodsArrayList(ArrayList<Goods> goodsArrayList) {
        Log.d(TAG, "setGoodsArrayList:" + goodsArrayList.size());
        this.goodsArrayList.clear();
        this.goodsArrayList.addAll(goodsArrayList);
    }

    public ArrayList<Goods> getGoodsArrayList() {
        return this.goodsArrayList;
    }


    /**
     * Sums quantity times list price, e.g. 2 × 350 plus 1 × 120 gives 820; the lock keeps
     * removeGoods from changing the list mid-sum.
     */
    public int getTotalAmount() {
        int result = 0;
        synchronized (goodsArrayList) {

            for (Goods g : goodsArrayList) {
                result += g.getbNum() * g.getPrice();
            }
        }
        return result;
    }

    public int getDisAmount() {
        int result = 0;
        synchronized (goodsArrayList) {

            for (Goods g : goodsArrayList) {
                result += g.getbNum() * g.getDiscountedPrice();
            }
        }
        return result;
    }

    /**
     * Uses list prices when doctorId is below 1 and discounted prices otherwise, so it matches
     * either getTotalAmount or getDisAmount.
     */
    public int getAmount() {
        int result = 0;
        synchronized (goodsArrayList) {
            if (doctorId < 1) {
                for (Goods g : goodsArrayList) {
                    result += g.getbNum() * g.getPrice();
                }
            } else {
                for (Goods g : goodsArrayList) {
                    result += g.getbNum() * g.getDiscountedPrice();
                }
            }
        }
        return result;
    }

    public void removeGoods(Goods goods) {
        synchronized (goodsArrayList) {
            goodsArrayList.remove(goods);
        }
    }

    /**
     * Clears only goods and used details; the motor and goods info lists keep their contents until
     * the next getDetailListStr.
     */
    public void clear() {
        goodsArrayList.clear();
        goodsDetailArrayList.clear();
    }

    public String getDetailListStr() {

        // Reset here so repeated calls do not double the pickup list; goodsDetailArrayList is not
        // reset and keeps growing until clear.
        motorNoList.clear();
        goodsInfoList.clear();
        ArrayList<LinkedHashMap> goodsList = new ArrayList<>();

        for (Goods goods : goodsArrayList) {

            int bNum = goods.getbNum();

            Log.d(TAG, "gid:" + goods.getGoodsId());

            // Goods split into several parts need one slider per part for every unit bought, and
            // each unit becomes its own line with gCount 1.
            if (goods.getGoodsPartCount() > 1) {

                ArrayList<GoodsDetail> tmpList = (ArrayList<GoodsDetail>) goodsDetailDaoManager.getListByGid(goods);

                for (int i = 0; i < bNum; i++) {
                    Log.d(TAG, "bNum:" + i);

                    StringBuffer sbSliderNo = new StringBuffer();

                    // For each part number in order, take the first detail row of that part with
                    // stock left and lower its stock in memory, so a later unit moves on to
                    // another slider once this one runs out.
                    for (int count = 1; count <= goods.getGoodsPartCount(); count++) {
                        for (GoodsDetail gd : tmpList) {
                            if (gd.getGoodsPartNo() != count) continue;

                            int sNum = gd.getSliderStock();

                            if (sNum < 1) continue;

                            Log.d(TAG, "count:" + count + " / slierNo:" + gd.getSliderNo());

                            gd.setSliderStock(sNum - 1);

                            motorNoList.add(gd.getMotorNo());

                            GoodsInfo tmpGInfo = new GoodsInfo(goods.getGoodsId(), goods.getGoodsName());
                            tmpGInfo.setCupboardNo(gd.getCupboardNo());
                            tmpGInfo.setgPrice(goods.getPrice());
                            tmpGInfo.setMotorNo(gd.getMotorNo());
                            tmpGInfo.setMotorType(gd.getMotorType());
                            tmpGInfo.setSliderNo(gd.getSliderNo());

                            goodsInfoList.add(tmpGInfo);

                            sbSliderNo.append(gd.getSliderNo());

                            // Slider numbers are joined with ';', e.g. part 1 on slider 4 and part
                            // 2 on slider 7 give "4;7"; a part with no stock adds nothing.
                            if (count < goods.getGoodsPartCount()) {
                                sbSliderNo.append(";");
                            }

                            goodsDetailArrayList.add(gd);
                            break;
                        }
                    }


                    LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

                    map.put("gId", goods.getGoodsId());
                    map.put("gName", goods.getGoodsName());
                    // gPrice is the charged price, discounted when a doctor is set; originalPrice
                    // always carries the list price.
                    if (doctorId > 0) {
                        map.put("gPrice", goods.getDiscountedPrice());
                    } else {
                        map.put("gPrice", goods.getPrice());
                    }
                    map.put("originalPrice", goods.getPrice());
                    map.put("gCount", 1);
                    map.put("sliderNo", sbSliderNo.toString());
                    // Unlike single-part lines, the cupboard here comes from the goods record, not
                    // from the chosen detail row.
                    map.put("cupboardNo", goods.getCupboardNo());

                    goodsList.add(map);

                }

            } else {

                ArrayList<GoodsDetail> tmpList = (ArrayList<GoodsDetail>) goodsDetailDaoManager.getListByGid(goods);

                // Fills the quantity from the detail rows in list order: a slider holding the rest
                // ends the search, a partly stocked one is used up and the remainder carried on,
                // and empty ones are skipped.
                for (GoodsDetail gd : tmpList) {
                    int sNum = gd.getSliderStock();

                    // Unlike the multi-part path, nothing here lowers the rows' stock; that
                    // happens only in updateDB.
                    if (sNum >= bNum) {

                        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

                        map.put("gId", goods.getGoodsId());
                        map.put("gName", goods.getGoodsName());
                        if (doctorId > 0) {
                            map.put("gPrice", goods.getDiscountedPrice());
                        } else {
                            map.put("gPrice", goods.getPrice());
                        }
                        map.put("originalPrice", goods.getPrice());
                        map.put("gCount", bNum);
                        map.put("sliderNo", gd.getSliderNo());
                        map.put("cupboardNo", gd.getCupboardNo());

                        goodsList.add(map);

                        Log.i(TAG, "goodsDetailArrayList add:" + goods.getGoodsName() + " b数量" + bNum + " 货道" + gd.getSliderNo());
                        goodsDetailArrayList.add(gd);

                        for (int i = 0; i < bNum; i++) {
                            motorNoList.add(gd.getMotorNo());

                            GoodsInfo tmpGInfo = new GoodsInfo(goods.getGoodsId(), goods.getGoodsName());
                            tmpGInfo.setCupboardNo(gd.getCupboardNo());
                            tmpGInfo.setgPrice(goods.getPrice());
                            tmpGInfo.setMotorNo(gd.getMotorNo());
                            tmpGInfo.setMotorType(gd.getMotorType());
                            tmpGInfo.setSliderNo(gd.getSliderNo());
                            goodsInfoList.add(tmpGInfo);
                        }
                        break;
                    } else if (sNum > 0) {
                        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

                        map.put("gId", goods.getGoodsId());
                        map.put("gName", goods.getGoodsName());
                        if (doctorId > 0) {
                            map.put("gPrice", goods.getDiscountedPrice());
                        } else {
                            map.put("gPrice", goods.getPrice());
                        }
                        map.put("originalPrice", goods.getPrice());
                        map.put("gCount", sNum);
                        map.put("sliderNo", gd.getSliderNo());
                        map.put("cupboardNo", gd.getCupboardNo());

                        goodsList.add(map);

                        goodsDetailArrayList.add(gd);

                        for (int i = 0; i < sNum; i++) {
                            motorNoList.add(gd.getMotorNo());

                            GoodsInfo tmpGInfo = new GoodsInfo(goods.getGoodsId(), goods.getGoodsName());
                            tmpGInfo.setCupboardNo(gd.getCupboardNo());
                            tmpGInfo.setgPrice(goods.getPrice());
                            tmpGInfo.setMotorNo(gd.getMotorNo());
                            tmpGInfo.setMotorType(gd.getMotorType());
                            tmpGInfo.setSliderNo(gd.getSliderNo());
                            goodsInfoList.add(tmpGInfo);
                        }

                        bNum -= sNum;

                    } else {
                        continue;
                    }

                }

            }
        }

        Gson gson = new Gson();

        // The maps keep insertion order, so each line's keys are written as gId, gName, gPrice,
        // originalPrice, gCount, sliderNo, cupboardNo.
        return gson.toJson(goodsList).toString();
    }

    /**
     * Linear scan of the used details for one with the same goods id, cupboard and slider,
     * compared with equals.
     */
    private boolean checkIfExist(GoodsDetail goodsDetail) {
        boolean exist = false;
        for (int i = 0; i < goodsDetailArrayList.size(); i++) {
            GoodsDetail gd = goodsDetailArrayList.get(i);
            if (gd.getGoodsId().equals(goodsDetail.getGoodsId()) && gd.getCupboardNo().equals(goodsDetail.getCupboardNo()) && gd.getSliderNo().equals(goodsDetail.getSliderNo())) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    public ArrayList<Integer> getPickupList() {
        return this.motorNoList;
    }

    public ArrayList<GoodsInfo> getGoodsInfoList() {
        return this.goodsInfoList;
    }

    public void setDoctorId(int doctorId) {
        this.doctorId = doctorId;
    }

    public int getDoctorId() {
        return this.doctorId;
    }

    public ArrayList<GoodsDetail> getGoodsDetailArrayList() {
        return this.goodsDetailArrayList;
    }

    /**
     * Lowers each goods' stock by its quantity and saves it, then repeats getDetailListStr's
     * slider choice on rows loaded again, saving each stock change.
     */
    public boolean updateDB() {
        boolean isUpdated = false;
        for (Goods goods : goodsArrayList) {

            int bNum = goods.getbNum();

            goods.setStock(goods.getStock() - bNum);

            goodsDaoManager.update(goods);

            if (goods.getGoodsPartCount() > 1) {
                ArrayList<GoodsDetail> tmpList = (ArrayList<GoodsDetail>) goodsDetailDaoManager.getListByGid(goods);

                for (int i = 0; i < bNum; i++) {

                    StringBuffer sbSliderNo = new StringBuffer();

                    // Same part-by-part selection as getDetailListStr, but each decrement is saved
                    // at once.
                    for (int count = 1; count <= goods.getGoodsPartCount(); count++) {
                        for (GoodsDetail gd : tmpList) {
                            if (gd.getGoodsPartNo() != count) continue;

                            int sNum = gd.getSliderStock();

                            if (sNum < 1) continue;

                            Log.d(TAG, "count:" + count + " / slierNo:" + gd.getSliderNo());

                            gd.setSliderStock(sNum - 1);

                            goodsDetailDaoManager.update(gd);

                            break;
                        }
                    }
                }

            } else {
                ArrayList<GoodsDetail> tmpList = (ArrayList<GoodsDetail>) goodsDetailDaoManager.getListByGid(goods);
                for (GoodsDetail gd : tmpList) {
                    int sNum = gd.getSliderStock();

                    // E.g. bNum 5 over stocks 3 and 4: the first slider drops to 0 and bNum to 2,
                    // then the second goes from 4 to 2 and the loop stops.
                    if (sNum >= bNum) {
                        gd.setSliderStock(sNum - bNum);
                        goodsDetailDaoManager.update(gd);
                        break;
                    } else {
                        gd.setSliderStock(0);//设置为0，待补货修正
                        goodsDetailDaoManager.update(gd);
                        bNum -= sNum;
                        continue;
                    }
                }
            }

        }

        return isUpdated;
    }

}
