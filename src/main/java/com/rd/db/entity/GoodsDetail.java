/*
 * Holds one GoodsDetail row in memory, with eight boxed fields that GoodsDetailDao reads and
 * writes. The fields are boxed, so a NULL column becomes null here and a null field is stored as
 * NULL.
 */
package com.rd.db.entity;

/**
 * Holds state only; setters store any value, null included, without checks.
 */
public class GoodsDetail {

    /**
     * id is the "_id" key; GoodsDetailDao sets it after an insert that left it null.
     */
    private Long id;
    private Long goodsId;
    private Integer sliderNo;
    private Integer motorNo;
    private Integer motorType;
    private Integer sliderStock;
    private Integer goodsPartNo;
    private Integer cupboardNo;

    /**
     * greenDAO's readEntity(Cursor, GoodsDetail, int) fills an instance like this through the
     * setters.
     */
    public GoodsDetail() {
    }

    public GoodsDetail(Long id) {
        this.id = id;
    }

    /**
     * Parameter order matches cursor offsets 0 to 7 in GoodsDetailDao.readEntity; reordering these
     * parameters would put column values into the wrong fields.
     */
    public GoodsDetail(Long id, Long goodsId, Integer sliderNo, Integer motorNo, Integer motorType, Integer sliderStock, Integer goodsPartNo, Integer cupboardNo) {
        this.id = id;
        this.goodsId = goodsId;
        this.sliderNo = sliderNo;
        this.motorNo = motorNo;
        this.motorType = motorType;
        this.sliderStock = sliderStock;
        this.goodsPartNo = goodsPartNo;
        this.cupboardNo = cupboardNo;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    public Integer getSliderNo() {
        return sliderNo;
    }

    public void setSliderNo(Integer sliderNo) {
        this.sliderNo = sliderNo;
    }

    public Integer getMotorNo() {
        return motorNo;
    }

    public void setMotorNo(Integer motorNo) {
        this.motorNo = motorNo;
    }

    public Integer getMotorType() {
        return motorType;
    }

    public void setMotorType(Integer motorType) {
        this.motorType = motorType;
    }

    public Integer getSliderStock() {
        return sliderStock;
    }

    public void setSliderStock(Integer sliderStock) {
        this.sliderStock = sliderStock;
    }

    public Integer getGoodsPartNo() {
        return goodsPartNo;
    }

    public void setGoodsPartNo(Integer goodsPartNo) {
        this.goodsPartNo = goodsPartNo;
    }

    public Integer getCupboardNo() {
        return cupboardNo;
    }

    public void setCupboardNo(Integer cupboardNo) {
        this.cupboardNo = cupboardNo;
    }
}
