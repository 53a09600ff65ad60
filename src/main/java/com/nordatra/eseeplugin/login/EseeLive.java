/*
 * Wraps two native libraries that connect to and stream from network video devices, through a
 * single lazily created instance. Public methods mostly pass their arguments straight to private
 * native methods and return the native result. The public callback methods hand native data
 * (frames, vcon messages, recorded frames, search results) to listeners registered through the
 * setters. The boolean isConnectDevice ties calls together: only connectDecice2 or connectDevice3
 * returning 0 sets it, and getChannel asks the native layer only after that.
 */
package com.nordatra.eseeplugin.login;

import android.util.Log;

import com.nordatra.eseeplugin.utils.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class EseeLive {

    private static final String TAG = EseeLive.class.getSimpleName();


    public final static int param1 = 7;
    public final static int param2 =0;

    public final static int bStart = 1;
    public final static int bStop = 0;

    /**
     * Command codes form a consecutive range from 0 to 26; JA_PTZ_CMD_CNT is 27, one past the last
     * command, and JA_PTZ_CMD_NULL is -1, outside the range.
     */
    public final static int JA_PTZ_CMD_UP = 0;
    public final static int JA_PTZ_CMD_DOWN = 1;
    public final static int JA_PTZ_CMD_LEFT = 2;
    public final static int JA_PTZ_CMD_RIGHT = 3;
    public final static int JA_PTZ_CMD_LEFT_UP = 4;
    public final static int JA_PTZ_CMD_RIGHT_UP = 5;
    public final static int JA_PTZ_CMD_LEFT_DOWN = 6;
    public final static int JA_PTZ_CMD_RIGHT_DOWN = 7;
    public final static int JA_PTZ_CMD_AUTOPAN = 8;
    public final static int JA_PTZ_CMD_IRIS_OPEN = 9;
    public final static int JA_PTZ_CMD_IRIS_CLOSE = 10;
    public final static int JA_PTZ_CMD_ZOOM_IN = 11;
    public final static int JA_PTZ_CMD_ZOOM_OUT = 12;
    public final static int JA_PTZ_CMD_FOCUS_FAR = 13;
    public final static int JA_PTZ_CMD_FOCUS_NEAR = 14;
    public final static int JA_PTZ_CMD_STOP = 15;
    public final static int JA_PTZ_CMD_WIPPER_ON = 16;
    public final static int JA_PTZ_CMD_WIPPER_OFF = 17;
    public final static int JA_PTZ_CMD_LIGHT_ON = 18;
    public final static int JA_PTZ_CMD_LIGHT_OFF = 19;
    public final static int JA_PTZ_CMD_POWER_ON = 20;
    public final static int JA_PTZ_CMD_POWER_OFF = 21;
    public final static int JA_PTZ_CMD_GOTO_PRESET = 22;
    public final static int JA_PTZ_CMD_SET_PRESET = 23;
    public final static int JA_PTZ_CMD_CLEAR_PRESET = 24;
    public final static int JA_PTZ_CMD_TOUR = 25;
    public final static int JA_PTZ_AUX = 26;
    public final static int JA_PTZ_CMD_CNT = 27;
    public final static int JA_PTZ_CMD_NULL = -1;

    static {
        // Runs when the class is first initialized, so both libraries are loaded before any native
        // method here can be called.
        System.loadLibrary("jnnat");
        System.loadLibrary("eseejnnat");
    }

    /**
     * Created by the first instance() call and then reused, so listeners and flags persist across
     * callers.
     */
    private static EseeLive el = null;
	/**
	 * Set true only when init's native result is 0 or more; nothing here resets it, not even
	 * exitEseeLive.
	 */
	private boolean isInitSuccess = false;
	private boolean isConnectDevice = false;
	private boolean isLoginDevice = false;
	private byte[] framePacket = null;
	public String mDeviceId = "";
	public String mUser = "";
	public String mPwd = "";
	public int mPort = 0;

	private  RecvFrameListener listener = null;
	private  RecvVconListener vconListener = null;
	private int channelAmount;
	private int isSuccess;
	/**
	 * Keeps the handle from the last connectDevice call.
	 */
	private int ja_handle;
	
	private RecvRecFrameListener frameListener;
	
	private NativeSearchListener searchListener;
	
	/**
	 * Private so that instance() is the only way to obtain the object.
	 */
	private EseeLive() {
		
	}
	public  interface RecvFrameListener {
		void onRecvFrameListener(int p2pHandle, byte[] data, int width,
								 int height);
	}
	/**
	 * Receives devices found by the native device search.
	 */
	public interface NativeSearchListener {
		//@param esee_id   char array represent device ID
		//@param ip        char array represent device ip addr
		//@param port      device port
		//@param max_ch    how much channel device support
		//@param dev_model char array represent dev model 
		
		void onNativeSearchListener(char[] esee_id, char[] ip, int port, int max_ch, char[] dev_model);
	} 
	public interface RecvVconListener{
		
		void onRecVconListener(String data);
	}
	public interface RecvRecFrameListener {
		void onRecvRecFrameListener(byte[] data, int data_len, int data_type, int width, 
				int height, String avencode, int sampleRate, int sampleWidth,
				int sampleChannel, int channel,int dataTimestamp, int generaltime);
	}
	
	public void  setNativeSearchListener(NativeSearchListener searchListener){
		this.searchListener = searchListener;
	}
	
	/**
	 * Forwards one search result; it is dropped when no search listener has been set.
	 */
	public void RecNativeSearchResult(char []esee_id,char []ip,int port,int max_ch,char []dev_model){
		if(searchListener != null){
			searchListener.onNativeSearchListener(esee_id,ip,port,max_ch,dev_model);
		}
	}
	
	public static EseeLive instance() {
		if (el == null) {
			el = new EseeLive();
		}
		return el;
	}
	public void setRecvFrameListener(RecvFrameListener listener) {
		this.listener = listener;
	}
	
	public void setRecVconListener(RecvVconListener vconListener){
		this.vconListener = vconListener;
	}
	
	public void setRecvRecFrameListener(RecvRecFrameListener listener){
		frameListener = listener;
	}

	/**
	 * Synchronized on the singleton, so frame callbacks arriving on different threads reach the
	 * listener one at a time.
	 */
	public synchronized void callBackByNativeOnRecvFrame(int p2p_handle,
			byte[] data, int width,int height) {
		
		listener.onRecvFrameListener(p2p_handle, data, width, height);
	
	}
   
	public void callBackByNativeOnRecvVcon(int p2P_handle, byte[] vconData) throws IOException{
		// The vcon payload is XML and is converted to JSON before the listener sees it; an
		// IOException goes back to the caller.
		InputStream is = new ByteArrayInputStream(vconData);
		String json = XmlUtil.xmlTojson(is);
		vconListener.onRecVconListener(json);
	}
	
	public void callBackByNativeRecvRecFrame(byte[] data,int data_len,int data_type,int width, int height, String avencode,
		int sampleRate, int sampleWidth,int sampleChannel, int channel,int dataTimestamp, int generaltime){
		// Recorded frames are dropped silently while no listener is registered.
		if (frameListener != null) {
			frameListener.onRecvRecFrameListener(data, data_len, data_type, width, height, avencode, sampleRate, sampleWidth, sampleChannel, channel, dataTimestamp, generaltime);
		}
	}
	
	 

	public int init() {
		int ja_callback = initEseeSDK();
		Log.d("tag", "初始化");
		// A negative native result means failure and is still returned, for example -1 leaves
		// isInitSuccess false.
		if (ja_callback >= 0) {
			Log.d("tag", "初始化成功");
			isInitSuccess = true;
		}
		return ja_callback;
	}

	public void exitEseeLive() {
	
		exitEseeSDK();
	}

	/**
	 * Returns 0 without asking the native layer until a connect (connectDecice2 or connectDevice3)
	 * has succeeded. Otherwise the count is also kept in channelAmount.
	 */
	public int getChannel() {
		int ch = 0;
		if (isConnectDevice) {
			// getChannelCount takes no handle, so the count comes from the native layer's current
			// connection state.
			channelAmount = getChannelCount();
			ch = channelAmount;
		}

		return ch;
	}

	public int connectDevice(int p2pHandle, String devieId) {
		
		// Does not set isConnectDevice, so after this call alone getChannel still returns 0.
		ja_handle = connectEseeDevice(devieId, p2pHandle);
		return ja_handle;
	}
	public int connectDecice2(int jnhandle, String server_address, String verify)
	{
		return connected(connectEseeDevice2(jnhandle, server_address, verify));
	}
	public int connectDevice3(int jnhandle,String id,String ip,int ports){
		return connected(connectdevice3(jnhandle, id, ip, ports));
	}

	/** A connect result of 0 means connected, which getChannel waits for. */
	private int connected(int result) {
		if (result == 0) {
			isConnectDevice = true;
		}
		return result;
	}
	
	public int loginDevices(String user, String pwd, int loP2p_handle) {
		// The login result is cached in isSuccess and also returned unchanged.
		isSuccess = loginDevice(user, pwd, loP2p_handle);
		return isSuccess;
	}

	public void openDeviceChannel(int SW, int chn, int channel, int openP2p_handle) {

		// The arguments are reordered for the native call: chn becomes stream_type, channel
		// becomes channel_id, and SW becomes connect_type.
		openChannel(chn, channel, SW, openP2p_handle);

	}

	public void closesDeviceChannel(int closeP2p_handle) {
		
		// isConnectDevice is not cleared here, so getChannel keeps querying the native layer after
		// a close.
		closeConnect(closeP2p_handle);
	}
	public int panControl(int control_handle, int code,int action,int ptz_start,int ptz_param1,int ptz_param2){
	
		return  ptzCtrl(control_handle, code, action, ptz_start, ptz_param1, ptz_param2);
	}
	
	public int vcon_Create(final int vcon_p2pHandle) {
		// Creates the vcon with an empty package name.
		return vconCreate(vcon_p2pHandle,"");
	}
	/**
	 * numbyte is passed on separately from buf as the native data length.
	 */
	public int vcon_Send(final int vcon_handle_pointer,int numbyte,byte[] buf) {
		return vconSend(vcon_handle_pointer,numbyte,buf);
	}
	public int vcon_Destory(int vcon_handle_pointer) {
		return vconDestory(vcon_handle_pointer);
	}
	
	
	/**
	 * These four wrappers pass through unchanged; the last three take the search task handle as
	 * their only argument.
	 */
	public int find_File_Task_Start(int p2p_handler, char[] channel, int channel_count, long start_time, long end_time, int mediatype){
		return findFileTaskStart(p2p_handler, channel, channel_count, start_time, end_time, mediatype);
	}
	public int find_File_Count(int search_task_handle){
		return findFileCount(search_task_handle);
	}
	/**
	 * The returned object's type is decided entirely by the native side.
	 */
	public Object find_File_Next(int search_task_handle){
		return findFileNext(search_task_handle);
	}
	public int find_File_Task_Close(int search_task_handle){
		return findFileTaskClose(search_task_handle);
	}
	
	/**
	 * The playback wrappers pass through and return the native result unchanged.
	 */
	public int playback_Start(int p2p_handler, char[] channel, int channel_count, long start_time, long end_time, int mediatype){
		return playbackStart(p2p_handler, channel, channel_count, start_time, end_time, mediatype);
	}
	public int playback_Pause(int playback_handler){
		return playbackPause(playback_handler);
	}
	public int playback_Continue(int playback_handler){
		return playbackContinue(playback_handler);
	}
	public int playback_Stop(int playback_handler){
		return playbackStop(playback_handler);
	}
	
	/**
	 * Bound through JNI to functions in the two libraries loaded above.
	 */
	private native int initEseeSDK();

	private native int exitEseeSDK();

	private native int getChannelCount();

	private native int connectEseeDevice(String server_address, int jxn_handle);

	private native int connectEseeDevice2(int jxn_handle, String server_address,String verify);
	
	private native int connectdevice3(int jxn_handle,String id,String ip,int ports);
	
	private native int loginDevice(String dev_user, String dev_pass,
			int jxn_handle);

	private native int openChannel(int stream_type, int channel_id,
			int connect_type, int jxn_handle);

	private native void closeConnect(int jxn_handle);
	
	private native int vconCreate(int clientHandle, String pszVconpkgName);
	private native int vconSend(int clientHandle, int nDataLen, byte[] pData);
	private native int vconDestory(int clientHandle);
	/**
	 * These two are public, so callers invoke them directly with no wrapper or state update.
	 */
	public  native int createp2phandle();
	public  native void searchdevice();
	
	
	private native int findFileTaskStart(int p2p_handler, char[] channel, int channel_count, long start_time, long end_time, int mediatype);
	private native int findFileCount(int searchTaskhandler);
	private native Object findFileNext(int searchTaskhandler);
	private native int findFileTaskClose(int searchTaskhandler);
	private native int playbackStart(int p2p_handler, char[] channel, int channel_count, long start_time, long end_time, int mediatype);
	private native int playbackStop(int playbackhandler);
	private native int playbackPause(int playbackhandler);
	private native int playbackContinue(int playbackhandler);
	private native int ptzCtrl(int handler,int code,int action,int ptz_start,int ptz_param1,int ptz_param2);
}
