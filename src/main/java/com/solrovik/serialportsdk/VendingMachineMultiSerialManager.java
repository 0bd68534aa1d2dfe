/*
 * Spreads work over several serial ports, one VendingMachineMananger per path, in the order
 * addSerialPort registered them. The expected call order is addSerialPort, then
 * initVendingMachines, then queries and deliveries, then recycleVendingMachines. Per-port
 * callbacks are wrapped so the path travels with the data. Responses pass straight to
 * responseListener. Query results collect in queryResult until every manager has an entry, and
 * then reach queryListener as one map.
 */
package com.solrovik.serialportsdk;

import android.content.Context;

import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.entity.LCMachineInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 多串口管理：每个串口一个 VendingMachineMananger，回调时带上串口路径。
 */
public class VendingMachineMultiSerialManager {

    private Context context;
    /**
     * LinkedHashMap keeps registration order, which decides the fallback port in
     * sendDeliveryPacketMsg. Adding the same path again replaces its baud rate rather than
     * creating a second port.
     */
    private final Map<String, Integer> serialPorts = new LinkedHashMap<>();
    private final Map<String, VendingMachineMananger> managers = new LinkedHashMap<>();
    private VendingMachineMultiMachineQueryListener queryListener;
    private VendingMachineMultiResponseListener responseListener;
    /**
     * One entry per port for the query in progress. It is replaced on each new query and again
     * after each completed callback.
     */
    private HashMap<String, List<LCMachineInfo>> queryResult = new HashMap<>();

    public VendingMachineMultiSerialManager(Context context) {
        this.context = context;
    }

    public void addSerialPort(String path, int baudrate) {
        serialPorts.put(path, baudrate);
    }

    public void addMultiMachineQueryListener(VendingMachineMultiMachineQueryListener listener) {
        this.queryListener = listener;
    }

    /**
     * 回复到来时才取监听，所以可在 initVendingMachines 之后设置。
     */
    public void addMultiMachineResponseListener(VendingMachineMultiResponseListener listener) {
        this.responseListener = listener;
    }

    /**
     * 打开所有串口。打不开的串口（例如设备不存在）仍保留其对象，查询时算作没有机器，出货时回调失败。
     */
    public void initVendingMachines() {
        for (Map.Entry<String, Integer> entry : serialPorts.entrySet()) {
            // The final local is captured by both anonymous listeners, so each callback reports
            // the path of its own port.
            final String path = entry.getKey();
            VendingMachineMananger manager = new VendingMachineMananger(context);
            manager.setMachineQueryResponseListener(new VendingMachineMananger.MachineQueryResponseListener() {
                @Override
                public void queryListener(List<LCMachineInfo> machines) {
                    onPortQueried(path, machines);
                }
            });
            manager.setVendingmachineResponseListener(new VendingMachineMananger.VendingmachineResponseListener() {
                @Override
                public void response(String machineNumber, int msgType, int result, String seq, int... values) {
                    // The listener is read when a reply arrives, not when the wrapper is built,
                    // and a missing listener drops the response.
                    if (responseListener != null) {
                        responseListener.response(path, machineNumber, msgType, result, seq, values);
                    }
                }
            });
            // A port that fails to open must not stop the loop, so the remaining ports are still
            // opened.
            try {
                manager.init(path, entry.getValue());
            } catch (RuntimeException e) {
                // 无读写权限时 YySerialPort 抛 SecurityException
                BaseSerialPort.printErrorLog("打开串口失败 " + path, e);
            }
            // The manager is stored even when init failed. Then managers.size() counts every
            // registered port, and checkQueryFinish can still complete because the port is given
            // an empty list.
            managers.put(path, manager);
        }
    }

    /**
     * 查询所有串口的机器；每个串口回复或超时后，全部完成时回调一次 queryListener。
     */
    public void sendQueryMachineInfo() {
        // A fresh map drops any partial results left by an earlier query that never completed.
        queryResult = new HashMap<>();
        for (Map.Entry<String, VendingMachineMananger> entry : managers.entrySet()) {
            if (entry.getValue().isInitFinish()) {
                entry.getValue().sendQueryMachineMsg();
            } else {
                // A port that never finished init will never answer, so its empty list is recorded
                // at once.
                queryResult.put(entry.getKey(), new ArrayList<LCMachineInfo>());
            }
        }
        // Covers queries that need no replies. Example: two ports, neither open, store two empty
        // lists, and 2 == 2 fires the callback right here. With no ports at all, 0 == 0 fires it
        // with an empty map.
        checkQueryFinish();
    }

    /**
     * Synchronized with checkQueryFinish, so concurrent port callbacks cannot interleave their put
     * with the completeness check.
     */
    private synchronized void onPortQueried(String path, List<LCMachineInfo> machines) {
        queryResult.put(path, machines);
        checkQueryFinish();
    }

    private synchronized void checkQueryFinish() {
        // Completes only when every port has an entry. Without a listener the results stay in the
        // map until a later check finds one or a new query replaces it.
        if (queryResult.size() == managers.size() && queryListener != null) {
            // The map is swapped before the callback runs, so a reply arriving during the callback
            // starts a new collection instead of altering the delivered one.
            HashMap<String, List<LCMachineInfo>> result = queryResult;
            queryResult = new HashMap<>();
            queryListener.queryListener(result);
        }
    }

    /**
     * 交给持有该机器号的串口出货；机器号为空或未知时由第一个串口回调失败（3003），同样返回序号标识。
     */
    public String sendDeliveryPacketMsg(String machineNumber, int row, int column, int type) {
        VendingMachineMananger target = null;
        // Takes the first manager that knows the number, and meanwhile remembers the first manager
        // as a fallback. Example: ports A and B with the number on B gives B; an unknown number
        // gives A, which reports the failure.
        for (VendingMachineMananger manager : managers.values()) {
            if (manager.isExistMachineNumber(machineNumber)) {
                target = manager;
                break;
            }
            if (target == null) {
                target = manager;
            }
        }
        // Null only when no ports were initialised.
        return target == null ? null : target.sendDeliveryPacketMsg(machineNumber, row, column, type);
    }

    /**
     * 指定串口上某端口的机器号，未知串口为 null，无机器为空字符串。
     */
    public String getMachineNumberByPort(String path, byte port) {
        VendingMachineMananger manager = managers.get(path);
        // An unknown path gives null, and a known one defers to that manager.
        return manager == null ? null : manager.getMachineNumberByPort(port);
    }

    /**
     * 释放所有串口。
     */
    public void recycleVendingMachines() {
        for (VendingMachineMananger manager : managers.values()) {
            manager.release();
        }
        // Clearing the map makes later queries and deliveries find no managers: a query completes
        // at once with an empty map, and a delivery returns null.
        managers.clear();
        context = null;
    }
}
