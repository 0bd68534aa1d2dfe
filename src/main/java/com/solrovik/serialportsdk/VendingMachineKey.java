/*
 * Holds the numeric vocabulary of a serial protocol for vending machine control boards: frame
 * header bytes, machine type and route codes, aisle types, command and sub-command bytes, and int
 * operation and status codes. Every member is a static final constant and there are no methods, so
 * no state is shared and no call order applies. A byte constant written in hex above 0x7F holds a
 * negative value in Java. A raw byte must therefore be compared with the byte constants directly,
 * or both sides masked with 0xFF. Several int codes line up with byte sub-codes at fixed offsets,
 * as noted at those groups.
 */
package com.solrovik.serialportsdk;

public class VendingMachineKey {

    /**
     * -1 has the same bit pattern as 0xFF, so this first reply header byte equals SEND_HEAD_FIRST
     * as a byte.
     */
    protected static final byte REPLY_HEAD0_FIRST = -1;
    /**
     * -18 is 0xEE and 85 is 0x55. The reply pair and the UP pair below use these same two values
     * with the names swapped.
     */
    protected static final byte REPLY_HEAD_SECOND_ONE = -18;
    protected static final byte REPLY_HEAD1_SECOND_TWO = 85;
    /**
     * UP_HEAD_SECOND_ONE equals REPLY_HEAD1_SECOND_TWO (85), and UP_HEAD_SECOND_TWO equals
     * REPLY_HEAD_SECOND_ONE (-18). Checking a second byte against one of them therefore cannot
     * tell which name was meant.
     */
    protected static final byte UP_HEAD_SECOND_ONE = 85;
    protected static final byte UP_HEAD_SECOND_TWO = -18;
    /**
     * Holds {85, -18}, that is 0x55 and 0xEE. SEND_HEAD_SECOND (0xAA, -86 as a byte) is not among
     * them.
     */
    public static final byte[] NORMAL_PACKET_SECON_POSITION_ARRAYS = {UP_HEAD_SECOND_ONE, REPLY_HEAD_SECOND_ONE};


    /**
     * 发出数据包的头部
     */
    public static final byte SEND_HEAD_FIRST = (byte) 0xFF;

    /**
     * 发出数据包的头部
     */
    public static final byte SEND_HEAD_SECOND = (byte) 0xAA;



    //区别售货机：在所有JSON包中都有existingSlots字段，此字段为一个byte类型的数组，每个byte元素典型地支持0~127，
    // 目前分为两段进行存储。0~63存入第一段，64~127存入第二段。每个byte有八位，存在最低的六位，用于表示当前机器是皮带机还是格子机。
    // 其它机型皮带机赋值为0、格子机赋值为1。例如：一台皮带机，有75个货柜，则前11个货柜的位置为0、第12个货柜的位置为1、之后的货柜的位置为0。
    // 第12个货柜属于第二段，且为第四个byte，即0~63存入[0] [1] [2] [3]四个byte中，64~127存入[3][4] [5] [6]四个byte中。
    // 0~63存入[0] [1] [2] [3]四个byte中，0存入[0]的最低六位、1存入[1]的最低六位，2存入[2]的最低六位，3存入[3]的最低六位，4存入[0]的倒数第二个比特位，以此类推 既保证数据长度得到缩减，同时还耦合上了数据处理的便利。

    public static final int MACHINE_TYPE_ALL = 0xFF;

    /**
     * Zero is the only route value here that is not in MACHINE_ROUTE_ARRAYS.
     */
    public static final byte MACHINE_ROUTER_NULL = 0;
    /**
     * The four route bytes are consecutive: RIGHT 0xCA, MIDDLE 0xCB, LEFT 0xCC, EXTRA 0xCD, which
     * are -54 to -51 as Java bytes.
     */
    public static final byte MACHINE_ROUTE_LEFT = (byte) 0xCC;
    public static final byte MACHINE_ROUTE_MIDDLE = (byte) 0xCB;
    public static final byte MACHINE_ROUTE_RIGHT = (byte) 0xCA;
    public static final byte MACHINE_ROUTE_EXTRA = (byte) 0xCD;
//
//    返回格子机扩展控制指令为方便独立出来。
//

    /**
     * 中心柜机
     */
    public static final int MACHINE_TYPE_GENERAL = 0xE0;
    /**
     * 升降柜机
     */
    public static final int MACHINE_TYPE_LIFT = 0xE1;
    /**
     * 格子柜机
     */
    public static final int MACHINE_TYPE_GRID = 0xE2;
    /**
     * 升降格子机
     */
    public static final int MACHINE_TYPE_LIFT_XY = 0xE3;

    /**
     * 即热饮料机
     */
    @Deprecated
    public static final int MACHINE_TYPE_INSTANT_DRINKS = 0xE4;

    /**
     * 百货柜
     */
    public static final int MACHINE_TYPE_DEPARTMANT_STORE = 0xE5;

    /**
     * 生鲜柜机（食材柜机）
     */
    @Deprecated
    public static final int MACHINE_TYPE_FRESH_EATING = 0xE6;

    /**
     * 机器人类(指的是访客机类型)
     */
    public static final int MACHINE_TYPE_ROBOTIC = 0xE7;


    /**
     * This and the next machine type sit at 0xC4 and 0xC5, apart from the 0xE0 to 0xE7 and 0xEA
     * group. As ints they only equal a received byte after that byte is masked with 0xFF.
     */
    public static final int MACHINE_TYPE_MINI_HEATING_MACHINE = 0xC4;


    /**
     * 0xC5 is 197 as an int but -59 as a byte, so compare with (b & 0xFF).
     */
    public static final int MACHINE_TYPE_MINI_DEPARTMENT_MACHINE = 0xC5;

    /**
     * 智能药柜主柜
     */
    public static final int MACHINE_TYPE_MEDICINE_MACHINE = 0xEA;


/*
    零代表感应货道；1代表普通货道，即弹簧机；2代表方形货道；3代表S3升降普通货道，即弹簧机；4代表S3升降传送带；5代表传送带;6.售货机S3升降货道，无压货道；7、售货机格子机；8、售货机S3升降传送带，接入secret_key；
    9、售货机S3升降无压传送带，同上；10、售货机S3升降无压EXMF传送带，同上。
*/

    /**
     * 错误的货道类型
     */
    protected static final byte AISLE_TYPE_ERROR = -1;

    /**
     * 感应货道（门店积分柜）
     */
    public final static int AISLE_TYPE_DEPARTMANT_STORE_SPRING = 14;

    /**
     * 传送带货道（门店积分柜）
     */
    public final static int AISLE_TYPE_DEPARTMANT_STORE_TRACK = 15;


    /**
     * 无压传送带（门店积分柜）
     */
    public final static int AISLE_TYPE_DEPARTMANT_STORE_NO_PRESSURE_TRACK = 16;


    /**
     * 普通货道
     */
    public final static int AISLE_TYPE_SPRING = 1;

    /**
     * 格子机
     */
    public final static int AISLE_TYPE_GRID = 2;

    /**
     * 升降普通货道，即弹簧机
     */
    public final static int AISLE_TYPE_LIFT_SPRING = 3;

    /**
     * 升降传送带
     */
    public final static int AISLE_TYPE_LIFT_TRACK = 4;


    /**
     * 百货传送带
     */
    public final static int AISLE_TYPE_TRACK = 5;


    /**
     * 升降无压传送带
     */
    public final static int AISLE_TYPE_LIFT_NO_PRESSURE_TRACK = 6;


    /**
     * 播珠账号格子机
     */
    public final static int AISLE_TYPE_LIFT_XY_SPRING = 7;

    /**
     * 45度拨珠账号传送带格子机
     */
    public final static int AISLE_TYPE_LIFT_XY_TRACK = 8;


    /**
     * 42度拨珠账号传送带格子机
     */
    public final static int AISLE_TYPE_LIFT_XY_NO_PRESSURE_TRACK = 9;


    /**
     * 生鲜柜机感应（食材柜机）
     */
    public final static int AISLE_TYPE_FRESH_EATING_SPRING = 17;

    /**
     * 生鲜柜机传送带（食材柜机）
     */
    public final static int AISLE_TYPE_FRESH_EATING_TRACK = 18;


    /**
     * 生鲜柜机无压传送带（食材柜机）
     */
    public final static int AISLE_TYPE_FRESH_EATING_NO_PRESSURE_TRACK = 19;


    /**
     * 即热饮料机微步电机
     */
    public final static int AISLE_TYPE_INSTANT_DRINK = 13;


    /**
     * 微步电机
     */
    public final static int AISLE_TYPE_MICRO_STEP_MOTOR = 20;

    /**
     *   S2有压传送带可调灵敏度货道
     */

    public final static int  AISLE_TYPE_LIFT_SENSITIVITY_NO_PRESSURE_TRACK = 21 ;

    /**
     *   S2有压传送带，自定义传送灵敏度货道
     */

    public final static int AISLE_TYPE_LIFT_CUSTOM_SENSITIVITY_NO_PRESSURE_TRACK = 22 ;


    /**
     * These byte codes use a different numbering from the AISLE_TYPE_ ints. For example,
     * AISLE_TYPE_LIFT_SPRING is 3 while LIFT_REAL_TYPE_SPRING is 1, so a value from one set cannot
     * be passed where the other is expected.
     */
    protected final static byte LIFT_REAL_TYPE_SPRING = 1;
    protected final static byte LIFT_REAL_TYPE_TRACK = 2;
    protected final static byte LIFT_XY_REAL_TYPE_SPRING = 3;
    protected final static byte LIFT_XY_REAL_TYPE_TRACK = 17;
    protected final static byte LIFT_XY_REAL_TYPE_NO_PRESSURE_TRACK = 17;
    /**
     * Six is the one case here where the real-type byte and the aisle type share a number:
     * AISLE_TYPE_LIFT_NO_PRESSURE_TRACK is also 6.
     */
    protected final static byte LIFT_REALTYPE_NO_PRESSURE_TRACK = 6;

    /*
    * s6的自定义灵敏弹簧货道 和自定义有压传送货道
    * */
    protected final static byte LIFT_REALTYPE_SENSITIVITY_NO_PRESSURE_TRACK = 8;
    /**
     * Eight and seven here correspond by name to aisle types 21 and 22, again under different
     * numbers.
     */
    protected final static byte LIFT_REALTYPE_CUSTOM_SENSITIVITY_NO_PRESSURE_TRACK = 7;
    /**
     * 感应货道
     */
    protected final static byte REAL_TYPE_INSTANT_DRINK = (byte) 1;


    /**
     * 0xFC and 0xFD are -4 and -3 as bytes and differ only in the lowest bit.
     */
    protected final static byte ROUTING_HEAD_DOWN = (byte) 0xFC;
    protected final static byte ROUTING_HEAD_UP = (byte) 0xFD;

    /**
     * 机器执行错误状态
     */
    public static final int OP_ERROR = 100;

    /**
     * Two fixed lengths for the machine query command; the second is six bytes longer than the
     * first.
     */
    public final static int MACHINE_QUERY_COMMAND_ORIGINAL_LENGTH = 14;

    public final static int MACHINE_QUERY_COMMAND_MUTATION_LENGTH = 20;

    /**
     * The index order differs from declaration order. Index 0 is MIDDLE (0xCB), then RIGHT, LEFT
     * and EXTRA, and MACHINE_ROUTER_NULL is absent.
     */
    public static final byte[] MACHINE_ROUTE_ARRAYS = {MACHINE_ROUTE_MIDDLE, MACHINE_ROUTE_RIGHT, MACHINE_ROUTE_LEFT, MACHINE_ROUTE_EXTRA};


    /**
     * 过滤老包的类型
     */
    public final static int[] MACHINE_AISLE_TYPE_ARRAYS = {1, 2, 3, 4, 5, 6, 13, 9, 14, 15, 16, 17, 18, 19, 20};

    /**
     * 过滤老包的类型
     */
    public final static int[] HAS_DATA_PACKET_OLD = {3, 4, 6, 9, 13, 14, 15, 16, 17, 18, 19};


    /**
     * Holds int aisle types 3, 4 and 6, the values of AISLE_TYPE_LIFT_SPRING,
     * AISLE_TYPE_LIFT_TRACK and AISLE_TYPE_LIFT_NO_PRESSURE_TRACK.
     */
    public final static int[] MACHINE_AISLE_TYPE_LEFT_ARRAYS = {3, 4, 6};


    /**
     * Its single entry, 9, is AISLE_TYPE_LIFT_XY_NO_PRESSURE_TRACK.
     */
    protected final static int[] MACHINE_AISLE_TYPE_LEFT_XY_ARRAYS = {9};


    ////////OP命令类型/////////

    /**
     * 移动到出货位置
     */
    public static final byte OP_COMMAND_DELIVERY = 0x01;


    /**
     * 货道灯亮度设置
     */
    protected static final byte OP_COMMAND_LIGHT_BRIGHTNESS = 0x02;

    /**
     * 更新控制板
     */
    protected static final byte OP_COMMAND_UPGRADE = 0x03;

    /**
     * 开门状态
     */
    protected static final byte OP_COMMAND_OPEN_DOOR = 0x0a;


    /**
     * 清除既定的控制指令
     */
    protected static final byte OP_COMMAND_CLEAR_SEQ = 0x17;


    /**
     * 机器门锁控制
     */
    public static final byte OP_COMMAND_MACHINE_DOOR_LOCK = 42;

    /**
     * 更新机器编号
     */
    protected static final byte OP_COMMAND_MACHINE_NUMBER = 0x07;

    /**
     * 设定所有层高类型
     */
    protected static final byte OP_COMMAND_SET_ALL_STOREY = 0x0b;
    /**
     * 重置层数
     */
    protected static final byte OP_COMMAND_RESET_STOREY = 0x0c;
    /**
     * Together with set-all 0x0b, reset 0x0c and set-single 0x0e, this query makes the storey
     * commands a consecutive run from 0x0b to 0x0e.
     */
    protected static final byte OP_COMMAND_QUERY_ALL_STOREY = 0x0d;

    /**
     * 设置单个货道层高
     */
    protected static final byte OP_COMMAND_SET_SINGLE_STOREY = 0x0e;

    /**
     * 0x1e is 30 in decimal.
     */
    protected static final byte OP_COMMAND_AUTO_QUERY_STOREY = 0x1e;


    /**
     * 查询所有层高和坐标
     */
    protected final static byte OP_COMMAND_LIFT_XY_QUERY_ALL_STOREY_AND_COORD = 28;

    /**
     * 查询所有层高
     */
    protected final static byte OP_COMMAND_LIFT_XY_QUERY_ALL_STOREY = 29;


    /**
     * 设置所有层高和坐标
     */
    protected final static byte OP_COMMAND_LIFT_XY_SET_ALL_STOREY_AND_COORD = 28;

    /**
     * 46 is also the int value of OP_LIFT_XY_AUTO_QUEYR_COLUMN, so the byte command and the int
     * operation code share one number here.
     */
    protected final static byte OP_COMMAND_AUTO_QUERY_COLUMN = 46;


    /**
     * 通用拓展指令，一同回包
     *
     */
    protected static final byte OP_COMMAND_EXTRA = 0x22;

    /**
     * 温控指令
     *
     */
    protected final static byte OP_COMMAND_EXTRA_TEMPERATURE_CONTROL = 0x23;


    /**
     * 温度控制启停
     */
    protected final static byte OP_COMMAND_EXTRA_TEMPERATURE_CONTROL_ON_OFF = 3;

    /**
     * 温度控制查询状态
     */
    protected final static byte OP_COMMAND_EXTRA_TEMPERATURE_CONTROL_QUERY_STATE = 2;

    /**
     * 获取设置的温控参数
     */
    protected final static byte OP_COMMAND_EXTRA_TEMPERATURE_CONTROL_QUERY_PARAMS = 0;
    /**
     * Temperature sub-codes run 0 query params, 1 set params, 2 query state, 3 on/off. The door
     * and lift groups reuse values 0 to 4, so a value only has meaning together with its command
     * byte.
     */
    protected final static byte OP_COMMAND_EXTRA_TEMPERATURE_CONTROL_SETTING_PARAMS = 1;

    /**
     * 温控关闭、开启、查询
     */
    public static final byte TEMPERATURE_CONTROL_SHUTDOWN = 0;
    /**
     * Starting up is 1 and query is 2. The query value is the same number as
     * OP_COMMAND_EXTRA_TEMPERATURE_CONTROL_QUERY_STATE.
     */
    public static final byte TEMPERATURE_CONTROL_STARTING_UP = 1;
    public static final byte TEMPERATURE_CONTROL_QUERY = 2;

    /**
     * The EXTRA sub-codes for lift query 0, lift reset 1, warehouse 2, door 3 and S6 door 4 do not
     * repeat within their own group.
     */
    protected final static byte OP_COMMAND_EXTRA_GET_THE_STATUS_OF_THE_WAREHOUSE = 2;


    /**
     * 读取舱门状态
     */
    protected final static byte OP_COMMAND_EXTRA_GET_THE_STATUS_OF_THE_DOOR = 0x03;


    /**
     * 读取舱门状态,此处的舱门是百货取物门，返回值表示接近传感器是否遮挡 1:遮挡 0:非遮挡
     */
    protected final static byte OP_COMMAND_EXTRA_GET_S6_THE_STATUS_OF_THE_DOOR = 0x04;

    /**
     * 升降机查询自身状态
     */
    protected final static byte OP_COMMAND_EXTRA_QUERY_LIFT_STATE = 0;
    /**
     * 升降机重置
     */
    protected final static byte OP_COMMAND_EXTRA_RESET_LIFT = 1;


    /**
     * Int codes 101 to 105 name the temperature operations. They stay clear of the 1 to 12
     * operation band and of OP_ERROR at 100.
     */
    public final static int OP_EXTRA_TEMPERATURE_CONTROL_QUERY_PARAMS = 101;
    public final static int OP_EXTRA_TEMPERATURE_CONTROL_SETTING_PARAMS = 102;

    /**
     * 103 lies between the query-params and query-state codes.
     */
    public final static int OP_EXTRA_TEMPERATURE_CONTROL_REQUEST_SETTING_PARAMS = 103;

    public final static int OP_EXTRA_TEMPERATURE_CONTROL_QUERY_STATE = 104;

    public final static int OP_EXTRA_TEMPERATURE_CONTROL_ON_OFF = 105;

    /**
     * 升降机扩展指令
     */
    protected static final byte OP_COMMAND_LIFT_MOVE_COORD_EXTRA = 31;

    /**
     * 以下皆为扩展指令，扩展指令包含了第一个OP_COMMAND_LIFT_MOVE_COORD_EXTRA指令位
     */

    /**
     * 设定取货层
     */
    public final static byte OP_COMMAND_LIFT_MOVE_COORD_EXTRA_UNIT_MAX_HEIGHT = 0x01;
    /**
     * 设定取货位置
     */
    public final static byte OP_COMMAND_LIFT_MOVE_COORD_EXTRA_UNIT_DELIVERY_LOCATION = 0x02;

    /**
     * 查询取货层
     */
    public final static byte OP_COMMAND_LIFT_MOVE_COORD_EXTRA_OPT_QUERY = 0;
    /**
     * 更新取货层
     */
    public final static byte OP_COMMAND_LIFT_MOVE_COORD_EXTRA_OPT_UPDATE = 1;

    /**
     * 发送到顶部微波炉
     */
    public final static byte OP_COMMAND_LIFT_MOVE_COORD_EXTRA_SEND_TOP_MICROWAVE_OVEN = 0x03;
    /**
     * 发送到底部微波炉
     */
    public final static byte OP_COMMAND_LIFT_MOVE_COORD_EXTRA_SEND_BOTTOM_MICROWAVE_OVEN = 0x05;
    /**
     * 从顶部微波炉取货
     */
    public final static byte OP_COMMAND_LIFT_MOVE_COORD_EXTRA_TAKE_TOP_MICROWAVE_OVEN = 0x04;
    /**
     * 从底部微波炉取货
     */
    public final static byte OP_COMMAND_LIFT_MOVE_COORD_EXTRA_TAKE_BOTTOM_MICROWAVE_OVEN = 0x06;


    /**
     * 升降机层高查询、设置、重置
     */
    public final static int OP_LIFT_STORY_HEIGHT_QUERY = 40;

    /**
     * Lift storey codes run 40 to 43 in the order query, set all, set single, reset.
     */
    public final static int OP_LIFT_STORY_HEIGHT_SETTING_ALL = 41;

    public final static int OP_LIFT_STORY_HEIGHT_SETTING_SINGLE = 42;

    public final static int OP_LIFT_STORY_HEIGHT_RESET = 43;

    /**
     * 44 and 45 are the automatic storey queries for the lift and XY lift. 46, the column query,
     * follows them.
     */
    public final static int OP_LIFT_AUTO_QUEYR_ALL_STORY_HEIGHT = 44;

    public final static int OP_LIFT_XY_AUTO_QUEYR_ALL_STORY_HEIGHT = 45;

    public final static int OP_LIFT_XY_AUTO_QUEYR_COLUMN = 46;

    /**
     * The XY lift storey codes form a separate run from 50 to 52.
     */
    public final static int OP_LIFT_XY_STORY_HEIGHT_QUERY = 50;

    public final static int OP_LIFT_XY_STORY_HEIGHT_AND_COORD_SINGLE_QUERY = 51;

    public final static int OP_LIFT_XY_STORY_HEIGHT_AND_COORD_SINGLE_SETTING = 52;

    /**
     * 微步电机发送数据到控制板
     */

    public final static int OP_MICRO_STEP_MOTOR_REPLENISH_SEND = 61;

    /**
     * 控制板返回接收情况，并给出校验码
     */

    public final static int OP_MICRO_STEP_MOTOR_REPLENISH_FEEDBACK = 62;


    /**
     * 主机核验控制板返回校验码，向控制板返回查询结果
     */

    public final static int OP_MICRO_STEP_MOTOR_REPLENISH_END = 63;

    /**
     * 控制板给主机返回结束（加液或加货）
     */

    public final static int OP_MICRO_STEP_MOTOR_REPLENISH_FINISH = 64;


    /**
     * 0xb1 and 0xb2 (-79 and -78 as bytes) are the same values as
     * DELIVERY_STEP_DEPARTMENT_MODE_TAKE_TO_PLATFORM and
     * DELIVERY_STEP_DEPARTMENT_MODE_FROM_PLATFORM_TO_OUTSIDE.
     */
    protected final static byte OP_COMMAND_MICRO_STEP_MOTOR_REPLENISH_START = (byte) 0xb1;
    protected final static byte OP_COMMAND_MICRO_STEP_MOTOR_REPLENISH_END = (byte) 0xb2;


    /**
     * 机器查询
     */
    public final static int OP_MACHINE_QUERY = 1;


    /**
     * 移动到出货位置
     */
    public final static int OP_DELIVER = 2;


    /**
     * 货道灯亮度设置
     */
    public final static int OP_LIGHT_BRIGHTNESS = 3;


    /**
     * 开门状态
     */
    public final static int OP_LIFT_OPEN_DOOR = 4;


    /**
     * 查询升降机状态
     */
    public final static int OP_QUERY_LIFT_STATE = 5;


    /**
     * 重置升降机
     */
    public final static int OP_LIFT_RESET = 6;


    /**
     * 读取舱门状态
     */
    public final static int OP_WAREHOUSE_STATUS = 7;


    /**
     * The basic operation codes OP_MACHINE_QUERY through OP_S6_LIFT_MACHINE_UNITS_CONTROL use each
     * value from 1 to 12 exactly once. 11 is declared after 12.
     */
    public final static int OP_DELIVER_STEP = 8;


    /**
     * 过滤老包取货门状态,暂不回复控制板
     */
    public final static int OP_PICK_UP_DOOR_STATUS = 9;


    /**
     * S6百货取物门状态
     */
    public final static int OP_S6_PICK_UP_DOOR_STATUS = 10;

    /**
     * S6层控制指令
     */
    public final static int OP_S6_LIFT_MACHINE_UNITS_CONTROL = 12;

    /**
     * 货道门锁控制
     */

    public final static int OP_MACHINE_DOOR_LOCK_CONTROL = 11;


    /**
     * 扩展指令内容
     */
    public final static int OP_EXTRA_CONTROL_LIFTING_PLATFORM = 204;
    /**
     * Each int in this 200 band equals 200 plus the OP_COMMAND_LIFT_UNITS_EXTRA_ byte of the same
     * name. For example, top heating 216 = 200 + 0x10, fast restore 218 = 200 + 0x12 and S6 door
     * lock 221 = 200 + 0x15.
     */
    public final static int OP_EXTRA_CONTROL_LIFT_TOP_MICROWAVE_HEATING = 216;
    public final static int OP_EXTRA_CONTROL_LIFT_BOTTOM_MICROWAVE_HEATING = 217;
    public final static int OP_EXTRA_CONTROL_LIFT_PLATFORM_FEST_RESTORE = 218;
    public final static int OP_EXTRA_CONTROL_Y_ASIX_LIFT_PLATFORM_CONTROL = 219;
    public final static int OP_EXTRA_CONTROL_COMBINATION_INSTRUCTION = 220;
    public final static int OP_EXTRA_CONTROL_S6_DOOR_LOCK_CONTROL = 221;
    /**
     * Following the same offset, bottom microwave move 208 = 200 + 0x08 and top microwave move 211
     * = 200 + 0x0b.
     */
    public final static int OP_EXTRA_CONTROL_LIFT_BOTTOM_MICROWAVE_MOVE = 208; //底部微波炉前后移动电机 1 打开 0 关闭
    public final static int OP_EXTRA_CONTROL_LIFT_TOP_MICROWAVE_MOVE = 211;//顶部微波炉前后移动电机 1 打开 0 关闭
    /**
     * Putter and side door follow the offset too: 206 = 200 + 0x06, 207 = 200 + 0x07, 209 = 200 +
     * 0x09 and 210 = 200 + 0x0a.
     */
    public final static int OP_EXTRA_CONTROL_LIFT_BOTTOM_MICROWAVE_PUTTER = 206;
    public final static int OP_EXTRA_CONTROL_LIFT_BOTTOM_MICROWAVE_SIDE_DOOR = 207;
    public final static int OP_EXTRA_CONTROL_LIFT_TOP_MICROWAVE_PUTTER = 209;
    public final static int OP_EXTRA_CONTROL_LIFT_TOP_MICROWAVE_SIDE_DOOR = 210;
    public final static int OP_EXTRA_CONTROL_LIFT_PLATFORM_LOCATION = 204;
    /**
     * This band is 149 plus the OP_COMMAND_LIFT_MOVE_COORD_EXTRA_ byte of the same name. Max
     * height 150 = 149 + 0x01, and take from the bottom microwave 155 = 149 + 0x06.
     */
    public final static int OP_EXTRA_CONTROL_LIFT_MAX_HEIGHT = 150;
    public final static int OP_EXTRA_CONTROL_LIFT_SEND_TOP_MICROWAVE_OVEN = 152;
    public final static int OP_EXTRA_CONTROL_LIFT_TAKE_TOP_MICROWAVE_OVEN = 153;
    public final static int OP_EXTRA_CONTROL_LIFT_SEND_BOTTOM_MICROWAVE_OVEN = 154;
    public final static int OP_EXTRA_CONTROL_LIFT_TAKE_BOTTOM_MICROWAVE_OVEN = 155;
    /**
     * 0x0097 is 151, which puts delivery location at 149 + 0x02, between max height 150 and send
     * top 152.
     */
    public final static int OP_EXTRA_CONTROL_LIFT_DELIVERY_LOCATION = 0x0097;
    /**
     * 200 is 200 plus OP_COMMAND_LIFT_UNITS_EXTRA_SENSOR (0x00).
     */
    public final static int OP_EXTRA_CONTROL_LIFT_SENSOR_INFRARED = 200;

    /**
     * S2扩展指令内容
     */
    public final static int OP_EXTRA_CONTROL_PICKUP_PARTITION = 201;
    /**
     * The S2 codes 201 to 205 have the same values as the LIFT names below: 202 pickup door, 203
     * insulation door and 205 conveyor belt.
     */
    public final static int OP_EXTRA_CONTROL_TAKE_THE_WAREHOUSE_DOOR = 202;
    public final static int OP_EXTRA_CONTROL_THERMAL_INSULATING_DOOR = 203;
    public final static int OP_EXTRA_CONTROL_THE_CONVEYOR_BELT = 205;

    /**
     * 拨珠账号取消
     */
    public final static int OP_EXTRA_CONTROL_LIFT_PICKUP_PARTITION_DOOR = 201;

    /**
     * 格子机取物门
     */
    public final static int OP_EXTRA_CONTROL_LIFT_PICKUP_DOOR = 202;
    /**
     * 保温门控制
     */
    public final static int OP_EXTRA_CONTROL_LIFT_INSULATION_DOOR = 203;
    /**
     * 传送带
     */
    public final static int OP_EXTRA_CONTROL_LIFT_CONVEYOR_BELT = 205;

    /**
     * 213 = 200 + OP_COMMAND_LIFT_UNITS_EXTRA_CAR_PUTTER (0x0d).
     */
    public final static int OP_EXTRA_CONTROL_LIFT_CAR_PUTTER = 213;


    /**
     * 扩展指令内容
     * 发送给控制板的COMMON的指令
     */
    protected static final byte OP_COMMAND_LIFT_UNITS_EXTRA = (byte) 0xf8;

    // 发送指令的部分
    /**
     * 打开接近传感器 0x00
     */
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_SENSOR = 0x00;

    /**
     * 打开取物门 0x02
     */
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_PICKUP_DOOR = 0x02;

    /**
     * 保温门请求指令 0x03
     */
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_INSULATION_DOOR = 0x03;

    /**
     * 传送带指令 0x05
     */
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_CONVEYOR_BELT = 0x05;

    /**
     * 升降机复位
     */
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_LIFT_PLATFORM_RESET = (byte) 0x00;
    /**
     * 机芯先打开，在发送升降机到达接货位置
     */
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_LIFT_PLATFORM_TO_DELIVER_LOCATION = (byte) 0x01;
    /**
     * 升降机复位，随机高度
     */
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_LIFT_PLATFORM_LOCATION = (byte) 0x04;
    /**
     * 微波炉推板操作，升级升降机操作一致
     */
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_TOP_MICROWAVE_PUTTER = (byte) 0x09;
    /**
     * Y轴的传感器相关接收事件，和微波炉所在Y轴传递的事件
     */
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_Y_AXIS_CONTROL = (byte) 0x13;
    /**
     * Besides 0xf0 for recovery, this is the only other value defined for use beside
     * OP_COMMAND_LIFT_UNITS_EXTRA_Y_AXIS_CONTROL (0x13).
     */
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_Y_AXIS_CONTROL_DELIVERY_WINDOWS = 0x01;

    /**
     * 微波炉加热
     */
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_TOP_MICROWAVE_HEATING = (byte) 0x10;
    /**
     * 0x11 and 0x12 are 17 and 18, matching int codes 217 and 218.
     */
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_BOTTOM_MICROWAVE_HEATING = (byte) 0x11;
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_LIFT_PLATFORM_FAST_RESTORE = (byte) 0x12;
    /**
     * 0x00 is shared with LIFT_PLATFORM_RESET and SENSOR. Only the command it accompanies
     * separates these meanings.
     */
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_RESET = (byte) 0x00;

    /**
     * Open is 1 and close is 0. The heating and operation pairs below use the same polarity.
     */
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_DOOR_OPEN = (byte) 0x01;
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_DOOR_CLOSE = 0x00;

    /**
     * The sensor kind selects infrared with 1 and doors with 2.
     */
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_SENSOR_INFRARED = (byte) 0x01;
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_SENSOR_DOORS = (byte) 0x02;

    /**
     * Push is 1 and reset is 0, the same values as the door open/close pair.
     */
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_PUTTER_PUSH = (byte) 0x01;
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_PUTTER_RESET = (byte) 0x00;

    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_HEATING_OPEN = (byte) 0x01;
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_HEATING_CLOSE = (byte) 0x00;

    /**
     * PUSH and OPERATION_OPEN are both 1.
     */
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_PUSH = (byte) 0x01;
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_OPERATION_OPEN = (byte) 0x01;
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_OPERATION_CLOSE = 0x00;

    /**
     * The two microwave move pairs put open at 0 and close at 1, the reverse of the door, heating
     * and operation pairs above. They cannot be swapped with those.
     */
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_MICROWAVE_MOVE_OPEN = (byte) 0x00;
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_MICROWAVE_MOVE_CLOSE = (byte) 0x01;

    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_MICROWAVE_BOX_MOVE_OPEN = (byte) 0x00;
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_MICROWAVE_BOX_MOVE_CLOSE = (byte) 0x01;

    /**
     * 0x15 is 21, matching the int code 221.
     */
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_S6_DOOR_LOCK_CONTROL = (byte) 0x15;

    /**
     * Bottom microwave codes 0x06 putter, 0x07 side door and 0x08 move repeat the pattern of top
     * 0x09, 0x0a and 0x0b in the same order.
     */
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_TOP_MICROWAVE_SIDE_DOOR = (byte) 0x0a;
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_TOP_MICROWAVE_MOVE = (byte) 0x0b;
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_BOTTOM_MICROWAVE_PUTTER = (byte) 0x06;
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_BOTTOM_MICROWAVE_SIDE_DOOR = (byte) 0x07;
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_BOTTOM_MICROWAVE_MOVE = (byte) 0x08;
    //Y轴的恢复流程代码
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_Y_AXIS_CONTROL_RECOVERY = (byte) 0xf0;

    /**
     * Reverse transmit is 1 and forward transmit is 0.
     */
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_CONVEYOR_BELT_REVERSE_TRANSMIT = (byte) 0x01;
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_CONVEYOR_BELT_TRANSMIT = (byte) 0x00;

    //s6百货柜指令集
    /**
     * ##FF AA 34 0F 00 AA AA
     * 打开升降机门指令
     */
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_OPEN_PICKUP_DOOR_CLOSE_INSULATION_DOOR = (byte) 0x01;


    /**
     * 0x0d is 13, matching int code 213.
     */
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_CAR_PUTTER = (byte) 0x0d;


    /**
     * 0x14 is 20, matching int code 220.
     */
    public final static byte OP_COMMAND_LIFT_UNITS_EXTRA_COMBINATION_INSTRUCTION = (byte) 0x14;


    /**
     * MCUID长度
     */
    protected final static int MCUID_LENGTH = 12;

    /**
     * 打开接近传感器
     */
    protected final static byte COMMAND_RESPONSE_LEFT_DELIVERY = (byte) 0x54;

    /**
     * 确定货道号
     */
    protected final static byte OMMAND_CONFIRM_LEFT_DELIVERY = (byte) 0x56;


    /**
     * 直线机移动到指定位置
     */
    public final static byte OP_COMMAND_LEFT_DELIVERY = (byte) 0x51;

    /**
     * 格子机移动至XY轴
     */
    public final static byte OP_COMMAND_LEFT_XY_DELIVERY = (byte) 0x31;

    /**
     * 皮带机开始运作
     */
    public final static byte OP_COMMAND_TRACK_DELIVERY = (byte) 0x71;


    /**
     * 升级直线机，格子机操作指令
     * 左右屏幕
     * 复位->8970
     */
    protected final static byte OP_COMMAND_DELIVERY_STEP_EXTRA = (byte) 0xf1;


    /**
     * 0xb2 and 0xb1 are negative as Java bytes.
     */
    public final static byte DELIVERY_STEP_DEPARTMENT_MODE_FROM_PLATFORM_TO_OUTSIDE = (byte) 0xb2;

    public final static byte DELIVERY_STEP_DEPARTMENT_MODE_TAKE_TO_PLATFORM = (byte) 0xb1;


    /**
     * The heating-mode steps are the consecutive values 1 to 8. Test is 1 and the other-location
     * send-out is 8.
     */
    public final static byte DELIVERY_STEP_HEATING_MODE_TEST = 1;


    public final static byte DELIVERY_STEP_HEATING_MODE_TAKE_GOODS_TO_OUTSIDE = 2;


    public final static byte DELIVERY_STEP_HEATING_MODE_TAKE_GOODS_TO_TOP_MICROWAVE = 3;

    public final static byte DELIVERY_STEP_HEATING_MODE_TAKE_GOODS_TO_BOTTOM_MICROWAVE = 4;


    /**
     * Values 5 and 6 take goods out of the top and bottom microwave, mirroring 3 and 4, which send
     * goods into them.
     */
    public final static byte DELIVERY_STEP_HEATING_MODE_FROM_TOP_MICROWAVE_TO_OUTSIDE = 5;


    public final static byte DELIVERY_STEP_HEATING_MODE_FROM_BOTTOM_MICROWAVE_TO_OUTSIDE = 6;

    //发送到对应位置,主要用于顶部微波炉取货门打开或者加热电机复位
    public final static byte DELIVERY_STEP_HEATING_MODE_SEND_OUT = 7;

    /**
     * Eight is the last heating-mode step defined here.
     */
    public final static byte DELIVERY_STEP_HEATING_MODE_OTHER_LOCATION_SEND_OUT = 8;


    /**
     * 轮询获取货道状态
     */
    protected final static byte OP_COMMAND_DELIVERY_STEP_DELIVERY_REPORT = (byte) 0x34;
    /**
     * This equals OP_COMMAND_DELIVERY_STEP_DELIVERY_REPORT (0x34), so a 0x34 byte cannot be told
     * apart by value alone.
     */
    protected final static byte COMMAND_LEFT_XY_REPLY_DELIVERY_REPORT = (byte) 0x34;
    /**
     * 老升降格子机
     */
    protected final static byte COMMAND_REPLY_GRID_DELIVERY_REPORT_TWO = (byte) 0x44;
    /**
     * Each report code is its command plus 3. Here 0x44 = 0x41 + 3, and below 0x24 = 0x21 + 3.
     */
    protected final static byte COMMAND_RESPONSE_GRID_DELIVER_TWO = (byte) 0x41;
    /**
     * 升降格子机
     */
    protected final static byte COMMAND_REPLY_GRID_DELIVERY_REPORT = (byte) 0x24;
    /**
     * Likewise 0x74 = 0x71 + 3 for the track, and 0x54 = 0x51 + 3 for the left delivery.
     */
    protected final static byte COMMAND_RESPONSE_GRID_DELIVER = (byte) 0x21;
    /**
     * 皮带机
     */
    protected final static byte COMMAND_REPLY_TRACK_DELIVER_REPORT = (byte) 0x74;

    /**
     * 确认皮带机出货
     */
    protected final static byte COMMAND_CONFRIM_TRACK_DELIVER = (byte) 0x76;

    /**
     * 平板，直线机
     */
    public final static int STATE_SUCCESS = 1001;


    /**
     * 1001 and 1002 are outside the byte range, so these results are only held as ints.
     */
    public final static int STATE_FAIL = 1002;

    /**
     * ##FF aa 04 00 01 00 04 ff 02 6a/xx
     * 轮询货道
     */
    protected final static byte OP_COMMAND_DELIVERY_STEP_DELIVER = (byte) 0x31;


    /**
     * Each confirm code is its command plus 5: 0x36 = 0x31 + 5, 0x76 = 0x71 + 5 and 0x56 = 0x51 +
     * 5.
     */
    protected final static byte OP_COMMAND_DELIVERY_STEP_CONFIRM_DELIVERY = (byte) 0x36;

    /**
     * Both values equal the delivery-step confirm byte 0x36, and OP_COMMAND_LEFT_XY_DELIVERY
     * equals OP_COMMAND_DELIVERY_STEP_DELIVER (0x31).
     */
    protected final static byte COMMAND_LEFT_XY_CONFIRM_DELIVERY = (byte) 0x36;

    /**
     * 0x04 and 0x06 are the low nibbles of every report and confirm code above. For example, 0x74
     * & 0x0F = 4 and 0x56 & 0x0F = 6.
     */
    protected final static byte COMMAND_REPLY_DELIVERY_REPORT = 0x04;

    protected final static byte COMMAND_CONFIRM_DELIVERY = 0x06;


    /**
     * 0xf8 is the same byte as OP_COMMAND_LIFT_UNITS_EXTRA.
     */
    protected static final byte OP_COMMAND_S2_EXTRA = (byte) 0xf8;

    /**
     * S2 sub-codes 1 to 5 follow the int band 201 to 205 by adding 200. 2, 3 and 5 also equal the
     * LIFT_UNITS_EXTRA pickup door, insulation door and conveyor belt bytes.
     */
    protected static final byte OP_COMMAND_S2_EXTRA_PICKUP_PARTITION = 1;

    protected static final byte OP_COMMAND_S2_EXTRA_TAKE_THE_WAREHOUSE_DOOR = 2;

    protected static final byte OP_COMMAND_S2_EXTRA_THERMAL_INSULATING_DOOR = 3;

    /**
     * 0x04 matches OP_COMMAND_LIFT_UNITS_EXTRA_LIFT_PLATFORM_LOCATION, and 204 = 200 + 0x04.
     */
    protected static final byte OP_COMMAND_S2_EXTRA_LIFTING_PLATFORM_CONTROL = (byte) 0x04;

    protected static final byte OP_COMMAND_S2_EXTRA_CONTROL_THE_CONVEYOR_BELT = (byte) 0x05;


    /**
     * 0xb5 is -75 as a byte.
     */
    public final static byte OP_COMMAND_S6_LIFT_MACHINE_UNITS_CONTROL = (byte) 0xb5;


    /**
     * 0xe5 has the same bits as MACHINE_TYPE_DEPARTMANT_STORE. As a byte it is -27, while that int
     * is 229, so they only compare equal after masking with 0xFF.
     */
    public final static byte OP_COMMAND_S6_LIFT_MACHINE_UNITS_CONTROL_TWO = (byte) 0xe5;


}
