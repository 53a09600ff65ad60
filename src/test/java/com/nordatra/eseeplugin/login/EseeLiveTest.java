package com.nordatra.eseeplugin.login;

import static org.junit.Assert.assertEquals;

import com.nordatra.eseedevice.ShadowEseeLive;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EseeLiveTest {
    private final EseeLive live = EseeLive.instance();

    @Before
    public void setUp() {
        ShadowEseeLive.reset();
        ShadowEseeLive.addDevice("100200300", "admin", "123456", "", "192.168.7.20", 34567, 4, "NVR-4");
        ShadowEseeLive.addDevice("100200301", "admin", "888888", "", "192.168.7.21", 34568, 1, "IPC-1");
        ReflectionHelpers.setField(live, "isConnectDevice", false);
    }

    @Test
    public void searchdeviceReportsEachLanDevice() {
        final List<String> found = new ArrayList<>();
        live.setNativeSearchListener((id, ip, port, ch, model) ->
                found.add(new String(id) + " " + new String(ip) + ":" + port + " " + ch + " " + new String(model)));
        // The shadow calls back once per device, in addDevice order, on the calling thread, so no
        // waiting is needed.
        live.searchdevice();
        assertEquals(2, found.size());
        assertEquals("100200300 192.168.7.20:34567 4 NVR-4", found.get(0));
        assertEquals("100200301 192.168.7.21:34568 1 IPC-1", found.get(1));
    }

    @Test
    public void getChannelIsZeroUntilAConnectSucceeds() {
        int handle = live.createp2phandle();
        assertEquals(0, live.getChannel());
        // With an unknown id, the shadow's connect fails with -1 after its 500 ms delay and
        // records no device, so the count stays 0.
        assertEquals(-1, live.connectDevice3(handle, "999", null, 1));
        assertEquals(0, live.getChannel());
        // A null id makes the shadow match by ip and port, which reaches the one-channel device.
        assertEquals(0, live.connectDevice3(handle, null, "192.168.7.21", 34568));
        assertEquals(1, live.getChannel());
    }

    @Test
    public void vconRepliesReachTheListenerAsJsonAndPtzNeedsAConnectedHandle() throws Exception {
        final List<String> replies = new ArrayList<>();
        live.setRecVconListener(replies::add);
        int handle = live.createp2phandle();
        live.connectDevice3(handle, "100200300", null, 1);
        int vcon = live.vcon_Create(handle);
        byte[] request = "<cmd>getinfo</cmd>".getBytes("UTF-8");
        // The shadow answers inside vcon_Send, so the reply is already in the list. It carries the
        // request back with its markup escaped, and here it reads back unescaped.
        assertEquals(0, live.vcon_Send(vcon, request.length, request));
        JSONObject reply = new JSONObject(replies.get(0)).getJSONObject("reply");
        assertEquals("100200300", reply.getString("device"));
        assertEquals("4", reply.getString("channels"));
        assertEquals("<cmd>getinfo</cmd>", reply.getString("request"));
        assertEquals(0, live.vcon_Destory(vcon));

        assertEquals(0, live.panControl(handle, EseeLive.JA_PTZ_CMD_LEFT, 0, EseeLive.bStart, EseeLive.param1, EseeLive.param2));
        // handle + 100 was never connected, so the shadow refuses the command.
        assertEquals(-1, live.panControl(handle + 100, EseeLive.JA_PTZ_CMD_LEFT, 0, EseeLive.bStart, EseeLive.param1, EseeLive.param2));
    }
}
