/*
 * Provides null-tolerant string checks and conversions, several of which delegate to CommonUtils
 * and ParseUtils. The parse helpers return the given default instead of throwing.
 */
package com.brasavel.utils;

/**
 * 字符串工具：判空、宽松的数字解析和日期格式化。
 */
public class StringUtil {

    /**
     * null、空串或只有空白都算空。
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isValid(String str) {
        return !isEmpty(str);
    }

    /**
     * 15 位数字的 IMEI，或 16 位字母数字的绑定码。
     */
    public static boolean isIMEIOrBindCode(String str) {
        // Both patterns must match the whole string: 15 digits, or 16 letters and digits mixed; 15
        // letters fail both.
        return str != null && (str.matches("\\d{15}") || str.matches("[0-9A-Za-z]{16}"));
    }

    /**
     * 当前时间按 pattern 格式化。
     */
    public static String getFormatDate(String pattern) {
        return CommonUtils.date2String(null, pattern);
    }

    public static String getFormatDate(long millis, String pattern) {
        return CommonUtils.time2Date(millis, pattern);
    }

    /**
     * 补足两位，如 "5" 变为 "05"。
     */
    public static String getFormatValue(String value) {
        // Only a single character is padded; "12" and null come back unchanged.
        return value != null && value.length() == 1 ? "0" + value : value;
    }

    /**
     * 闰年
     */
    public static boolean isRunNian(int year) {
        // 400 is a leap year, 300 is not: a year divisible by 100 must also be divisible by 400.
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }

    /**
     * 去掉空格、制表符和换行。
     */
    public static String replaceBlank(String str) {
        // Removes every whitespace character, inside the text too: "a b\n" becomes "ab".
        return str == null ? "" : str.replaceAll("\\s*|\t|\r|\n", "");
    }

    public static int toInt(String str, int def) {
        return ParseUtils.parseInt(str, def);
    }

    public static long toLong(Object obj, long def) {
        try {
            // Any exception, including one from a null obj, yields def; Integer 5 gives 5 and " 12
            // " gives 12.
            return Long.parseLong(obj.toString().trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static double toDouble(String str, double def) {
        try {
            // A null str also ends in the catch and returns def.
            return Double.parseDouble(str.trim());
        } catch (Exception e) {
            return def;
        }
    }
}
