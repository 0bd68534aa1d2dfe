/*
 * Holds byte and integer constants for the coin acceptor protocol; the header pair 'C' and 'L'
 * matches the two bytes InsertCoinsSerialPort checks at the start of each packet.
 */
package com.solrovik.payandchangesdk.insertcoinsdk;

/**
 * 投币器协议常量类
 */

class CoinProtocolConstants {
    static final byte HEADER_FIRST='C';      //第一个头字节
    static final byte HEADER_SECOND='L';    //第二个头字节

    static final byte BYTE_ZERO=0x0;        // 字节0x0
    static final byte BYTE_ONE=0x01;        //字节0x01
    static final byte BYTE_TWO=0x02;        //字节0x02
    static final byte BYTE_FIVE=0x05;       //字节0x05

    static final int INT_ONE =1;
    static final int INT_TWO =2;
    static final int INT_FIVE =5;
    static final int INT_TEN =10;
}
