/*
 * Adds an int pay type to the fields inherited from Order.
 */
package com.rd.automat.model;

public class PreOrder extends Order{
	private int payType;			//付款类型

	public int getPayType() {
		return payType;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}
}
