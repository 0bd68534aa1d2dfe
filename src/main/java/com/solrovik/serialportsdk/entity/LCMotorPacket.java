/*
 * Wraps raw packet bytes in a BasePacket and adds two public mutable fields that track its send
 * status.
 */
package com.solrovik.serialportsdk.entity;

import com.solrovik.serialportsdk.base.BasePacket;

/**
 * 出货包。state 为 3005 时已发出但控制板尚未应答（此时补发一次，repeat 记录已补发）；收到应答后为 4024。
 */
public class LCMotorPacket extends BasePacket {

    public int state = 3005;
    public boolean repeat = false;

    public LCMotorPacket(byte[] data) {
        super(data);
    }
}
