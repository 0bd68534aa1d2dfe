/*
 * Adds no behaviour of its own; all parsing comes from VendingMachineParseDeliverFreshEating.
 */
package com.solrovik.serialportsdk;

/**
 * 升降格子机（0xE3）：0x31/0x34/0x36 出货与 0x1C/0x1D 层高指令，与生鲜柜机（同为升降格子结构）的协议相同。
 */
public class VendingMachineParseDeliverLiftXY extends VendingMachineParseDeliverFreshEating {

    public VendingMachineParseDeliverLiftXY(IVendingMachineParseListener listener) {
        super(listener);
    }
}
