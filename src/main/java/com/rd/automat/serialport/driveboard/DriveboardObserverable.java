/*
 * Contract for holding DriveboardObserver callbacks and notifying every registered one.
 */
package com.rd.automat.serialport.driveboard;

public interface DriveboardObserverable {

    void registerObserver(DriveboardObserver o);

    void removeObserver(DriveboardObserver o);

    void notifyObserver();
}
