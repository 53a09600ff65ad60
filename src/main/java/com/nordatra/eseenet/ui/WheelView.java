package com.nordatra.eseenet.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * 滚轮：NumberPicker 显示 adapter 的各项，滚动停下时通知 OnWheelScrollListener
 */
public class WheelView extends NumberPicker {
    private NumericWheelAdapter adapter;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 新的 adapter 项数较少时，当前项落到最后一项 */
    public void setAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        String[] items = new String[adapter.getItemsCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = adapter.getItem(i);
        }
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(items.length - 1);
        setDisplayedValues(items);
    }

    public NumericWheelAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return getValue();
    }

    public void setCurrentItem(int index) {
        setValue(index);
    }

    public void addScrollingListener(final OnWheelScrollListener listener) {
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    listener.onScrollingFinished(WheelView.this);
                } else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    listener.onScrollingStarted(WheelView.this);
                }
            }
        });
    }
}
