package com.android.jbs;

/**
 * Implemented by Scanner, which notifies each registered observer once per completed scan.
 */
public interface ScannerObserverable {

	/**
	 *此为注册类方法，
	 * @param o 要注册的观察者
	 */
	public void registerObserver(ScannerObserver o);

	/**
	 *此为删除类方法，
	 * @param o 要删除的观察者
	 */
	public void removeObserver(ScannerObserver o);

	/**
	 * 此为通知类方法，
	 */
	public void notifyObserver();
}
