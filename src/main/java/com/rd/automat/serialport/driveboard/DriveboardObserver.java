/*
 * Callback that receives a type string; Driveboard.notifyObserver passes an empty one.
 */
package com.rd.automat.serialport.driveboard;

public interface DriveboardObserver {

    void onReceived(String type);
}
