/*
 * Declares JNI methods that work on an int handle; Scanner and Hygrothermograph load the tmc
 * library that implements them.
 */
package com.android.jbs;

public class tmc {
	public native int open(String dev, int baudrate);
    
    public native int send(int fd, byte[] bytes);
    
    public native byte[] chartohex(byte[] bytes);

    public native byte[] receiver(int fd, int nLength);
    
    public native void close(int fd);
    
}
