/*
 * Tracks one sale's money and fronts the note recycler. It keeps the amount the customer has
 * inserted and the amount the sale needs, and passes stack, cash box, note-type and capacity calls
 * straight to a BVReceivlingModule built in the constructor. The refund methods read the
 * recyclers' current notes as whole-unit integers and ask RefundMoney.refund for a plan. From that
 * plan they report the payable amount, whether the plan is exact, or the per-recycler dispense and
 * transfer commands, and isBigBalanceOfCosume uses the same planning to decide whether a note may
 * be taken. needReceiverMoney starts at 0, so isReceiveMoneyComplete reports true until
 * setNeedReceiverMoney is called.
 */
package com.solrovik.pmod.itcbillvalidator;

import android.content.Context;

import com.solrovik.pmod.itcbillvalidator.entity.BVRecyclingBillItem;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.MoneyCalcUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于对纸币器和回收箱进行管理的模块
 */

public class BVMoneyManager {

    public byte[] canReceiptBillType;

    /**
     * 当前用户投注的金额
     */
    private volatile double currentConsumerMoney = 0;
    /**
     * 当前需要投币的金额
     */
    private volatile double needReceiverMoney = 0;
    /**
     * 纸币器以及回收箱模块对象
     */
    private BVReceivlingModule receivingModule;

    public BVMoneyManager(Context context) {

        this.receivingModule = new BVReceivlingModule(context);

        BaseSerialPort.printLog("创建对象：接受金额：" + needReceiverMoney + " 当前金额：" + currentConsumerMoney);
    }

    /**
     * 增加当前消费者投注的金额
     *
     * @param number
     */
    public void addConsumerMoney(double number) {
        currentConsumerMoney += number;
    }

    /**
     * 给纸币回收箱中加入金额
     *
     * @param num
     */
    public boolean addNumberToMoneyBox(double num) {
        return receivingModule.addNumberToMoneyBox(num);
    }

    /**
     * 计算退款后实际能找零的金额
     *
     * @param balance 可能的退款
     * @return
     */
    public double calcBalanceOfRefund(double balance) {
        if (balance == 0) {
            return 0.0;
        }

        List<BVRecyclingBillItem> recyclingModuleData = getReceivingModuleData();
        if (recyclingModuleData == null || recyclingModuleData.size() == 0) {
            return 0;
        }

        List<Integer> list = new ArrayList<>();
        for (BVRecyclingBillItem item : recyclingModuleData) {
            list.add((int) (item.money * 1));
        }

        // Fractions are dropped before planning, so 12.5 is planned as 12. The result is the
        // requested balance minus the part the plan left uncovered: a balance of 30 with 10 left
        // over gives 20. Empty recycler data returns 0, meaning nothing can be paid.
        RefundMoney.RefundResult refundResult = RefundMoney.refund((int) (balance * 1), list);
        double afterRefundAccount = MoneyCalcUtils.doubleSubtract(balance, refundResult.balance);
        return afterRefundAccount;
    }

    /**
     * 清零当前金额
     */
    public void clearConsumerMoney() {
        currentConsumerMoney = 0;
    }

    /**
     * 清除堆叠区中存储的金额
     */
    public void clearStack() {
        receivingModule.clearStack();
    }

    /**
     * 将金额移到钱箱
     */
    public boolean clearToCashBox() {
        return receivingModule.clearToCashBox();
    }

    /**
     * 预增加用户金额
     */
    public double createAddTestConsumerMoney(double num) {
        // Only computes the figure; currentConsumerMoney stays unchanged until addConsumerMoney or
        // minusConsumerMoney runs.
        return currentConsumerMoney + num;
    }

    /**
     * 预减少用户金额
     */
    public double createMinusTestConsumerMoney(double minusNumber) {
        return currentConsumerMoney - minusNumber;
    }

    /**
     * 获取钞箱中的金额总数
     */
    public double getAmountOfMoneyBox() {
        return receivingModule.getAmountOfMoneyBox();
    }

    /**
     * 获取堆叠区金额当前数
     */
    public double getAmountOfStack() {
        return receivingModule.getMoneyCountOfStack();
    }

    /**
     * 获取当前消费者投注的金额数目
     */
    public double getCurrentConsumerMoney() {
        return currentConsumerMoney;
    }

    /**
     * 获取当前纸币接受类型
     */
    public int getCurrentReceiverMoneyType() {
        return receivingModule.getCurrentReceiverMoneyType();
    }

    /**
     * 获取钞箱最大容量
     */
    public int getMaxCapacity() {
        return receivingModule.getMaxCapacity();
    }

    /**
     * 当前需要投币的金额
     */
    public double getNeedReceiverMoney() {
        return needReceiverMoney;
    }

    /**
     * 获取堆叠区数目当前数
     */
    public int getNumberOfStack() {
        return receivingModule.getNumberOfStack();
    }

    /**
     * 获取纸币接收类型
     */
    public byte[] getReceiverMoneyType() {
        return receivingModule.getReceiverMoneyType();
    }

    /**
     * 获取纸币回收箱的实时数据
     *
     * @return
     */
    public List<BVRecyclingBillItem> getReceivingModuleData() {
        return receivingModule.getReceivingModuleData();
    }

    /**
     * 获取退款的货币组成
     * <p>
     * return 返回执行退款的指令编码
     */
    public synchronized List<Byte> getRefundExecuteStepList(double balance) {
        // An empty list comes back when there is no recycler data or when the plan suggests no
        // notes.
        List<Byte> commands = new ArrayList<>();
        List<BVRecyclingBillItem> recyclingModuleData = getReceivingModuleData();
        if (recyclingModuleData == null || recyclingModuleData.size() == 0) {
            return commands;
        }

        List<Integer> list = new ArrayList<>();
        for (BVRecyclingBillItem item : recyclingModuleData) {
            list.add((int) (item.money * 1));
        }

        RefundMoney.RefundResult refundResult = RefundMoney.refund((int) (balance * 1), list);
        // 如果无法退款或者建议退款为空
        if (refundResult.list.size() > 0) {
            // Each recycler in list order gets one command. A recycler whose denomination is still
            // in the plan gets DISPENSE and that denomination is struck once, and any other
            // recycler gets TRANSFER. Scanning stops after the last planned note, so later
            // recyclers get no command. Example: recyclers 10, 20 and 50 with plan [20] give
            // TRANSFER, DISPENSE.
            List<Integer> tmpRefundSuggest = new ArrayList<Integer>(refundResult.list);
            // 迭代回收模块货币类型
            for (BVRecyclingBillItem item : recyclingModuleData) {
                Integer itemMoney = new Integer((int) item.money);
                // 看看是否包含在退款方案中，如果包含就0X1C，如果不包含就0X1E
                if (tmpRefundSuggest.contains(itemMoney)) {
                    // remove receives an Integer object, so it drops the first equal value rather
                    // than the element at that index; passing an int here would remove by position
                    // instead.
                    tmpRefundSuggest.remove(itemMoney);
                    commands.add(BVKey.DISPENSE_THE_NUMBER_OF_BILLS);
                    if (tmpRefundSuggest.size() == 0) {
                        // 退款方案已全部安排，直接退出
                        break;
                    }
                } else {
                    commands.add(BVKey.TRANSFER_THE_NUMBER_OF_BILLS);
                }
            }
        }

        return commands;
    }

    /**
     * 返回堆叠区数据指示
     */
    public boolean hasNumberOfStack() {
        return receivingModule.hasNumberOfStack();
    }

    /**
     * 是否大余额当前商品
     * <p>
     * 根据当前金额和投注金额计算与设定的接受总金额之间的差距，并根据回收箱中的纸币面值进行找零。
     * 找零后剩余的金额是否不小于给定面额，如果是，则大余额，如果不是，则非大余额
     *
     * @return true-大余额，不能接收该纸币 false-非大余额，可以接收
     */
    public boolean isBigBalanceOfCosume(int commandValue, int money, int maxCapacity) {
        // 需要找零
        int refund = (int) (money + currentConsumerMoney - needReceiverMoney);
        // The refund is the note plus the current amount minus the needed amount, truncated to
        // int. No change, or change below maxCapacity, accepts at once; a shortfall is negative
        // and so also falls below any positive maxCapacity. Example: need 20, current 15 and a 10
        // note give a refund of 5, which is accepted when maxCapacity is 10.
        if (refund == 0 || refund < maxCapacity) {
            return false;
        }

        BaseSerialPort.printLog("需要退款的金额：" + refund + "     receiverMoney = " + money + "   currentConsumerMoney = " + currentConsumerMoney + "   needReceiverMoney = " + needReceiverMoney);

        List<Integer> list = new ArrayList<>();
        // 当前类型不能满，才能把当前接收的金额加进去进行计算
        if (!receivingModule.isFull() && commandValue == receivingModule.getCurrentReceiverMoneyType()) {
            // The incoming note counts as change stock only when the recycler is not full and the
            // note's command value matches the type currently kept.
            list.add(money);
        }

        List<BVRecyclingBillItem> recyclingModuleData = getReceivingModuleData();
        for (BVRecyclingBillItem item1 : recyclingModuleData) {
            list.add((int) (item1.money * 1));
        }

        // 没有可用于找零的纸币
        if (list.size() == 0) {
            // With no note available to give as change, an overshoot at or above maxCapacity
            // rejects the note.
            return true;
        }

        RefundMoney.RefundResult result = RefundMoney.refund(refund * 1, list);
        BaseSerialPort.printLog("计算收款后，退款的具体数值：" + result);
        // An exact plan accepts the note. Otherwise the note is rejected only when the uncovered
        // leftover is at least maxCapacity.
        if (result.perfectRefund) {
            // 如果可以正确的退款，说明不是大余额
            return false;
        } else {
            // 如果不能正确的退款，则比较剩余金额与给定面额
            if (result.balance >= maxCapacity) {
                BaseSerialPort.printLog("剩余金额大于回收箱面额，这个钱咱不能要");
                // 如果大于，则无法接收该余额的纸币
                return true;
            } else {
                // 如果小于，则可以接收
                return false;
            }
        }
    }

    /**
     * 能否完整退款
     *
     * @return 能否退款成功
     */
    public boolean isCanRefuntMoney(double balance) {
        // A balance of zero always succeeds without reading recycler data. With no recycler data,
        // any nonzero balance fails. Otherwise the answer is whether the plan for the truncated
        // integer balance is exact.
        if (balance == 0) {
            return true;
        }

        List<BVRecyclingBillItem> recyclingModuleData = getReceivingModuleData();
        if (recyclingModuleData == null || recyclingModuleData.size() == 0) {
            return false;
        }

        List<Integer> list = new ArrayList<>();
        for (BVRecyclingBillItem item : recyclingModuleData) {
            list.add((int) (item.money * 1));
        }

        RefundMoney.RefundResult refundResult = RefundMoney.refund((int) (balance * 1), list);
        return refundResult.perfectRefund;
    }

    /**
     * 回收箱是否满了
     */
    public boolean isFull() {
        return receivingModule.isFull();
    }

    /**
     * 轻松退出模式是否开启
     */
    public boolean isOpenEasyInto() {
        return receivingModule.isOpenEasyInto();
    }

    /**
     * 收钱是否结束
     */
    public boolean isReceiveMoneyComplete() {
        // 投注金额不小于需要投币金额，则认为收钱完毕
        return needReceiverMoney <= currentConsumerMoney;
    }

    /**
     * 判断回收箱中的币是否同一个币种
     */
    public boolean isSameRecyleMoney() {
        List<BVRecyclingBillItem> recyclingModuleData = getReceivingModuleData();
        if (recyclingModuleData == null || recyclingModuleData.size() == 0) {
            // No recycler data counts as all notes being the same type.
            return true;
        }

        for (BVRecyclingBillItem item : recyclingModuleData) {
            // Each item is compared against the current receiver type, which is fetched from the
            // module again for every item.
            if (item.billType != getCurrentReceiverMoneyType()) {
                return false;
            }
        }

        return true;
    }

    /**
     * 是否保存接收币种模式
     */
    public boolean isSaveOnlyReceiverMoneyType() {
        return receivingModule.isSaveOnlyReceiverMoneyType();
    }

    /**
     * 减少当前消费者投注的金额
     */
    public void minusConsumerMoney(double number) {
        // There is no floor at zero; subtracting more than was inserted leaves a negative amount.
        currentConsumerMoney -= number;
    }

    /**
     * 从堆叠区弹出一个纸币
     */
    public BVRecyclingBillItem popupMoney() {
        return receivingModule.popupMoney();
    }

    /**
     * 压入纸币
     */
    public void pressMoney(int type, double value) {
        receivingModule.pressMoney(type, value);
    }

    /**
     * 释放对象
     */
    public void release() {
    }

    /**
     * 设置支持识别的币种
     *
     * @param bytes
     */
    public void setCanReceiptBillType(byte[] bytes) {
        this.canReceiptBillType = bytes;
    }

    /**
     * 设置当前纸币接受类型
     */
    public boolean setCurrentReceiverMoneyType(int type) {
        return receivingModule.setCurrentReceiverMoneyType(type);
    }

    /**
     * 设置钞箱最大容量
     *
     * @param maxCapacity
     */
    public void setMaxCapacity(int maxCapacity) {
        receivingModule.setMaxCapacity(maxCapacity);
    }

    /**
     * 设置当前这次需要投币的金额
     */
    public void setNeedReceiverMoney(double money) {
        // This value is the target that isReceiveMoneyComplete and isBigBalanceOfCosume compare
        // against.
        this.needReceiverMoney = money;
    }

    /**
     * 设置轻松退出模式
     */
    public boolean setOpenEasyInto(boolean open) {
        return receivingModule.setOpenEasyInto(open);
    }

    /**
     * 纸币模块设置纸币可接收种类
     */
    public boolean setReceiverMoneyType(byte frist, byte second) {
        return receivingModule.setReceiverMoneyType(frist, second);
    }

    /**
     * 设置是否保存接收的币种为一种
     */
    public boolean setSaveOnlyReceiverMoneyType(boolean saveOnly) {
        return receivingModule.setSaveOnlyReceiverMoneyType(saveOnly);
    }

}
