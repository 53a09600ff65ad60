/*
 * Exposes native camera and network features to JavaScript as a Titanium module. onAppCreate
 * stores the application in the static m_app and installs a crash handler; getExternalFilesDir
 * later reads m_app. ShowVideoList and ShowLocalImageVideo build intents and start activities on
 * the root or current activity. GetSSID returns a value directly, while ScanBarcode, CreateBarcode
 * and SendMessage report their results through fired events. SendMessage writes the shared wifi
 * field before it starts a MulticastThread, which reads that field. onDestroy shuts down the
 * native SDK through the EseeLive singleton.
 */
package com.dalvafen.EseeProModule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.nordatra.eseenet.activity.MediaActivity;
import com.nordatra.eseenet.activity.ShareEseeNetActivity;
import com.nordatra.eseenet.activity.TestEseeNetActivity;
import com.nordatra.eseenet.crash.CrashHandler;
import com.nordatra.eseenet.qr.EncodingUtil;
import com.nordatra.eseeplugin.login.EseeLive;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.HashMap;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiActivityResultHandler;
import org.appcelerator.titanium.util.TiActivitySupport;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Kroll.module(name="EseeProModule", id="com.dalvafen.EseeProModule")
public class EseeProModuleModule extends KrollModule
{
	private static final String LCAT = "EseeProModuleModule";
	private static final boolean DBG = TiConfig.LOGD;
	/**
	 * Set only in onAppCreate, so getExternalFilesDir depends on the app-create hook having run
	 * first.
	 */
	private static TiApplication m_app;
	/**
	 * Request code given to launchActivityForResult; the inline handler in ScanBarcode receives
	 * the result, so the code is not checked there.
	 */
	private static final int REQ_CODE_SCAN_BARCODE = 1;
	@Kroll.onAppCreate
	public static void onAppCreate(TiApplication app)
	{
		Log.d(LCAT, "inside onAppCreate");
		m_app = app; 
		Log.d("TiInit", "TiCrashInit");
		
		CrashHandler.getInstance().init(app);
	}

	/**
	 * Written by each SendMessage call and read by MulticastThread.run, so a thread uses the
	 * manager from the most recent SendMessage.
	 */
	private WifiManager wifi;

	private Activity activity;

	@Override
	public void onDestroy(Activity activity) {

		Log.d("TiDestroy","destroy this");
		// Exits the native SDK held by the EseeLive singleton, whichever activity is being
		// destroyed.
		EseeLive.instance().exitEseeLive();
	}

	@Kroll.method
	public String getExternalFilesDir() {
		// Null asks for the app's own top-level external files directory; it is created if absent
		// so the returned path exists.
		File f = m_app.getExternalFilesDir(null);
		if (!f.exists()) {
			f.mkdirs();
		}
		return f.getAbsolutePath();
	}

	@Kroll.method
	public String example()
	{
		Log.d(LCAT, "example called");
		return "hello world";
	}

	@Kroll.method
	public void ShowVideoList(Object[] args)
	{
		// Stays empty if a JSONException is thrown before the share id is read, and then
		// TestEseeNetActivity is opened.
		String shareid = "";
		// args[0] is itself an array: [0] device list, [1] url, [2] title, [3] access token, [4]
		// share id, and [5] an ad map that is read only when the share id is non-empty.
		Object[] jsonarray = (Object[]) args[0];
		Object[] list = (Object[])(jsonarray[0]);
		JSONArray array = new JSONArray();
		JSONArray allarray = new JSONArray();
		try
		{
			for(int i=0;i<list.length;i++){
				// Each device is a map; a missing key gives null, and JSONObject.put with a null
				// value leaves that key out.
				HashMap map = (HashMap) list[i];
				JSONObject o = new JSONObject();
				o.put("devid", map.get("devid"));
				o.put("user", map.get("user"));
				o.put("pwd", map.get("pwd"));
				o.put("channel", map.get("channel"));
				o.put("verify", map.get("verify"));
				array.put(o);
			}
			// The devices go in as one nested array, so allarray becomes [devices, url, title,
			// token, shareid] with an optional ad object at the end.
			allarray.put(array);

			String url = (String)jsonarray[1];
			allarray.put(url);

			String title = (String)jsonarray[2];
			allarray.put(title);

			String access_token = (String)jsonarray[3];
			allarray.put(access_token);

			shareid = (String)jsonarray[4];
			allarray.put(shareid);

			if(shareid.length()!=0){
				JSONArray urlarry = new JSONArray();

				HashMap admap = (HashMap) jsonarray[5];
				JSONObject urlo = new JSONObject();
				urlo.put("count",admap.get("count"));
				// The count must arrive as an Integer; a count of 0 adds no ad object, so allarray
				// keeps five elements.
				int count = ((Integer)admap.get("count")).intValue();
				if(count != 0){
					Object[] adlist = (Object[])(admap.get("list"));
					for(int j=0;j<adlist.length;j++){
						HashMap addmap = (HashMap) adlist[j];
						JSONObject ado = new JSONObject();
						ado.put("adv_img", addmap.get("adv_img"));
						ado.put("adv_url", addmap.get("adv_url"));
						urlarry.put(ado);
					}
					urlo.put("list", urlarry);
					allarray.put(urlo);
				}
			}

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		String arraystring = allarray.toString();
		Log.d("EseeProModule",arraystring);
		Bundle bundle = new Bundle();
		// The string goes into a Bundle, and that Bundle is stored under the same key, so the
		// receiver reads the bundle extra first and then the string.
		bundle.putString("videoList", arraystring);
		Activity activity = TiApplication.getAppRootOrCurrentActivity();
		// A non-empty share id opens ShareEseeNetActivity; an empty one opens TestEseeNetActivity.
		if (shareid.length() != 0)
		{
			Intent intent = new Intent(activity,ShareEseeNetActivity.class);
			intent.putExtra("videoList", bundle);
			activity.startActivity(intent);
		} else
		{
			Intent intent = new Intent(activity,
					TestEseeNetActivity.class);
			intent.putExtra("videoList", bundle);
			activity.startActivity(intent);
		}
	}

	@Kroll.method
	public void ShowLocalImageVideo(Object[] args)
	{
		Activity activity = TiApplication.getAppRootOrCurrentActivity();
		Intent intent = new Intent(activity, MediaActivity.class);
		activity.startActivity(intent);
	}

	@Kroll.method
    public String GetSSID(Object[] args)
    {
		// A local manager, separate from the wifi field that SendMessage uses.
		final WifiManager wifi = (WifiManager) TiApplication.getAppRootOrCurrentActivity().getSystemService(Context.WIFI_SERVICE);
	    String ssid = "";

	    // With Wi-Fi disabled the connection info is not read and the result is "NOT FOUND".
	    if (wifi.isWifiEnabled()){

	       WifiInfo wifiInfo = wifi.getConnectionInfo();

	       // strip the surrounding quotes
	       ssid = wifiInfo.getSSID();
	       // Drops the first and last characters; for example "Home" with its quotes becomes Home.
	       // An unknown SSID gives the same text as Wi-Fi off.
	       ssid = WifiManager.UNKNOWN_SSID.equals(ssid) ? "NOT FOUND" : ssid.substring(1,ssid.length()-1);
	    }else{
	       ssid = "NOT FOUND";
	    }

		return ssid;
	}

	/**
	 * Starts a barcode scanner app (the common SCAN intent) for a result and fires "ScanBarcode"
	 * with the scanned text and its format; a cancelled scan fires nothing.
	 */
	@Kroll.method
	public void ScanBarcode(Object[] args)
	{
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		// The cast requires the root or current activity to implement TiActivitySupport.
		TiActivitySupport support = (TiActivitySupport) TiApplication.getAppRootOrCurrentActivity();
		support.launchActivityForResult(intent, REQ_CODE_SCAN_BARCODE, new TiActivityResultHandler() {
			@Override
			public void onResult(Activity activity, int requestCode, int resultCode, Intent data) {
				// An event is fired only for an OK result that has data and only when JavaScript
				// has a listener.
				if (resultCode == Activity.RESULT_OK && data != null && hasListeners("ScanBarcode")) {
					HashMap<String, Object> event = new HashMap<String, Object>();
					event.put("text", data.getStringExtra("SCAN_RESULT"));
					event.put("format", data.getStringExtra("SCAN_RESULT_FORMAT"));
					fireEvent("ScanBarcode", event);
				}
			}

			@Override
			public void onError(Activity activity, int requestCode, Exception e) {
				// Failures are only logged, so JavaScript gets no event for them.
				Log.d(LCAT, "ScanBarcode failed: " + e.getMessage());
			}
		});
	}

	@Kroll.method
	public void CreateBarcode(Object[] args)
	{
		String text = (String)args[0];
		Bitmap bitmap = EncodingUtil.createQRCodeImage(text);
		// The file is written even when nobody listens; the name is sent only through the event.
		String fileName = EncodingUtil.createQRCodeFile(bitmap);
		if (hasListeners("CreateBarcode")) {
			HashMap<String, Object> event = new HashMap<String, Object>();
			event.put("file",fileName);
			event.put("format","QRCode");
			fireEvent("CreateBarcode", event);
		}
	}

	@Kroll.method
	public void SendMessage(Object[] args)
	{
		// args[0] holds [message, group address, port as text]; for example "5000" is parsed to
		// 5000, and non-numeric text throws on the calling thread before any thread starts.
		Object[] list = (Object[]) args[0];
		// Must be assigned before the thread is created because run() reads this field.
		wifi = (WifiManager) TiApplication.getAppRootOrCurrentActivity().getSystemService(Context.WIFI_SERVICE);
		Log.d("组播", "启动组播线程");
		MulticastThread run = new MulticastThread((String)list[0],(String)list[1],Integer.parseInt((String)list[2]));
		Thread thread = new Thread(run);
		// The network I/O runs off the calling thread; this method returns at once and the reply
		// comes back as a "SendMessage" event.
		thread.start();
	}

	@Kroll.getProperty @Kroll.method
	public String getExampleProp()
	{
		Log.d(LCAT, "get example property");
		return "hello world";
	}

	@Kroll.setProperty @Kroll.method
	public void setExampleProp(String value) {
		// The value is only logged and not stored, so getExampleProp keeps returning its fixed
		// text.
		Log.d(LCAT, "set example property: " + value);
	}

    // Sends one multicast message and fires "SendMessage" with the first reply received within a second.
    class MulticastThread implements Runnable {

    	private String sendmsg;
    	private String groupAddress;
    	private int port;

    	MulticastThread(String sendmsg, String groupAddress,int port) {
    		this.sendmsg = sendmsg;
    		this.groupAddress = groupAddress;
    		this.port = port;
    	}

        @Override
        public void run() {
        	// Encoded with the platform default charset.
        	byte[] data = sendmsg.getBytes();
    		// The lock is taken before the socket opens so that multicast packets reach the app
    		// while it is held.
    		WifiManager.MulticastLock multicastLock = wifi.createMulticastLock("EseeNetCordovaPlugin");
    		multicastLock.acquire();
    		MulticastSocket socket = null;
    		try {
    			socket = new MulticastSocket(port);
    			// True asks the socket to disable loopback of its own sent packets, and the
    			// platform treats it as a hint.
    			socket.setLoopbackMode(true);
    			InetAddress address = InetAddress.getByName(groupAddress);
    			// Joining the group lets replies addressed to the group reach this socket.
    			socket.joinGroup(address);
    			DatagramPacket packet = new DatagramPacket(data, data.length, address, port);
    			socket.send(packet);
        		Log.d("组播", "组播包已经发了");

    	        // Any datagram longer than 2048 bytes is cut to this size.
    	        byte[] acceptData = new byte[2048];
    	        DatagramPacket packet1 = new DatagramPacket(acceptData, acceptData.length);

        		Log.d("组播", "正在接受组播包等待一秒");
    	        // After 1000 ms receive throws SocketTimeoutException, which is an IOException, so
    	        // no event is fired.
    	        socket.setSoTimeout(1000);
    	        socket.receive(packet1);
        		Log.d("组播", "接受完组播包");
        		StringBuilder packetContent = new StringBuilder();

    	        // Each byte is cast to a char on its own, so multi-byte text is not decoded as a
    	        // unit.
    	        for(int i=0; i< packet1.getLength() ;i++){

    				packetContent.append((char) acceptData[i]);

    	        }
        		Log.d("组播", "回调到js:" + packetContent.toString());
    			// Released before the event is fired; the isHeld check in finally prevents a
    			// second release, which a reference-counted lock rejects.
    			multicastLock.release();
    			// fireEvent is called here on the background thread.
    			if (hasListeners("SendMessage")) {
    				HashMap<String, Object> event = new HashMap<String, Object>();
    				event.put("data",packetContent.toString());
    				fireEvent("SendMessage", event);
    			}
    		} catch (IOException e) {
    			e.printStackTrace();
    		} finally {
    			if (multicastLock.isHeld()) {
    				multicastLock.release();
    			}
    			if (socket != null) {
    				socket.close();
    			}
    		}
         }
     }
}
