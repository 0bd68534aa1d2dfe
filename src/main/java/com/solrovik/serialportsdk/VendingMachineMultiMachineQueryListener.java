/*
 * Receives the combined result of a machine query across all serial ports, one list per port path.
 */
package com.solrovik.serialportsdk;

import com.solrovik.serialportsdk.entity.LCMachineInfo;

import java.util.HashMap;
import java.util.List;

public interface VendingMachineMultiMachineQueryListener {

    /**
     * 所有串口都回复或超时后回调一次；键为串口路径，未打开的串口为空列表。
     */
    void queryListener(HashMap<String, List<LCMachineInfo>> data);
}
