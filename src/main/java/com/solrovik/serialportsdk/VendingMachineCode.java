/*
 * Holds the fixed numeric codes for vending machine results: constants for cabinet state queries,
 * lift platform reset, bucket delivery and a generic success/fail pair, plus three lookup tables
 * that the static initializer fills once when the class loads. A raw motor result byte can be
 * translated through rawCodeToErrorCodeMap into a code from 0xFA1 to 0xFC1, or through
 * microStepMotorCodeMap into a code from 4050 to 4141. A code from the second table can then be
 * turned into its Chinese description through microStepMotorCodeChineseMap. The class has no
 * methods, so other code reads these static fields directly.
 */
package com.solrovik.serialportsdk;

import java.util.HashMap;
import java.util.Map;

/**
 * 售货机相关的代码值
 */

public class VendingMachineCode {
    // 机柜不存在
    public static final int RESPONSE_MACHINE_NOT_EXIST = -1;

    /* 一.查询售货机状态所有机柜 */
    // 初始状态 正常
    public static final int QUERY_MACHINE_STATE_NORMAL = 0;
    // 取餐口门打开
    public static final int QUERY_MACHINE_STATE_PICK_UP_DOOR_OPEN = 1;
    // 电梯门开
    public static final int QUERY_MACHINE_STATE_DOOR_OPEN = 2;
    // 提升平台不在起点
    public static final int QUERY_MACHINE_STATE_LIFT_PLATFORM_NOT_IN_STARTING_POSITION = 3;
    // 不可定义命令
    public static final int QUERY_MACHINE_STATE_UNKNOWN_COMMAND = 0xFF;

    /* 二.平台复位 */
    public static final int LIFT_PLATFORM_RESET_SUCCESS = 0;       // 复位成功
    /**
     * The reset codes reuse the same numbers as the query-state codes above (0 and 0xFF appear in
     * both groups). A received value therefore only has meaning when the caller knows which
     * command it answers.
     */
    public static final int LIFT_PLATFORM_RESET_FAIL = 1;          // 复位失败
    /**
     * 0xFF is 255, the largest value one unsigned byte can hold. It has the same value as
     * QUERY_MACHINE_STATE_UNKNOWN_COMMAND.
     */
    public static final int LIFT_PLATFORM_RESET_UNKNOWN_COMMAND = 0xFF;  // 不可定义命令


    /* 三.将工位某个铲斗到对应的提升平台 */
    public static final int DELIVER_EMBODY_SUCCESS = 2000;                   // 成功

    /**
     * Delivery failures start at 3001 and run up to 3008, well away from the 2000 success value. A
     * caller can compare against DELIVER_EMBODY_SUCCESS alone to tell success from failure in this
     * group.
     */
    public static final int DELIVER_EMBODY_NOT_TURNING_NOT_DROPPED = 3001;   // 未转动 未下落
    public static final int DELIVER_EMBODY_UNKNOWN_ERROR = 3002;             // 动作超时而未知原因
    public static final int DELIVER_EMBODY_MACHINE_ABSENT = 3003;            // 售货机柜不存在
    public static final int DELIVER_EMBODY_MACHINE_BUSY = 3004;              // 售货机操控忙
    /**
     * This constant sits in the 300x block with the EMBODY codes but uses the AFFIRM prefix.
     * Search for it by its number as well as by its prefix.
     */
    public static final int DELIVER_AFFIRM_DELIVER_TIMEOUT = 3005;           // 确认出货,等待动作超时
    public static final int DELIVER_EMBODY_AISLE_ERROR = 3006;               // 货道不存在  Delivery channel does not exist
    public static final int DELIVER_EMBODY_PARAM_ERROR = 3007;               // 参数错误
    public static final int DELIVER_EMBODY_MOTOR_SHIPMENT_TIMEOUT = 3008;    // 电机出货超时

    /**
     * 4024 in decimal equals 0xFB8. That is the one value between 0xFA1 and 0xFC1 that
     * rawCodeToErrorCodeMap never produces, so a translated motor code never equals this constant.
     */
    public static final int DELIVER_AFFIRM_RESUMT_ABSENT = 4024;             // 确认出货,检测出货结果,货已无(检测货点被遮挡)

    /**
     * The grid codes 3100 and 3101 share the thousands digit with the 300x delivery failures but
     * form their own hundred. A range test on 3001 to 3008 does not include them.
     */
    public static final int DELIVER_GRID_INIT_CLOSE_OPEN_FAIL = 3100;        // 初始化,把需要合上的门关闭,再把需要打开的门打开 --> 关闭异常(超时)
    public static final int DELIVER_GRID_CD = 3101;                          // 格子正在冷却

    /**
     * 5001 and 5002 are a success and failure pair for the grid door sequence. They are separate
     * from DELIVER_EMBODY_SUCCESS (2000), so a success check has to accept both success values.
     */
    public static final int DELIVER_GRID_INIT_OPEN_OPEN_SUCCESS = 5001;      // 初始化,把需要打开的门关闭,再把需要打开的门打开 --> 成功
    public static final int DELIVER_GRID_INIT_OPEN_OPEN_FAIL = 5002;         // 初始化,把需要打开的门关闭,再把需要打开的门打开 --> 打开异常(超时)

    /**
     * The lift codes use five digits (321xx, 322xx, 323xx, 324xx). They stay above every
     * four-digit code in this class, including the 4050 to 4141 motor range.
     */
    public static final int DELIVER_LIFT_DOOR_OPEN = 32100;                  // 把相应铲斗放入到提升平台 --> 您打开的柜门未关闭并上锁！
    public static final int DELIVER_LIFT_UP_PLATE_REBOUND_FAIL = 32101;      // 把相应铲斗放入到提升平台 --> 铲斗回弹失败

    /**
     * 6002 is declared before 6001. Declaration order has no effect, because each value is a
     * separate compile-time constant.
     */
    public static final int DELIVER_LIFT_NOT_TO_OPEN_THE_DOOR = 6002;        // 出货后的异常动作(交货过程中取餐口处于门开状态) --> 动作指令未下发(无须等待动作超时)
    public static final int DELIVER_LIFT_AFTER_DELIVERED_ABNORMAL = 6001;    // 出货后的异常动作(交货过程中品控箱开启，示教解锁) --> 动作指令未下发(无须等待动作超时)

    /**
     * The 322xx codes group the failures that happen while the bucket enters the lift, before or
     * during the rise.
     */
    public static final int DELIVER_LIFT_START_BIT_UNDETECTED = 32200;       // 将铲斗入提升平台 --> 动作指令未下发  --> 门板起始位检测异常没处于上限位(退出货之前)才能运行
    public static final int DELIVER_LIFT_UP_TO_LIMIT = 32201;                // 将铲斗入提升平台 --> 动作指令未下发  --> 上升至上限位  注: 平台由底部已到达上限位
    public static final int DELIVER_LIFT_UP_FAIL = 32202;                    // 将铲斗入提升平台 --> 上升失败

    /**
     * 32111 falls between 32101 and 32200 by value but is declared after the 322xx block. Keep
     * that in mind when looking for the next free number in the 321xx hundred.
     */
    public static final int DELIVER_LIFT_INFRARED_UP_AFRARED_ABNORMAL = 32111;    // 把相应铲斗放入到提升平台 --> 上升至装盒位失败
    /**
     * 32300 is the only code in the 323xx hundred.
     */
    public static final int DELIVER_LIFT_MOTOR_ABNORMAL_UNDETECTED = 32300;       // 把相应铲斗放入到提升平台 --> 电机异常  --> (电机转动一直检测不到波动,当再次点击出货时,直接反馈已到达上限位)

    /**
     * The 324xx codes cover the step where the bucket leaves the lift. They follow the 321xx to
     * 323xx steps in numeric order.
     */
    public static final int DELIVER_LIFT_DECLINE_PLATE_REBOUND_FAIL = 32400;      // 将铲斗退出提升平台 --> 下降铲斗装盒回弹运行失败
    public static final int DELIVER_LIFT_DECLINE_NO_INDUCTION = 32401;            // 将铲斗退出提升平台 --> 检测出货结果,货已无(检测货点被遮挡)


    /**
     * STATE_SUCCESS and STATE_FAIL are a generic pair, 1001 and 1002. They overlap none of the
     * delivery, grid, lift or motor code ranges in this class.
     */
    public static final int STATE_SUCCESS = 1001;
    public static final int STATE_FAIL = 1002;

    // 电机错误码映射表和错误信息
    static Map<Integer, Integer> rawCodeToErrorCodeMap = new HashMap<Integer, Integer>();
    /**
     * This map is package-private and maps a raw motor result byte to a code from 4050 to 4141.
     * Its Integer keys are autoboxed, so a lookup with an int argument finds the entry. An
     * unlisted byte gives null from HashMap.get, and unboxing that null into an int throws
     * NullPointerException.
     */
    static Map<Integer, Integer> microStepMotorCodeMap = new HashMap<Integer, Integer>();
    /**
     * This map is public and keyed by the translated codes, not by raw bytes. Getting a text from
     * a raw byte is a two-step lookup: first through microStepMotorCodeMap, then here. The field
     * is not final, so the reference itself can be reassigned.
     */
    public static Map<Integer, String> microStepMotorCodeChineseMap = new HashMap<Integer, String>();

    static {
        // 电机结果原始码到错误码的映射
        rawCodeToErrorCodeMap.put(0x03, 0xFA1);
        // Values rise in order from 0xFA1 (4001) to 0xFC1 (4033), but the raw keys do not follow
        // any sorted order. Adding a new raw byte means picking the next unused value by hand.
        rawCodeToErrorCodeMap.put(0x13, 0xFA2);
        rawCodeToErrorCodeMap.put(0x12, 0xFA3);
        rawCodeToErrorCodeMap.put(0xC3, 0xFA4);
        rawCodeToErrorCodeMap.put(0xC2, 0xFA5);
        rawCodeToErrorCodeMap.put(0xD3, 0xFA6);
        rawCodeToErrorCodeMap.put(0xD2, 0xFA7);

        rawCodeToErrorCodeMap.put(0x32, 0xFA8);
        rawCodeToErrorCodeMap.put(0x33, 0xFA9);
        rawCodeToErrorCodeMap.put(0x22, 0xFAA);
        rawCodeToErrorCodeMap.put(0x53, 0xFAB);
        rawCodeToErrorCodeMap.put(0x83, 0xFAC);
        rawCodeToErrorCodeMap.put(0x93, 0xFAD);
        rawCodeToErrorCodeMap.put(0x43, 0xFAE);
        rawCodeToErrorCodeMap.put(0x92, 0xFAF);
        // The raw bytes 0x04, 0x14, 0x44 and 0x54 also appear as keys in microStepMotorCodeMap,
        // where they give 4050, 4056, 4074 and 4080. The two tables are independent, so the same
        // byte translates differently depending on which table the caller uses.
        rawCodeToErrorCodeMap.put(0x04, 0xFB0);
        rawCodeToErrorCodeMap.put(0x14, 0xFB1);
        rawCodeToErrorCodeMap.put(0x44, 0xFB2);
        rawCodeToErrorCodeMap.put(0x54, 0xFB3);

        rawCodeToErrorCodeMap.put(0x84, 0xFB4);
        rawCodeToErrorCodeMap.put(0x94, 0xFB5);
        rawCodeToErrorCodeMap.put(0xC4, 0xFB6);
        rawCodeToErrorCodeMap.put(0xD4, 0xFB7);
        // 0xFB8 is skipped here, going straight from 0xFB7 to 0xFB9. That gap is why the map holds
        // 32 entries even though the span from 0xFA1 to 0xFC1 covers 33 numbers.
        rawCodeToErrorCodeMap.put(0x42, 0xFB9);
        rawCodeToErrorCodeMap.put(0x52, 0xFBA);
        rawCodeToErrorCodeMap.put(0x62, 0xFBB);
        rawCodeToErrorCodeMap.put(0x72, 0xFBC);
        rawCodeToErrorCodeMap.put(0xA2, 0xFBD);
        rawCodeToErrorCodeMap.put(0xB2, 0xFBE);
        rawCodeToErrorCodeMap.put(0xE2, 0xFBF);
        rawCodeToErrorCodeMap.put(0xF2, 0xFC0);
        // 0xC4 and 0xD4 above also exist in microStepMotorCodeMap (giving 4120 and 4126). As with
        // the other shared bytes, the result depends on which table is used.
        rawCodeToErrorCodeMap.put(0x82, 0xFC1);

        //细分电机结果原始码映射
        microStepMotorCodeMap.put(0x04, 4050); //转后复位,电机未超时,电机有反馈,转前复位,光眼未检测到,红外检测到
        // Going by these inline descriptions, each key is a bit field. 0x80 set means 转后未复位, 0x40
        // means 电机超时, 0x20 means 电机无反馈 and 0x10 means 转前未复位. Bits 0x0C give 0x04 for 光眼未检测到 and
        // 0x08 for 光眼异常. The low two bits give 0 for 红外检测到, 1 for 未检测到 and 2 for 异常. Example: 0x95
        // = 0x80 + 0x10 + 0x04 + 0x01 reads as 转后未复位, not timed out, with feedback, 转前未复位, 光眼未检测到,
        // 红外未检测到, and it maps to 4103.
        microStepMotorCodeMap.put(0x05, 4051); //转后复位,电机未超时,电机有反馈,转前复位,光眼未检测到,红外未检测到
        microStepMotorCodeMap.put(0x06, 4052); //转后复位,电机未超时,电机有反馈,转前复位,光眼未检测到,红外异常
        microStepMotorCodeMap.put(0x08, 4053); //转后复位,电机未超时,电机有反馈,转前复位,光眼异常,红外检测到
        microStepMotorCodeMap.put(0x09, 4054); //转后复位,电机未超时,电机有反馈,转前复位,光眼异常,红外未检测到
        microStepMotorCodeMap.put(0x0A, 4055); //转后复位,电机未超时,电机有反馈,转前复位,光眼异常,红外异常
        microStepMotorCodeMap.put(0x14, 4056); //转后复位,电机未超时,电机有反馈,转前未复位,光眼未检测到,红外检测到
        microStepMotorCodeMap.put(0x15, 4057); //转后复位,电机未超时,电机有反馈,转前未复位,光眼未检测到,红外未检测到
        microStepMotorCodeMap.put(0x16, 4058); //转后复位,电机未超时,电机有反馈,转前未复位,光眼未检测到,红外异常
        microStepMotorCodeMap.put(0x18, 4059); //转后复位,电机未超时,电机有反馈,转前未复位,光眼异常,红外检测到
        microStepMotorCodeMap.put(0x19, 4060); //转后复位,电机未超时,电机有反馈,转前未复位,光眼异常,红外未检测到
        microStepMotorCodeMap.put(0x1A, 4061); //转后复位,电机未超时,电机有反馈,转前未复位,光眼异常,红外异常

        // From here on, bit 0x20 is set: each key equals its 0x0_/0x1_ counterpart plus 0x20. The
        // codes keep counting up by one, so 0x24 gets 4062, right after 4061.
        microStepMotorCodeMap.put(0x24, 4062); //转后复位,电机未超时,电机无反馈,转前复位,光眼未检测到,红外检测到
        microStepMotorCodeMap.put(0x25, 4063); //转后复位,电机未超时,电机无反馈,转前复位,光眼未检测到,红外未检测到
        microStepMotorCodeMap.put(0x26, 4064); //转后复位,电机未超时,电机无反馈,转前复位,光眼未检测到,红外异常
        microStepMotorCodeMap.put(0x28, 4065); //转后复位,电机未超时,电机无反馈,转前复位,光眼异常,红外检测到
        microStepMotorCodeMap.put(0x29, 4066); //转后复位,电机未超时,电机无反馈,转前复位,光眼异常,红外未检测到
        microStepMotorCodeMap.put(0x2A, 4067); //转后复位,电机未超时,电机无反馈,转前复位,光眼异常,红外异常
        microStepMotorCodeMap.put(0x34, 4068); //转后复位,电机未超时,电机无反馈,转前未复位,光眼未检测到,红外检测到
        microStepMotorCodeMap.put(0x35, 4069); //转后复位,电机未超时,电机无反馈,转前未复位,光眼未检测到,红外未检测到
        microStepMotorCodeMap.put(0x36, 4070); //转后复位,电机未超时,电机无反馈,转前未复位,光眼未检测到,红外异常
        microStepMotorCodeMap.put(0x38, 4071); //转后复位,电机未超时,电机无反馈,转前未复位,光眼异常,红外检测到
        microStepMotorCodeMap.put(0x39, 4072); //转后复位,电机未超时,电机无反馈,转前未复位,光眼异常,红外未检测到
        microStepMotorCodeMap.put(0x3A, 4073); //转后复位,电机未超时,电机无反馈,转前未复位,光眼异常,红外异常

        // Bit 0x40 is set from here on. This block has the full 12 entries, 4074 to 4085.
        microStepMotorCodeMap.put(0x44, 4074); //转后复位,电机超时,电机有反馈,转前复位,光眼未检测到,红外检测到
        microStepMotorCodeMap.put(0x45, 4075); //转后复位,电机超时,电机有反馈,转前复位,光眼未检测到,红外未检测到
        microStepMotorCodeMap.put(0x46, 4076); //转后复位,电机超时,电机有反馈,转前复位,光眼未检测到,红外异常
        microStepMotorCodeMap.put(0x48, 4077); //转后复位,电机超时,电机有反馈,转前复位,光眼异常,红外检测到
        microStepMotorCodeMap.put(0x49, 4078); //转后复位,电机超时,电机有反馈,转前复位,光眼异常,红外未检测到
        microStepMotorCodeMap.put(0x4A, 4079); //转后复位,电机超时,电机有反馈,转前复位,光眼异常,红外异常
        microStepMotorCodeMap.put(0x54, 4080); //转后复位,电机超时,电机有反馈,转前未复位,光眼未检测到,红外检测到
        microStepMotorCodeMap.put(0x55, 4081); //转后复位,电机超时,电机有反馈,转前未复位,光眼未检测到,红外未检测到
        microStepMotorCodeMap.put(0x56, 4082); //转后复位,电机超时,电机有反馈,转前未复位,光眼未检测到,红外异常
        microStepMotorCodeMap.put(0x58, 4083); //转后复位,电机超时,电机有反馈,转前未复位,光眼异常,红外检测到
        microStepMotorCodeMap.put(0x59, 4084); //转后复位,电机超时,电机有反馈,转前未复位,光眼异常,红外未检测到
        microStepMotorCodeMap.put(0x5A, 4085); //转后复位,电机超时,电机有反馈,转前未复位,光眼异常,红外异常

        // This block (0x40 and 0x20 both set) has only 10 entries. There is no key for a low
        // nibble of 5, so 0x65 and 0x75 are absent and looking them up returns null. The codes
        // still run without a gap from 4086 to 4095.
        microStepMotorCodeMap.put(0x64, 4086); //转后复位,电机超时,电机无反馈,转前复位,光眼未检测到,红外检测到
        microStepMotorCodeMap.put(0x66, 4087); //转后复位,电机超时,电机无反馈,转前复位,光眼未检测到,红外异常
        microStepMotorCodeMap.put(0x68, 4088); //转后复位,电机超时,电机无反馈,转前复位,光眼异常,红外检测到
        microStepMotorCodeMap.put(0x69, 4089); //转后复位,电机超时,电机无反馈,转前复位,光眼异常,红外未检测到
        microStepMotorCodeMap.put(0x6A, 4090); //转后复位,电机超时,电机无反馈,转前复位,光眼异常,红外异常
        microStepMotorCodeMap.put(0x74, 4091); //转后复位,电机超时,电机无反馈,转前未复位,光眼未检测到,红外检测到
        microStepMotorCodeMap.put(0x76, 4092); //转后复位,电机超时,电机无反馈,转前未复位,光眼未检测到,红外异常
        microStepMotorCodeMap.put(0x78, 4093); //转后复位,电机超时,电机无反馈,转前未复位,光眼异常,红外检测到
        microStepMotorCodeMap.put(0x79, 4094); //转后复位,电机超时,电机无反馈,转前未复位,光眼异常,红外未检测到
        microStepMotorCodeMap.put(0x7A, 4095); //转后复位,电机超时,电机无反馈,转前未复位,光眼异常,红外异常

        // Bit 0x80 is set from here on. The first code, 4096, continues directly from the 4095
        // that ends the previous block.
        microStepMotorCodeMap.put(0x84, 4096); //转后未复位,电机未超时,电机有反馈,转前复位,光眼未检测到,红外检测到
        microStepMotorCodeMap.put(0x85, 4097); //转后未复位,电机未超时,电机有反馈,转前复位,光眼未检测到,红外未检测到
        microStepMotorCodeMap.put(0x86, 4098); //转后未复位,电机未超时,电机有反馈,转前复位,光眼未检测到,红外异常
        microStepMotorCodeMap.put(0x88, 4099); //转后未复位,电机未超时,电机有反馈,转前复位,光眼异常,红外检测到
        microStepMotorCodeMap.put(0x89, 4100); //转后未复位,电机未超时,电机有反馈,转前复位,光眼异常,红外未检测到
        microStepMotorCodeMap.put(0x8A, 4101); //转后未复位,电机未超时,电机有反馈,转前复位,光眼异常,红外异常
        microStepMotorCodeMap.put(0x94, 4102); //转后未复位,电机未超时,电机有反馈,转前未复位,光眼未检测到,红外检测到
        microStepMotorCodeMap.put(0x95, 4103); //转后未复位,电机未超时,电机有反馈,转前未复位,光眼未检测到,红外未检测到
        microStepMotorCodeMap.put(0x96, 4104); //转后未复位,电机未超时,电机有反馈,转前未复位,光眼未检测到,红外异常
        microStepMotorCodeMap.put(0x98, 4105); //转后未复位,电机未超时,电机有反馈,转前未复位,光眼异常,红外检测到
        microStepMotorCodeMap.put(0x99, 4106); //转后未复位,电机未超时,电机有反馈,转前未复位,光眼异常,红外未检测到
        microStepMotorCodeMap.put(0x9A, 4107); //转后未复位,电机未超时,电机有反馈,转前未复位,光眼异常,红外异常

        microStepMotorCodeMap.put(0xA4, 4108); //转后未复位,电机未超时,电机无反馈,转前复位,光眼未检测到,红外检测到
        microStepMotorCodeMap.put(0xA5, 4109); //转后未复位,电机未超时,电机无反馈,转前复位,光眼未检测到,红外未检测到
        microStepMotorCodeMap.put(0xA6, 4110); //转后未复位,电机未超时,电机无反馈,转前复位,光眼未检测到,红外异常
        microStepMotorCodeMap.put(0xA8, 4111); //转后未复位,电机未超时,电机无反馈,转前复位,光眼异常,红外检测到
        microStepMotorCodeMap.put(0xA9, 4112); //转后未复位,电机未超时,电机无反馈,转前复位,光眼异常,红外未检测到
        microStepMotorCodeMap.put(0xAA, 4113); //转后未复位,电机未超时,电机无反馈,转前复位,光眼异常,红外异常
        microStepMotorCodeMap.put(0xB4, 4114); //转后未复位,电机未超时,电机无反馈,转前未复位,光眼未检测到,红外检测到
        microStepMotorCodeMap.put(0xB5, 4115); //转后未复位,电机未超时,电机无反馈,转前未复位,光眼未检测到,红外未检测到
        microStepMotorCodeMap.put(0xB6, 4116); //转后未复位,电机未超时,电机无反馈,转前未复位,光眼未检测到,红外异常
        microStepMotorCodeMap.put(0xB8, 4117); //转后未复位,电机未超时,电机无反馈,转前未复位,光眼异常,红外检测到
        microStepMotorCodeMap.put(0xB9, 4118); //转后未复位,电机未超时,电机无反馈,转前未复位,光眼异常,红外未检测到
        microStepMotorCodeMap.put(0xBA, 4119); //转后未复位,电机未超时,电机无反馈,转前未复位,光眼异常,红外异常

        microStepMotorCodeMap.put(0xC4, 4120); //转后未复位,电机超时,电机有反馈,转前复位,光眼未检测到,红外检测到
        microStepMotorCodeMap.put(0xC5, 4121); //转后未复位,电机超时,电机有反馈,转前复位,光眼未检测到,红外未检测到
        microStepMotorCodeMap.put(0xC6, 4122); //转后未复位,电机超时,电机有反馈,转前复位,光眼未检测到,红外异常
        microStepMotorCodeMap.put(0xC8, 4123); //转后未复位,电机超时,电机有反馈,转前复位,光眼异常,红外检测到
        microStepMotorCodeMap.put(0xC9, 4124); //转后未复位,电机超时,电机有反馈,转前复位,光眼异常,红外未检测到
        microStepMotorCodeMap.put(0xCA, 4125); //转后未复位,电机超时,电机有反馈,转前复位,光眼异常,红外异常
        microStepMotorCodeMap.put(0xD4, 4126); //转后未复位,电机超时,电机有反馈,转前未复位,光眼未检测到,红外检测到
        microStepMotorCodeMap.put(0xD5, 4127); //转后未复位,电机超时,电机有反馈,转前未复位,光眼未检测到,红外未检测到
        microStepMotorCodeMap.put(0xD6, 4128); //转后未复位,电机超时,电机有反馈,转前未复位,光眼未检测到,红外异常
        microStepMotorCodeMap.put(0xD8, 4129); //转后未复位,电机超时,电机有反馈,转前未复位,光眼异常,红外检测到
        microStepMotorCodeMap.put(0xD9, 4130); //转后未复位,电机超时,电机有反馈,转前未复位,光眼异常,红外未检测到
        microStepMotorCodeMap.put(0xDA, 4131); //转后未复位,电机超时,电机有反馈,转前未复位,光眼异常,红外异常

        // As in the 0x6_/0x7_ block, this block has 10 entries. 0xE5 and 0xF5 have no key, so a
        // lookup for either returns null.
        microStepMotorCodeMap.put(0xE4, 4132); //转后未复位,电机超时,电机无反馈,转前复位,光眼未检测到,红外检测到
        microStepMotorCodeMap.put(0xE6, 4133); //转后未复位,电机超时,电机无反馈,转前复位,光眼未检测到,红外异常
        microStepMotorCodeMap.put(0xE8, 4134); //转后未复位,电机超时,电机无反馈,转前复位,光眼异常,红外检测到
        microStepMotorCodeMap.put(0xE9, 4135); //转后未复位,电机超时,电机无反馈,转前复位,光眼异常,红外未检测到
        microStepMotorCodeMap.put(0xEA, 4136); //转后未复位,电机超时,电机无反馈,转前复位,光眼异常,红外异常
        microStepMotorCodeMap.put(0xF4, 4137); //转后未复位,电机超时,电机无反馈,转前未复位,光眼未检测到,红外检测到
        microStepMotorCodeMap.put(0xF6, 4138); //转后未复位,电机超时,电机无反馈,转前未复位,光眼未检测到,红外异常
        microStepMotorCodeMap.put(0xF8, 4139); //转后未复位,电机超时,电机无反馈,转前未复位,光眼异常,红外检测到
        microStepMotorCodeMap.put(0xF9, 4140); //转后未复位,电机超时,电机无反馈,转前未复位,光眼异常,红外未检测到
        // 0xFA is the last key and gets 4141. The map holds 92 entries whose values cover 4050 to
        // 4141 with no gaps, so a range test on those two bounds matches exactly the set of codes
        // this table produces.
        microStepMotorCodeMap.put(0xFA, 4141); //转后未复位,电机超时,电机无反馈,转前未复位,光眼异常,红外异常

        // 细分电机错误信息
        microStepMotorCodeChineseMap.put(4050, "转后复位,电机未超时,电机有反馈,转前复位,光眼未检测到,红外检测到");
        // The keys here are exactly 4050 to 4141, the same 92 values microStepMotorCodeMap
        // produces. Every code translated from a listed raw byte therefore has a text here. Each
        // text repeats the inline description of the raw byte that maps to that code.
        microStepMotorCodeChineseMap.put(4051, "转后复位,电机未超时,电机有反馈,转前复位,光眼未检测到,红外未检测到");
        microStepMotorCodeChineseMap.put(4052, "转后复位,电机未超时,电机有反馈,转前复位,光眼未检测到,红外异常");
        microStepMotorCodeChineseMap.put(4053, "转后复位,电机未超时,电机有反馈,转前复位,光眼异常,红外检测到");
        microStepMotorCodeChineseMap.put(4054, "转后复位,电机未超时,电机有反馈,转前复位,光眼异常,红外未检测到");
        microStepMotorCodeChineseMap.put(4055, "转后复位,电机未超时,电机有反馈,转前复位,光眼异常,红外异常");
        microStepMotorCodeChineseMap.put(4056, "转后复位,电机未超时,电机有反馈,转前未复位,光眼未检测到,红外检测到");
        microStepMotorCodeChineseMap.put(4057, "转后复位,电机未超时,电机有反馈,转前未复位,光眼未检测到,红外未检测到");
        microStepMotorCodeChineseMap.put(4058, "转后复位,电机未超时,电机有反馈,转前未复位,光眼未检测到,红外异常");
        microStepMotorCodeChineseMap.put(4059, "转后复位,电机未超时,电机有反馈,转前未复位,光眼异常,红外检测到");
        microStepMotorCodeChineseMap.put(4060, "转后复位,电机未超时,电机有反馈,转前未复位,光眼异常,红外未检测到");
        microStepMotorCodeChineseMap.put(4061, "转后复位,电机未超时,电机有反馈,转前未复位,光眼异常,红外异常");
        microStepMotorCodeChineseMap.put(4062, "转后复位,电机未超时,电机无反馈,转前复位,光眼未检测到,红外检测到");
        microStepMotorCodeChineseMap.put(4063, "转后复位,电机未超时,电机无反馈,转前复位,光眼未检测到,红外未检测到");
        microStepMotorCodeChineseMap.put(4064, "转后复位,电机未超时,电机无反馈,转前复位,光眼未检测到,红外异常");
        microStepMotorCodeChineseMap.put(4065, "转后复位,电机未超时,电机无反馈,转前复位,光眼异常,红外检测到");
        microStepMotorCodeChineseMap.put(4066, "转后复位,电机未超时,电机无反馈,转前复位,光眼异常,红外未检测到");
        microStepMotorCodeChineseMap.put(4067, "转后复位,电机未超时,电机无反馈,转前复位,光眼异常,红外异常");
        microStepMotorCodeChineseMap.put(4068, "转后复位,电机未超时,电机无反馈,转前未复位,光眼未检测到,红外检测到");
        microStepMotorCodeChineseMap.put(4069, "转后复位,电机未超时,电机无反馈,转前未复位,光眼未检测到,红外未检测到");
        microStepMotorCodeChineseMap.put(4070, "转后复位,电机未超时,电机无反馈,转前未复位,光眼未检测到,红外异常");
        microStepMotorCodeChineseMap.put(4071, "转后复位,电机未超时,电机无反馈,转前未复位,光眼异常,红外检测到");
        microStepMotorCodeChineseMap.put(4072, "转后复位,电机未超时,电机无反馈,转前未复位,光眼异常,红外未检测到");
        microStepMotorCodeChineseMap.put(4073, "转后复位,电机未超时,电机无反馈,转前未复位,光眼异常,红外异常");
        microStepMotorCodeChineseMap.put(4074, "转后复位,电机超时,电机有反馈,转前复位,光眼未检测到,红外检测到");
        microStepMotorCodeChineseMap.put(4075, "转后复位,电机超时,电机有反馈,转前复位,光眼未检测到,红外未检测到");
        microStepMotorCodeChineseMap.put(4076, "转后复位,电机超时,电机有反馈,转前复位,光眼未检测到,红外异常");
        microStepMotorCodeChineseMap.put(4077, "转后复位,电机超时,电机有反馈,转前复位,光眼异常,红外检测到");
        microStepMotorCodeChineseMap.put(4078, "转后复位,电机超时,电机有反馈,转前复位,光眼异常,红外未检测到");
        microStepMotorCodeChineseMap.put(4079, "转后复位,电机超时,电机有反馈,转前复位,光眼异常,红外异常");
        microStepMotorCodeChineseMap.put(4080, "转后复位,电机超时,电机有反馈,转前未复位,光眼未检测到,红外检测到");
        microStepMotorCodeChineseMap.put(4081, "转后复位,电机超时,电机有反馈,转前未复位,光眼未检测到,红外未检测到");
        microStepMotorCodeChineseMap.put(4082, "转后复位,电机超时,电机有反馈,转前未复位,光眼未检测到,红外异常");
        microStepMotorCodeChineseMap.put(4083, "转后复位,电机超时,电机有反馈,转前未复位,光眼异常,红外检测到");
        microStepMotorCodeChineseMap.put(4084, "转后复位,电机超时,电机有反馈,转前未复位,光眼异常,红外未检测到");
        microStepMotorCodeChineseMap.put(4085, "转后复位,电机超时,电机有反馈,转前未复位,光眼异常,红外异常");
        // 4086 to 4095 are the texts for the 10-entry 0x6_/0x7_ block. None of them ends in the
        // 0x_5 (红外未检测到) combination, matching the keys absent from that block.
        microStepMotorCodeChineseMap.put(4086, "转后复位,电机超时,电机无反馈,转前复位,光眼未检测到,红外检测到");
        microStepMotorCodeChineseMap.put(4087, "转后复位,电机超时,电机无反馈,转前复位,光眼未检测到,红外异常");
        microStepMotorCodeChineseMap.put(4088, "转后复位,电机超时,电机无反馈,转前复位,光眼异常,红外检测到");
        microStepMotorCodeChineseMap.put(4089, "转后复位,电机超时,电机无反馈,转前复位,光眼异常,红外未检测到");
        microStepMotorCodeChineseMap.put(4090, "转后复位,电机超时,电机无反馈,转前复位,光眼异常,红外异常");
        microStepMotorCodeChineseMap.put(4091, "转后复位,电机超时,电机无反馈,转前未复位,光眼未检测到,红外检测到");
        microStepMotorCodeChineseMap.put(4092, "转后复位,电机超时,电机无反馈,转前未复位,光眼未检测到,红外异常");
        microStepMotorCodeChineseMap.put(4093, "转后复位,电机超时,电机无反馈,转前未复位,光眼异常,红外检测到");
        microStepMotorCodeChineseMap.put(4094, "转后复位,电机超时,电机无反馈,转前未复位,光眼异常,红外未检测到");
        microStepMotorCodeChineseMap.put(4095, "转后复位,电机超时,电机无反馈,转前未复位,光眼异常,红外异常");
        // The 转后未复位 texts start at 4096, following the same field order as the 转后复位 half above.
        microStepMotorCodeChineseMap.put(4096, "转后未复位,电机未超时,电机有反馈,转前复位,光眼未检测到,红外检测到");
        microStepMotorCodeChineseMap.put(4097, "转后未复位,电机未超时,电机有反馈,转前复位,光眼未检测到,红外未检测到");
        microStepMotorCodeChineseMap.put(4098, "转后未复位,电机未超时,电机有反馈,转前复位,光眼未检测到,红外异常");
        microStepMotorCodeChineseMap.put(4099, "转后未复位,电机未超时,电机有反馈,转前复位,光眼异常,红外检测到");
        microStepMotorCodeChineseMap.put(4100, "转后未复位,电机未超时,电机有反馈,转前复位,光眼异常,红外未检测到");
        microStepMotorCodeChineseMap.put(4101, "转后未复位,电机未超时,电机有反馈,转前复位,光眼异常,红外异常");
        microStepMotorCodeChineseMap.put(4102, "转后未复位,电机未超时,电机有反馈,转前未复位,光眼未检测到,红外检测到");
        microStepMotorCodeChineseMap.put(4103, "转后未复位,电机未超时,电机有反馈,转前未复位,光眼未检测到,红外未检测到");
        microStepMotorCodeChineseMap.put(4104, "转后未复位,电机未超时,电机有反馈,转前未复位,光眼未检测到,红外异常");
        microStepMotorCodeChineseMap.put(4105, "转后未复位,电机未超时,电机有反馈,转前未复位,光眼异常,红外检测到");
        microStepMotorCodeChineseMap.put(4106, "转后未复位,电机未超时,电机有反馈,转前未复位,光眼异常,红外未检测到");
        microStepMotorCodeChineseMap.put(4107, "转后未复位,电机未超时,电机有反馈,转前未复位,光眼异常,红外异常");
        microStepMotorCodeChineseMap.put(4108, "转后未复位,电机未超时,电机无反馈,转前复位,光眼未检测到,红外检测到");
        microStepMotorCodeChineseMap.put(4109, "转后未复位,电机未超时,电机无反馈,转前复位,光眼未检测到,红外未检测到");
        microStepMotorCodeChineseMap.put(4110, "转后未复位,电机未超时,电机无反馈,转前复位,光眼未检测到,红外异常");
        microStepMotorCodeChineseMap.put(4111, "转后未复位,电机未超时,电机无反馈,转前复位,光眼异常,红外检测到");
        microStepMotorCodeChineseMap.put(4112, "转后未复位,电机未超时,电机无反馈,转前复位,光眼异常,红外未检测到");
        microStepMotorCodeChineseMap.put(4113, "转后未复位,电机未超时,电机无反馈,转前复位,光眼异常,红外异常");
        microStepMotorCodeChineseMap.put(4114, "转后未复位,电机未超时,电机无反馈,转前未复位,光眼未检测到,红外检测到");
        microStepMotorCodeChineseMap.put(4115, "转后未复位,电机未超时,电机无反馈,转前未复位,光眼未检测到,红外未检测到");
        microStepMotorCodeChineseMap.put(4116, "转后未复位,电机未超时,电机无反馈,转前未复位,光眼未检测到,红外异常");
        microStepMotorCodeChineseMap.put(4117, "转后未复位,电机未超时,电机无反馈,转前未复位,光眼异常,红外检测到");
        microStepMotorCodeChineseMap.put(4118, "转后未复位,电机未超时,电机无反馈,转前未复位,光眼异常,红外未检测到");
        microStepMotorCodeChineseMap.put(4119, "转后未复位,电机未超时,电机无反馈,转前未复位,光眼异常,红外异常");
        microStepMotorCodeChineseMap.put(4120, "转后未复位,电机超时,电机有反馈,转前复位,光眼未检测到,红外检测到");
        microStepMotorCodeChineseMap.put(4121, "转后未复位,电机超时,电机有反馈,转前复位,光眼未检测到,红外未检测到");
        microStepMotorCodeChineseMap.put(4122, "转后未复位,电机超时,电机有反馈,转前复位,光眼未检测到,红外异常");
        microStepMotorCodeChineseMap.put(4123, "转后未复位,电机超时,电机有反馈,转前复位,光眼异常,红外检测到");
        microStepMotorCodeChineseMap.put(4124, "转后未复位,电机超时,电机有反馈,转前复位,光眼异常,红外未检测到");
        microStepMotorCodeChineseMap.put(4125, "转后未复位,电机超时,电机有反馈,转前复位,光眼异常,红外异常");
        microStepMotorCodeChineseMap.put(4126, "转后未复位,电机超时,电机有反馈,转前未复位,光眼未检测到,红外检测到");
        microStepMotorCodeChineseMap.put(4127, "转后未复位,电机超时,电机有反馈,转前未复位,光眼未检测到,红外未检测到");
        microStepMotorCodeChineseMap.put(4128, "转后未复位,电机超时,电机有反馈,转前未复位,光眼未检测到,红外异常");
        microStepMotorCodeChineseMap.put(4129, "转后未复位,电机超时,电机有反馈,转前未复位,光眼异常,红外检测到");
        microStepMotorCodeChineseMap.put(4130, "转后未复位,电机超时,电机有反馈,转前未复位,光眼异常,红外未检测到");
        microStepMotorCodeChineseMap.put(4131, "转后未复位,电机超时,电机有反馈,转前未复位,光眼异常,红外异常");
        // 4132 to 4141 mirror the 10-entry 0xE_/0xF_ block. Like 4086 to 4095, they have no 红外未检测到
        // text when the motor both timed out and gave no feedback.
        microStepMotorCodeChineseMap.put(4132, "转后未复位,电机超时,电机无反馈,转前复位,光眼未检测到,红外检测到");
        microStepMotorCodeChineseMap.put(4133, "转后未复位,电机超时,电机无反馈,转前复位,光眼未检测到,红外异常");
        microStepMotorCodeChineseMap.put(4134, "转后未复位,电机超时,电机无反馈,转前复位,光眼异常,红外检测到");
        microStepMotorCodeChineseMap.put(4135, "转后未复位,电机超时,电机无反馈,转前复位,光眼异常,红外未检测到");
        microStepMotorCodeChineseMap.put(4136, "转后未复位,电机超时,电机无反馈,转前复位,光眼异常,红外异常");
        microStepMotorCodeChineseMap.put(4137, "转后未复位,电机超时,电机无反馈,转前未复位,光眼未检测到,红外检测到");
        microStepMotorCodeChineseMap.put(4138, "转后未复位,电机超时,电机无反馈,转前未复位,光眼未检测到,红外异常");
        microStepMotorCodeChineseMap.put(4139, "转后未复位,电机超时,电机无反馈,转前未复位,光眼异常,红外检测到");
        microStepMotorCodeChineseMap.put(4140, "转后未复位,电机超时,电机无反馈,转前未复位,光眼异常,红外未检测到");
        // 4141 is the highest motor code in the class. Any new entry added to
        // microStepMotorCodeMap needs a matching text here, or the second lookup step returns null
        // for it.
        microStepMotorCodeChineseMap.put(4141, "转后未复位,电机超时,电机无反馈,转前未复位,光眼异常,红外异常");
    }
}
