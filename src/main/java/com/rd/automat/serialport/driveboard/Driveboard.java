/*
 * Keeps one shared control-board handle that opens two serial ports through a multi-port vending
 * manager and passes notifications on to registered observers. Callers must run init before the
 * ports exist. registerObserver and removeObserver maintain the list that notifyObserver walks in
 * registration order, giving each observer an empty string.
 */
package com.rd.automat.serialport.driveboard;

import com.solrovik.serialportsdk.VendingMachineMultiSerialManager;
import com.rd.automat.global.RDApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：控制板工具类
 */
public class Driveboard implements DriveboardObserverable {

    private static final String TAG = "Driveboard";
    /** Map存储请求 */
    private Map<String, Object> requestMap = new HashMap<String, Object>();
    /** 单例 */
    private static Driveboard mInstance;
    /** 是否存在机柜 */
    private boolean hasMachine = false;
    /** 多串口管理 */
    private VendingMachineMultiSerialManager serialManager;
    
    private static String ttyS4mcuid;
    private static String ttyS1mcuid;
    
    /**
     * Creates the instance on the first call and returns that same object afterwards; the null
     * check is done without any locking.
     */
    public static Driveboard getInstance() {
        if (mInstance == null)
            mInstance = new Driveboard();
        return mInstance;
    }

    private Driveboard() {
        
    }

    private List<DriveboardObserver> list = new ArrayList<DriveboardObserver>();
    
    public void init() {
        // Because of the null check, a second call to init leaves the existing manager and its
        // ports alone and does not resend the machine-info query.
        if (serialManager == null) {
            serialManager = new VendingMachineMultiSerialManager(RDApp.getInstance());
            serialManager.addSerialPort("/dev/ttyS4", 57600);
            serialManager.addSerialPort("/dev/ttyS1", 57600);
            serialManager.initVendingMachines();
            serialManager.sendQueryMachineInfo();
        }
    }

    private void handleScanResult(){
        notifyObserver();
    }
    
    @Override
    public void registerObserver(DriveboardObserver o) {
        
        // Duplicates are not checked, so an observer added twice is notified twice.
        list.add(o);
    }

    @Override
    public void removeObserver(DriveboardObserver o) {
        // List.remove drops only the first matching entry, and an observer that is not in the list
        // is ignored.
        if (!list.isEmpty())
            list.remove(o);
    }

    @Override
    public void notifyObserver() {
        for (int i = 0; i < list.size(); i++) {
            DriveboardObserver driveboardObserver = list.get(i);
            driveboardObserver.onReceived("");
        }
    }
}
