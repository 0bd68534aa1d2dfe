package com.solrovik.serialportsdk;

/**
 * 解析器交给串口对象回调的结果，msgType 为 VendingMachineKey 中的 OP_ 操作码，例如 2 出货。
 */
public class VendingMachineReturn {

    public int msgType;
    public Result result;

    public VendingMachineReturn(int msgType, Result result) {
        this.msgType = msgType;
        this.result = result;
    }
}
