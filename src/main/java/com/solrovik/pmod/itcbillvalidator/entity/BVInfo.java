/*
 * Holds a bill validator's identity fields, its bill decimal, and 16 channel denominations with
 * their labels. The setters fill it field by field. getBillType and getBillTypeLabel return the
 * arrays themselves, not copies, so a caller's writes change this object.
 */
package com.solrovik.pmod.itcbillvalidator.entity;

/**
 * 纸币器信息：初始化时读取的设备信息和 16 个纸币通道的面额
 */
public class BVInfo {
    private String manufacturerCode;
    private String serialNumber;
    private String productCode;
    private String countryCode;
    private String firmwareInformation;
    private String modificationDate;
    private int billDecimal;
    /**
     * 纸币类型面额，下标为通道号减 1
     */
    private double[] billType = new double[16];
    /**
     * Labels are null until set; they use the same indexing as billType.
     */
    private String[] billTypeLabel = new String[16];

    public void setManufacturerCode(String manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setFirmwareInformation(String firmwareInformation) {
        this.firmwareInformation = firmwareInformation;
    }

    public void setModificationDate(String modificationDate) {
        this.modificationDate = modificationDate;
    }

    public int getBillDecimal() {
        return billDecimal;
    }

    public void setBillDecimal(int billDecimal) {
        this.billDecimal = billDecimal;
    }

    public double[] getBillType() {
        return billType;
    }

    /**
     * The index must be 0 to 15; any other value throws ArrayIndexOutOfBoundsException.
     */
    public double getBillTypeItem(int index) {
        return billType[index];
    }

    /**
     * The same 0-to-15 range applies here.
     */
    public void setBillTypeItem(int index, double money) {
        billType[index] = money;
    }

    public String[] getBillTypeLabel() {
        return billTypeLabel;
    }

    public void setBillTypeLabelItem(int index, String label) {
        billTypeLabel[index] = label;
    }
}
