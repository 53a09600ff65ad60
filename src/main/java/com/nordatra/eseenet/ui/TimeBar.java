package com.nordatra.eseenet.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import java.util.Calendar;

/**
 * 回放时间条：一天 24 小时，每格一秒。setCurrentTime 决定显示哪一天；拖动松开后回调选中的时间
 */
public class TimeBar extends SeekBar {
    private static final int SECONDS_PER_DAY = 24 * 60 * 60;
    private Calendar mDay = Calendar.getInstance();
    private TimePickedCallBack mTimePickedCallBack;
    private OnHandTouchCallback mOnHandTouchCallback;

    public interface TimePickedCallBack {
        void onTimePickedCallback(Calendar c);
    }

    public interface OnHandTouchCallback {
        void onHandTouchTimebar(MotionEvent e);
    }

    public TimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(SECONDS_PER_DAY - 1);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mTimePickedCallBack != null) {
                    Calendar c = (Calendar) mDay.clone();
                    c.add(Calendar.SECOND, getProgress());
                    mTimePickedCallBack.onTimePickedCallback(c);
                }
            }
        });
    }

    public void setCurrentTime(Calendar c) {
        setCurrentTime(c, false);
    }

    /** animate 为 true 时滑块平滑移动到新位置 */
    public void setCurrentTime(Calendar c, boolean animate) {
        mDay = (Calendar) c.clone();
        mDay.set(Calendar.HOUR_OF_DAY, 0);
        mDay.set(Calendar.MINUTE, 0);
        mDay.set(Calendar.SECOND, 0);
        mDay.set(Calendar.MILLISECOND, 0);
        setProgress((int) ((c.getTimeInMillis() - mDay.getTimeInMillis()) / 1000), animate);
    }

    public void setTimeBarCallback(TimePickedCallBack callBack) {
        mTimePickedCallBack = callBack;
    }

    public void setOnHandTouchCallback(OnHandTouchCallback callback) {
        mOnHandTouchCallback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mOnHandTouchCallback != null) {
            mOnHandTouchCallback.onHandTouchTimebar(event);
        }
        return super.onTouchEvent(event);
    }
}
