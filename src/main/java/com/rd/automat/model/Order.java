/*
 * Stores the fields shared by all orders: the total and discounted amounts as ints, a mid string,
 * a doctor id, and the goods detail as one string. CashOrder and PreOrder extend it, and the
 * protected fields let subclasses read them directly.
 */
package com.rd.automat.model;

public class Order {
	
	protected int totalAmount;		//订单总金额
	protected int discountedAmount;	//折后价钱
	protected String mid;
	protected int doctorId;
	
	protected String detailListStr; //订单商品明细字符串

	public int getTotalAmount() {
		return totalAmount;
	}
	public void setTotalAmount(int totalAmount) {
		this.totalAmount = totalAmount;
	}
	public int getDiscountedAmount() {
		return discountedAmount;
	}
	public void setDiscountedAmount(int discountedAmount) {
		this.discountedAmount = discountedAmount;
	}
	public String getMid() {
		return mid;
	}
	public void setMid(String mid) {
		this.mid = mid;
	}
	public int getDoctorId() {
		return doctorId;
	}
	public void setDoctorId(int doctorId) {
		this.doctorId = doctorId;
	}
	public String getDetailListStr() {
		return detailListStr;
	}
	public void setDetailListStr(String detailListStr) {
		this.detailListStr = detailListStr;
	}
	
	
}
