/*
 * Callback receiving the hex reply text that Hygrothermograph reads from its device.
 */
package com.android.jbs;

public interface HygrothermographObserver {
	public void onReceived(String text,String temp);
}
