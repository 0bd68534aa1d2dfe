/*
 * Callback that receives a type string; Printer.notifyObserver passes an empty one.
 */
package com.rd.automat.serialport.printer;

public interface PrinterObserver {

    void onReceived(String type);
}
