package com.rd.automat.utils;

/**
 * Hex text and checksum helpers for the serial frames.
 */
public class Tool {

	/**
	 * Two uppercase hex characters per byte, e.g. {0x01, 0xCB} gives "01CB".
	 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * CRC-16/MODBUS (init 0xFFFF, reflected polynomial 0xA001) as 4 uppercase hex characters, low
	 * byte first as it goes on the wire: 01 04 00 00 00 02 gives "71CB".
	 */
	public static String Make_CRC(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= (b & 0xFF);
			for (int i = 0; i < 8; i++) {
				if ((crc & 1) != 0) {
					crc = (crc >> 1) ^ 0xA001;
				} else {
					crc >>= 1;
				}
			}
		}
		return String.format("%02X%02X", crc & 0xFF, (crc >> 8) & 0xFF);
	}
}
