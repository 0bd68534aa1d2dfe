/*
 * Callback receiving each scanned line from Scanner, with CR and LF stripped.
 */
package com.android.jbs;

public interface ScannerObserver {
	public void onReceived(String text);
}
