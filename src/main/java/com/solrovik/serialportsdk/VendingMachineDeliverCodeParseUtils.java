/*
 * All four public methods go through parseResult, which reads index 3 and delegates to
 * DeliverResultCodeParser.parseStandardCode, so they return identical results for identical input.
 */
package com.solrovik.serialportsdk;

/**
 * 0x34 类出货上报的结果：值依次为货道类型、行、列、结果..，结果在第 4 个值（出货包此处为占位 -1），
 * 0 为成功（1001），其余为失败（1002）；返回 {状态码, 结果字节}。
 */
public class VendingMachineDeliverCodeParseUtils {

    /**
     * commandVal must have at least four entries, or index 3 throws.
     */
    private static int[] parseResult(int[] commandVal) {
        return DeliverResultCodeParser.parseStandardCode(commandVal[3]);
    }

    public static int[] parseInstantDrinkCode(int[] commandVal) {
        return parseResult(commandVal);
    }

    public static int[] parseDepartmantStoreDeliverCode(int[] commandVal) {
        return parseResult(commandVal);
    }

    public static int[] parseLiftSideDeliverCode(int[] commandVal) {
        return parseResult(commandVal);
    }

    public static int[] parseLiftXYDeliverCode(int[] commandVal) {
        return parseResult(commandVal);
    }
}
