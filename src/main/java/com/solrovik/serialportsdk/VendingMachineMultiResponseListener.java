/*
 * Receives task results from any of several serial ports, each tagged with the port path.
 */
package com.solrovik.serialportsdk;

public interface VendingMachineMultiResponseListener {

    /**
     * 各串口任务的回调，path 为串口路径，其余同 VendingMachineMananger.VendingmachineResponseListener。
     */
    void response(String path, String machine, int operation, int state, String seq, int... commandVals);
}
