package com.brasavel.widget.wheel;

/**
 * Numbers from minValue to maxValue, each shown through String.format(format, value), e.g.
 * "%1s cm" gives "80 cm".
 */
public class NumericWheelAdapter implements WheelAdapter {

    private int minValue;
    private int maxValue;
    private String format;

    /**
     * Number of half steps before the whole numbers start, 0 when every step is 1.
     */
    private int halfSteps;
    private int wholeStart;

    public NumericWheelAdapter(int minValue, int maxValue, String format) {
        this(minValue, maxValue, format, 0);
    }

    /**
     * 低于 wholeFrom 的部分按 0.5 递增：from minValue + 0.5 up to wholeFrom - 1, then whole numbers
     * from wholeFrom to maxValue. With (2, 157, "%1s kg", 11) item 0 is 2.5, item 15 is 10,
     * item 16 is 11 and item 25 is 20, the indexes ChooseDialog.setWeightCurrent computes.
     */
    public NumericWheelAdapter(int minValue, int maxValue, String format, int wholeFrom) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
        if (wholeFrom > minValue + 1) {
            halfSteps = (wholeFrom - 1 - minValue) * 2;
            wholeStart = wholeFrom;
        } else {
            halfSteps = 0;
            wholeStart = minValue;
        }
    }

    @Override
    public int getItemsCount() {
        return halfSteps + maxValue - wholeStart + 1;
    }

    @Override
    public String getItem(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        if (index < halfSteps) {
            float value = minValue + 0.5f * (index + 1);
            // Whole values are shown without ".0".
            return String.format(format, value == (int) value ? String.valueOf((int) value)
                    : String.valueOf(value));
        }
        return String.format(format, wholeStart + index - halfSteps);
    }

    @Override
    public int getMaximumLength() {
        int max = 0;
        for (int i = 0; i < getItemsCount(); i++) {
            max = Math.max(max, getItem(i).length());
        }
        return max;
    }
}
