package com.rd.automat.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ToolTest {

    /** The hygrothermograph's Modbus read request, as C40/tmc frames carry it: CRC low byte first. */
    @Test
    public void makeCrcIsModbusLowByteFirst() {
        byte[] request = {0x01, 0x04, 0x00, 0x00, 0x00, 0x02};
        assertEquals("71CB", Tool.Make_CRC(request));
        assertEquals("01040000000271CB", Tool.bytesToHexString(request) + Tool.Make_CRC(request));
    }
}
