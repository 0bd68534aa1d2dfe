/*
 * Pairs a cupboard number with an ordering position; CupboardSort compares Cupboard objects by
 * sort alone, ascending.
 */
package com.rd.automat.model;

public class Cupboard {
    //背板编号
    private int cupboardNo;

    //背板的序号
    private int sort;

    /**
     * Leaves both fields at 0 until the setters run.
     */
    public Cupboard() {

    }

    public Cupboard(int cupboardNo, int sort) {
        this.cupboardNo = cupboardNo;
        this.sort = sort;
    }

    public int getCupboardNo() {
        return cupboardNo;
    }

    public void setCupboardNo(int cupboardNo) {
        this.cupboardNo = cupboardNo;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
