/*
 * Holds one cash order in memory as boxed fields: an order number, amounts, paper-money and coin
 * counts, a time and a detail string. All thirteen fields are set by the full constructor and each
 * has a getter and setter. No field is checked or computed from another.
 */
package com.rd.db.entity;

/**
 * Holds state only; no setter validates or derives a value, so totals and counts stay consistent
 * only if callers keep them so.
 */
public class CashOrder {

    /**
     * Boxed Long, so an order can exist before it has an id.
     */
    private Long id;
    private String orderNo;
    /**
     * The amounts and counts are Integer, so each may be null and holds at most 2147483647.
     */
    private Integer totalAmount;
    private Integer discountedAmount;
    private String mid;
    private Integer doctorId;
    private Integer putPaperMoney;
    private Integer backPaperMoney;
    private Integer backCoin;
    private Integer leftPaperMoney;
    private Integer leftCoin;
    /**
     * orderTime is kept as text; nothing here parses it.
     */
    private String orderTime;
    /**
     * The details are held as one string; nothing here splits or checks its format.
     */
    private String detailListStr;

    /**
     * Every field starts as null.
     */
    public CashOrder() {
    }

    /**
     * Sets only the id; every other field stays null.
     */
    public CashOrder(Long id) {
        this.id = id;
    }

    /**
     * Arguments come in field order from id to detailListStr; mid is a String while doctorId is an
     * Integer, so swapping them fails to compile.
     */
    public CashOrder(Long id, String orderNo, Integer totalAmount, Integer discountedAmount, String mid, Integer doctorId, Integer putPaperMoney, Integer backPaperMoney, Integer backCoin, Integer leftPaperMoney, Integer leftCoin, String orderTime, String detailListStr) {
        this.id = id;
        this.orderNo = orderNo;
        this.totalAmount = totalAmount;
        this.discountedAmount = discountedAmount;
        this.mid = mid;
        this.doctorId = doctorId;
        this.putPaperMoney = putPaperMoney;
        this.backPaperMoney = backPaperMoney;
        this.backCoin = backCoin;
        this.leftPaperMoney = leftPaperMoney;
        this.leftCoin = leftCoin;
        this.orderTime = orderTime;
        this.detailListStr = detailListStr;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public Integer getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(Integer totalAmount) {
        this.totalAmount = totalAmount;
    }

    public Integer getDiscountedAmount() {
        return discountedAmount;
    }

    public void setDiscountedAmount(Integer discountedAmount) {
        this.discountedAmount = discountedAmount;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public Integer getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(Integer doctorId) {
        this.doctorId = doctorId;
    }

    public Integer getPutPaperMoney() {
        return putPaperMoney;
    }

    public void setPutPaperMoney(Integer putPaperMoney) {
        this.putPaperMoney = putPaperMoney;
    }

    public Integer getBackPaperMoney() {
        return backPaperMoney;
    }

    public void setBackPaperMoney(Integer backPaperMoney) {
        this.backPaperMoney = backPaperMoney;
    }

    public Integer getBackCoin() {
        return backCoin;
    }

    public void setBackCoin(Integer backCoin) {
        this.backCoin = backCoin;
    }

    public Integer getLeftPaperMoney() {
        return leftPaperMoney;
    }

    public void setLeftPaperMoney(Integer leftPaperMoney) {
        this.leftPaperMoney = leftPaperMoney;
    }

    public Integer getLeftCoin() {
        return leftCoin;
    }

    public void setLeftCoin(Integer leftCoin) {
        this.leftCoin = leftCoin;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public String getDetailListStr() {
        return detailListStr;
    }

    public void setDetailListStr(String detailListStr) {
        this.detailListStr = detailListStr;
    }
}
