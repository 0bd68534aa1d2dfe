package com.solrovik.serialportsdk;

/**
 * 下位机升级。没有调用方请求升级，树中也没有升级协议，所以从不进入升级模式：
 * checkUpgradeCondition 在未请求升级时为 false，升级模式下收到的数据不作处理。
 */
public class VendingMachineLowerComputerUpgrade {

    private BaseVendingMachine vendingMachine;
    private CountDownListener countDownListener;
    private boolean upgradeRequested = false;

    public VendingMachineLowerComputerUpgrade(BaseVendingMachine vendingMachine, CountDownListener countDownListener) {
        this.vendingMachine = vendingMachine;
        this.countDownListener = countDownListener;
    }

    public boolean checkUpgradeCondition(String hex) {
        return upgradeRequested;
    }

    /**
     * @return 是否已处理该数据
     */
    public boolean parseReceiverPacket(byte[] data, String hex) {
        return false;
    }

    public void startUpgrade() {
        BaseVendingMachine.printLog("开始升级 " + vendingMachine.getSerialPortPath());
    }

    /**
     * 结束升级，回到正常模式由 countDownListener 负责。
     */
    public void stopUpgrade() {
        upgradeRequested = false;
    }

    public interface CountDownListener {
        void countdownFinish(boolean state);
    }
}
