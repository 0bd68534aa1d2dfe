package com.rd.automat.model;

/**
 * One line of a pre-order: which goods and how many.
 */
public class PreOrderInfo {
	private long goodsId;
	private int number;

	public PreOrderInfo(long goodsId, int number) {
		this.goodsId = goodsId;
		this.number = number;
	}

	public long getGoodsId() {
		return goodsId;
	}

	public int getNumber() {
		return number;
	}
}
