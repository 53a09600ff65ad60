/*
 * Handles taps on the start field: it marks the start as the field being edited, turns the wheels
 * to the start text's time, and toggles the time popup below the tapped view, whose closing starts
 * a search.
 */
package com.nordatra.eseenet.activity;

import android.view.View;

class StartTimeClickListener implements View.OnClickListener {

    final PlaybackActivity activity;

    StartTimeClickListener(PlaybackActivity activity) {

        this.activity = activity;
    }
    @Override
    public void onClick(View v) {

        activity.boolIsEditStart=true;
        activity.boolIsEditEnd=false;
        String time = activity.mStart.getText().toString();
        activity.setStartEndTime(time);
        if (activity.timePop.isShowing()) {
            activity.timePop.dismiss();
        } else {
            activity.timePop.showAsDropDown(v);// 相对于v弹窗的位置
            activity.timePop.setFocusable(false);
            activity.timePop.setOutsideTouchable(true);
            activity.timePop.update();
        }

    }
}
