/*
 * Constants shared by the bill validator packet code: controller and recycler address bytes,
 * reply, ACK and NAK codes, command codes from 10 to 35, packet size limits, escrow switch values,
 * a currency code and a refund result code. BVPacketFactory writes CONTROLLER_ADDRESS into
 * outgoing packets. BVPacketUtils reads MIN_PACKET_LENGTH, ACK_MESSAGE, NAK_MESSAGE,
 * COUNTRY_CODE_MTY and MAX_RECYCLING_MODULE_CAPACITY. BVMoneyManager emits the dispense and
 * transfer command codes.
 */
package com.solrovik.pmod.itcbillvalidator;

/**
 * 纸币器的常量列表
 */

public interface BVKey {

    /**
     * 控制器地址 01
     */
    byte CONTROLLER_ADDRESS = (byte) 0x01;
    /**
     * 纸币器地址 03
     */
    byte BILL_RECYCLER_ADDRESS = (byte) 0x03;
    /**
     * 回复命令
     */
    byte REPLY_COMMAND = (byte) 0x00;
    /**
     * ACK消息
     */
    byte ACK_MESSAGE = (byte) 0x01;
    /**
     * NAK消息
     */
    byte NAK_MESSAGE = (byte) 0x02;

    /**
     * 复位（基本命令）
     */
    byte RESET = 10;
    /**
     * 请求厂商代码（基本命令）
     */
    byte REQUEST_MANUFACTURER_CODE = 11;
    /**
     * 请求序列号码（基本命令）
     */
    byte REQUEST_SERIAL_NUMBER = 12;
    /**
     * 请求产品代码（基本命令）
     */
    byte REQUEST_PRODUCT_CODE = 13;
    /**
     * 请求国家/地区代码（基本命令）
     */
    byte REQUEST_COUNTRY_CODE = 14;
    /**
     * 请求固件信息（基本命令）
     */
    byte REQUEST_FIRMWARE_INFORMATION = 15;
    /**
     * 请求修改日期（基本命令）
     */
    byte REQUEST_MODIFICATION_DATE = 16;
    /**
     * 设定暂存参数（维护命令）
     */
    byte SET_ESCROW_PARAMETER = 17;
    /**
     * 获得暂存参数（维护命令）
     */
    byte GET_ESCROW_PARAMETER = 18;
    /**
     * 请求小数点的位置（维护命令）
     */
    byte GET_DECIMAL_PLACES = 19;
    /**
     * 请求纸币类型面额（维护命令）
     */
    byte GET_BILL_TYPE_CREDIT = 20;
    /**
     * 设置纸币类型启用/禁用参数（维护命令）
     */
    byte SET_BILL_TYPE_ENABLE_PARAMETER = 21;
    /**
     * 得到纸币类型启用/禁用参数（维护命令）
     */
    byte GET_BILL_TYPE_ENABLE_PARAMETER = 22;
    /**
     * 设置回收的纸币类型（维护命令）
     */
    byte SET_RECYCLING_BILL_TYPE = 23;
    /**
     * 获得回收纸币类型（维护命令）
     */
    byte GET_RECYCLING_BILL_TYPE = 24;
    /**
     * 轮询纸币器状态（状态命令）
     */
    byte POLL_STATUS = 25;
    /**
     * 暂存动作的决定（动作命令）
     */
    byte DECISION_OF_ESCROW_ACTION = 26;
    /**
     * 获取存放在回收匣纸币的数量（动作命令）
     */
    byte GET_THE_NUMBER_OF_RECYCLING_BILL = 27;
    /**
     * 吐出指定数量的纸币（动作命令）
     */
    byte DISPENSE_THE_NUMBER_OF_BILLS = 28;
    /**
     * 吐出状态监测（动作命令）
     */
    byte DISPENSE_MONITOR_STATUS = 29;
    /**
     * 转移指定数量的纸币（动作命令）
     */
    byte TRANSFER_THE_NUMBER_OF_BILLS = 30;
    /**
     * 转移所有的纸币（动作命令）
     */
    byte TRANSFER_ALL_OF_BILLS = 31;
    /**
     * 转移状态监测（动作命令）
     */
    byte TRANSFER_MONITOR_STATUS = 32;
    /**
     * 设置回收模块容量（维护命令）
     */
    byte SET_RECYCLING_MODULE_CAPACITY = 33;
    /**
     * 获得回收模块容量（维护命令）
     */
    byte GET_RECYCLING_MODULE_CAPACITY = 34;
    /**
     * 设置回收纸币的数量（动作命令）
     */
    byte SET_THE_NUMBER_OF_RECYCLING_BILL = 35;

    /**
     * Size of a packet that carries no data: the head, length, address, sequence and command bytes
     * plus the trailing XOR check byte. BVPacketUtils returns its failure value for anything
     * shorter before it reads byte 4.
     */
    int MIN_PACKET_LENGTH = 6;

    /**
     * Returned unchanged by BVPacketUtils.getMaxOfRecyclingModule.
     */
    int MAX_RECYCLING_MODULE_CAPACITY = 30;

    /**
     * 马来西亚货币代码
     */
    String COUNTRY_CODE_MTY = "MYR";

    byte ESCROW_PARAMETER_OFF = (byte) 0x0;
    /**
     * The on value has all eight bits set, and the off value is zero.
     */
    byte ESCROW_PARAMETER_ON = (byte) 0xff;

    /**
     * 无金额退款
     */
    int REFUNT_STEP_IS_NULL = 5001;
}
