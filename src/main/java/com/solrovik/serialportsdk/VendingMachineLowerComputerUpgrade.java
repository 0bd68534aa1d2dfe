/*
 * Holds the serial-port object used for a lower-computer upgrade. checkUpgradeCondition and
 * parseReceiverPacket return false for every input, so a caller that consults them goes on
 * handling data normally. startUpgrade only logs the port path.
 */
package com.solrovik.serialportsdk;

/**
 * 下位机升级。没有调用方请求升级，树中也没有升级协议，所以 checkUpgradeCondition 始终为 false，
 * 从不进入升级模式；升级模式下收到的数据不作处理。
 */
public class VendingMachineLowerComputerUpgrade {

    private BaseVendingMachine vendingMachine;

    /**
     * @param countDownListener 升级结束（倒计时完成）时回到正常模式；不升级时不会被调用
     */
    public VendingMachineLowerComputerUpgrade(BaseVendingMachine vendingMachine, CountDownListener countDownListener) {
        this.vendingMachine = vendingMachine;
    }

    public boolean checkUpgradeCondition(String hex) {
        return false;
    }

    /**
     * @return 是否已处理该数据
     */
    public boolean parseReceiverPacket(byte[] data, String hex) {
        return false;
    }

    public void startUpgrade() {
        // vendingMachine comes from the constructor and must be non-null here, since its path is
        // read for the log line.
        BaseVendingMachine.printLog("开始升级 " + vendingMachine.getSerialPortPath());
    }

    public void stopUpgrade() {
    }

    public interface CountDownListener {
        void countdownFinish(boolean state);
    }
}
