/*
 * Carries one goods entry: its id, name and price, plus the cupboard, slider, motor type and motor
 * number. All fields are plain values with getters and setters.
 */
package com.rd.automat.model;

public class GoodsInfo {
	private long    gId;
	private int     cupboardNo;
	private int 	sliderNo;
	private int		motorType;
	private int		motorNo;
	private String  gName ;
	private int     gPrice ;

	/**
	 * Parameter order differs from field order: name and price come right after the id, before the
	 * cupboard, slider and motor values.
	 */
	public GoodsInfo(long gId, String gName, int gPrice, int cupboardNo, int sliderNo,
			int motorType, int motorNo) {
		super();
		this.gId = gId;
		this.gName = gName;
		this.gPrice = gPrice;
		this.cupboardNo = cupboardNo;
		this.sliderNo = sliderNo;
		this.motorType = motorType;
		this.motorNo = motorNo;
	}
	/**
	 * Sets only id and name; price, cupboard, slider and motor fields stay 0 until their setters
	 * run.
	 */
	public GoodsInfo(long gId, String gName) {
		super();
		this.gId = gId;
		this.gName = gName;
	}
	public long getgId() {
		return gId;
	}
	public void setgId(long gId) {
		this.gId = gId;
	}
	public String getgName() {
		return gName;
	}
	public void setgName(String gName) {
		this.gName = gName;
	}
	public int getgPrice() {
		return gPrice;
	}
	public void setgPrice(int gPrice) {
		this.gPrice = gPrice;
	}
	public int getSliderNo() {
		return sliderNo;
	}
	public void setSliderNo(int sliderNo) {
		this.sliderNo = sliderNo;
	}
	public int getCupboardNo() {
		return cupboardNo;
	}
	public void setCupboardNo(int cupboardNo) {
		this.cupboardNo = cupboardNo;
	}
	public int getMotorType() {
		return motorType;
	}
	public void setMotorType(int motorType) {
		this.motorType = motorType;
	}
	public int getMotorNo() {
		return motorNo;
	}
	public void setMotorNo(int motorNo) {
		this.motorNo = motorNo;
	}
}
