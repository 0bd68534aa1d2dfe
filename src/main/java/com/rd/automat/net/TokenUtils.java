/*
 * Turns the current millisecond clock into a hyphen-joined list of thirteen masked digits, which
 * NetApi sends as the token parameter, and turns such a list back into a digit string.
 */
package com.rd.automat.net;

/**
 * 系统时间加密和解密
 */
public class TokenUtils {
    // 13 位盐值，逐位与毫秒时间戳的各位数字异或
    private static int[] sal = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static String encrypt() {
        long time = System.currentTimeMillis();
        int[] rArr = new int[sal.length];
        int[] tArr = convertInt2Array(time);
        for (int i = 0; i < tArr.length; i++) {
            rArr[i] = tArr[i] ^ sal[i];
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0, len = rArr.length; i < len; i++) {
            if (i < len - 1) {
                sb.append(rArr[i]).append("-");
            } else {
                sb.append(rArr[i]);
            }
        }
        return sb.toString();
    }

    public static String decrypt(String encText) {
        // More than thirteen parts throw ArrayIndexOutOfBoundsException; fewer leave the remaining
        // digits 0.
        String[] rArr = encText.split("-");
        int[] sArr = new int[sal.length];
        for (int i = 0; i < rArr.length; i++) {
            sArr[i] = Integer.parseInt(rArr[i]) ^ sal[i];
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0, len = sArr.length; i < len; i++) {
            sb.append(sArr[i]);
        }
        return sb.toString();
    }

    public static int[] convertInt2Array(long num) {
        // Keeps the lowest sal.length digits, right-aligned: 1700000000123 gives 1,7,0,…,0,1,2,3;
        // a longer number loses its leading digits and a shorter one is padded with leading zeros.
        int[] digits = new int[sal.length];
        for (int i = digits.length - 1; i >= 0; i--) {
            digits[i] = (int) (num % 10);
            num /= 10;
        }
        return digits;
    }

    public static void main(String[] args) {
        String encText = encrypt();
        String decText = decrypt(encText);
        System.out.println(decText);
    }
}
