package com.nordatra.eseenet.ui;

import java.util.Locale;

/**
 * min 到 max 的数字，按 format 显示
 */
public class NumericWheelAdapter {
    private int minValue;
    private int maxValue;
    private String format;

    public NumericWheelAdapter(int minValue, int maxValue, String format) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    public String getItem(int index) {
        return String.format(Locale.getDefault(), format, minValue + index);
    }
}
