// Stand-in for the camera SDK's native libraries (jnnat, eseejnnat) and the cameras behind them:
// a Robolectric shadow of EseeLive's native methods over a small table of stand-in devices that
// the example and the tests fill. Live channels and playback send real H.264 frames (JCodec) from
// a thread back through EseeLive's callBackByNative* methods.
package com.nordatra.eseedevice;

import com.nordatra.eseenet.model.FileRecord;
import com.nordatra.eseenet.model.RecordFileInfo;
import com.nordatra.eseeplugin.login.EseeLive;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(value = EseeLive.class, isInAndroidSdk = false)
public class ShadowEseeLive {
    public static final int FRAME_MS = 100;
    public static final int KEY_INTERVAL = 10;
    /** records per findFileNext batch */
    public static final int BATCH = 4;
    /** a connect takes this long, as over the network */
    public static final int CONNECT_MS = 500;

    public static class Device {
        public final String id, user, pwd, verify, ip, model;
        public final int port, channels;
        /** {channel, start, end}, start and end in device seconds (UTC+8) */
        public final List<long[]> recordings = new CopyOnWriteArrayList<>();

        Device(String id, String user, String pwd, String verify, String ip, int port, int channels, String model) {
            this.id = id; this.user = user; this.pwd = pwd; this.verify = verify;
            this.ip = ip; this.port = port; this.channels = channels; this.model = model;
        }

        public Device addRecording(int channel, long start, long end) {
            recordings.add(new long[]{channel, start, end});
            return this;
        }

        List<long[]> overlapping(int channel, long start, long end) {
            List<long[]> found = new ArrayList<>();
            for (long[] r : recordings) {
                if (r[0] == channel && r[1] < end && r[2] > start) {
                    found.add(r);
                }
            }
            found.sort((a, b) -> Long.compare(b[1], a[1]));
            return found;
        }
    }

    public static final List<Device> devices = new CopyOnWriteArrayList<>();
    /** p2p handle -> connected device */
    static final Map<Integer, Device> connected = new ConcurrentHashMap<>();
    /** p2p handle -> live stream; playback handle -> playback stream */
    public static final Map<Integer, Streamer> live = new ConcurrentHashMap<>();
    public static final Map<Integer, Streamer> playbacks = new ConcurrentHashMap<>();
    static final Map<Integer, List<long[]>> searches = new ConcurrentHashMap<>();
    static final Map<Integer, Integer> vcons = new ConcurrentHashMap<>();
    static final AtomicInteger handles = new AtomicInteger();
    static volatile Device lastConnected;

    @RealObject
    EseeLive realEseeLive;

    public static Device addDevice(String id, String user, String pwd, String verify, String ip, int port, int channels, String model) {
        Device d = new Device(id, user, pwd, verify, ip, port, channels, model);
        devices.add(d);
        return d;
    }

    /** Empties the table and stops every stream; tests call it first (Robolectric keeps statics). */
    public static void reset() {
        disconnectAll();
        devices.clear(); searches.clear(); vcons.clear();
        lastConnected = null;
    }

    /** Stops every stream and drops every connection. */
    static void disconnectAll() {
        for (Streamer s : live.values()) s.running = false;
        for (Streamer s : playbacks.values()) s.running = false;
        live.clear();
        playbacks.clear();
        connected.clear();
    }

    /** Sends H.264 frames of one size from its own thread until stopped or out of frames. */
    public static class Streamer extends Thread {
        public final int width, height, channel, stream;
        final int frames;
        public volatile boolean running = true, paused;
        /** the thread that asked for the stream */
        public final Thread requester = Thread.currentThread();
        final Sink sink;

        interface Sink {
            void frame(byte[] data, boolean key, int index);
        }

        Streamer(int width, int height, int channel, int stream, int frames, Sink sink) {
            this.width = width; this.height = height; this.channel = channel; this.stream = stream;
            this.frames = frames; this.sink = sink;
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            H264Encoder encoder = H264Encoder.createH264Encoder();
            encoder.setKeyInterval(KEY_INTERVAL);
            Picture pic = Picture.create(width, height, ColorSpace.YUV420J);
            ByteBuffer buf = ByteBuffer.allocate(width * height * 3);
            try {
                for (int i = 0; running && i < frames; i++) {
                    while (paused && running) Thread.sleep(20);
                    Arrays.fill(pic.getPlaneData(0), (byte) ((i * 8) % 160 - 40));
                    Arrays.fill(pic.getPlaneData(1), (byte) -40);
                    Arrays.fill(pic.getPlaneData(2), (byte) (channel * 30 + 20));
                    buf.clear();
                    VideoEncoder.EncodedFrame f = encoder.encodeFrame(pic, buf);
                    ByteBuffer d = f.getData();
                    byte[] data = new byte[d.remaining()];
                    d.get(data);
                    if (running) sink.frame(data, f.isKeyFrame(), i);
                    Thread.sleep(FRAME_MS);
                }
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    static Device find(String id, String ip, int port) {
        for (Device d : devices) {
            if (id != null ? id.equals(d.id) : (d.ip.equals(ip) && d.port == port)) return d;
        }
        return null;
    }

    static int connect(int handle, Device d) {
        try {
            Thread.sleep(CONNECT_MS);
        } catch (InterruptedException e) {
            return -1;
        }
        if (d == null) return -1;
        connected.put(handle, d);
        lastConnected = d;
        return 0;
    }

    /**
     * The empty body replaces EseeLive's static initializer, so none of the real one runs under
     * this shadow.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int initEseeSDK() {
        return 0;
    }

    @Implementation
    protected int exitEseeSDK() {
        disconnectAll();
        return 0;
    }

    @Implementation
    protected int getChannelCount() {
        Device d = lastConnected;
        return d == null ? 0 : d.channels;
    }

    @Implementation
    public int createp2phandle() {
        return handles.incrementAndGet();
    }

    @Implementation
    protected int connectEseeDevice(String server_address, int jxn_handle) {
        return connect(jxn_handle, find(server_address, null, 0));
    }

    @Implementation
    protected int connectEseeDevice2(int jxn_handle, String server_address, String verify) {
        Device d = find(server_address, null, 0);
        return connect(jxn_handle, d != null && d.verify.equals(verify) ? d : null);
    }

    @Implementation
    protected int connectdevice3(int jxn_handle, String id, String ip, int ports) {
        return connect(jxn_handle, find(id, ip, ports));
    }

    @Implementation
    protected int loginDevice(String dev_user, String dev_pass, int jxn_handle) {
        Device d = connected.get(jxn_handle);
        return d != null && d.user.equals(dev_user) && d.pwd.equals(dev_pass) ? 0 : 1;
    }

    /** EseeLive passes the channel first and the stream second; open is 1 to open, 0 to close. */
    @Implementation
    protected int openChannel(int channel, int stream, int open, final int handle) {
        if (connected.get(handle) == null) return -1;
        Streamer old = live.remove(handle);
        if (old != null) old.running = false;
        if (open == 1) {
            final int width = stream == 0 ? 176 : 128, height = stream == 0 ? 144 : 96;
            live.put(handle, new Streamer(width, height, channel, stream, Integer.MAX_VALUE, (data, key, i) ->
                    realEseeLive.callBackByNativeOnRecvFrame(handle, data, key ? width : 0, key ? height : 0)));
        }
        return 0;
    }

    @Implementation
    protected void closeConnect(int jxn_handle) {
        Streamer s = live.remove(jxn_handle);
        if (s != null) s.running = false;
    }

    @Implementation
    protected int vconCreate(int clientHandle, String pszVconpkgName) {
        if (connected.get(clientHandle) == null) return -1;
        int vcon = handles.incrementAndGet();
        vcons.put(vcon, clientHandle);
        return vcon;
    }

    /** Answers with an XML document that carries the request back, as the device's reply. */
    @Implementation
    protected int vconSend(int clientHandle, int nDataLen, byte[] pData) {
        Integer p2p = vcons.get(clientHandle);
        if (p2p == null) return -1;
        Device d = connected.get(p2p);
        String request = new String(pData, 0, nDataLen, StandardCharsets.UTF_8)
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><reply device=\"" + d.id + "\"><channels>"
                + d.channels + "</channels><model>" + d.model + "</model><request>" + request + "</request></reply>";
        try {
            realEseeLive.callBackByNativeOnRecvVcon(p2p, reply.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    @Implementation
    protected int vconDestory(int clientHandle) {
        return vcons.remove(clientHandle) == null ? -1 : 0;
    }

    @Implementation
    public void searchdevice() {
        for (Device d : devices) {
            realEseeLive.RecNativeSearchResult(d.id.toCharArray(), d.ip.toCharArray(), d.port, d.channels, d.model.toCharArray());
        }
    }

    @Implementation
    protected int findFileTaskStart(int p2p_handler, char[] channel, int channel_count, long start_time, long end_time, int mediatype) {
        Device d = connected.get(p2p_handler);
        if (d == null) return 0;
        int task = handles.incrementAndGet();
        searches.put(task, new ArrayList<>(d.overlapping(channel[0], start_time, end_time)));
        return task;
    }

    @Implementation
    protected int findFileCount(int searchTaskhandler) {
        List<long[]> found = searches.get(searchTaskhandler);
        return found == null ? -1 : found.size();
    }

    @Implementation
    protected Object findFileNext(int searchTaskhandler) {
        List<long[]> found = searches.get(searchTaskhandler);
        List<FileRecord> batch = new ArrayList<>();
        while (found != null && !found.isEmpty() && batch.size() < BATCH) {
            long[] r = found.remove(0);
            batch.add(new FileRecord(r[1], r[2]));
        }
        return new RecordFileInfo(batch.toArray(new FileRecord[0]));
    }

    @Implementation
    protected int findFileTaskClose(int searchTaskhandler) {
        return searches.remove(searchTaskhandler) == null ? -1 : 0;
    }

    /** Plays the recordings within [start, end] (device seconds), one recorded second a frame. */
    @Implementation
    protected int playbackStart(int p2p_handler, char[] channel, int channel_count, long start_time, long end_time, int mediatype) {
        Device d = connected.get(p2p_handler);
        if (d == null) return 0;
        final int ch = channel[0];
        List<long[]> found = d.overlapping(ch, start_time, end_time);
        if (found.isEmpty()) return 0;
        final long from = Math.max(start_time, found.get(found.size() - 1)[1]);
        long to = Math.min(end_time, found.get(0)[2]);
        final int width = 176, height = 144;
        int handle = handles.incrementAndGet();
        playbacks.put(handle, new Streamer(width, height, ch, 0, (int) (to - from), (data, key, i) ->
                realEseeLive.callBackByNativeRecvRecFrame(data, data.length, key ? 1 : 0, key ? width : 0, key ? height : 0,
                        "H264", 0, 0, 0, ch, i * FRAME_MS, (int) (from + i))));
        return handle;
    }

    @Implementation
    protected int playbackStop(int playbackhandler) {
        Streamer s = playbacks.remove(playbackhandler);
        if (s == null) return -1;
        s.running = false;
        return 0;
    }

    @Implementation
    protected int playbackPause(int playbackhandler) {
        Streamer s = playbacks.get(playbackhandler);
        if (s == null) return -1;
        s.paused = true;
        return 0;
    }

    @Implementation
    protected int playbackContinue(int playbackhandler) {
        Streamer s = playbacks.get(playbackhandler);
        if (s == null) return -1;
        s.paused = false;
        return 0;
    }

    @Implementation
    protected int ptzCtrl(int handler, int code, int action, int ptz_start, int ptz_param1, int ptz_param2) {
        return connected.get(handler) != null && code >= 0 && code < EseeLive.JA_PTZ_CMD_CNT ? 0 : -1;
    }
}
