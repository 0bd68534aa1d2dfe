package com.solrovik.serialportsdk.base;

/**
 * getPacketIdentity must not return null, since its result keys ConcurrentHashMaps; joinPacket
 * receives raw chunks of at most 35 bytes that may split or join frames.
 */
public interface IPacketOperator {

    /**
     * 判断是否有效包
     *
     * @param data
     * @return
     */
    public boolean checkValidData(byte[] data);

    /**
     * 解码
     *
     * @param msg
     */
    public void decode(byte[] msg);

    /**
     * 获取指令
     *
     * @param packet
     * @return
     */
    public byte getPacketCommand(BasePacket packet);

    /**
     * 获取序列号
     *
     * @param data
     * @return
     */
    public String getPacketIdentity(byte[] data);

    /**
     * 获取当前包的超时 不同操作延时不同
     *
     * @param packet
     * @return
     */
    public long getPacketOperationTimeOut(BasePacket packet);

    /**
     * 粘包分包处理
     *
     * @param buffer
     */
    public void joinPacket(byte[] buffer);

    /**
     * 接收到超时
     *
     * @param packet
     */
    void receiverTimeout(BasePacket packet);

}
