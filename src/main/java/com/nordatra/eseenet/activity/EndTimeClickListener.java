/*
 * Handles taps on the end field: it marks the end as the field being edited, turns the wheels to
 * the end text's time, and toggles the time popup below the tapped view, whose closing starts a
 * search.
 */
package com.nordatra.eseenet.activity;

import android.view.View;

class EndTimeClickListener implements View.OnClickListener {

    final PlaybackActivity activity;

    EndTimeClickListener(PlaybackActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        activity.boolIsEditEnd=true;
        activity.boolIsEditStart=false;
        String time = activity.mEnd.getText().toString();
        activity.setStartEndTime(time);
        if (activity.timePop.isShowing()) {
            activity.timePop.dismiss();
        } else {
            activity.timePop.showAsDropDown(v);
            activity.timePop.setFocusable(false);
            activity.timePop.setOutsideTouchable(true);
            activity.timePop.update();
        }

    }
}
