package com.nordatra.eseenet.video;

import static com.nordatra.eseenet.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordatra.eseedevice.ShadowEseeLive;
import com.nordatra.eseeplugin.login.EseeLive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlayBackControlTest {
    /** a day's start in ms and in device seconds (UTC+8) */
    private static final long DAY_MS = 1_700_000_000_000L;
    /**
     * 1_700_000_000 s plus 28800 s (eight hours) gives DAY = 1_700_028_800, the same instant in
     * device seconds. Searches take DAY_MS-based milliseconds, while results and playback use
     * DAY-based seconds.
     */
    private static final long DAY = DAY_MS / 1000 + 28800;
    private final EseeLive live = EseeLive.instance();
    private PlayBackControl control;

    @Before
    public void setUp() {
        // Shadow state is static and outlives each test. The handle counter is not reset, so
        // handles keep growing across tests.
        ShadowEseeLive.reset();
        ShadowEseeLive.Device d = ShadowEseeLive.addDevice("100200300", "admin", "123456", "v-1", "192.168.7.20", 34567, 4, "NVR-4");
        // six recordings: two batches of findFileNext
        for (int i = 0; i < 6; i++) {
            // Recording i covers DAY + 600i to DAY + 600i + 300, so the six span DAY to DAY +
            // 3300. With BATCH at 4, findFileNext returns them as 4 and then 2.
            d.addRecording(0, DAY + i * 600, DAY + i * 600 + 300);
        }
        control = PlayBackControl.instance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aplConnectReportsLoggedInRefusedOrNotConnected() {
        final Map<Integer, Integer> logins = new ConcurrentHashMap<>();
        control.setOnLoginListener((handler, login) -> logins.put(handler, login));
        int[] h = new int[5];
        for (int i = 0; i < h.length; i++) {
            h[i] = live.createp2phandle();
        }
        // Expected codes are 0 for logged in, 1 for a wrong password and 2 when there is nothing
        // to connect to. The ip-and-port form and the verify form with empty credentials are also
        // expected to give 0.
        control.AplConnect("100200300", h[0], "admin", "123456", "", 0);
        control.AplConnect("100200300", h[1], "admin", "bad", "", 0);
        control.AplConnect("999999999", h[2], "admin", "123456", "", 0);
        control.AplConnect("192.168.7.20", h[3], "admin", "123456", "", 34567);
        control.AplConnect("100200300", h[4], "", "", "v-1", 0);
        waitFor("five answers", () -> logins.size() == 5);
        assertEquals(0, (int) logins.get(h[0]));
        assertEquals(1, (int) logins.get(h[1]));
        assertEquals(2, (int) logins.get(h[2]));
        assertEquals(0, (int) logins.get(h[3]));
        assertEquals(0, (int) logins.get(h[4]));
    }

    @Test
    public void searchReportsTheFoundRangeAndPlaybackIsDriven() {
        final int handle = live.createp2phandle();
        live.connectDevice3(handle, "100200300", null, 1);
        final List<long[]> found = new CopyOnWriteArrayList<>();
        control.setOnSearchRecordListener((isSearch, begin, end, searchHandler) -> found.add(new long[]{isSearch ? 1 : 0, begin, end}));
        // One hour in milliseconds is DAY to DAY + 3600 in device seconds. All six recordings
        // overlap it, so the range reported is DAY to DAY + 3300.
        control.AsearchRecord(handle, new char[]{0}, 1, DAY_MS, DAY_MS + 3600_000, 0);
        waitFor("search", () -> found.size() == 1);
        assertEquals(1, found.get(0)[0]);
        assertEquals(DAY, found.get(0)[1]);
        assertEquals(DAY + 3300, found.get(0)[2]);
        assertEquals(6, control.getTimeInfoList().size());
        assertEquals(String.valueOf(DAY), control.getTimeInfoList().get(0).get("startTime"));

        // nothing found: the previous range is reported again and the list kept
        control.AsearchRecord(handle, new char[]{0}, 1, DAY_MS + 7200_000, DAY_MS + 9000_000, 0);
        waitFor("second search", () -> found.size() == 2);
        assertEquals(0, found.get(1)[0]);
        assertEquals(DAY, found.get(1)[1]);
        assertEquals(6, control.getTimeInfoList().size());

        final List<Integer> genTimes = new CopyOnWriteArrayList<>();
        live.setRecvRecFrameListener((data, len, type, width, height, avencode, rate, sampleWidth, channels, channel, stamp, genTime) -> genTimes.add(genTime));
        // Times here are seconds, not milliseconds. Only recording 0 overlaps, so the shadow plays
        // from max(DAY + 100, DAY) to min(DAY + 300, DAY + 300). That gives 200 frames with
        // genTime DAY + 100 + i, one every FRAME_MS.
        int playback = control.startPlayback(handle, new char[]{0}, DAY + 100, DAY + 300, 0);
        assertTrue(playback != 0);
        waitFor("frames", () -> genTimes.size() > 2);
        assertEquals(DAY + 100, (long) genTimes.get(0));
        assertEquals(DAY + 101, (long) genTimes.get(1));
        assertTrue(control.pausePlayback(playback));
        assertTrue(ShadowEseeLive.playbacks.get(playback).paused);
        assertTrue(control.resumePlayback(playback));
        assertFalse(ShadowEseeLive.playbacks.get(playback).paused);
        assertTrue(control.stopPlayback(playback));
        // The shadow has already dropped the handle, so a second stop gives false.
        assertFalse(control.stopPlayback(playback));
        // No recording overlaps DAY + 7200 to DAY + 9000, so playback cannot start and 0 comes
        // back.
        assertEquals(0, control.startPlayback(handle, new char[]{0}, DAY + 7200, DAY + 9000, 0));
    }
}
