/*
 * Captures the text that printStackTrace writes, including any cause chain, into a String through
 * an in-memory writer.
 */
package com.solrovik.serialportsdk.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

    /**
     * 异常的完整堆栈文本。
     */
    public static String getThrowableMsg(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
