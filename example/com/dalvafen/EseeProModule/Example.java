// The example: plays the app framework's part under Robolectric (the Android host). It creates the
// app, calls onAppCreate as the framework does, then calls each of the module's methods once, as an
// app's JavaScript would, and prints what each returns and each event it fires.
// Run it with the README's example command (not part of the test run).
package com.dalvafen.EseeProModule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.nordatra.eseenet.activity.MediaActivity;
import com.nordatra.eseenet.activity.TestEseeNetActivity;
import com.nordatra.eseenet.model.Screen;
import com.nordatra.eseenet.video.VideoControl;
import com.nordatra.eseedevice.ShadowEseeLive;

import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiBaseActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Example {
    static void print(Object s) {
        System.out.println("[example] " + s);
    }

    static HashMap<String, Object> device(String id, String user, String pwd, int channel) {
        HashMap<String, Object> d = new HashMap<>();
        d.put("devid", id);
        d.put("user", user);
        d.put("pwd", pwd);
        d.put("channel", channel);
        d.put("verify", "");
        return d;
    }

    static void waitFor(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void run() throws Exception {
        TiApplication app = (TiApplication) RuntimeEnvironment.getApplication();
        EseeProModuleModule.onAppCreate(app);
        print("onAppCreate: uncaught exceptions go to " + Thread.getDefaultUncaughtExceptionHandler().getClass().getName());
        Activity root = Robolectric.buildActivity(TiBaseActivity.class).setup().get();

        EseeProModuleModule module = new EseeProModuleModule();
        for (String name : new String[]{"CreateBarcode", "ScanBarcode", "SendMessage"}) {
            module.addEventListener(name, (event, data) -> print("event " + event + ": " + data));
        }
        print("getExternalFilesDir() = " + module.getExternalFilesDir());
        print("example() = " + module.example());
        module.setExampleProp("demo");
        print("exampleProp = " + module.getExampleProp());

        // two stand-in cameras; the second is given a wrong password below
        ShadowEseeLive.addDevice("100200300", "admin", "123456", "", "192.168.7.20", 34567, 4, "NVR-4");
        ShadowEseeLive.addDevice("100200301", "admin", "888888", "", "192.168.7.21", 34567, 1, "IPC-1");
        Object[] devices = {device("100200300", "admin", "123456", 0), device("100200301", "admin", "000000", 0)};
        module.ShowVideoList(new Object[]{new Object[]{devices, "http://example.invalid", "我的设备", "token", ""}});
        Intent started = shadowOf(root).getNextStartedActivity();
        print("ShowVideoList opened " + started.getComponent().getShortClassName());
        Robolectric.buildActivity(TestEseeNetActivity.class, started).setup();
        waitFor(2000);
        for (Screen s : VideoControl.instance().getScreenList()) {
            android.graphics.Bitmap b = s.getmVedioSurfaceView().getFrame().bitmap;
            print("screen " + s.getmDeviceId() + ": " + (b == null ? "no frame (connect failed)" : "decoded frame " + b.getWidth() + "x" + b.getHeight()));
        }
        Screen first = VideoControl.instance().getScreenList().get(0);
        print("screen() saved a screenshot: " + first.getmVedioSurfaceView().screen());
        first.getmVedioSurfaceView().setIsRecord(true);
        waitFor(1500);
        first.getmVedioSurfaceView().setIsRecord(false);
        waitFor(300);

        module.ShowLocalImageVideo(new Object[0]);
        MediaActivity media = Robolectric.buildActivity(MediaActivity.class, shadowOf(root).getNextStartedActivity()).setup().get();
        ListView list = media.findViewById(media.getResources().getIdentifier("lv_media", "id", media.getPackageName()));
        print("ShowLocalImageVideo opened MediaActivity listing " + list.getCount() + " files");
        for (int i = 0; i < list.getCount(); i++) {
            print("  " + list.getItemAtPosition(i));
        }

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
        print("GetSSID() = " + module.GetSSID(new Object[0]));

        module.CreateBarcode(new Object[]{"hello"});

        module.ScanBarcode(new Object[0]);
        Intent scan = shadowOf(root).getNextStartedActivityForResult().intent;
        print("ScanBarcode started " + scan.getAction() + "; the scanner app answers ABC-123");
        shadowOf(root).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "ABC-123").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));

        module.SendMessage(new Object[]{new Object[]{"hello camera", "239.255.42.99", "9099"}});
        Thread.sleep(1500);

        Thread crash = new Thread(() -> {
            throw new IllegalStateException("example crash");
        });
        crash.start();
        crash.join();
        File[] logs = new File(app.getFilesDir(), "crash").listFiles();
        print("crash log written: " + logs[0] + " (" + logs[0].length() + " bytes)");

        module.onDestroy(root);
        print("onDestroy: SDK shut down");
    }
}
