/*
 * Converts Chinese text to pinyin through pinyin4j, either as first letters only or as full
 * lowercase syllables without tones. Both conversions share one lazily built output format. Other
 * characters pass through unchanged. getPinYin also rewrites the "u:" spelling of ü to "v".
 */
package com.brasavel.utils;

import android.text.TextUtils;

import com.lidroid.xutils.util.LogUtils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 类描述: 中文转拼音工具类<br>
 */
public class PinyinUtil {
    private static final String TAG = PinyinUtil.class.getSimpleName();
    /**
     * 英文正则
     */
    public static final String REGEX_ENGLISH = "[A-Za-z]+";
    public static final String REGEX_CHINESE = "[\\u4E00-\\u9FA5]+";
    /**
     * Built on first use by getFormat and then reused by every conversion; creation is not
     * synchronized.
     */
    private static HanyuPinyinOutputFormat format;
    /**
     * pinyin4j spells ü as "u:" in this format; getPinYin replaces it with "v", so 女 comes out as
     * "nv".
     */
    private static final String LETTER_V = "u:";

    private static HanyuPinyinOutputFormat getFormat() {
        if (format == null) {
            format = new HanyuPinyinOutputFormat();
            format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
            // 拼音不带声调
            format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        }
        return format;
    }

    /**
     * 提取中文的拼音首字母，其他字符原样保留
     */
    public static String getPinyinFirstLetter(String name) {
        String pinyinName = "";
        if (name == null) {
            return "";
        }

        try {
            char[] nameChar = name.toCharArray();
            for (int i = 0; i < nameChar.length; i++) {
                // Every char above 128 goes to the converter, not only those matching
                // REGEX_CHINESE. If the converter has no reading, the character is kept as is.
                if (nameChar[i] > 128) {
                    try {
                        String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(nameChar[i], getFormat());
                        // For a character with several readings only the first is used. For
                        // example, 中 gives "zhong", from which the letter 'z' is appended.
                        pinyinName += pinyins != null ? pinyins[0].charAt(0) : nameChar[i];
                    } catch (BadHanyuPinyinOutputFormatCombination e) {
                        // When the format is rejected, nothing is appended for this character, so
                        // it disappears from the result.
                        LogUtils.e("" + e);
                    }
                } else {
                    pinyinName += nameChar[i];
                }
            }
        } catch (Exception e) {
            // Any other failure discards everything built so far and returns an empty string.
            pinyinName = "";
        }

        return pinyinName;
    }

    /**
     * 获取拼音,可自己选择分割符
     *
     * @param sourceStr 需要转拼音的字符串
     * @param splitChar 拼音之间的分割符
     * @return 拼音字符串，输入为空时返回null
     */
    public static String getPinYin(String sourceStr, String splitChar) {
        // Null or empty input returns null here, whereas getPinyinFirstLetter returns "".
        if (TextUtils.isEmpty(sourceStr)) {
            return null;
        }
        char[] nameChar = sourceStr.trim().toCharArray(); // 去空格
        StringBuffer buffer = new StringBuffer("");

        try {
            for (int i = 0; i < nameChar.length; i++) {
                // Only characters in the CJK range are converted, and each is followed by
                // splitChar, including the last one. For example, "中a" with "-" gives "zhong-a",
                // and "中" alone gives "zhong-".
                if (Character.toString(nameChar[i]).matches(REGEX_CHINESE)) {
                    // 是否是中文
                    buffer.append(PinyinHelper.toHanyuPinyinStringArray(nameChar[i], getFormat())[0]);
                    buffer.append(splitChar);
                } else {
                    buffer.append(nameChar[i]);
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // After a format exception, the partly built buffer is still returned below.
            LogUtils.e("getPinYin(" + sourceStr + ")", e);
        }
        String outPut = buffer.toString();
        if (!TextUtils.isEmpty(outPut) && outPut.contains(LETTER_V)) {
            outPut = outPut.replace(LETTER_V, "v");
        }
        return outPut;
    }
}
