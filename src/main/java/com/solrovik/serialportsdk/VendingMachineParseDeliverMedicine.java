/*
 * Adds nothing to VendingMachineParseDeliverGeneral, so this cabinet is parsed exactly like
 * general delivery.
 */
package com.solrovik.serialportsdk;

/**
 * 智能药柜主柜（0xEA）：普通货道出货（0x01 应答、0x06 确认、0x04 上报），与通用出货相同。
 */
public class VendingMachineParseDeliverMedicine extends VendingMachineParseDeliverGeneral {

    public VendingMachineParseDeliverMedicine(IVendingMachineParseListener listener) {
        super(listener);
    }
}
