/*
 * Wraps the caller's byte array itself, not a copy, in a public field; toString formats it with
 * ByteUtils.
 */
package com.solrovik.serialportsdk.base;

import com.solrovik.serialportsdk.utils.ByteUtils;

public class BasePacket {

    public byte[] data;

    public BasePacket(byte[] data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "BasePacket{" +
                "data=" + ByteUtils.byteArrayToHexStrLabel(data) +
                '}';
    }
}
