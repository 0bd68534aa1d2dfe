package com.android.jbs;

/**
 * Implemented by Hygrothermograph, which keeps observers in a list and calls each one in order.
 */
public interface HygrothermographObserverable {

	/**
	 *此为注册类方法，
	 * @param o 要注册的观察者
	 */
	public void registerObserver(HygrothermographObserver o);

	/**
	 *此为删除类方法，
	 * @param o 要删除的观察者
	 */
	public void removeObserver(HygrothermographObserver o);

	/**
	 * 此为通知类方法，
	 */
	public void notifyObserver();
}
