/*
 * Tests PlaybackActivity against a ShadowEseeLive NVR with two channel-0 recordings 40 days back.
 * start builds the intent with playbackinfo (channel and that whole day in millis) and userinfo
 * (credentials). playing then waits until playback runs, shown by the pause label and a decoded
 * frame. Recording times are device seconds, eight hours ahead of the local epoch seconds, and the
 * assertions expect local times on screen. The tests drive buttons, the time bar, the date dialog,
 * the time wheels and rotation, and check the texts, toasts and shadow playback streamers.
 */
package com.nordatra.eseenet.activity;

import static com.nordatra.eseenet.TestSupport.find;
import static com.nordatra.eseenet.TestSupport.idle;
import static com.nordatra.eseenet.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nordatra.eseedevice.ShadowEseeLive;
import com.nordatra.eseenet.ui.TimeBar;
import com.nordatra.eseenet.video.VideoSurfaceView;
import com.nordatra.eseeplugin.login.EseeLive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest {
    /**
     * Seconds per hour, for device times and for offsets passed to text().
     */
    private static final long H = 3600;
    /** 00:00 of a day 40 days ago: recordings 02:00-12:00 and 14:00-22:00 on channel 0 */
    private Calendar day;
    private ShadowEseeLive.Device device;

    @Before
    public void setUp() {
        ShadowEseeLive.reset();
        day = midnight(-40);
        // The device accepts password 123456 or verify "v-123". Its recordings cover 02:00-12:00
        // and 14:00-22:00 of that day.
        device = ShadowEseeLive.addDevice("100200300", "admin", "123456", "v-123", "192.168.7.20", 34567, 4, "NVR-4")
                .addRecording(0, dev(day) + 2 * H, dev(day) + 12 * H)
                .addRecording(0, dev(day) + 14 * H, dev(day) + 22 * H);
    }

    /**
     * Midnight in the default time zone. Calendar.add carries into earlier months and years, so
     * -40 always works.
     */
    static Calendar midnight(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** device seconds (UTC+8) */
    static long dev(Calendar c) {
        // E.g. local midnight plus 2 * H plus 28800 is the device time shown as local 02:00, so
        // the activity must take the eight hours back off.
        return c.getTimeInMillis() / 1000 + 28800;
    }

    static String text(Calendar day, long seconds) {
        // Formats local midnight of day plus the given offset in seconds, the format the start and
        // end fields use.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(day.getTimeInMillis() + seconds * 1000);
    }

    private ActivityController<PlaybackActivity> start(String pwd, String verify) {
        Bundle playbackinfo = new Bundle();
        playbackinfo.putCharArray("channel", new char[]{0});
        playbackinfo.putLong("startTime", day.getTimeInMillis());
        // 24 h minus 1 s, i.e. 23:59:59 of the same day in millis.
        playbackinfo.putLong("endTime", day.getTimeInMillis() + 24 * H * 1000 - 1000);
        Bundle userinfo = new Bundle();
        userinfo.putString("deviceId", "100200300");
        userinfo.putString("user", "admin");
        userinfo.putString("pwd", pwd);
        userinfo.putString("verify", verify);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaybackActivity.class)
                .putExtra("playbackinfo", playbackinfo).putExtra("userinfo", userinfo);
        return Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
    }

    private PlaybackActivity playing(String pwd, String verify) {
        final PlaybackActivity a = start(pwd, verify).get();
        // A label alone could pass before the first frame, so both are awaited.
        waitFor("playback", () -> label(a).equals("暂停") && view(a).getFrame().bitmap != null);
        return a;
    }

    static String label(PlaybackActivity a) {
        return ((Button) find(a, "btn_playback_start_or_pause")).getText().toString();
    }

    static VideoSurfaceView view(PlaybackActivity a) {
        return (VideoSurfaceView) ((FrameLayout) find(a, "fl_video_container")).getChildAt(0);
    }

    static ShadowEseeLive.Streamer playback() {
        // null when no playback is open, and also when more than one is.
        return ShadowEseeLive.playbacks.size() == 1 ? ShadowEseeLive.playbacks.values().iterator().next() : null;
    }

    static boolean connectFailShown(PlaybackActivity a) {
        // boolisconnect false means the connect-fail state is shown.
        return !(Boolean) ReflectionHelpers.getField(view(a), "boolisconnect");
    }

    @Test
    public void playsTheFoundRangeAndTheButtonsDriveIt() {
        final PlaybackActivity a = playing("123456", "");
        // The found range spans from the first recording's start to the last one's end, across the
        // gap.
        assertEquals(text(day, 2 * H), a.mStart.getText().toString());
        assertEquals(text(day, 22 * H), a.mEnd.getText().toString());
        assertEquals(176, view(a).getFrame().bitmap.getWidth());
        final TimeBar bar = find(a, "tb_time");
        // Progress counts seconds from midnight, so passing 2 * H shows it follows the played
        // time.
        waitFor("time bar at genTime", () -> bar.getProgress() > 2 * H);

        final Button play = find(a, "btn_playback_start_or_pause");
        play.performClick();
        waitFor("paused", () -> label(a).equals("继续") && playback().paused);
        // a frame drawn while no time message is queued leaves the render thread drawing
        final VideoSurfaceView.Frame frame = view(a).getFrame();
        idle(300);
        // Drops the queued time messages so the frames below are drawn with none pending; two
        // rounds show the loop keeps drawing after the first.
        view(a).clearmQueue();
        for (int i = 0; i < 2; i++) {
            frame.isBitmapChange = true;
            waitFor("frame drawn", () -> !frame.isBitmapChange);
        }
        play.performClick();
        waitFor("resumed", () -> label(a).equals("暂停") && !playback().paused);
        ((Button) find(a, "btn_playback_stop")).performClick();
        // Stop must end the streamer, not just pause it.
        waitFor("stopped", () -> label(a).equals("播放") && ShadowEseeLive.playbacks.isEmpty());
        play.performClick();
        waitFor("started again", () -> label(a).equals("暂停") && playback() != null);
        ShadowEseeLive.Streamer before = playback();
        ((Button) find(a, "btn_playback_replay")).performClick();
        // Replay must open a new streamer instance, so it is compared against the one captured
        // before.
        waitFor("replayed", () -> playback() != null && playback() != before && label(a).equals("暂停"));
    }

    @Test
    public void connectsByVerifyOrByIpAndPortAndShowsConnectFail() {
        // Connects by verify with an empty password.
        assertFalse(connectFailShown(playing("", "v-123")));
        // These EseeLive fields select a connection by IP and port. deviceId and port are reset in
        // finally so later tests connect by id again.
        EseeLive.instance().mDeviceId = "192.168.7.20";
        EseeLive.instance().mPort = 34567;
        EseeLive.instance().mUser = "admin";
        EseeLive.instance().mPwd = "123456";
        try {
            assertFalse(connectFailShown(playing("123456", "")));
        } finally {
            EseeLive.instance().mDeviceId = "";
            EseeLive.instance().mPort = 0;
        }
        final PlaybackActivity wrong = start("000000", "").get();
        waitFor("connect_fail", () -> connectFailShown(wrong));

        // With no recordings the search fails: the connect-fail state shows and no start time is
        // filled in.
        device.recordings.clear();
        final PlaybackActivity none = start("123456", "").get();
        waitFor("search failed", () -> connectFailShown(none));
        assertEquals("", none.mStart.getText().toString());
    }

    private static void touch(View v, int action, float x) {
        long t = SystemClock.uptimeMillis();
        // Touches at the bar's vertical middle.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, v.getHeight() / 2f, 0));
    }

    @Test
    public void draggingTheTimeBarSeeksInsideTheRangeAndSnapsBackOutside() {
        final PlaybackActivity a = playing("123456", "");
        final TimeBar bar = find(a, "tb_time");
        ShadowEseeLive.Streamer before = playback();
        // A quarter into the padded track is a quarter of 24 h, i.e. 06:00, inside the 02:00-12:00
        // recording.
        float quarter = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 4f;
        touch(bar, MotionEvent.ACTION_DOWN, quarter);
        int held = bar.getProgress();
        // Progress must stay put while the finger is down, so playback updates don't fight the
        // drag.
        idle(500);
        assertEquals("no progress updates while pressed", held, bar.getProgress());
        touch(bar, MotionEvent.ACTION_UP, quarter);
        // Release seeks with a new streamer, so progress lands between 06:00 and 06:05 (6 * H +
        // 300 s).
        waitFor("playing from 06:00", () -> playback() != before && bar.getProgress() > 6 * H && bar.getProgress() < 6 * H + 300);
        // requester records the thread that opened the playback, which must not be the test's main
        // thread.
        assertNotSame("restarted off the UI thread", Thread.currentThread(), playback().requester);

        // x=0 is 00:00, before the 02:00 start, so playback is refused with the starttime_before
        // toast.
        touch(bar, MotionEvent.ACTION_DOWN, 0);
        touch(bar, MotionEvent.ACTION_UP, 0);
        assertEquals(a.getString(a.getResources().getIdentifier("starttime_before", "string", a.getPackageName())), ShadowToast.getTextOfLatestToast());
        // Full width is the day's end, after 22:00, so playback is refused with the endtime_beyond
        // toast.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth());
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth());
        assertEquals(a.getString(a.getResources().getIdentifier("endtime_beyond", "string", a.getPackageName())), ShadowToast.getTextOfLatestToast());
    }

    private static void pickDate(PlaybackActivity a, Calendar c) {
        ((TextView) find(a, "tv_selectday")).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the search posted by the dialog's OK a chance to run.
        idle(50);
    }

    @Test
    public void aPickedDateSearchesThatDayAndAFutureDateIsRefused() {
        final PlaybackActivity a = playing("123456", "");
        // the last day of last month: a past day whose day of month is mostly larger than today's
        final Calendar lastMonth = midnight(0);
        lastMonth.set(Calendar.DAY_OF_MONTH, 1);
        lastMonth.add(Calendar.DAY_OF_MONTH, -1);
        final Calendar today = midnight(0);
        // Adds 10:00-11:00 on that day and a one-second recording at today's midnight.
        device.addRecording(0, dev(lastMonth) + 10 * H, dev(lastMonth) + 11 * H).addRecording(0, dev(today), dev(today) + 1);

        pickDate(a, lastMonth);
        waitFor("last month's recording", () -> a.mStart.getText().toString().equals(text(lastMonth, 10 * H)));
        waitFor("playing", () -> label(a).equals("暂停") && playback() != null);
        pickDate(a, today);
        waitFor("today's recording", () -> a.mStart.getText().toString().equals(text(today, 0)));
        idle(300);
        // After the new search it must still be playing, not stuck paused.
        assertEquals("暂停", label(a));

        pickDate(a, midnight(1));
        // Tomorrow is refused with a toast, and no search runs, so the start stays on today.
        assertEquals("查看不了未来的录像哦", ShadowToast.getTextOfLatestToast());
        idle(300);
        assertEquals(text(today, 0), a.mStart.getText().toString());
    }

    @Test
    public void theTimeWheelsSetTheRangeThatClosingThePopupPlays() {
        final PlaybackActivity a = playing("123456", "");
        // Created directly so scroll endings can be signalled without real wheel gestures.
        DateWheelScrollListener scroll = new DateWheelScrollListener(a);
        a.mStart.performClick();
        assertTrue(a.timePop.isShowing());
        // The hour wheel opens on the found start hour, 2.
        assertEquals(2, a.wvHours.getCurrentItem());
        a.wvHours.setCurrentItem(14);
        scroll.onScrollingFinished(a.wvHours);
        // The field shows minutes only, so the expected text drops the seconds (substring 0..16).
        assertEquals(text(day, 14 * H).substring(0, 16), a.mStart.getText().toString());
        a.mStart.performClick();
        // The second click closes the popup and searches, finding the recording from 14:00.
        assertFalse(a.timePop.isShowing());
        waitFor("14:00-22:00 found", () -> a.mStart.getText().toString().equals(text(day, 14 * H)));

        // an end on another day than the start is put back to the start day 23:59
        a.mEnd.performClick();
        // Moves to the next day; the modulo wraps from the last wheel item to the first.
        a.wvDays.setCurrentItem((a.wvDays.getCurrentItem() + 1) % a.maxDays);
        scroll.onScrollingFinished(a.wvDays);
        assertEquals(a.getString(a.getResources().getIdentifier("playback_time_startEnd_notExt1", "string", a.getPackageName())),
                ShadowToast.getTextOfLatestToast());
        assertEquals(text(day, 23 * H + 59 * 60).substring(0, 16), a.mEnd.getText().toString());

        // a start moved to another day and back leaves the end on the start day
        a.mStart.performClick();
        waitFor("14:00-22:00 found again", () -> a.mEnd.getText().toString().equals(text(day, 22 * H)));
        a.mStart.performClick();
        // Moving the start to the next day and back must not leave the end on another day; it ends
        // at 23:59 of the start day.
        int startDay = a.wvDays.getCurrentItem();
        a.wvDays.setCurrentItem((startDay + 1) % a.maxDays);
        scroll.onScrollingFinished(a.wvDays);
        a.wvDays.setCurrentItem(startDay);
        scroll.onScrollingFinished(a.wvDays);
        assertEquals(text(day, 23 * H + 59 * 60).substring(0, 16), a.mEnd.getText().toString());
    }

    @Test
    public void rotationSwitchesTheFullScreenLayout() {
        ActivityController<PlaybackActivity> c = start("123456", "");
        final PlaybackActivity a = c.get();
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        // Landscape hides the title (INVISIBLE, keeping its space) and removes the bottom time row
        // (GONE).
        assertEquals(View.INVISIBLE, find(a, "rl_title").getVisibility());
        assertEquals(View.GONE, find(a, "rl_bottom_time").getVisibility());
        RuntimeEnvironment.setQualifiers("+port");
        c.configurationChange();
        assertEquals(View.VISIBLE, find(a, "rl_bottom_time").getVisibility());
        assertEquals(View.VISIBLE, find(a, "tv_info").getVisibility());
        // Requested orientation must return to following the sensor after rotating back.
        waitFor("sensor orientation", () -> a.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
}
