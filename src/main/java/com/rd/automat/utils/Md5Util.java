package com.rd.automat.utils;

/**
 * MD5 digest text, compared with the upper-cased fileDigest of an ad.
 */
public class Md5Util {

	/**
	 * Two uppercase hex characters per byte.
	 */
	public static String byteArrayToHex(byte[] byteArray) {
		return Tool.bytesToHexString(byteArray);
	}
}
