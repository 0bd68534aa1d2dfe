/*
 * Holds one cash-paid order. It keeps the order number, the paper money put in, the paper money
 * and coins given back as change, the paper money left in the cash box, and the order time as a
 * string. These sit on top of the totals and ids inherited from Order, and plain getters and
 * setters store each value without checks.
 */
package com.rd.automat.model;

public class CashOrder extends Order{
	
	private String orderNo;		//订单号
	private int putPaperMoney;	//放入纸币的总金额
	private int backPaperMoney;	//找零纸币的总金额	
	private int backCoin;		//找零硬币的总金额
	private int leftPaperMoney; //从数钞器中剩下放入钱柜中的总金额
	private String orderTime;	//订单交易时间
	
	public String getOrderNo() {
		return orderNo;
	}
	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}
	public int getPutPaperMoney() {
		return putPaperMoney;
	}
	public void setPutPaperMoney(int putPaperMoney) {
		this.putPaperMoney = putPaperMoney;
	}
	public int getBackPaperMoney() {
		return backPaperMoney;
	}
	public void setBackPaperMoney(int backPaperMoney) {
		this.backPaperMoney = backPaperMoney;
	}
	public int getBackCoin() {
		return backCoin;
	}
	public void setBackCoin(int backCoin) {
		this.backCoin = backCoin;
	}
	public int getLeftPaperMoney() {
		return leftPaperMoney;
	}
	public void setLeftPaperMoney(int leftPaperMoney) {
		this.leftPaperMoney = leftPaperMoney;
	}
	public String getOrderTime() {
		return orderTime;
	}
	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	} 
	
	
}
