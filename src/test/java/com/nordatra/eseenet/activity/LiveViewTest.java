/*
 * Tests the live-view screens, playback launch, stream control, zoom, screenshots, recording, the
 * media list and the ad strip against two devices registered in ShadowEseeLive. videoList builds
 * the same intent payload the module sends, and Robolectric starts TestEseeNetActivity or
 * ShareEseeNetActivity from it. The screens are then read through the shared VideoControl
 * singleton. Because that singleton and its streams outlive a test, most tests end with
 * control.stop().
 */
package com.nordatra.eseenet.activity;

import static com.nordatra.eseenet.TestSupport.find;
import static com.nordatra.eseenet.TestSupport.idle;
import static com.nordatra.eseenet.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nordatra.eseedevice.ShadowEseeLive;
import com.nordatra.eseenet.model.Screen;
import com.nordatra.eseenet.util.PrintScreenUtil;
import com.nordatra.eseenet.video.VideoControl;
import com.nordatra.eseenet.video.VideoSurfaceView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    /**
     * Shared singleton; its screen list is where frames, surface views and stream state are read.
     */
    private final VideoControl control = VideoControl.instance();

    @Before
    public void setUp() {
        ShadowEseeLive.reset();
        // A four-channel device and a one-channel device. The second device's password passed to
        // videoList decides whether screen 1 connects.
        ShadowEseeLive.addDevice("100200300", "admin", "123456", "", "192.168.7.20", 34567, 4, "NVR-4");
        ShadowEseeLive.addDevice("100200301", "admin", "888888", "", "192.168.7.21", 34567, 1, "IPC-1");
        // Empties the media directory so the screenshot and recording counts start from zero.
        for (File f : PrintScreenUtil.getMediaDir(RuntimeEnvironment.getApplication()).listFiles()) {
            f.delete();
        }
    }

    /**
     * Payload layout: device array, three strings, then "s1" plus the ad object when ads are
     * given, else an empty string. Device 0 shows channel 1 and device 1 shows channel 0 with
     * password pwd2.
     */
    static Intent videoList(String pwd2, JSONObject ads) throws Exception {
        JSONArray devices = new JSONArray()
                .put(new JSONObject().put("devid", "100200300").put("user", "admin").put("pwd", "123456").put("channel", 1).put("verify", ""))
                .put(new JSONObject().put("devid", "100200301").put("user", "admin").put("pwd", pwd2).put("channel", 0).put("verify", ""));
        JSONArray list = new JSONArray().put(devices).put("u").put("我的设备").put("t").put(ads == null ? "" : "s1");
        if (ads != null) {
            list.put(ads);
        }
        Bundle b = new Bundle();
        b.putString("videoList", list.toString());
        return new Intent().putExtra("videoList", b);
    }

    static Bitmap frame(int screen) {
        // Latest decoded bitmap of that screen; null until the first frame arrives.
        return VideoControl.instance().getScreenList().get(screen).getmVedioSurfaceView().getFrame().bitmap;
    }

    static int streams() {
        // Number of live streams the shadow SDK holds open.
        return ShadowEseeLive.live.size();
    }

    /** running render and loading-animation loops of VideoSurfaceView */
    static long drawingThreads() {
        // startsWith also matches nested classes of VideoSurfaceView. Callers compare against a
        // baseline because threads from other tests may still be running.
        return Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.stream(trace).anyMatch(f ->
                f.getClassName().startsWith(VideoSurfaceView.class.getName()) && f.getMethodName().equals("run"))).count();
    }

    @Test
    public void showsEachDeviceLiveAndConnectFailForAWrongPassword() throws Exception {
        long before = drawingThreads();
        // "000000" is wrong for device 1, so only screen 0 should stream.
        ActivityController<TestEseeNetActivity> c = Robolectric.buildActivity(TestEseeNetActivity.class, videoList("000000", null)).setup();
        TestEseeNetActivity a = c.get();
        assertEquals("我的设备", ((TextView) find(a, "tv_title")).getText().toString());
        waitFor("decoded frames", () -> frame(0) != null);
        // Main-stream frames from the shadow device decode at 176x144.
        assertEquals(176, frame(0).getWidth());
        assertEquals(144, frame(0).getHeight());
        final VideoSurfaceView failed = control.getScreenList().get(1).getmVedioSurfaceView();
        // boolisconnect turning false is the connect-fail state, read by reflection.
        waitFor("connect_fail", () -> !(Boolean) ReflectionHelpers.getField(failed, "boolisconnect"));
        assertEquals(1, streams());

        control.getScreenList().get(0).getmVedioSurfaceView().performClick();
        Intent playback = shadowOf(a).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), playback.getComponent().getClassName());
        // The channel travels as a one-element char array holding the number 1, not the character
        // '1'.
        assertArrayEquals(new char[]{1}, playback.getBundleExtra("playbackinfo").getCharArray("channel"));
        assertEquals("123456", playback.getBundleExtra("userinfo").getString("pwd"));

        // Destroying the activity must close every stream and let the drawing threads end; <=
        // allows for baseline threads that have since stopped.
        c.destroy();
        assertEquals(0, streams());
        waitFor("no drawing once the surfaces are gone", () -> drawingThreads() <= before);
    }

    @Test
    public void videoControlSuspendsReplaysSwitchesAndStopsTheRunningView() throws Exception {
        Robolectric.buildActivity(TestEseeNetActivity.class, videoList("888888", null)).setup();
        waitFor("both live", () -> frame(0) != null && frame(1) != null);
        final List<String> thumbnails = new ArrayList<>();
        // Thumbnails report as device/channel. The callback is removed once device 0 channel 1 has
        // reported, so later steps add nothing.
        control.setThumbnaiCallback((bitmap, deviceId, channel) -> thumbnails.add(deviceId + "/" + channel));
        waitFor("thumbnail", () -> thumbnails.contains("100200300/1"));
        control.removeThumbnaiCallback();

        // suspend(i) and replay(i) close and reopen one screen's stream; the no-argument forms act
        // on every screen.
        control.suspend(1);
        assertEquals(1, streams());
        control.replay(1);
        assertEquals(2, streams());
        control.suspend();
        assertEquals(0, streams());
        control.replay();
        assertEquals(2, streams());

        control.switchStream(0, 1);
        // Stream 1 is the sub stream, whose frames are 128 wide; waiting on width tells its frames
        // apart from leftover main-stream ones.
        waitFor("sub stream frames", () -> frame(0) != null && frame(0).getWidth() == 128);
        assertEquals(1, control.getScreenList().get(0).getmStream());

        // stop(i) ends one screen's stream and stop() ends the rest.
        control.stop(1);
        assertEquals(1, streams());
        control.stop();
        assertEquals(0, streams());
    }

    /**
     * Both pointers sit at y=100, so the finger spread is right minus left; pointer ids are 0 and
     * 1.
     */
    static MotionEvent twoFingers(int action, float left, float right) {
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        p[1].id = 1;
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        c[0].x = left;
        c[1].x = right;
        c[0].y = c[1].y = 100;
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchingTwoFingersZoomsTheVideoAndOneFingerIsLeftToClicks() throws Exception {
        Robolectric.buildActivity(TestEseeNetActivity.class, videoList("888888", null)).setup();
        final VideoSurfaceView view = control.getScreenList().get(0).getmVedioSurfaceView();
        waitFor("both drawn", () -> view.getBitmap() != null && control.getScreenList().get(1).getmVedioSurfaceView().getBitmap() != null);
        // Lets the loops settle before taking the thread baseline, so a size change that started a
        // second render loop would show as an extra thread.
        idle(300);
        long rendering = drawingThreads();
        view.surfaceChanged(view.getHolder(), 0, 320, 240);
        idle(500);
        assertEquals("one render thread a view after a size change", rendering, drawingThreads());
        long t = SystemClock.uptimeMillis();
        // One finger returns false, leaving the event to click handling.
        assertFalse(view.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0)));
        // The second pointer down at index 1 starts a pinch with a 400 px spread, and returns
        // true.
        assertTrue(view.onTouch(view, twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 500)));
        view.onTouch(view, twoFingers(MotionEvent.ACTION_MOVE, 0, 600));
        view.onTouch(view, twoFingers(MotionEvent.ACTION_MOVE, 0, 900));
        // 480 is 1.5 times the 320 width given to surfaceChanged, the same ratio as both spreads,
        // 400 to 600 and 600 to 900.
        assertEquals(480, (int) ReflectionHelpers.getField(view, "mSurfaceViewWidth"));
        control.stop();
    }

    @Test
    public void screenshotsAndRecordingsAreSavedAndListedInMediaActivity() throws Exception {
        Robolectric.buildActivity(TestEseeNetActivity.class, videoList("888888", null)).setup();
        final VideoSurfaceView view = control.getScreenList().get(0).getmVedioSurfaceView();
        waitFor("a drawn frame", () -> view.getBitmap() != null);
        // Two screenshots a few milliseconds apart must both be saved as separate files, which the
        // jpg count of 2 checks.
        assertTrue(view.screen());
        idle(5);
        assertTrue(view.screen());
        // Recording is switched off on screen 1 so that exactly one mp4 comes from screen 0.
        control.getScreenList().get(1).getmVedioSurfaceView().setIsRecord(false);
        view.setIsRecord(true);
        idle(1500);
        view.setIsRecord(false);
        idle(300);
        File dir = PrintScreenUtil.getMediaDir(view.getContext());
        File[] mp4 = dir.listFiles((d, name) -> name.endsWith(".mp4"));
        assertEquals(1, mp4.length);
        assertTrue(mp4[0].length() > 0);
        // An unchanged size 300 ms later shows the recorder had finished writing when stopped.
        long size = mp4[0].length();
        idle(300);
        assertEquals("finished file", size, mp4[0].length());
        assertEquals(2, dir.listFiles((d, name) -> name.endsWith(".jpg")).length);

        MediaActivity media = Robolectric.buildActivity(MediaActivity.class).setup().get();
        ListView list = find(media, "lv_media");
        // Three entries in descending name order, with the recording at the top.
        assertEquals(3, list.getCount());
        assertTrue(((String) list.getItemAtPosition(0)).endsWith(".mp4"));
        assertTrue(((String) list.getItemAtPosition(1)).compareTo((String) list.getItemAtPosition(2)) > 0);
        // A jpg entry shows the image view with the 176-wide screenshot; the mp4 entry shows the
        // video view instead.
        shadowOf(list).performItemClick(1);
        ImageView image = find(media, "iv_media");
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(176, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        shadowOf(list).performItemClick(0);
        assertEquals(View.VISIBLE, find(media, "vv_media").getVisibility());

        control.stop();
        for (File f : dir.listFiles()) {
            f.delete();
        }
        // Once the files are deleted, a new MediaActivity lists nothing.
        assertEquals(0, ((ListView) find(Robolectric.buildActivity(MediaActivity.class).setup().get(), "lv_media")).getCount());
    }

    @Test
    public void theSharedViewShowsEachAdAndOpensItsLink() throws Exception {
        // The ad image is a local 40x20 PNG given as a file URI, so loading needs no network.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ad.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        JSONArray ads = new JSONArray();
        // The .invalid links are never fetched; only the started intent's data is checked.
        for (String url : new String[]{"http://ad.invalid/1", "http://ad.invalid/2"}) {
            ads.put(new JSONObject().put("adv_img", png.toURI().toString()).put("adv_url", url));
        }
        ShareEseeNetActivity a = Robolectric.buildActivity(ShareEseeNetActivity.class,
                videoList("888888", new JSONObject().put("count", 2).put("list", ads))).setup().get();
        final LinearLayout adViews = find(a, "ll_ads");
        assertEquals(2, adViews.getChildCount());
        // Clicking before the image loads could race the loader, so the test waits for the
        // drawable first.
        waitFor("ad images", () -> ((ImageView) adViews.getChildAt(1)).getDrawable() != null);
        adViews.getChildAt(1).performClick();
        assertEquals("http://ad.invalid/2", shadowOf(a).getNextStartedActivity().getDataString());
        control.stop();

        // Without ads the strip stays empty, but the video screens are still created.
        ShareEseeNetActivity none = Robolectric.buildActivity(ShareEseeNetActivity.class, videoList("888888", null)).setup().get();
        assertEquals(0, ((LinearLayout) find(none, "ll_ads")).getChildCount());
        assertNotNull(control.getScreenList().get(0));
        control.stop();
    }
}
