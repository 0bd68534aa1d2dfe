/*
 * Runs a bill validator with a recycling module as a state machine keyed on currentAction. Public
 * calls such as initBillValidator, setReceiverMoney, executeRefundMoney, executeTransferAllOfBills
 * and openDepositMoney set the action and send base-class commands. decode then routes each device
 * reply to the handler for that action, using the command byte of the packet that was sent. Status
 * replies are read against a rolling process counter and queried again through myHandler every 120
 * ms while the matching running flag is set. Money bookkeeping lives in BVMoneyManager, the
 * customer balance is read through MoneyListener, and results reach the listener interfaces only
 * from handleMessage on the main looper.
 */
package com.solrovik.pmod.itcbillvalidator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.solrovik.currencymanager.listeners.MoneyListener;
import com.solrovik.pmod.itcbillvalidator.entity.BVInfo;
import com.solrovik.pmod.itcbillvalidator.entity.BVRecyclingBillItem;
import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 新的纸币处理器方案 (BV类型的细化类)
 * <p>
 * Receiver   接收机
 */
public class BillValidatorNewHandler extends BaseBillValidator implements Handler.Callback {

    /** 消费者金额变化类型：接收、退款、消费 */
    public static final int MONEY_CHANGE_TYPE_RECEIVER = 1;
    /**
     * These values reach changeMoneyOfConsumer as msg.arg1. RECEIVER comes from
     * addCurrentConsumerMoney, CONSUME from consume, and REFUND from the poll parser when a popped
     * recycling bill is confirmed paid out during a refund.
     */
    public static final int MONEY_CHANGE_TYPE_REFUND = 2;
    public static final int MONEY_CHANGE_TYPE_CONSUME = 3;

    /**
     * 101：数量/金额太大，不能支持
     * 102：找零找不开
     * 103：无接受器
     * 104：本地回收模块满了
     */
    public static final int RECEIPT_FAIL_CODE_NUMBER_AMOUNT_IS_LARGE = 101;
    /**
     * parseBillStatus sends 101 when isCanReceiptMoney rejects the denomination, 103 when a bill
     * arrives during a refund, and 104 in deposit mode when the module is full.
     * updateReceiverMoney sends 102 when the balance covers the price but the test balance cannot
     * be changed.
     */
    public static final int RECEIPT_FAIL_CODE_UNABLE_CHANGE = 102;
    public static final int RECEIPT_FAIL_CODE_NO_RECEIVER = 103;
    public static final int RECEIPT_FAIL_CODE_NO_RECYCLING_BILL_FULL = 104;

    /**
     * Every listener may be null. Each callback in handleMessage checks for null before calling,
     * and release() sets all four back to null.
     */
    protected BVActionListener bvActionListener;
    protected BVInfoListener bvInfoListener;
    protected BVChangeOfRecyclingModuleListener bvChangeOfRecyclingModuleListener;
    protected BVChangeOfConsumerMoneyListener bvChangeOfConsumerMoneyListener;

    /** 轮询时间 120ms */
    private static final int MSG_POLL_DELAY = 120;
    /** 初始化成功 */
    private static final int MSG_INIT_FINISH = 20001;
    /** 初始化失败 */
    private static final int MSG_INIT_ERROR = 20002;
    /** 重置所有状态，回到初始化成功一样进行空闲 */
    private static final int MSG_IDLE_INIT_FINISH = 20003;

    /** 通用无意义消息 */
    private static final int MSG_IGNORED = 30001;
    /** 表示返回到空闲模式的消息 */
    private static final int MSG_GO_IDLE = 30002;
    /** 表示退款错误（错误码0）的消息 */
    private static final int MSG_REFUND_ERROR_ZERO = 30003;
    /** 表示通信状态的消息 */
    private static final int MSG_COMMUNICATION_STATUS = 30004;
    /** 表示收钱器异常的消息 */
    private static final int MSG_EXCEPTION_STATUS = 30005;
    /** 内置回收模块转纸币至本地钱箱完成 */
    private static final int MSG_TRANSFER_FINISH = 30006;
    /** 内置回收模块转纸币至本地钱箱异常 */
    private static final int MSG_TRANSFER_ERROR = 30007;
    /** 寻找下一个纸币找零步骤 */
    private static final int MSG_NEXT_REFUND_STEP = 30008;

    /**  接收款完成消息 */
    private static final int MSG_RECEIPT_FINISH = 2000;
    /** 接收款失败消息（由标志码读取失败码）*/
    private static final int MSG_RECEIPT_FAIL = 2001;
    /** 退款失败消息（原因）*/
    private static final int MSG_REFUND_ERROR = 2002;
    /** 退款完成消息 */
    private static final int MSG_REFUND_FINISH = 2003;
    /** 消费者金额变化的广播 */
    private static final int MSG_CONSUMER_MONEY_CHANGE = 2004;
    /** 本地数据更新 */
    private static final int MSG_RECYCLING_DATA_CHANGE = 2005;

    /** 最大轮询重试次数 */
    private int maxPollRetries = 20;
    /** 已重试轮询次数 */
    private int pollRetryCount;
    /** 轮询是否在运行 */
    private boolean pollRunning;
    /** 金额传输监听是否在运行 */
    private boolean transferMonitorRunning;
    /** 退余额分配监测是否在运行 */
    private boolean dispenseMonitorRunning;

    /** 动作代号 */
    int ACTION_TEST_CONNECTION = 1000;    // 测试连接

    /**
     * Action codes are instance ints compared with == against currentAction. currentAction starts
     * at 0, which matches none of them, so until an action is set decode handles only the
     * command-23 reply and then calls finishMsg.
     */
    int ACTION_IDLE = 1001;// 空闲
    /**
     * In ACTION_INIT each reply in handleInitResponse sends the next query, giving one fixed chain
     * that ends in MSG_INIT_FINISH, in a repair, or in MSG_INIT_ERROR from receiverTimeout.
     */
    int ACTION_INIT = 1002;    // 初始化

    /**
     * 修复状态
     * 本地回收模块数据与设备不一致时进入该状态，将回收模块纸币全部转入钱箱
     */
    int ACTION_REPAIR_AMOUNT = 1003;
    /**
     * 接收纸币状态
     */
    int ACTION_RECEIVE_MONEY = 1004;
    /**
     * 退余额状态
     */
    int ACTION_REFUND = 1006;
    /** 转移所有进行金额至钱箱状态 */
    int ACTION_TRANSFER_STACK = 1007;
    /** 预留，目前未用 */
    int ACTION_RESERVED = 1008;
    /** 开启进纸口 */
    int ACTION_DEPOSIT = 1009;

    /**
     * Carries both the outcome messages and the delayed query messages. Those query messages use
     * the command numbers 25, 29 and 32 as their what values, and none of the MSG_ ids collides
     * with them.
     */
    protected Handler myHandler;
    /** 是否加锁 */
    protected volatile boolean lockStatus = false;
    /** 当前动作 */
    private int currentAction;
    /** 上一次轮询码（用于快速解析纸币）*/
    private int lastPollCode;
    /** 上一次配币码（用于快速解析纸币）*/
    private int lastDispenseCode;
    /** 上一次转账码 */
    private int lastTransferCode;

    /** 退款时等待纸币入箱后再执行退款的标志 */
    private boolean refundPending = false;
    /** 转账到回收模块 */
    private boolean transferToRecyclingModule;

    /**
     * moneyManager holds the local recycling stack, the cash-box total, the capacity, the
     * receivable types and the consumer money. moneyListener supplies the customer balance and the
     * price that the refund and receipt checks read.
     */
    private BVMoneyManager moneyManager;
    /**
     * The denomination table is indexed by code minus one and is filled by the sixteen command-20
     * replies during init, so the getBillTypeItem lookups in parseBillStatus read values stored
     * there.
     */
    private BVInfo billInfo;
    private MoneyListener moneyListener;
    /** 临时存储，用于存储本次批量退钱所需头寸 */
    private ArrayList<Byte> refundSteps;
    /** 是否需要重新对纸币进行找零 */
    private boolean needRefundRetry;
    /**
     * 标记找零尝试
     * 如果已尝试过，则再次出错时直接为退款错误
     */
    private boolean refundAttempted;
    /**
     * 未使用
     */
    private int unusedCount;
    /**
     * 找零步骤上限
     * 解决:一次性最多只能处理6次
     */
    private int stepLimit = 5;

    /** 从回收模块出栈的纸币数据 */
    private BVRecyclingBillItem poppedBill;

    /**
     * The handler is bound to the main looper with this object as its callback. handleMessage, and
     * with it every listener callback, therefore runs on the main thread whichever thread posts
     * the message.
     */
    public BillValidatorNewHandler(Context context, MoneyListener listener) {
        super(context);    // 初始化基类
        this.moneyManager = new BVMoneyManager(context);
        this.billInfo = new BVInfo();
        this.moneyListener = listener;
        myHandler = new Handler(Looper.getMainLooper(), this);
    }

    /**
     * 通知回收模块数据变化
     */
    private void parseBuffer() {
        // Only posts a message. handleMessage reads the stack amount and count when the message is
        // delivered, so several posts in a row each report the state at delivery, not at posting.
        myHandler.sendEmptyMessage(MSG_RECYCLING_DATA_CHANGE);
    }

    /**
     * 将钱转至钱箱
     *
     */
    private void transferToMoneyBox(double money) {
        printLog("将" + money + "转入钱箱");
        // Only the cash-box total in moneyManager changes here. The consumer money is credited
        // separately by the caller, as the receive branch of parseBillStatus does before routing
        // the bill.
        moneyManager.addNumberToMoneyBox(money);
        // 通知回收模块数据变化
        parseBuffer();
    }

    /**
     * 按压推进器(Escrow自动推进业务)
     */
    private void handleEscrowAccept(int billIndex, double money) {
        // 检查钱箱的数据状态
        if (this.moneyManager.isFull()) {
            // Both results of the isFull check clear transferToRecyclingModule and allow the
            // escrowed bill. A later index-0x01 stacked report in receive mode therefore sends
            // this bill to transferToMoneyBox.
            transferToRecyclingModule = false;
            setDecisionOfEscrowAction(true);
        } else {
            transferToRecyclingModule = false;
            setDecisionOfEscrowAction(true);
        }
    }

    /**
     * 解析退余额状态
     */
    private void parseRefundStatus(byte[] data) {

        // 步骤处理码
        int stepProcessCode = ByteUtils.byteToPositive(data[0]);

        // The first byte is a rolling process counter. Only the steps since lastDispenseCode are
        // read from data[1..], one status byte per step, and a counter of 0 resets the baseline so
        // the next nonzero value is measured from 0.
        if (stepProcessCode == 0) {
            // 处理码为0时重置
            lastDispenseCode = 0;
        } else if (stepProcessCode != 0 && lastDispenseCode != stepProcessCode) {
            // 执行代码的步骤
            int step = 0;
            // Wrap example: lastDispenseCode 252 followed by counter 3 gives (255 - 252) + 3 = 6
            // steps. Without wrapping, 7 after 4 gives 3 steps.
            if (lastDispenseCode >= 250 && stepProcessCode <= 10) {
                // 处理码超过255后回绕
                step = (255 - lastDispenseCode) + stepProcessCode;
            } else {
                step = stepProcessCode - lastDispenseCode;
            }

            printLog("解析退款步骤，当前处理码：" + stepProcessCode + "  需要处理步骤 " + step);

            // 限制步骤上限
            if (step > stepLimit + 1) {
                // stepLimit 5 caps the walk at 6 entries, so a jump from 1 to 40 still reads only
                // data[1] to data[6]. The reply must hold step + 1 bytes or the loop reads past
                // its end.
                step = stepLimit + 1;
            }

            // 赋值
            lastDispenseCode = stepProcessCode;

            // 进行操作
            for (int i = 0; i < step; i++) {
                // data is a byte array, so values above 0x7F read negative. The codes tested here,
                // 0x22 and 0x33, lie below that, and 0x00 and 0x11 entries are passed over.
                int code = data[i + 1];

                if (code == 0x00 || code == 0x11) {

                } else if (code == 0x22) {
                    // 退款执行完成
                    stopDispenseMonitor();

                    // Stopping the dispense monitor first means no further 29 query gets
                    // scheduled. The next refund step then runs from handleMessage 400 ms later.
                    myHandler.sendEmptyMessageDelayed(MSG_NEXT_REFUND_STEP, 400);

                } else if (code == 0x33) {
                    // The first 0x33 in a refund only sets needRefundRetry, which the poll parser
                    // acts on when an FF 00 entry arrives. A second 0x33 posts MSG_REFUND_ERROR
                    // with code 1, which goes idle and calls refundError(1).
                    // ignoreLockExeRefundMoney clears refundAttempted for each new refund.
                    if (refundAttempted == false) {
                        refundAttempted = true;
                        needRefundRetry = true;
                    } else {
                        myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR, 1));
                    }
                }
            }
        }
    }

    /**
     * 处理转移回收模块全部纸币至钱箱时的回复
     */
    private void handleModuleResponse(byte data[], byte command, byte header) {
        // Used while currentAction is ACTION_TRANSFER_STACK. Command 27 answers
        // getTheNumberOfRecyclingBill from executeTransferAllOfBills: a count of zero finishes at
        // once, otherwise the bill types are enabled and sendTransferAllOfBills is sent.
        if (command == 27) {
            if (data[0] == 0x00) {
                // 回收模块已无纸币，转账完成
                myHandler.sendEmptyMessage(MSG_TRANSFER_FINISH);
            } else {
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
                sendTransferAllOfBills();
            }
            return;
        }

        // Command 31 with header 0x01 starts the poll and transfer-monitor chains, which report
        // the bills as they leave. With any other header no chain starts.
        if (command == 31) {
            if (header == 0x01) {

                // 开始轮询和传输监测
                startPollMonitor();
                startTransferMonitor();
            }
        } else if (command == 25) {
            parseBillStatus(data);

            // 需要进行轮询
            if (pollRunning) {
                // Each reply schedules the next query 120 ms later only while pollRunning is set.
                // Clearing the flag is how the chain stops, and the same pattern is used for every
                // re-arm of 25, 29 and 32 below.
                myHandler.sendEmptyMessageDelayed(25, MSG_POLL_DELAY);
            }
        } else if (command == 32) {
            // 解析转移监测信息
            parseConsumerStatus(data);

            // 需要进行监测
            if (transferMonitorRunning) {
                myHandler.sendEmptyMessageDelayed(32, MSG_POLL_DELAY);
            }
        }
    }

    /**
     * 执行下一步退款动作
     */
    private void executeNextRefundStep() {
        // A null plan means no refund plan exists; ignoreLockExeRefundMoney sets it to null and
        // the first command-26 reply builds it. An empty plan means every step was confirmed, so
        // the customer data is cleared and MSG_REFUND_FINISH goes idle and calls refundFinish.
        if (refundSteps == null) {
            printLog("执行退款步骤为空");
            return;
        } else if (refundSteps.size() == 0) {
            printLog("执行退款完成，无退款任务");

            resetClientData();

            myHandler.sendEmptyMessage(MSG_REFUND_FINISH);
            return;
        }

        // 设置为可找零状态
        setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());

        // 得到步骤列表的第一个，并且进行写命令
        byte index = refundSteps.get(0);
        // Only the head is sent: byte 28 as setDispenseTheNumberOfBills(1) and byte 30 as
        // setTransferTheNumberOfBills(1). The head is removed only when the poll parser confirms
        // the bill with index 0x04 or 0x05, so a retry re-sends the same step.
        if (index == 28) {
            // 执行一张
            setDispenseTheNumberOfBills((byte) 0x01);
        } else if (index == 30) {
            setTransferTheNumberOfBills((byte) 0x01);
        }
    }

    /**
     * 退款接口部分
     *
     */
    private void prepareRefund(double money) {
        // getRefundExecuteStepList turns the amount into step bytes. The result is copied into a
        // new ArrayList, so removing confirmed steps does not change the list the manager
        // returned.
        List<Byte> list = moneyManager.getRefundExecuteStepList(money);

        printLog("进行退款，当前客户金额为：" + moneyListener.getReceiverMoney()
                + "   执行的退款步骤为：" + (list != null ? list : "空步骤"));

        // 退款步骤为null，或者列表长度为0时，表示没有足够的纸币数量用于找零
        if (list == null || list.size() == 0) {
            // Code 5001 reaches refundError after handleMessage calls goIntoIDLEMode, which stops
            // the query chains and releases the lock.
            myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR, 5001));
            return;
        }

        printLog("执行退款~~~");

        // 保存步骤的全局变量
        refundSteps = new ArrayList<>(list);

        executeNextRefundStep();
    }

    /**
     * 发送消费者金额改变的消息
     */
    private void postConsumerMoneyChange(int whereCome, double money) {
        // The amount travels as obj, so fractional values such as 12.5 reach the listener intact.
        myHandler.sendMessage(myHandler.obtainMessage(MSG_CONSUMER_MONEY_CHANGE, whereCome, 0, money));
    }

    /**
     * 解析转移监测状态
     */
    private void parseConsumerStatus(byte[] lpResp) {
        // Follows the same counter scheme as parseRefundStatus, with lastTransferCode as the
        // baseline and the transfer monitor's one-byte step statuses in lpResp[1..].
        int stepProcessCode = ByteUtils.byteToPositive(lpResp[0]);

        if (stepProcessCode == 0) {
            // 处理码为0时重置
            lastTransferCode = 0;
        } else if (stepProcessCode != 0 && lastTransferCode != stepProcessCode) {
            // 执行代码的步骤
            int step = 0;
            // Wrap example: lastTransferCode 250 followed by counter 10 gives 5 + 10 = 15 steps,
            // which the cap below cuts to 6.
            if (lastTransferCode >= 250 && stepProcessCode <= 10) {
                // 处理码超过255后回绕
                step = (255 - lastTransferCode) + stepProcessCode;
            } else {
                step = stepProcessCode - lastTransferCode;
            }

            printLog("当前处理码：" + stepProcessCode + "  需要处理步骤 " + step);
            // 限制步骤上限
            if (step > stepLimit + 1) {
                step = stepLimit + 1;
            }

            // 赋值
            lastTransferCode = stepProcessCode;

            for (int i = 0; i < step; i++) {
                // Signed byte read, as in the refund parser. Every status is logged before it is
                // matched.
                int code = lpResp[i + 1];

                printLog("当前状态码：" + code);
                if (code == 0x00 || code == 0x11) {

                } else if (code == 0x22) {
                    // Transfer completion stops the monitor and then branches on the action.
                    // Transfer-all finishes, repair ends init, and any other action, in practice a
                    // refund, runs the next refund step 600 ms later.
                    printLog("金额转移完成");

                    // 转账监测停止
                    disableTransferMonitor();

                    // 根据不同的动作，执行不同的下一步流程
                    if (currentAction == ACTION_TRANSFER_STACK) {

                        // Only logs. The transfer still finishes when the local stack still
                        // records bills after the module reported it is empty.
                        if (moneyManager.hasNumberOfStack()) {
                            // 回收类型全部托出的错误
                            printLog("执行全部完成，但是本地回收站有数据，金额为：" + moneyManager.getAmountOfStack());
                        }

                        // MSG_TRANSFER_FINISH goes idle and then calls transferFinish.
                        myHandler.sendEmptyMessageDelayed(MSG_TRANSFER_FINISH, 600);
                    } else if (currentAction == ACTION_REPAIR_AMOUNT) {
                        printLog("金额修复完毕");

                        // 表示修复完毕
                        moneyManager.clearStack();
                        // 通知回收模块数据变化
                        parseBuffer();

                        myHandler.sendEmptyMessageDelayed(MSG_IDLE_INIT_FINISH, 800);
                    } else {
                        // 执行下一个找零步骤
                        myHandler.sendEmptyMessageDelayed(MSG_NEXT_REFUND_STEP, 600);
                    }
                } else if (code == 0x33) {
                    // A transfer failure counts only during a refund. The first one sets
                    // needRefundRetry, the second posts error code 1, and that post is skipped
                    // while no action listener is set.
                    if (currentAction == ACTION_REFUND) {
                        if (refundAttempted == false) {
                            refundAttempted = true;
                            needRefundRetry = true;
                        } else {
                            if (bvActionListener != null) {
                                myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR, 1));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 处理退款时的回复
     */
    private void handleRefundResponse(byte[] data, byte command, byte responseHeader) {
        // Command 28 acknowledges a dispense request and restarts all three query chains. A header
        // of 2 sets needRefundRetry, so the next FF 00 poll entry re-sends the same head step.
        if (command == 28) {
            // 开启轮询、转移和配币监听
            startPollMonitor();
            startTransferMonitor();
            startDispenseMonitor();

            if (responseHeader == 1) {
                printLog("发送退款指令成功~");
            } else if (responseHeader == 2) {
                printLog("发送退款指令失败~");
                needRefundRetry = true;
            }
            return;
        }

        // Dispense-monitor replies are parsed, and the 29 query is scheduled again while
        // dispenseMonitorRunning is set.
        if (command == 29) {
            // 解析退款状态
            parseRefundStatus(data);

            // 需要进行监测
            if (dispenseMonitorRunning) {
                myHandler.sendEmptyMessageDelayed(29, MSG_POLL_DELAY);
            }

            return;
        }

        // Command 30 acknowledges a transfer request. Only the poll and transfer chains restart,
        // the dispense monitor is left as it is, and header 2 asks for a retry as with command 28.
        if (command == 30) {
            startPollMonitor();
            startTransferMonitor();

            if (responseHeader == 1) {
                printLog("发送转移金额指令成功~");
            } else if (responseHeader == 2) {
                printLog("发送转移金额指令失败~");

                needRefundRetry = true;
            }
            return;
        }

        // Poll replies during a refund go through the same bill parser, where the 0x03, 0x04 and
        // 0x05 indexes drive the refund bookkeeping.
        if (command == 25) {
            parseBillStatus(data);

            // 需要进行轮询
            if (pollRunning) {
                myHandler.sendEmptyMessageDelayed(25, MSG_POLL_DELAY);
            }

            return;
        }

        if (command == 32) {
            // 执行转钱操作
            parseConsumerStatus(data);

            // 需要进行监测
            if (transferMonitorRunning) {
                myHandler.sendEmptyMessageDelayed(32, MSG_POLL_DELAY);
            }
        }
    }

    /**
     * The flag is set before sending so that the reply handler re-arms the chain. getPollStatus
     * also removes any pending 25 message, which keeps a single poll chain running.
     */
    private void startPollMonitor() {
        pollRunning = true;
        getPollStatus();
    }

    /**
     * 解析纸币状态信息
     */
    private void parseBillStatus(byte[] lpResp) {
        // 转为无符号值
        int stepProcessCode = ByteUtils.byteToPositive(lpResp[0]);
        // Each entry is a pair: lpResp[i] is the event index and lpResp[i+1] is a denomination
        // code from 1 to 16 or a status. step counts pairs, so up to 6 pairs in bytes 1 to 12 are
        // read.
        if (stepProcessCode == 0) {
            // 处理码为0时重置
            lastPollCode = 0;
        } else if (stepProcessCode != 0 && lastPollCode != stepProcessCode) {

            // 执行代码的步骤
            int step = 0;
            // Here the wrap window is a baseline of 250 or more followed by a counter of 5 or
            // less. For example, 254 then 2 gives 1 + 2 = 3 pairs.
            if (lastPollCode >= 250 && stepProcessCode <= 5) {
                // 处理码超过255后回绕
                step = (255 - lastPollCode) + stepProcessCode;
            } else {
                step = stepProcessCode - lastPollCode;
            }

            // 限制步骤上限
            if (step > stepLimit + 1) {
                step = stepLimit + 1;
            }

            printLog("当前处理码：" + stepProcessCode + "  需要处理步骤 " + step);
            // 赋值
            lastPollCode = stepProcessCode;

            // Example: step 2 reads the index and code pairs at (1,2) and (3,4).
            for (int i = 1; i < step * 2 + 1; i += 2) {
                int index = lpResp[i];

                // 纸币面额序号或状态码
                int code = lpResp[i + 1];
                // 接受进片器内的纸币
                if (index == 0x00 && code > 0 && code <= 0x10) {
                    // Index 0x00 with code 1 to 16 is a bill in escrow. The action locks here and
                    // unlocks on the bill's stacked report, its recycled report or a
                    // MSG_RECEIPT_FAIL outside a refund.
                    lockActionStatus();

                    // 初始化传输到回收模块
                    transferToRecyclingModule = false;

                    // 获取该面额的价值
                    double money = billInfo.getBillTypeItem(code - 1);

                    // A type the current receive mode rejects is returned and reported as 101.
                    if (BVPacketUtils.isCanReceiptMoney(billInfo.getBillType(), moneyManager.getReceiverMoneyType(), money) == false) {
                        // 表示接收的类型不可以进行接收
                        setDecisionOfEscrowAction(false);
                        // handleMessage unlocks unless a refund is running, then calls
                        // receiptFail(101). continue moves on to the next pair.
                        myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_NUMBER_AMOUNT_IS_LARGE));

                        continue;
                    }

                    if (currentAction == ACTION_REFUND) {
                        // 执行退款时
                        printLog("当前为退款状态，不接收纸币");

                        // 退款状态下不接收纸币
                        setDecisionOfEscrowAction(false);

                        // A bill fed in during a refund is refused with 103. If the customer still
                        // has a balance, needRefundRetry makes the next FF 00 entry resume
                        // executeNextRefundStep.
                        myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_NO_RECEIVER));

                        if (moneyListener.getReceiverMoney() > 0) {
                           // 需要进行再进退款一次
                           needRefundRetry = true;
                        }

                        continue;
                    } else if (currentAction == ACTION_DEPOSIT) {
                        // In deposit mode a full module refuses the bill with 104. Otherwise the
                        // denomination is sent as the recycling type and the flag is set, so the
                        // stacked or recycled report records it in the module stack.
                        if (moneyManager.isFull()) {
                            // 本地回收站已满
                            // 使金额停止接纳
                            setDecisionOfEscrowAction(false);

                            myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_NO_RECYCLING_BILL_FULL));
                        } else {
                            sendRecyclingBillType((byte) code);

                            // 检测转账到回收模块
                            transferToRecyclingModule = true;

                            setDecisionOfEscrowAction(true);
                        }

                        continue;
                    }

                    handleEscrowAccept(code, money);

                } else if (index == 0x01 && code > 0 && code <= 0x10) {
                    // 获得面额的值
                    double money = billInfo.getBillTypeItem(code - 1);

                    // 如果当前动作处于接收状态
                    if (currentAction == ACTION_RECEIVE_MONEY) {
                        // 添加至客户未用金额状态中
                        addCurrentConsumerMoney(money);

                        // 当回收模块还有空间时进行将金额移入回收转账
                        if (transferToRecyclingModule) {
                            // Receive mode credits the customer, then routes the bill by the flag
                            // chosen at escrow time, either to the module stack or to the cash
                            // box, and unlocks.
                            pressMoneyOfRecylingModule(code, money);
                        } else {
                            // 转入钱箱
                            transferToMoneyBox(money);
                        }

                        // 解锁动作进行下一步
                        unlockActionStatus();
                    }
                    // 开启进纸口状态
                    else if(currentAction == ACTION_DEPOSIT) {
                        // 只有当可以转入回收模块时才可以执行
                        if(transferToRecyclingModule){
                            // Deposit mode does not credit the customer. It only records the bill
                            // in the module stack when escrow chose the module, and it does not
                            // unlock here.
                            pressMoneyOfRecylingModule(code, money);
                        }
                    }
                    // 如果是退钱中，并且需要在进片器内时
                    else if (currentAction == ACTION_REFUND && refundPending) {
                        // When refundPending is set during a refund, the stacked report clears it
                        // and builds the refund plan from the current balance.
                        refundPending = false;

                        prepareRefund(moneyListener.getReceiverMoney());
                    }

                    printLog("将钱转入钱箱 ：" + money+"，是否调整为转入回收模块:" + transferToRecyclingModule
                            + "    当前客户金额" + moneyListener.getReceiverMoney()
                            + "   当前回收模块数据：" + moneyManager.getReceivingModuleData());
                } else if (index == 0x02 && code > 0 && code <= 0x10) {
                    // 获得面额的值
                    double money = billInfo.getBillTypeItem(code - 1);

                    // 如果当前动作处于接收状态
                    if (currentAction == ACTION_RECEIVE_MONEY) {
                        // Index 0x02 reports a bill stored in the recycling module. Receive mode
                        // records it and credits the customer, deposit mode only records it, and
                        // the unlock below happens for every action.
                        pressMoneyOfRecylingModule(code, money);

                        // 添加至客户未用金额状态中
                        addCurrentConsumerMoney(money);
                    } else if (currentAction == ACTION_DEPOSIT) {
                        pressMoneyOfRecylingModule(code, money);
                    }

                    // 解锁动作进行下一步
                    unlockActionStatus();

                    printLog("将钱转入回收模块 ：" + money + "    当前客户金额" + moneyListener.getReceiverMoney()
                            + "   当前回收模块数据：" + moneyManager.getReceivingModuleData());
                } else if (index == 0x03 && code == 0x00) {
                    // 从回收模块出栈纸币
                    poppedBill = this.moneyManager.popupMoney();
                    // 通知回收模块数据变化
                    parseBuffer();

                    // Index 0x03 pops the top record of the local stack as the module starts
                    // paying a bill out. The record is kept in poppedBill and the action stays
                    // locked until 0x04 or 0x05 says where the bill went.
                    lockActionStatus();
                } else if (index == 0x04 && code == 0x00) {
                    // Index 0x04 means the popped bill reached the customer. Its value leaves the
                    // consumer money, and during a refund it is reported as REFUND and the head
                    // step is dropped.
                    if (poppedBill != null) {
                        // 当转出成功时进行回执

                        moneyManager.minusConsumerMoney(poppedBill.money);

                        printLog("将金额返回给客户  " + poppedBill.money);

                        // 当执行退款状态时广播的是已退款事件
                        if (currentAction == ACTION_REFUND) {
                            postConsumerMoneyChange(MONEY_CHANGE_TYPE_REFUND, poppedBill.money);

                            // 删除步骤
                            if (refundSteps != null && refundSteps.size() > 0) {
                                refundSteps.remove(0);
                            }
                        }

                        // Clearing poppedBill means a repeated 0x04 or 0x05 only logs an error and
                        // cannot count the same bill twice.
                        poppedBill = null;

                        // 通知回收模块数据变化
                        parseBuffer();
                    } else {
                        printLog("本地栈数据转移出错");
                    }

                    unlockActionStatus();
                } else if (index == 0x05) {
                    // Index 0x05 means the popped bill went to the cash box instead. During a
                    // refund the head step is dropped here, the other place it is dropped being
                    // 0x04.
                    if (poppedBill != null) {

                        // 转入钱箱
                        transferToMoneyBox(poppedBill.money);

                        printLog("从回收模块转入钱箱  " + poppedBill.money);

                        if (currentAction == ACTION_REFUND) {
                            // 已经转账成功才删除步骤
                            if (refundSteps != null && refundSteps.size() > 0) {
                                refundSteps.remove(0);
                            }
                        }
                        poppedBill = null;
                    } else {
                        printLog("出现异常，出栈对象为null");
                    }

                    unlockActionStatus();
                } else if (index == -1) {
                    // An index of -1 is the byte 0xFF read as signed. Its code 0 resumes a pending
                    // refund retry, code 5 only unlocks, and codes 1 to 4 and 6 to 11 unlock and
                    // report an exception; code 2 during a refund also asks for a retry.
                    printLog("FF指令 " + code);

                    // FF
                    if (code == 0) {
                        // needRefundRetry is cleared here, so one FF 00 entry re-sends exactly one
                        // step, the current head of refundSteps.
                        if (currentAction == ACTION_REFUND && needRefundRetry) {
                            printLog("需要再进行退款");
                            // 在转账之后再进行找零
                            needRefundRetry = false;

                            executeNextRefundStep();
                        }
                    } else if (code == 5) {
                        unlockActionStatus();
                    } else if (code >= 0 && code <= 11) {
                        if(code == 2 && currentAction == ACTION_REFUND){
                            needRefundRetry = true;
                        }

                        // MSG_EXCEPTION_STATUS passes the code to exceptionStatusListener.
                        unlockActionStatus();

                        // 发送异常消息
                        myHandler.sendMessage(myHandler.obtainMessage(MSG_EXCEPTION_STATUS, code));
                    } else if (code == -1 && currentAction == ACTION_TRANSFER_STACK) {

                    }
                }
            }
        }
    }

    /**
     * 处理请求接收金额的流程
     */
    private void handleReceiveResponse(byte[] data, byte command, byte responseHeader) {
        // Command 17 with header 1 is followed by setting the enabled bill types. The reply to
        // that, command 21, starts polling on header 1 and otherwise sends the same enable
        // parameters again.
        if (command == 17) {
            if (responseHeader == 1) {
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
            }
            return;
        }

        // 这里监听回执
        if (command == 21) {
            if (responseHeader == 1) {
                startPollMonitor();
            } else {
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
            }
        } else if (command == 25) {
            parseBillStatus(data);

            if (pollRunning) {
                myHandler.sendEmptyMessageDelayed(25, MSG_POLL_DELAY);
            }
        }
    }

    /**
     * 开启转移监控
     */
    private void startTransferMonitor() {
        // Same pattern as startPollMonitor for the transfer chain. getTransferMonitorStatus first
        // removes any pending 32 message.
        transferMonitorRunning = true;
        getTransferMonitorStatus();
    }

    /**
     * BV初始化部分
     */
    private void handleInitResponse(byte data[], byte command, byte responseHeader) {
        // Reply order: 10 reset, 25 poll, 11 to 16 identity strings, 19 decimals, sixteen replies
        // to 20 for denominations, 22 enable parameters, 33 capacity set, 34 capacity read, and 27
        // recycling bill count.
        try {
            if (command == 10) {
                // 复位返回回复

                if (responseHeader == 1) {
                    // A failed reset calls setDecisionOfEscrowAction(true) and resets again.
                    // Timeouts of the reset are handled in receiverTimeout, which starts a poll
                    // instead.
                    startPollMonitor();
                } else if (responseHeader == 2) {
                    printLog("调用重置方法失败");

                    setDecisionOfEscrowAction(true);
                    sendResetPacket();
                }
            } else if (command == 25) {

                // 确保接收到轮询回复时轮询结束
                pollRetryCount = 0;
                // The first poll reply clears the retry count and ends polling, and the chain
                // moves on to getManufacturerCode.
                stopPolling();

                // 获取制造商代码
                getManufacturerCode();
            } else if (command == 11) {
                // Identity strings are decoded as ISO-8859-1, one char per byte. The checked
                // exception for the charset name is only printed by the catch below.
                billInfo.setManufacturerCode(new String(data, "ISO-8859-1"));

                // 获取序列号
                getSerialNumber();
            } else if (command == 12) {
                billInfo.setSerialNumber(new String(data, "ISO-8859-1"));

                // 获取产品代码标签
                getProductCode();
            } else if (command == 13) {
                billInfo.setProductCode(new String(data, "ISO-8859-1"));

                // 获取国家代码标签
                getCountryCode();
            } else if (command == 14) {
                billInfo.setCountryCode(new String(data, "ISO-8859-1"));

                // 获取固件版本
                getFirmwareInformation();
            } else if (command == 15) {
                billInfo.setFirmwareInformation(new String(data, "ISO-8859-1"));

                // 获取修改日期
                getModificationDate();
            } else if (command == 16) {
                billInfo.setModificationDate(new String(data, "ISO-8859-1"));

                // 获取小数位数
                getDecimalPlaces();
            } else if (command == 19) {
                // The decimal count is kept for BVPacketUtils.getBillValues, which scales each
                // denomination reply.
                billInfo.setBillDecimal(data[0]);

                // 获取面额信息
                getBillTypeCredit();
            } else if (command == 20) {
                Log.d("money", "money " + Arrays.toString(data));

                // 解析面额
                String resp = BVPacketUtils.getBillValues(data, billInfo.getBillDecimal());

                // Replies fill slots by billTypeQueryCount, with the same label string and numeric
                // value in both tables. For counts below 16 this branch sends nothing; at 16 the
                // chain continues with getBillTypeEnableParameter.
                billInfo.setBillTypeLabelItem(billTypeQueryCount, resp);
                billInfo.setBillTypeItem(billTypeQueryCount, Double.valueOf(resp));

                billTypeQueryCount++;

                if (billTypeQueryCount < 16) {
                    // 表示还没有完成查询
                } else {
                    getBillTypeEnableParameter();
                }
            } else if (command == 22) {
                // The enable-parameter reply sets the receivable bill types, then the module
                // capacity 30 is written.
                moneyManager.setCanReceiptBillType(data);

                // 设置回收模块容量
                setRecyclingModuleCapacity((byte) 30);
            } else if (command == 33) {
                // 设置容量后获取容量
                getRecyclingModuleCapacity();
            } else if (command == 34) {
                // The first reply byte becomes the maximum capacity that
                // getMaxCapacityOfReceivingModule reports.
                moneyManager.setMaxCapacity(data[0]);

                // 获取回收单据数
                getTheNumberOfRecyclingBill();
            } else if (command == 27) {
                // 如果本地数据纸币口中的数量相同且面额相同，则初始化完成，否则将回收模块纸币全部转入钱箱
                if (data[0] == moneyManager.getNumberOfStack()
                        && moneyManager.isSameRecyleMoney()) {
                    // Init ends only if the device count equals the local stack count and
                    // isSameRecyleMoney agrees. Otherwise the action becomes repair and the module
                    // is emptied into the cash box, and parseConsumerStatus completes init when
                    // the transfer reports 0x22.
                    myHandler.sendEmptyMessage(MSG_INIT_FINISH);
                } else {
                    setCurrentAction(ACTION_REPAIR_AMOUNT);

                    startTransferMonitor();
                    startPollMonitor();
                    setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());

                    sendTransferAllOfBills();
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止轮询
     */
    private void stopPolling() {
        // Queued 25 messages stay in the queue. handleMessage checks pollRunning and drops them.
        pollRetryCount = 0;
        pollRunning = false;
    }

    /**
     * 开启配币监控
     */
    private void startDispenseMonitor() {
        // getDispenseMonitorStatus removes pending 29 messages before sending, so restarting
        // during a refund does not create a second chain.
        dispenseMonitorRunning = true;
        getDispenseMonitorStatus();
    }

    /**
     * 停止配币监控
     */
    private void stopDispenseMonitor() {
        dispenseMonitorRunning = false;
    }

    /**
     * 启动金额监听
     */
    private void enableTransferMonitor() {
        transferMonitorRunning = true;
    }

    /**
     * 禁用金额监听
     */
    private void disableTransferMonitor() {
        // Pending 32 messages are not removed. handleMessage and the reply handlers check the flag
        // before sending again.
        transferMonitorRunning = false;
    }

    // 提供给用户的调用动作

    /**
     * 给当前用户增加收款金额
     */
    public void addCurrentConsumerMoney(double money) {
        // The posted MONEY_CHANGE_TYPE_RECEIVER change carries the amount as a Double, so values
        // such as 12.5 are kept.
        moneyManager.addConsumerMoney(money);

        // 发送金额变化的消息
        postConsumerMoneyChange(MONEY_CHANGE_TYPE_RECEIVER, money);
    }

    /**
     * ☆
     * 计算现在可以退款找零多少
     */
    public double calcBalanceOfRefund(double moneyOfNeedBalance) {
        // Delegates to moneyManager with no device traffic.
        return moneyManager.calcBalanceOfRefund(moneyOfNeedBalance);
    }

    /**
     * ☆
     * 清空
     */
    public boolean clearToCashBox() {
        return this.moneyManager.clearToCashBox();
    }

    /**
     * ☆
     * 进行消费
     */
    public boolean consume(double sale) {
        // Always subtracts and returns true. isCanConsume is the separate check that the sale fits
        // within the balance.
        printLog("进行消费：" + sale);

        this.moneyManager.minusConsumerMoney(sale);

        // 发送金额变化的消息
        postConsumerMoneyChange(MONEY_CHANGE_TYPE_CONSUME, sale);

        return true;
    }

    /**
     * 上层回调解析方法
     */
    @Override
    public void decode(byte[] packetData) {
        // 得到有效数据
        byte data[] = BVPacketUtils.getPacketData(packetData);

        // 这里用发送queue验证对应的回复
        if (currentSendQueuePacket == null) {
            // Replies are matched to currentSendQueuePacket, the request awaiting an answer. With
            // none, the reply is dropped before finishMsg.
            printLog("未找到发送原始发送数据");
            return;
        }

        // The command comes from the sent packet. The response header is read with the same helper
        // from the reply, so both come from the same byte position.
        byte command = BVPacketUtils.getCommand(currentSendQueuePacket.data);

        byte responseHeader = BVPacketUtils.getCommand(packetData);
        // 这里监听回复
        if (command == 23 && responseHeader == 1) {
            // The command-23 acknowledgement is handled before dispatch, whatever the action, and
            // follows up with getRecyclingBillType.
            printLog("设置回收器接收类型成功");

            getRecyclingBillType();
        }

        printLog("当前ACTION  : " + currentAction);

        // Dispatch by action. Replies under ACTION_IDLE, or before any action is set, reach only
        // finishMsg.
        if (currentAction == ACTION_INIT) {
            handleInitResponse(data, command, responseHeader);
        } else if (currentAction == ACTION_RECEIVE_MONEY) {
            handleReceiveResponse(data, command, responseHeader);
        } else if (currentAction == ACTION_REFUND) {
            if (command == 26) {
                // In a refund, the first reply to 26 builds the steps from the current balance.
                if (refundSteps == null) {
                    prepareRefund(moneyListener.getReceiverMoney());
                }
            } else {
                handleRefundResponse(data, command, responseHeader);
            }
        } else if (currentAction == ACTION_TRANSFER_STACK) {
            handleModuleResponse(data, command, responseHeader);
        } else if (currentAction == ACTION_TEST_CONNECTION) {

            // Only a command-11 reply counts. receiverTimeout reports false for the same command.
            if (command == 11) {
                // 收到回复，表示已接入
                myHandler.sendMessage(myHandler.obtainMessage(MSG_COMMUNICATION_STATUS, true));
            }
        } else if (currentAction == ACTION_DEPOSIT) {
            // Deposit walks a chain: 17 leads to the enable parameters, 21 reads them back, 22
            // starts polling, and then each 25 reply re-arms the poll.
            if (command == 17) {
                if (responseHeader == 1) {
                    setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
                }
            } else if (command == 21) {
                if (responseHeader == 1) {
                    getBillTypeEnableParameter();
                }
            } else if (command == 22) {
                startPollMonitor();
            } else if (command == 25) {
                parseBillStatus(data);

                if (pollRunning) {
                    myHandler.sendEmptyMessageDelayed(25, MSG_POLL_DELAY);
                }
            }
        } else if (currentAction == ACTION_REPAIR_AMOUNT) {
            // Repair needs only the transfer-monitor and poll replies. Completion is detected in
            // parseConsumerStatus.
            if (command == 32) {
                parseConsumerStatus(data);

                if (transferMonitorRunning) {
                    myHandler.sendEmptyMessageDelayed(32, MSG_POLL_DELAY);
                }
            } else if (command == 25) {
                parseBillStatus(data);

                if (pollRunning) {
                    myHandler.sendEmptyMessageDelayed(25, MSG_POLL_DELAY);
                }
            }
        }

        // 完成一条命令的回复
        finishMsg(command + "");
    }

    /**
     * 执行退款
     * 默认非锁定
     */
    public boolean executeRefundMoney() {
        // Returns false while locked. Otherwise it locks and delegates, and the lock holds until a
        // refund outcome message goes idle.
        if (isCanChangeAction() == false) {
            printLog("退款失败，状态锁定");
            return false;
        }

        // 执行退款
        if (currentAction == ACTION_REFUND) {
            printLog("正在执行退款");
            // A refund already running returns true without taking the lock again.
            return true;
        } else {
            lockActionStatus();

            printLog("执行退款");
            return ignoreLockExeRefundMoney();
        }
    }

    /**
     * 执行复位
     */
    public void executeReset() {
        // Sends the reset without changing the action or the lock.
        sendResetPacket();
    }

    /**
     * 执行全部托出的动作
     * 默认使用锁定
     */
    public boolean executeTransferAllOfBills() {
        if (isCanChangeAction() == false) {
            return false;
        }

        // The lock is taken after the action changes. handleModuleResponse then reacts to the
        // command-27 bill count that getTheNumberOfRecyclingBill requests.
        setCurrentAction(ACTION_TRANSFER_STACK);
        lockActionStatus();

        // 获取回收单据数
        getTheNumberOfRecyclingBill();
        return true;
    }

    /**
     * 获取钱箱中的现款
     */
    public double getAmountOfMoneyBox() {
        return this.moneyManager.getAmountOfMoneyBox();
    }

    /**
     * 收纸口的现款
     *
     */
    public double getAmountOfReceivingModule() {
        return this.moneyManager.getAmountOfStack();
    }

    /**
     * 获取当前设备中的纸币处理面额信息
     *
     */
    public String[] getBillTypeLabel() {
        return this.billInfo.getBillTypeLabel();
    }

    /**
     * 获取国家代码标签值（用户得知处理的纸币是哪个国家的）
     */
    public String getCountryCodeLabel() {
        return billInfo.getCountryCode();
    }

    /**
     * 获取当前消费者的金额状况
     *
     */
    public double getCurrentConsumerMoney() {
        return moneyListener.getReceiverMoney();
    }

    /**
     * 获取当前纸币处理类型
     *
     */
    public int getCurrentReceiverMoneyType() {
        return moneyManager.getCurrentReceiverMoneyType();
    }

    /**
     * 覆写配币监控（先移除待发送的配币监控消息）
     *
     *
     * @return BVPacket的id str
     */
    @Override
    public String getDispenseMonitorStatus() {
        // Removing pending 29 messages before the request leaves at most one dispense query chain.
        myHandler.removeMessages(29);
        return super.getDispenseMonitorStatus();
    }

    /**
     * 返回回收模块的最大容量
     *
     */
    public int getMaxCapacityOfReceivingModule() {
        return moneyManager.getMaxCapacity();
    }

    /**
     * 获取纸币口的数量
     *
     */
    public int getNumberOfReceivingModule() {
        return moneyManager.getNumberOfStack();
    }

    /**
     * 覆写轮询（先移除待发送的轮询消息）
     *
     * @return BVPacket的id str
     */
    @Override
    public String getPollStatus() {
        // Same de-duplication for the poll chain, which is also driven by message 25 in
        // handleMessage.
        myHandler.removeMessages(25);
        return super.getPollStatus();
    }

    /**
     * 获取当前纸币处理类型
     *
     */
    public byte[] getReceiverMoneyType() {
        return moneyManager.getReceiverMoneyType();
    }

    /**
     * 覆写转移监控（先移除待发送的转移监控消息）
     *
     * @return BVPacket的id str
     */
    @Override
    public String getTransferMonitorStatus() {
        // Same de-duplication for the transfer chain, message 32.
        myHandler.removeMessages(32);
        return super.getTransferMonitorStatus();
    }

    /**
     * 进入空闲模式
     */
    public void goIntoIDLEMode() {
        // Clears all three running flags, disables every bill type with {0, 0}, sets idle and
        // unlocks. Query messages still queued then find their flags off and send nothing.
        printLog("停止收取纸币");

        stopPolling();
        stopDispenseMonitor();
        disableTransferMonitor();

        // 进入空闲状态
        setBillTypeEnableParameter(new byte[]{0, 0});

        setCurrentAction(ACTION_IDLE);

        unlockActionStatus();
    }

    /**
     * 消息管理
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Each outcome message turns into a listener callback here on the main thread. Branches
        // that end an action go idle or unlock before calling the listener, so the listener can
        // start a new action.
        if (msg.what == MSG_INIT_FINISH) {
            unlockActionStatus();

            setCurrentAction(ACTION_IDLE);

            if (bvInfoListener != null) {
                bvInfoListener.initFinish();
            }
        } else if (msg.what == MSG_COMMUNICATION_STATUS) {
            if (bvInfoListener != null) {
                bvInfoListener.isCanCommunication((Boolean) msg.obj);
            }
        } else if (msg.what == 25) {
            // Messages 25, 29 and 32 send their query again only while the flag is set, so a chain
            // stopped between scheduling and delivery ends here.
            if (pollRunning) {
                // 执行轮询
                getPollStatus();
            }
        } else if (msg.what == 29) {
            if (dispenseMonitorRunning) {
                getDispenseMonitorStatus();
            }
        } else if (msg.what == 32) {
            if (transferMonitorRunning) {
                getTransferMonitorStatus();
            }
        } else if (msg.what == MSG_REFUND_FINISH) {
            // Going idle first releases the lock before refundFinish is called.
            goIntoIDLEMode();
            if (bvActionListener != null) {
                bvActionListener.refundFinish();
            }
        } else if (msg.what == MSG_REFUND_ERROR) {

            goIntoIDLEMode();

            if (bvActionListener != null) {
                bvActionListener.refundError((Integer) msg.obj);
            }
        } else if (msg.what == MSG_RECEIPT_FINISH) {
            if (bvActionListener != null) {
                Log.d("TAG", "发送接收完成消息  receiptFinish");
                bvActionListener.receiptFinish();
            }
        } else if (msg.what == MSG_INIT_ERROR) {
            unlockActionStatus();
            if (bvInfoListener != null) {
                printLog("回调初始化失败方法");
                bvInfoListener.initError();
            }
        } else if (msg.what == MSG_INIT_FINISH) {
            unlockActionStatus();

            setCurrentAction(ACTION_IDLE);

            if (bvInfoListener != null) {
                bvInfoListener.initFinish();
            }
        } else if (msg.what == MSG_CONSUMER_MONEY_CHANGE) {
            if (bvChangeOfConsumerMoneyListener != null) {
                // arg1 is the change type and obj the boxed Double amount from
                // postConsumerMoneyChange.
                bvChangeOfConsumerMoneyListener.changeMoneyOfConsumer(msg.arg1, (Double) msg.obj);
            }
        } else if (msg.what == MSG_RECEIPT_FAIL) {
            // During a refund the lock belongs to the refund, so a refused bill must not release
            // it.
            if (currentAction != ACTION_REFUND) {
                unlockActionStatus();
            }

            if (bvActionListener != null) {
                bvActionListener.receiptFail((int) msg.obj);
            }
        } else if (msg.what == MSG_IGNORED) {
            return true;
        } else if (msg.what == MSG_GO_IDLE) {
            goIntoIDLEMode();
        } else if (msg.what == MSG_IDLE_INIT_FINISH) {
            goIntoIDLEMode();

            if (bvInfoListener != null) {
                bvInfoListener.initFinish();
            }
        } else if (msg.what == MSG_REFUND_ERROR_ZERO) {
            // Unlocks without going idle, so the current action and the running chains stay as
            // they were.
            unlockActionStatus();

            if (bvActionListener != null) {
                bvActionListener.refundError(0);
            }
        } else if (msg.what == MSG_COMMUNICATION_STATUS) {
            if (bvInfoListener != null) {
                bvInfoListener.isCanCommunication((Boolean) msg.obj);
            }
        } else if (msg.what == MSG_EXCEPTION_STATUS) {
            if (bvActionListener != null) {
                bvActionListener.exceptionStatusListener((int) msg.obj);
            }
        } else if (msg.what == MSG_TRANSFER_FINISH) {
            goIntoIDLEMode();

            if (bvActionListener != null) {
                bvActionListener.transferFinish();
            }
        } else if (msg.what == MSG_TRANSFER_ERROR) {
            goIntoIDLEMode();

            if (bvActionListener != null) {
                bvActionListener.transferError((int) msg.obj);
            }
        } else if (msg.what == MSG_RECYCLING_DATA_CHANGE) {
            if (bvChangeOfRecyclingModuleListener != null) {
                // Reads the amount and count at delivery time.
                bvChangeOfRecyclingModuleListener.dataChange(moneyManager.getAmountOfStack(),
                        moneyManager.getNumberOfStack());
            }
        } else if (msg.what == MSG_NEXT_REFUND_STEP) {
            executeNextRefundStep();
        }
        return true;
    }

    /**
     * 无视锁进行退款操作
     */
    public boolean ignoreLockExeRefundMoney() {
        // Skips the lock check. With a zero balance it finishes at once through MSG_REFUND_FINISH.
        // Otherwise it clears the attempt flag and the plan and calls
        // setDecisionOfEscrowAction(false), and the first command-26 reply in decode builds the
        // plan.
        printLog("调用无视锁退款操作");

        if (currentAction == ACTION_REFUND) {
            printLog("正在执行退款");
            return true;
        } else {
            setCurrentAction(ACTION_REFUND);

            if (moneyListener.getReceiverMoney() == 0) {
                myHandler.sendEmptyMessage(MSG_REFUND_FINISH);
            } else {
                refundAttempted = false;
                refundSteps = null;

                // 不接收纸币
                setDecisionOfEscrowAction(false);
            }
            return true;
        }
    }

    /**
     * 进行初始化指令
     */
    public void initBillValidator() {
        // setCurrentAction always returns true, so this always resets the retry count, locks and
        // sends the reset. receiverTimeout handles timeouts along the init chain.
        if (setCurrentAction(ACTION_INIT)) {
            pollRetryCount = 0;

            lockActionStatus();

            sendResetPacket();
        }
    }

    /**
     * 是否可以改变动作
     */
    protected boolean isCanChangeAction() {
        // lockStatus is volatile, so a value written from one thread is seen by the others.
        return !lockStatus;
    }

    /**
     * 是否可以进行消费
     */
    public boolean isCanConsume(double sale) {
        // Example: a balance of 20 allows a sale of 20 but not 20.5. A zero balance rejects every
        // sale, including 0.
        return sale <= moneyListener.getReceiverMoney() && moneyListener.getReceiverMoney() > 0;
    }

    /**
     * 是否已加锁
     */
    public boolean isLockActionStatus() {
        return lockStatus;
    }

    /**
     * 进行锁定动作
     */
    protected void lockActionStatus() {
        printLog("加锁");
        lockStatus = true;
    }

    /**
     * 开启进钞口
     */
    public boolean openDepositMoney() {
        if (isCanChangeAction() == false) {
            return false;
        }

        // The deposit chain in decode starts from the reply to setEscrowParameter, and the action
        // stays locked until something unlocks it or goes idle.
        setCurrentAction(ACTION_DEPOSIT);

        lockActionStatus();
        setEscrowParameter(true);

        return true;
    }

    /**
     * 进入回收模块
     */
    protected void pressMoneyOfRecylingModule(int code, double money) {
        // Records the bill in the local stack and then posts the data-change notice.
        moneyManager.pressMoney(code, money);

        parseBuffer();
    }

    /**
     * 请求超时处理
     */
    @Override
    public void receiverTimeout(BasePacket mOriginalSendData) {
        // Clearing the queued packet makes decode drop a late reply to the timed-out request.
        printLog("超时请求  " + mOriginalSendData);

        // 请求超时
        currentSendQueuePacketSeq = null;
        currentSendQueuePacket = null;

        byte command = BVPacketUtils.getCommand(mOriginalSendData.data);

        if (currentAction == ACTION_INIT) {
            if (command == 25) {
                if (pollRunning) {
                    // Example: with maxPollRetries 20, the 20th timed-out poll posts
                    // MSG_INIT_ERROR, and earlier ones try again after 120 ms. A poll timeout
                    // while not polling fails init at once.
                    pollRetryCount++;

                    if (maxPollRetries <= pollRetryCount) {
                        myHandler.sendEmptyMessage(MSG_INIT_ERROR);
                    } else {
                        myHandler.sendEmptyMessageDelayed(25, MSG_POLL_DELAY);
                    }
                } else {
                    myHandler.sendEmptyMessage(MSG_INIT_ERROR);
                }
            } else if (command == 10) {
                // 发送获取轮询状态
                getPollStatus();
            } else {
                // 停止收款
                goIntoIDLEMode();
                // Any other init timeout goes idle, which unlocks, then reports initError.
                myHandler.sendEmptyMessage(MSG_INIT_ERROR);
            }
        } else if (currentAction == ACTION_TEST_CONNECTION) {
            if (command == 11) {
                // 超时，表示未接入
                myHandler.sendMessage(myHandler.obtainMessage(MSG_COMMUNICATION_STATUS, false));
            }
        } else {
            // Outside init, timeouts keep the chains alive. A dispense query is sent again at
            // once, a transfer query after 120 ms, and any other command falls back to a poll if
            // polling is running.
            if (command == 29) {
                if (dispenseMonitorRunning) {
                    getDispenseMonitorStatus();
                }
            } else if (command == 32) {
                if (transferMonitorRunning) {
                    myHandler.sendEmptyMessageDelayed(32, MSG_POLL_DELAY);
                }
            } else {
                if (pollRunning) {
                    // 默认发送轮询动作
                    myHandler.sendEmptyMessageDelayed(25, MSG_POLL_DELAY);
                }
            }
        }
    }

    /**
     * 释放操作
     */
    @Override
    public void release() {
        // Query chains are stopped and queued messages removed before release; listeners are
        // nulled after it.
        stopPolling();
        stopDispenseMonitor();
        disableTransferMonitor();
        // Passing null removes every pending message, including outcome messages not yet
        // delivered, so their callbacks never run.
        myHandler.removeCallbacksAndMessages(null);
        super.release();

        // 本地货币管理者的释放
        if (moneyManager != null) {
            // The manager is released after the base class.
            moneyManager.release();
        }

        // 各种监听器的释放
        if (bvActionListener != null) {
            bvActionListener = null;
        }

        if (bvInfoListener != null) {
            bvInfoListener = null;
        }

        if (bvChangeOfRecyclingModuleListener != null) {
            bvChangeOfRecyclingModuleListener = null;
        }

        if (bvChangeOfConsumerMoneyListener != null) {
            bvChangeOfConsumerMoneyListener = null;
        }
    }

    /**
     * 清除本地用户财产数据
     *
     */
    public void resetClientData() {
        // Resets the required amount and clears the consumer money. executeNextRefundStep calls
        // this once every refund step is confirmed.
        printLog("清空用户数据");

        moneyManager.setNeedReceiverMoney(0);
        moneyManager.clearConsumerMoney();
    }

    /**
     * 设置交易/回收状态监听器
     *
     */
    public void setBvActionListener(BVActionListener bvActionListener) {
        this.bvActionListener = bvActionListener;
    }

    /**
     * 设置消费金额改变的监听
     */
    public void setBvChangeOfConsumerMoneyListener(BVChangeOfConsumerMoneyListener bvOtherMoneyChangeListener) {
        this.bvChangeOfConsumerMoneyListener = bvOtherMoneyChangeListener;
    }

    /**
     * 设置纸币模块中金额改变的监听
     *
     */
    public void setBvChangeOfRecyclingModuleListener(BVChangeOfRecyclingModuleListener bvChangeOfRecyclingModuleListener) {
        this.bvChangeOfRecyclingModuleListener = bvChangeOfRecyclingModuleListener;
    }

    /**
     * 设置信息监听器的
     *
     */
    public void setBvInfoListener(BVInfoListener bvInfoListener) {
        this.bvInfoListener = bvInfoListener;
    }

    /**
     * 设置当前的动作
     */
    protected boolean setCurrentAction(int action) {
        // Replaces the action with no check of the current one and always returns true.
        currentAction = action;
        return true;
    }

    /**
     * 添加收钱状态
     *
     */
    public boolean setCurrentReceiverMoneyType(int defaultInexOfCurrency) {
        return moneyManager.setCurrentReceiverMoneyType(defaultInexOfCurrency);
    }

    /**
     * 设置接受/找零金额
     */
    public boolean setReceiverMoney(double money) {
        // Order: the receive action is set first so that decode routes the following replies to
        // handleReceiveResponse, then escrow, recycling type and enabled types are sent, and the
        // receipt check runs last.
        setCurrentAction(ACTION_RECEIVE_MONEY);

        moneyManager.setNeedReceiverMoney(money);

        setEscrowParameter(true);

        // 发送当前类型
        sendRecyclingBillType((byte) moneyManager.getCurrentReceiverMoneyType());

        // 设置纸币类型
        setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());

        return updateReceiverMoney(money);
    }

    /**
     * 设置纸币类型
     */
    public void setReceiverMoneyType(byte defaultIndex, byte type) {
        moneyManager.setReceiverMoneyType(defaultIndex, type);
    }

    /**
     * 以当前价格开始接收金额
     *
     */
    public void startReceiverMoney() {
        this.setReceiverMoney(moneyListener.getPrice());
    }

    /**
     * 开始退款
     *
     */
    public void startRefundMoney(int money) {
        // Unlike executeRefundMoney this neither checks nor takes the lock, and it builds the plan
        // at once for the given amount.
        setCurrentAction(ACTION_REFUND);

        prepareRefund(money);
    }

    /**
     * 停止接收纸币
     */
    public void stopReceiveBill() {
        // 停止接收纸币
        setBillTypeEnableParameter(new byte[]{0, 0});
    }

    /**
     * 测试机器连接
     *
     */
    public boolean testConnectionOfMachine() {
        if (isCanChangeAction() == false) {
            return false;
        }
        // The result comes from decode on a command-11 reply (true) or from receiverTimeout on
        // command 11 (false), through MSG_COMMUNICATION_STATUS.
        setCurrentAction(ACTION_TEST_CONNECTION);

        // 这里使用获取制造商代码来测试连接（非重置）
        getManufacturerCode();

        return true;
    }

    /**
     * 解锁
     */
    public void unlockActionStatus() {
        // Public, so a caller can release a lock held by an action still in progress.
        printLog("解锁");
        lockStatus = false;
    }

    /**
     * 更新用户所需金额
     *
     */
    public boolean updateReceiverMoney(double money) {
        // Zero or negative amounts store 0 as the required amount.
        if (money <= 0) {
            // 当添加的数据为负数时
            moneyManager.setNeedReceiverMoney(0);
        } else {
            moneyManager.setNeedReceiverMoney(money);
        }

        // 当客户金额大于或等于价格时，判断能否找零
        // 能找零则产生接收完成事件，否则产生接收失败事件
        if (moneyListener.getReceiverMoney() >= moneyListener.getPrice()) {
            // Example: price 10 and balance 15. The test balance after paying the price is checked
            // for change; success posts MSG_RECEIPT_FINISH and failure posts receiptFail(102).
            // Below the price nothing is posted.
            if (moneyManager.isCanRefuntMoney(
                    moneyManager.createMinusTestConsumerMoney(moneyListener.getPrice()))) {
               myHandler.sendEmptyMessage(MSG_RECEIPT_FINISH);
            } else {
                myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_UNABLE_CHANGE));
            }
        }

        return true;
    }

    /**
     * Its callbacks run on the main thread from handleMessage. initFinish also follows a completed
     * repair through MSG_IDLE_INIT_FINISH.
     */
    public interface BVInfoListener {
        /**
         * 初始化完成的回调方法
         */
        void initFinish();

        /**
         * 初始化失败回调方法
         * (机器超时)
         */
        void initError();

        /**
         * 机器连接状态
         */
        void isCanCommunication(boolean isCommunication);
    }

    /**
     * dataChange receives the stack amount and the bill count as read from moneyManager in
     * handleMessage.
     */
    public interface BVChangeOfRecyclingModuleListener {
        /**
         * 监听本地回收模块的数据改变（增减）
         *
         */
        void dataChange(double stackOfMoney, int number);
    }

    /**
     * 纸币业务监听器
     *
     */
    public interface BVActionListener {

        /**
         * 接收金额完成
         */
        void receiptFinish();

        /**
         * 接收金额失败（如类型不合格、不足）
         */
        void receiptFail(int code);

        /**
         * 退款完成
         */
        void refundFinish();

        /**
         * 退款错误
         */
        void refundError(int code);

        /**
         * 转账完成
         */
        void transferFinish();

        /**
         * 转账错误
         */
        void transferError(int code);

        /**
         * 异常状态监听
         */
        void exceptionStatusListener(int code);


    }

    /**
     * 有关消费者金额改变的监听器
     * (即消费者余额上升或者下降）
     */
    public interface BVChangeOfConsumerMoneyListener {
        /**
         * @param type 改变的方式（接收、退款、消费等）
         * @param value 变化的具体金额
         */
        void changeMoneyOfConsumer(int type,  double value);
    }
}
