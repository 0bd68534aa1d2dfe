/*
 * Holds one advertisement record in memory as boxed fields, so each value may be null. Every field
 * except timeList is set by the full constructor and has a getter and setter. timeList holds
 * ADDetail items and is set only through its setter.
 */
package com.rd.db.entity;

import java.util.ArrayList;

/**
 * Holds state only, with no checks: each setter stores what it is given, null included.
 */
public class Advertisement {

    /**
     * Boxed Long, so a record can exist before it has an id.
     */
    private Long id;
    private Long adId;
    /**
     * adType, adSeat and limitType are Byte, so each holds a value from -128 to 127 or null.
     */
    private Byte adType;
    private Byte adSeat;
    private String adPath;
    private Integer sort;
    private String adDesc;
    private Byte limitType;
    private Integer playLimitNum;
    private Integer playTotalNum;
    /**
     * playLimitDate is kept as text; nothing here parses or checks its format.
     */
    private String playLimitDate;
    private String fileDigest;
    private Integer dlState;
    private Integer playNum;

    //不写入 db
    private ArrayList<ADDetail> timeList;

    /**
     * Every field, timeList included, starts as null.
     */
    public Advertisement() {
    }

    public Advertisement(Long id) {
        this.id = id;
    }

    /**
     * Takes the values in field order, from id to playNum; timeList is not a parameter and stays
     * null.
     */
    public Advertisement(Long id, Long adId, Byte adType, Byte adSeat, String adPath, Integer sort, String adDesc, Byte limitType, Integer playLimitNum, Integer playTotalNum, String playLimitDate, String fileDigest, Integer dlState, Integer playNum) {
        this.id = id;
        this.adId = adId;
        this.adType = adType;
        this.adSeat = adSeat;
        this.adPath = adPath;
        this.sort = sort;
        this.adDesc = adDesc;
        this.limitType = limitType;
        this.playLimitNum = playLimitNum;
        this.playTotalNum = playTotalNum;
        this.playLimitDate = playLimitDate;
        this.fileDigest = fileDigest;
        this.dlState = dlState;
        this.playNum = playNum;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAdId() {
        return adId;
    }

    public void setAdId(Long adId) {
        this.adId = adId;
    }

    public Byte getAdType() {
        return adType;
    }

    public void setAdType(Byte adType) {
        this.adType = adType;
    }

    public Byte getAdSeat() {
        return adSeat;
    }

    public void setAdSeat(Byte adSeat) {
        this.adSeat = adSeat;
    }

    public String getAdPath() {
        return adPath;
    }

    public void setAdPath(String adPath) {
        this.adPath = adPath;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public String getAdDesc() {
        return adDesc;
    }

    public void setAdDesc(String adDesc) {
        this.adDesc = adDesc;
    }

    public Byte getLimitType() {
        return limitType;
    }

    public void setLimitType(Byte limitType) {
        this.limitType = limitType;
    }

    public Integer getPlayLimitNum() {
        return playLimitNum;
    }

    public void setPlayLimitNum(Integer playLimitNum) {
        this.playLimitNum = playLimitNum;
    }

    public Integer getPlayTotalNum() {
        return playTotalNum;
    }

    public void setPlayTotalNum(Integer playTotalNum) {
        this.playTotalNum = playTotalNum;
    }

    public String getPlayLimitDate() {
        return playLimitDate;
    }

    public void setPlayLimitDate(String playLimitDate) {
        this.playLimitDate = playLimitDate;
    }

    public String getFileDigest() {
        return fileDigest;
    }

    public void setFileDigest(String fileDigest) {
        this.fileDigest = fileDigest;
    }

    public Integer getDlState() {
        return dlState;
    }

    public void setDlState(Integer dlState) {
        this.dlState = dlState;
    }

    public Integer getPlayNum() {
        return playNum;
    }

    public void setPlayNum(Integer playNum) {
        this.playNum = playNum;
    }

    /**
     * Returns the stored list itself, not a copy, so changes the caller makes are seen here; it is
     * null until setTimeList is called.
     */
    public ArrayList<ADDetail> getTimeList() {
        return timeList;
    }

    /**
     * Keeps a reference to the caller's list, so later changes to that list show through
     * getTimeList.
     */
    public void setTimeList(ArrayList<ADDetail> timeList) {
        this.timeList = timeList;
    }
}
