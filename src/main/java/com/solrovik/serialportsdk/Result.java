/*
 * Outcome of one task as handed to callbacks. commandVals is whatever varargs array the caller
 * supplies, and it is null when a caller passes an explicit null.
 */
package com.solrovik.serialportsdk;

/**
 * 一次任务的结果：机器号、状态（1001 成功，1002 失败）、序号标识和附带的值。
 */
public class Result {

    public String machine;
    public int state;
    public String seq;
    public int[] commandVals;

    public Result(String machine, int state, String seq, int... commandVals) {
        this.machine = machine;
        this.state = state;
        this.seq = seq;
        this.commandVals = commandVals;
    }
}
