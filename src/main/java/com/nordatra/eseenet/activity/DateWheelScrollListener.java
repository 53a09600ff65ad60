/*
 * Keeps the start or end time field, and the activity's shared date fields, in step with the five
 * wheels of the time popup. Whenever any wheel stops, it reads year, month, day, hour and minute
 * and rebuilds the day wheel for that month's length. It then writes the time into whichever field
 * the last start or end click chose and stores that field's parsed millisecond value. Start and
 * end are held to one day: a start on another day pulls the end to 23:59 of the start day, and an
 * end on another day is reset there with a toast.
 */
package com.nordatra.eseenet.activity;

import android.util.Log;

import com.nordatra.eseenet.ui.NumericWheelAdapter;
import com.nordatra.eseenet.ui.OnWheelScrollListener;
import com.nordatra.eseenet.ui.WheelView;
import com.nordatra.eseenet.util.TimeSettingUtils;
import com.nordatra.eseeplugin.utils.MResource;

import java.text.ParseException;

class DateWheelScrollListener implements OnWheelScrollListener {

    final PlaybackActivity activity;

    DateWheelScrollListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollingStarted(WheelView wheel) {

    }

    @Override
    public void onScrollingFinished(WheelView wheel) {
        String yearNums = activity.getItemText(activity.wvYears);
        int yNum = Integer.valueOf(yearNums);
        String monNum = activity.getItemText(activity.wvMonths);
        int moNum = Integer.valueOf(monNum);
        // Day count of the picked month, e.g. 29 for 2024 and 2; the day wheel is rebuilt with it
        // so it never offers a 31st in February.
        activity.maxDays=activity.computeDays(yNum, moNum);
        activity.wvDays.setAdapter(new NumericWheelAdapter(1, activity.maxDays, "%02d"));
        // The wheel's old position can exceed the new month, so getDayText clamps it, e.g.
        // position 30 (the 31st) in a 30-day month gives 30.
        String dayTime = activity.getDayText(yNum, moNum, activity.wvDays);
        String hourTime = activity.getItemText(activity.wvHours);
        String minTime = activity.getItemText(activity.wvMins);
        String contentDate = yearNums + "-" + monNum + "-" + dayTime;
        String contentHm = hourTime + ":" + minTime;
        // Joined as year-month-day hour:minute; this text is what getTimeMillis parses below.
        String content = contentDate + " " + contentHm;


        // The start and end click listeners each set one flag and clear the other; with neither
        // set, before any click, no field changes.
        if (activity.boolIsEditStart) {
            activity.mStart.setText(content);
            String startTime = activity.mStart.getText().toString();
            activity.starYear = yNum;
            activity.starMon = moNum;
            activity.starDay = Integer.valueOf(dayTime);

            // 选择开始时间与结束时间同一天
            if (activity.starYear == activity.endYear && activity.starMon == activity.endMon && activity.starDay == activity.endDay) {
                try {
                    // A text that fails to parse leaves startTimeMillis at its old value; the
                    // error is only printed.
                    activity.startTimeMillis = TimeSettingUtils.getTimeMillis(startTime);
                    Log.i("PlaybackActivity", "startTimeMillis: " + activity.startTimeMillis + ";" + startTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }else {
                try {
                    // Start on another day than the end: the end is pulled to 23:59 of the new
                    // start day, e.g. start 2024-03-05 09:00 with an end on the 4th gives an end
                    // of 2024-03-05 23:59.
                    activity.startTimeMillis = TimeSettingUtils.getTimeMillis(startTime);

                    Log.i("PlaybackActivity", "startTimeMillis: " + activity.startTimeMillis + ";" + startTime);
                    String newContDate = TimeSettingUtils.getDate(activity.starYear, activity.starMon, activity.starDay, 23, 59);
                    activity.mEnd.setText(newContDate);
                    activity.endYear = activity.starYear;
                    activity.endMon = activity.starMon;
                    activity.endDay = activity.starDay;
                    activity.endTimeMillis=TimeSettingUtils.getTimeMillis(newContDate);
                    Log.i("PlaybackActivity", "endTimeMillis: " + activity.endTimeMillis + ";" + activity.mEnd.getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }else if (activity.boolIsEditEnd) {

            activity.mEnd.setText(content);
            String endTime = activity.mEnd.getText().toString();
            activity.endYear = yNum;
            activity.endMon = moNum;
            activity.endDay = Integer.valueOf(dayTime);

            // 选择开始时间与结束时间同一天
            if (activity.starYear == activity.endYear && activity.starMon == activity.endMon && activity.starDay == activity.endDay) {
                try {
                    activity.endTimeMillis = TimeSettingUtils.getTimeMillis(endTime);
                    Log.i("PlaybackActivity", "endTimeMillis: " + activity.endTimeMillis + ";" + endTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }else{
                // An end on another day than the start is turned down: boolisEndT is cleared, the
                // user is told, and the end goes to 23:59 of the start day, whatever day was
                // picked.
                activity.boolisEndT=false;
                activity.showToast(activity.getString(MResource.getIdByName(activity.ctx, "string", "playback_time_startEnd_notExt1")));
                String newContDate = TimeSettingUtils.getDate(activity.starYear, activity.starMon,  activity.starDay, 23, 59);
                activity.mEnd.setText(newContDate);
                activity.endYear = activity.starYear;
                activity.endMon = activity.starMon;
                activity.endDay = activity.starDay;
                endTime = activity.mEnd.getText().toString();
                try {
                    activity.endTimeMillis = TimeSettingUtils.getTimeMillis(newContDate);
                    Log.i("PlaybackActivity", "endTimeMillis: " + activity.endTimeMillis + ";" + endTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
