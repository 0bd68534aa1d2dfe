/*
 * Stand-in for the receipt printer SDK's port callback (not served).
 */
package com.csnprintersdk.csnio.csnbase;

public interface CSNIOCallBack {
    void OnOpen();

    void OnOpenFailed();

    void OnClose();
}
