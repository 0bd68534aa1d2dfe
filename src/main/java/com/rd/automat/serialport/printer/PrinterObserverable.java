/*
 * Contract for holding PrinterObserver callbacks and notifying every registered one.
 */
package com.rd.automat.serialport.printer;

public interface PrinterObserverable {

    void registerObserver(PrinterObserver o);

    void removeObserver(PrinterObserver o);

    void notifyObserver();
}
