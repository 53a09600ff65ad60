package com.dalvafen.EseeProModule;

import static com.nordatra.eseenet.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.nordatra.eseedevice.ShadowEseeLive;
import com.nordatra.eseenet.activity.MediaActivity;
import com.nordatra.eseenet.activity.ShareEseeNetActivity;
import com.nordatra.eseenet.activity.TestEseeNetActivity;
import com.nordatra.eseeplugin.login.EseeLive;

import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiBaseActivity;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EseeProModuleModuleTest {
    private Activity root;
    private EseeProModuleModule module;
    /**
     * Synchronized because listeners may append on other threads while the test thread reads the
     * list.
     */
    private final List<Object> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        // Clears devices and open streams registered by earlier tests.
        ShadowEseeLive.reset();
        // The module's activity launches are read back through shadowOf(root), so this activity
        // must be the current one when the module is called.
        root = Robolectric.buildActivity(TiBaseActivity.class).setup().get();
        module = new EseeProModuleModule();
        for (String name : new String[]{"CreateBarcode", "ScanBarcode", "SendMessage"}) {
            // Each listener stores only the event data, which for these events is a map of
            // results.
            module.addEventListener(name, (event, data) -> events.add(data));
        }
    }

    @Test
    public void onAppCreateWritesUncaughtExceptionsToACrashLogThenHandsThemOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // Keeps the existing default handler and puts a recorder in its place. After writing the
        // crash log, onAppCreate must hand the exception to this recorder, and the finally block
        // restores the original.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            TiApplication app = (TiApplication) RuntimeEnvironment.getApplication();
            EseeProModuleModule.onAppCreate(app);
            Thread t = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            t.start();
            // Joining guarantees the uncaught handler chain has finished before the assertions
            // read its results.
            t.join();
            assertEquals("boom", handedOn.get(0).getMessage());
            // Crash logs go under files/crash, and logs[0] expects the one written just now.
            File[] logs = new File(app.getFilesDir(), "crash").listFiles();
            String log = new String(Files.readAllBytes(logs[0].toPath()));
            // The log text doubles as the failure message. The test-class check confirms the
            // written stack trace includes the throwing lambda's frame.
            assertTrue(log, log.contains("IllegalStateException: boom") && log.contains("EseeProModuleModuleTest"));
            assertTrue(new File(module.getExternalFilesDir()).isDirectory());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("hello world", module.example());
        // The setter leaves the getter's value unchanged.
        module.setExampleProp("x");
        assertEquals("hello world", module.getExampleProp());
    }

    /**
     * Builds a map from alternating String keys and values; an odd count throws
     * ArrayIndexOutOfBoundsException on the missing value.
     */
    static HashMap<String, Object> map(Object... kv) {
        HashMap<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    public void showVideoListOpensTheLiveViewOrTheSharedViewWithItsAds() throws Exception {
        Object[] devices = {map("devid", "100200300", "user", "admin", "pwd", "1", "channel", 2, "verify", "")};
        // The outer array holds one argument array: device list, three strings, and an empty fifth
        // entry, which opens TestEseeNetActivity.
        module.ShowVideoList(new Object[]{new Object[]{devices, "u", "标题", "t", ""}});
        Intent intent = shadowOf(root).getNextStartedActivity();
        assertEquals(TestEseeNetActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries the argument list serialized as a JSON array inside a bundle: five
        // entries, with the device list first and channel 2 kept.
        JSONArray list = new JSONArray(intent.getBundleExtra("videoList").getString("videoList"));
        assertEquals(5, list.length());
        assertEquals(2, list.getJSONArray(0).getJSONObject(0).getInt("channel"));

        Object[] ads = {map("adv_img", "file:///a.png", "adv_url", "http://a")};
        // A non-empty fifth entry plus an ad map opens ShareEseeNetActivity, with the map appended
        // as the sixth entry (index 5).
        module.ShowVideoList(new Object[]{new Object[]{devices, "u", "标题", "t", "s1", map("count", 1, "list", ads)}});
        intent = shadowOf(root).getNextStartedActivity();
        assertEquals(ShareEseeNetActivity.class.getName(), intent.getComponent().getClassName());
        list = new JSONArray(intent.getBundleExtra("videoList").getString("videoList"));
        assertEquals("http://a", list.getJSONObject(5).getJSONArray("list").getJSONObject(0).getString("adv_url"));

        // An ad map with count 0 is left out, so the list stays at five entries.
        module.ShowVideoList(new Object[]{new Object[]{devices, "u", "标题", "t", "s1", map("count", 0)}});
        assertEquals(5, new JSONArray(shadowOf(root).getNextStartedActivity().getBundleExtra("videoList").getString("videoList")).length());

        // Takes no arguments and always opens MediaActivity.
        module.ShowLocalImageVideo(new Object[0]);
        assertEquals(MediaActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void getSsidStripsTheQuotesOrSaysNotFoundWithWifiOff() {
        WifiManager wifi = (WifiManager) root.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        // The connection info stays set after Wi-Fi is disabled, so the NOT FOUND result depends
        // on the enabled state alone.
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
        assertEquals("Home", module.GetSSID(new Object[0]));
        wifi.setWifiEnabled(false);
        assertEquals("NOT FOUND", module.GetSSID(new Object[0]));
    }

    /**
     * Reads the PNG at the given path, feeds its ARGB pixels to ZXing and returns the decoded
     * text. If no code is found, ZXing throws and the test fails.
     */
    static String decode(String png) throws Exception {
        Bitmap b = BitmapFactory.decodeFile(png);
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    @Test
    public void createBarcodeWritesAPngThatDecodesBackToTheText() throws Exception {
        // The second text mixes non-ASCII characters and a space, so the round trip checks the
        // character encoding as well.
        for (String text : new String[]{"hello", "设备 123"}) {
            events.clear();
            module.CreateBarcode(new Object[]{text});
            // The event map carries the format name and the path of the written PNG.
            Map<?, ?> event = (Map<?, ?>) events.get(0);
            assertEquals("QRCode", event.get("format"));
            assertEquals(text, decode((String) event.get("file")));
        }
        events.clear();
        try {
            // Empty text must throw before any event fires.
            module.CreateBarcode(new Object[]{""});
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(events.isEmpty());
        }
    }

    @Test
    public void scanBarcodeFiresTheScannedTextAndNothingWhenCancelled() {
        module.ScanBarcode(new Object[0]);
        // ScanBarcode must start a scan for a result with the ZXing SCAN action. receiveResult
        // then delivers the reply through the root activity.
        Intent scan = shadowOf(root).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(root).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "ABC-123").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        // The SCAN_RESULT and SCAN_RESULT_FORMAT extras become the event's text and format.
        assertEquals(map("text", "ABC-123", "format", "QR_CODE"), events.get(0));

        module.ScanBarcode(new Object[0]);
        // A cancelled result with null data fires nothing, so the count stays at 1.
        shadowOf(root).receiveResult(shadowOf(root).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, events.size());
    }

    @Test
    public void sendMessageFiresTheLanDevicesReplyAndNothingWithoutOne() throws Exception {
        // Arguments are message, group address and port as a string. The second message is sent
        // only after the first reply, so the two replies arrive in a known order, each being
        // "reply:" plus the message.
        module.SendMessage(new Object[]{new Object[]{"first", "239.255.42.99", "9099"}});
        waitFor("first reply", () -> events.size() == 1);
        module.SendMessage(new Object[]{new Object[]{"second", "239.255.42.99", "9099"}});
        waitFor("second reply", () -> events.size() == 2);
        assertEquals(map("data", "reply:first"), events.get(0));
        assertEquals(map("data", "reply:second"), events.get(1));

        // Nothing answers on this address and port; after 1.5 s the event count must still be 2.
        module.SendMessage(new Object[]{new Object[]{"nobody", "239.255.42.98", "9098"}});
        Thread.sleep(1500);
        assertEquals(2, events.size());
        try {
            // The port is parsed on the calling thread, so a non-numeric one throws right away.
            module.SendMessage(new Object[]{new Object[]{"x", "239.255.42.99", "port"}});
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void onDestroyShutsTheSdkDown() {
        // One registered one-channel device, connected and opened on channel 1, gives exactly one
        // live stream for onDestroy to close.
        ShadowEseeLive.addDevice("100200300", "admin", "1", "", "192.168.7.20", 34567, 1, "IPC");
        EseeLive live = EseeLive.instance();
        int handle = live.createp2phandle();
        live.connectDevice3(handle, "100200300", null, 1);
        live.openDeviceChannel(1, 0, 0, handle);
        assertEquals(1, ShadowEseeLive.live.size());
        module.onDestroy(root);
        assertTrue(ShadowEseeLive.live.isEmpty());
    }
}
