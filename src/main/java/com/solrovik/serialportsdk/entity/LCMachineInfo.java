package com.solrovik.serialportsdk.entity;

/**
 * 下位机（控制板）信息，由查询机器的回复得出。
 */
public class LCMachineInfo {

    private String mcuid;
    private byte port;
    private int version;
    private int machineType;

    /**
     * @param mcuid       12 字节 MCUID 的十六进制字符串，即机器号
     * @param port        机器端口（路由字节，57600 时无路由，为中间端口 0xCB）
     * @param version     控制板版本
     * @param machineType 机器类型，例如 0xE0 中心柜机
     */
    public LCMachineInfo(String mcuid, byte port, int version, int machineType) {
        this.mcuid = mcuid;
        this.port = port;
        this.version = version;
        this.machineType = machineType;
    }

    public String getMcuid() {
        return mcuid;
    }

    public byte getPort() {
        return port;
    }

    public int getVersion() {
        return version;
    }

    public int getMachineType() {
        return machineType;
    }
}
