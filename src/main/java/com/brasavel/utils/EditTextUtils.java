/*
 * Installs two InputFilters on an EditText. One deletes every match of a regular expression from
 * each edit, and the other caps the total length. The shorter overloads fall back to the default
 * pattern and a 16-character limit.
 */
package com.brasavel.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

/**
 * 输入限制：去掉不允许的字符并限制长度。重复调用会替换之前的限制。
 */
public class EditTextUtils {

    /** 默认不允许的字符 **/
    private static final String DEFAULT_LIMIT = "[，,#]";
    private static final int DEFAULT_MAX_LENGTH = 16;

    public static void limitInput(EditText editText) {
        limitInput(editText, DEFAULT_LIMIT, DEFAULT_MAX_LENGTH);
    }

    public static void limitInput(EditText editText, int maxLength) {
        limitInput(editText, DEFAULT_LIMIT, maxLength);
    }

    /**
     * limit goes straight to replaceAll, so it is a regular expression and special characters in
     * it must be escaped.
     */
    public static void limitInput(EditText editText, final String limit, int maxLength) {
        InputFilter charFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                String input = source.subSequence(start, end).toString();
                String filtered = input.replaceAll(limit, "");
                // Returning null keeps the edit as typed; otherwise the stripped text is inserted
                // instead, e.g. pasting "a,b#c" inserts "abc".
                return filtered.equals(input) ? null : filtered;
            }
        };
        // The character filter runs first, so removed characters never count toward maxLength.
        editText.setFilters(new InputFilter[]{charFilter, new InputFilter.LengthFilter(maxLength)});
    }
}
