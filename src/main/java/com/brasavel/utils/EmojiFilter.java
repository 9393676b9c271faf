/*
 * Offers two independent checks on input text: one for the app's own numbered emoji codes, and one
 * that scans code points against fixed Unicode ranges.
 */
package com.brasavel.utils;

/**
 * 表情判断：应用自带表情以 "三位编号," 的形式出现在输入框中，如 "101,102,"。
 */
public class EmojiFilter {

    /**
     * 去掉空白后的文字只由应用表情编号组成。
     */
    public static boolean isWherecomEmoji(String text) {
        // matches needs the whole string to be codes: "101,102," is true, while "101,10" or "101"
        // is false.
        return text != null && text.matches("([0-9]{3},)+");
    }

    /**
     * 文字中含有系统(Unicode)表情。
     */
    public static boolean containsEmoji(String text) {
        if (text == null) {
            return false;
        }
        // Stepping by Character.charCount keeps surrogate pairs together, so characters above
        // U+FFFF are tested as one code point.
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            if (isEmojiCodePoint(codePoint)) {
                return true;
            }
            i += Character.charCount(codePoint);
        }
        return false;
    }

    private static boolean isEmojiCodePoint(int codePoint) {
        // A code point inside any listed range, or equal to either single value, counts; so U+FE0F
        // alone makes containsEmoji true.
        return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF)
                || (codePoint >= 0x2600 && codePoint <= 0x27BF)
                || (codePoint >= 0x2300 && codePoint <= 0x23FF)
                || (codePoint >= 0x2B00 && codePoint <= 0x2BFF)
                || codePoint == 0xFE0F || codePoint == 0x200D;
    }
}
