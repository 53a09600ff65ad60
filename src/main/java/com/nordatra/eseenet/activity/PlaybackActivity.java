/*
 * Plays back a remote device's recordings over a P2P connection made through the EseeLive
 * singleton. onCreate reads the channels, time range and login data from the intent, builds the
 * views, and submits loginRun to a thread pool, which connects, logs in, searches that range and
 * starts playback. The date dialog, the start/end wheel popup and time bar drags later search or
 * restart through the same searchRecord and startplayback methods, on pool threads. Worker threads
 * report mostly through PlaybackHandler messages, which set the play button text, the start and
 * end labels and the time bar. Device times are seconds shifted by TIME_OFF_SET, while UI times
 * are UTC milliseconds.
 */
package com.nordatra.eseenet.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.corsee.sdk.FFmpeg;
import com.nordatra.eseenet.model.FileRecord;
import com.nordatra.eseenet.model.RecordFileInfo;
import com.nordatra.eseenet.ui.NumericWheelAdapter;
import com.nordatra.eseenet.ui.TimeBar;
import com.nordatra.eseenet.ui.WheelView;
import com.nordatra.eseenet.util.ThreadPoolService;
import com.nordatra.eseenet.util.TimeSettingUtils;
import com.nordatra.eseenet.video.VideoSurfaceView;
import com.nordatra.eseeplugin.login.EseeLive;
import com.nordatra.eseeplugin.utils.MResource;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 回放页面
 * 
 */
public class PlaybackActivity extends Activity implements View.OnClickListener, EseeLive.RecvRecFrameListener{
	private static final String TAG = "PlaybackActivity";
	private static final boolean DEBUG = true;
	private static final long MINUTES_PER_HOUR = 60L; 
	private static final long SECONDS_PER_MINUTE = 60L;
	private static final long HOUR = 8L;
	/** 设备时间与 UTC 的偏移，单位为秒 */
	private static final long TIME_OFF_SET = 28800L;
	private FrameLayout mVideoContainer;
	private VideoSurfaceView mVedioSurfaceView;
	private Button mPlaybackStart, mPlaybackStop, mPlaybackReplay;
	private RelativeLayout mTitle, mBottomTime;
	private TextView mSelectData;
	TextView mStart, mEnd;
	private View mInfo;
	Context ctx;
	private TimeBar mTimeBar;
	private char[] mChannels;
	/**开始时间，以毫秒为单位*/
	private long mStartTime = 0;
	/**结束时间，以毫秒为单位*/
	private long mEndTime = 0;
	/**
	 * 查找录像的类型
	 */
	private int mVideoType = 0;

	/**
	 * Last time picked on the time bar, in UTC seconds.
	 */
	private long mCurPlaybackTime;
	/**
	 * Handle of the current file search, non-zero when it started; searchRecord reads the file
	 * count and records through it.
	 */
	protected int mSearchHanlder;
	private int lastHeight;
	/**回放句柄*/
	protected int mPlaybackHandler;
	/**P2P 连接句柄*/
	private int mP2pHandler;
	/**
	 * 播放录像的开始时间，以秒为单位，为设备时间（含时区偏移）
	 */
	private long mPlayBeginTime;

	/**
	 * End of the found recordings, in device seconds like mPlayBeginTime; each start, replay and
	 * drag runs up to it.
	 */
	private long mPlayEndTime;
	private EseeLive mEseeLive;
	private String deviceId, user, pwd, verify;
	private static final String START_TIME = "";
	/**负责播放界面的handler，是播放界面消息接收的总集*/
	private PlaybackHandler playHandler = new PlaybackHandler();
	private FFmpeg mFFmpeg;
	/**
	 * Message codes for PlaybackHandler: 1, 2 and 6 set the play button to 播放, 暂停 and 继续, the text
	 * onClick reads as the playback state; 3 and 4 fill the start and end fields, 5 moves the time
	 * bar, and 7 marks the video view as not connected.
	 */
	private static final int HandlerStart = 1;
	private static final int HandlerPause = 2;
	private static final int HandlerStartTime = 3;
	private static final int HandlerEndTime = 4;
	private static final int HandlerUpdataTime = 5;
	private static final int HandlerResume = 6;
	private static final int HandlerSearchFial = 7;
	/**
	 * Found records as maps of start and end device seconds; each is inserted at index 0, so the
	 * list runs opposite to the order received.
	 */
	private List<Map<String,String>> list;
	private static final String END_TIME = "";
	private Message msgtime;
	private DatePickerDialog mDatePickerDialog;
	/**
	 * Result of the last connect, 0 meaning connected; searchAndPlay reconnects when this or login
	 * is non-zero.
	 */
	private int isSuccess;
	WeakReference<Bitmap[]> weakBit;
	/**
	 * Twelve loading-frame drawable ids and their bitmaps, filled by getLodingMR and handed to the
	 * video view.
	 */
	int[] loading = new int[12];
	Bitmap[] loadBitmap = new Bitmap[12];
	/**
	 * Result of the last login, 0 meaning logged in; it starts non-zero so a search before
	 * loginRun ends connects and logs in first.
	 */
	int login = 11;
	/** 开始/结束时间弹窗的五个滚轮，及其选出的时间 */
	WheelView wvYears, wvMonths, wvDays, wvHours, wvMins;
	int maxDays;
	/**
	 * The start and end click listeners set exactly one of the first two to choose the field that
	 * wheel changes go to.
	 */
	boolean boolIsEditStart, boolIsEditEnd, boolisEndT;
	/**
	 * Picked start and end dates, months 1 to 12, and their times in ms, written by
	 * setStartEndTime and the wheel listener and searched when the popup closes.
	 */
	int starYear, starMon, starDay, endYear, endMon, endDay;
	long startTimeMillis, endTimeMillis;
	PopupWindow timePop;
	/**
	 * First year on the year wheel; a wheel position is the year minus this, e.g. 2024 sits at
	 * position 24.
	 */
	private static final int MIN_YEAR = 2000;


	/**
	 * Runs once on the pool from onCreate: creates the P2P handle, connects and logs in, then
	 * tries the search up to ten times and plays from the start of what was found.
	 */
	Runnable loginRun=new Runnable() {

		@Override
		public void run() {
			boolean search = false;
			mP2pHandler = mEseeLive.createp2phandle();


			// A non-zero mPort means the device is reached by IP (mDeviceId) and port instead of by
			// device id, and logged in with EseeLive's mUser and mPwd.
			if (mEseeLive.mPort!=0){
				// Up to five connect tries; the login after them is tried once, whatever the
				// connect result.
				for (int i=0;i<5;i++){
					isSuccess = mEseeLive.connectDevice3(mP2pHandler, null, mEseeLive.mDeviceId, mEseeLive.mPort);
					Log.d("ipLogin","ip:203.0.113.7");

					if (isSuccess==0){
						break;
					}
				}
				login = mEseeLive.loginDevices(mEseeLive.mUser, mEseeLive.mPwd, mP2pHandler);

			}else{
				// With no verify string the device id is connected and logged in, up to five tries
				// each; with one, only connectDecice2 is called and login counts as done.
				if (verify.length()==0) {
					for (int i=0;i<5;i++){
						isSuccess = mEseeLive.connectDevice3(mP2pHandler, deviceId, null, 1);
						if (isSuccess==0){
							break;
						}
					}

					for (int i=0;i<5;i++){
						login = mEseeLive.loginDevices(user, pwd, mP2pHandler);
						if (login==0){
							break;
						}
					}

				}else{
					login =0;
					isSuccess = mEseeLive.connectDecice2(mP2pHandler, deviceId, verify);
				}
			}

			// Both results must be 0; otherwise the video view is only marked not connected, and a
			// later searchAndPlay tries again.
			if (isSuccess==0&&login==0) {
				Log.d("connect", "success");
				for (int i = 0; i < 10; i++) {
					search = searchRecord(mP2pHandler, mChannels, mChannels.length, mStartTime, mEndTime, mVideoType);
					if (search){
						break;
					}
				}
				if (search) {
					Log.d("play", "start play");
					startplayback(mPlayBeginTime, mPlayEndTime);
					Log.d("Handler","ture start to pause");
					// startplayback already sent this same message; the button ends on 暂停 either
					// way.
					playHandler.sendEmptyMessage(HandlerPause);
				} else {
					Log.d("Handler", "search faile");
					playHandler.sendEmptyMessage(HandlerSearchFial);
				}

			}else {
				Log.d("connect", "fail");
				mVedioSurfaceView.setboolisconnect(false);


			}
		}
	};
	/**
	 * Re-armed each time the date dialog opens, so only the first onDateSet call per showing is
	 * acted on.
	 */
	private boolean boolIsFirst=true;
	/**
	 * True while a time bar touch is in progress, so each touch toggles the handler's flag once.
	 */
	private boolean boolIsFirstRemove=false;
	/**
	 * Whether playback runs: set by start, resume, replay and drag, cleared by pause and stop.
	 */
	private boolean boolIsStart=false;


	/**
	 * Builds the message only; the handler it goes to is the one whose send method is called.
	 */
	private Message MakeMessage(int what ,Object msg){

		Message meg = new Message();
		meg.what = what;
		meg.obj = msg;

		return meg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getExtrasFromActivity runs before initView because initTimeBar reads mStartTime, and
		// getLodingMR before it because the surface view takes loadBitmap. ctx is set after the
		// login task is submitted; only the date dialog and wheel listener use it, on later taps.
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(MResource.getIdByName(PlaybackActivity.this, "layout", "playback_activity"));
		getExtrasFromActivity();
		getLodingMR();
		initView();

		mEseeLive=EseeLive.instance();
		mEseeLive.init();
		mEseeLive.setRecvRecFrameListener(this);

		ThreadPoolService.instance().sumbit(loginRun);
		ctx = this;
		requestOrientationDelaySetting();



	}


	/**
	 * Resolves ld_0 to ld_11 by name and stores each bitmap in loadBitmap; the cast needs every
	 * one to be a BitmapDrawable.
	 */
	private void getLodingMR() {

		loading[0]= MResource.getIdByName(this,"drawable","ld_0");
		loading[1]= MResource.getIdByName(this,"drawable","ld_1");
		loading[2]= MResource.getIdByName(this,"drawable","ld_2");
		loading[3]= MResource.getIdByName(this,"drawable","ld_3");
		loading[4]= MResource.getIdByName(this,"drawable","ld_4");
		loading[5]= MResource.getIdByName(this,"drawable","ld_5");
		loading[6]= MResource.getIdByName(this,"drawable","ld_6");
		loading[7]= MResource.getIdByName(this,"drawable","ld_7");
		loading[8]= MResource.getIdByName(this,"drawable","ld_8");
		loading[9]= MResource.getIdByName(this,"drawable","ld_9");
		loading[10]= MResource.getIdByName(this,"drawable","ld_10");
		loading[11]= MResource.getIdByName(this,"drawable","ld_11");

		weakBit=new WeakReference<Bitmap[]>(loadBitmap);
		for (int i=0 ; i<loading.length;i++){
			Drawable d= getResources().getDrawable(loading[i]);
			BitmapDrawable b= (BitmapDrawable) d;
			// weakBit refers to the loadBitmap field, which keeps the array reachable, so get()
			// returns it here.
			weakBit.get()[i]=b.getBitmap();

		}

	}


	/**
	 * search record file
	 * 查找录像文件
	 * @param P2phandler 链接设备后返回的handler
	 * @param channel 查找的通道
	 * @param channelCount 查找的通道长度
	 * @param startTime 查找的开始时间
	 * @param endTime 查找的结束时间
	 * @param recordType 查找的录像文件的类型
	 * @return 是否找到录像文件
	 */
	private boolean searchRecord(int P2phandler, char[] channel,
								 int channelCount, long startTime, long endTime, int recordType) {


		// UTC ms to device seconds: 1,700,000,000,000 ms is 1,700,000,000 s, plus 28,800 gives
		// 1,700,028,800.
		long start = startTime / 1000L + TIME_OFF_SET;
		long end = endTime / 1000L + TIME_OFF_SET;
		mSearchHanlder = mEseeLive.find_File_Task_Start(P2phandler, channel, channelCount,
				start, end, recordType);

		boolean searchSuccess = false;
		Log.d("SearchRecord","searcher record");
		// A zero handle means the search did not start, and no records are read.
		if(mSearchHanlder != 0){
			Log.d("Search","success");
			searchSuccess = true;
		}else{

			searchSuccess = false;
		}

		Object[] records = null;
		int j = 0;
		FileRecord[] fileRecords = null;
		if(searchSuccess){
			int fileCount = mEseeLive.find_File_Count(mSearchHanlder);
			int cnt = 0;
			Log.d("playback","msg"+fileCount);

			if(fileCount > 0){
				fileRecords = new FileRecord[fileCount];
				RecordFileInfo recordFileInfo = null;
				int recCount;
				list = new ArrayList<Map<String,String>>();
				int counter = 0;
				// Pulls batches until fileCount records are taken; a batch is cut when the running
				// total passes fileCount, e.g. fileCount 5 with batches of 3 and 3 gives counter
				// 6, so the second batch yields 3 + (5 - 6) = 2 and cnt ends at 5.
				while(cnt < fileCount){
					recordFileInfo = (RecordFileInfo) mEseeLive.find_File_Next(mSearchHanlder);
					Log.d("JIN","有没有跳过来了");
					recCount = recordFileInfo.getRecordCount();
					counter += recCount;
					if(fileCount-counter < 0){
						recCount += fileCount-counter;
					}

					Log.d("recCount", "recCount:"+recCount+"counter:"+counter);
					if(recCount > 0){
						records = recordFileInfo.getFileRecords();
						for(int i = 0; i < recCount; i++){
							fileRecords[j] = (FileRecord)records[i];
							j += 1;
							Log.i(TAG, j+";"+fileRecords[j - 1].toString());
							Map<String,String> map = new HashMap<String,String>();
							long beginRec = fileRecords[j - 1].getStartTime();
							long endRec = fileRecords[j - 1].getEndTime();
							map.put("startTime", String.valueOf(beginRec));
							map.put("endTime",String.valueOf(endRec));
							// Front insert, so list.get(0) holds the last record received and the
							// last entry the first.
							list.add(0,map);
						}
					}
					cnt += recCount;
				}
				searchSuccess = true;
			}else{
				searchSuccess = false;
			}
		}

		if(searchSuccess){
			// 记录检索结果的起止时间，以秒为单位
			mPlayBeginTime = Long.valueOf(list.get(0).get("startTime"));
			mPlayEndTime = Long.valueOf(list.get(list.size()-1).get("endTime"));
			//更新进度条开始的时间
			Message msg = MakeMessage(HandlerStartTime,""+printCurDate((mPlayBeginTime-TIME_OFF_SET)*1000L));
			Log.d("Handler","set starttime");

			playHandler.sendMessage(msg);
			//更新进度条结束的时间
			msg = MakeMessage(HandlerEndTime,""+printCurDate((mPlayEndTime-TIME_OFF_SET)*1000L));
			Log.d("Handler","set endtime");

			playHandler.sendMessage(msg);

		}
		return searchSuccess;
	}

	/**
	 * Callable from any thread; the toast is posted to the UI thread.
	 */
	void showToast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(PlaybackActivity.this, msg, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	private void initView() {

		mTitle = findViewById(MResource.getIdByName(PlaybackActivity.this, "id", "rl_title"));
		mBottomTime = findViewById(MResource.getIdByName(PlaybackActivity.this, "id", "rl_bottom_time"));
		mInfo = findViewById(MResource.getIdByName(PlaybackActivity.this, "id", "tv_info"));

		mPlaybackStart = findViewById(MResource.getIdByName(PlaybackActivity.this, "id", "btn_playback_start_or_pause"));
		mPlaybackReplay = findViewById(MResource.getIdByName(PlaybackActivity.this, "id", "btn_playback_replay"));
		mPlaybackStop = findViewById(MResource.getIdByName(PlaybackActivity.this, "id", "btn_playback_stop"));
		mPlaybackStart.setOnClickListener(this);
		mPlaybackReplay.setOnClickListener(this);
		mPlaybackStop.setOnClickListener(this);

		mSelectData = findViewById(MResource.getIdByName(PlaybackActivity.this, "id", "tv_selectday"));
		mSelectData.setText("选择录像日期");
		mSelectData.setOnClickListener(selectDayListener);

		mStart = findViewById(MResource.getIdByName(PlaybackActivity.this, "id", "tv_starttime"));

		mEnd = findViewById(MResource.getIdByName(PlaybackActivity.this, "id", "tv_endtime"));
		// The start and end fields open the wheel popup, so initTimePop must run before any tap.
		mStart.setOnClickListener(new StartTimeClickListener(this));
		mEnd.setOnClickListener(new EndTimeClickListener(this));
		initTimePop();
		mTimeBar = findViewById(MResource.getIdByName(PlaybackActivity.this, "id", "tb_time"));
		mVideoContainer = findViewById(MResource.getIdByName(this, "id", "fl_video_container"));

		mVedioSurfaceView = new VideoSurfaceView(PlaybackActivity.this);
		mVedioSurfaceView.setLoading(loadBitmap);
		FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));


		mVedioSurfaceView.setLayoutParams(fparams);
		mVedioSurfaceView.setOnTouchListener(mVedioSurfaceView);
		mVideoContainer.addView(mVedioSurfaceView);
		mFFmpeg = new FFmpeg();
		// FFmpeg is linked to the surface view's frame before any playback frame arrives.
		mFFmpeg.setFrame(mVedioSurfaceView.getFrame());
		initTimeBar();

	}

	private void initTimeBar() {
		// mStartTime is the intent's start in ms; a value of 0 leaves the bar as it is.
		setTimeBarCurrentTime(mTimeBar, mStartTime);

		mTimeBar.setOnHandTouchCallback(onTouchCallback);
		mTimeBar.setTimeBarCallback(new TimeBar.TimePickedCallBack() {

			@Override
			public void onTimePickedCallback(Calendar c) {

				// 当前的秒数
				mCurPlaybackTime = c.getTime().getTime() / 1000;
				long playbackStartTime = mPlayBeginTime - TIME_OFF_SET;
				long playbackEndTime = mPlayEndTime - TIME_OFF_SET;

				// Both bounds are positive only after a successful search, so picks before that do
				// nothing.
				if (playbackStartTime > 0 && playbackEndTime > 0) {
					// Out-of-range picks snap the bar to that end of the found range, e.g. 08:00
					// against recordings starting 09:00 moves it to 09:00, with no restart.
					if (mCurPlaybackTime < playbackStartTime) {
						// 选择的起始时间小于设备返回的开始时间
						showToast(getString(MResource.getIdByName(PlaybackActivity.this,
								"string", "starttime_before")));
						updateTimeBarCurrentTime(mTimeBar,
								playbackStartTime * 1000L);
					} else if (mCurPlaybackTime > playbackEndTime) {
						// 选择的起始时间大于设备返回的结束时间
						showToast(getString(MResource.getIdByName(PlaybackActivity.this,
								"string", "endtime_beyond")));
						updateTimeBarCurrentTime(mTimeBar,
								playbackEndTime * 1000L);
					} else {
						// The picked UTC second is turned back into device seconds, and playback
						// restarts there, on the thread pool, and runs to the end of the found range.
						final long newStartTime = mCurPlaybackTime + TIME_OFF_SET;

						ThreadPoolService.instance().sumbit(new Runnable() {
							@Override
							public void run() {
								dragplayback(newStartTime, mPlayEndTime);
							}
						});
					}
				}
			}
		});
	}
	@SuppressLint("SimpleDateFormat")
	private String printCurDate(long milliseconds) {
		String mCurDate = null;
		if (milliseconds > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			java.util.Date date = new java.util.Date(milliseconds);
			mCurDate = sdf.format(date);
		}
		return mCurDate;
	}

	private void setTimeBarCurrentTime(TimeBar timeBar, long milliseconds) {
		if (timeBar != null && milliseconds > 0) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(milliseconds);
			timeBar.setCurrentTime(calendar);
		}
	}

	/**
	 * Like setTimeBarCurrentTime but passes true as setCurrentTime's second argument; used for
	 * updates after start-up.
	 */
	private void updateTimeBarCurrentTime(TimeBar timeBar, long milliseconds) {
		if (timeBar != null && milliseconds > 0) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(milliseconds);
			timeBar.setCurrentTime(calendar, true);
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void getExtrasFromActivity() {
		Bundle bundle = getIntent().getBundleExtra("playbackinfo");
		mChannels= bundle.getCharArray("channel");
		mStartTime = bundle.getLong("startTime");
		mEndTime = bundle.getLong("endTime");
		mVideoType = bundle.getInt("type");
		Log.d("playback","channel:"+mChannels.toString());

		Bundle bundles = getIntent().getBundleExtra("userinfo");
		deviceId = bundles.getString("deviceId");
		user = bundles.getString("user");
		pwd = bundles.getString("pwd");
		verify = bundles.getString("verify");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Log.i(TAG, "startTime: " + mStartTime + ";"	+ sdf.format(new Date(mStartTime)));
		Log.i(TAG, "endTime: " + mEndTime + ";" + sdf.format(new Date(mEndTime)));
		Log.i(TAG, "cuurentTime: " + System.currentTimeMillis());

	}

	/** 开始/结束时间的滚轮弹窗；关闭时检索选出的时间段并回放 */
	private void initTimePop() {
		View popView = getLayoutInflater().inflate(MResource.getIdByName(this, "layout", "time_wheel_pop"), null);
		wvYears = popView.findViewById(MResource.getIdByName(this, "id", "wv_year"));
		wvMonths = popView.findViewById(MResource.getIdByName(this, "id", "wv_month"));
		wvDays = popView.findViewById(MResource.getIdByName(this, "id", "wv_day"));
		wvHours = popView.findViewById(MResource.getIdByName(this, "id", "wv_hour"));
		wvMins = popView.findViewById(MResource.getIdByName(this, "id", "wv_min"));
		wvYears.setAdapter(new NumericWheelAdapter(MIN_YEAR, Calendar.getInstance().get(Calendar.YEAR), "%04d"));
		wvMonths.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
		wvDays.setAdapter(new NumericWheelAdapter(1, 31, "%02d"));
		wvHours.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
		wvMins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		DateWheelScrollListener scrollListener = new DateWheelScrollListener(this);
		// One listener on all five wheels, so any wheel stopping rewrites the field being edited.
		for (WheelView wheel : new WheelView[]{wvYears, wvMonths, wvDays, wvHours, wvMins}) {
			wheel.addScrollingListener(scrollListener);
		}
		timePop = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Every close, including an outside tap, searches startTimeMillis to endTimeMillis.
		timePop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				searchAndPlay(startTimeMillis, endTimeMillis);
			}
		});
	}

	/**
	 * Takes month 1 to 12; Calendar months start at 0, hence month - 1, and day 1 keeps the date
	 * valid, e.g. (2023, 2) gives 28.
	 */
	int computeDays(int year, int month) {
		Calendar c = Calendar.getInstance();
		c.set(year, month - 1, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	String getItemText(WheelView wheel) {
		return wheel.getAdapter().getItem(wheel.getCurrentItem());
	}

	/** 滚轮上的日，超出该月天数时取该月最后一天 */
	String getDayText(int year, int month, WheelView wheel) {
		// Position 0 is day 1; e.g. position 30 in April gives min(31, 30) = 30.
		int day = Math.min(wheel.getCurrentItem() + 1, computeDays(year, month));
		return String.format(Locale.getDefault(), "%02d", day);
	}

	/** 滚轮转到 time 所示的时间（为空时取当前时间），并按两个输入框记下开始与结束时间 */
	void setStartEndTime(String time) {
		// Wheel positions are 0-based like Calendar.MONTH, while starMon and endMon hold 1 to 12.
		// The day adapter is rebuilt before its position is set so it fits the month. Both fields
		// are re-read on each call, so the dates and millis follow the texts even when no wheel is
		// moved.
		Calendar c = parseTime(time);
		wvYears.setCurrentItem(c.get(Calendar.YEAR) - MIN_YEAR);
		wvMonths.setCurrentItem(c.get(Calendar.MONTH));
		maxDays = computeDays(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
		wvDays.setAdapter(new NumericWheelAdapter(1, maxDays, "%02d"));
		wvDays.setCurrentItem(c.get(Calendar.DAY_OF_MONTH) - 1);
		wvHours.setCurrentItem(c.get(Calendar.HOUR_OF_DAY));
		wvMins.setCurrentItem(c.get(Calendar.MINUTE));

		Calendar start = parseTime(mStart.getText().toString());
		starYear = start.get(Calendar.YEAR);
		starMon = start.get(Calendar.MONTH) + 1;
		starDay = start.get(Calendar.DAY_OF_MONTH);
		startTimeMillis = start.getTimeInMillis();
		Calendar end = parseTime(mEnd.getText().toString());
		endYear = end.get(Calendar.YEAR);
		endMon = end.get(Calendar.MONTH) + 1;
		endDay = end.get(Calendar.DAY_OF_MONTH);
		endTimeMillis = end.getTimeInMillis();
	}

	/**
	 * Text that does not parse leaves c at the current time.
	 */
	private Calendar parseTime(String time) {
		Calendar c = Calendar.getInstance();
		try {
			c.setTimeInMillis(TimeSettingUtils.getTimeMillis(time));
		} catch (ParseException e) {
			Log.d(TAG, "time empty, use now: " + time);
		}
		return c;
	}

	private void requestOrientationDelaySetting() {
		// After two seconds DelayOrientationSetting hands orientation to the sensor.
		new DelayOrientationSetting().execute(new Object());
	}

	/**选择录像日期*/
	View.OnClickListener selectDayListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			//日 月 年 获取日期
			SimpleDateFormat  yearFormat=new SimpleDateFormat("yyyy");
			SimpleDateFormat  monthFormat=new SimpleDateFormat("MM");
			SimpleDateFormat  dayFormat=new SimpleDateFormat("dd");
			Log.d("SelectTime","selectTime");

			Date now=new Date();
			Log.d("TodayMonth", "msg:" + monthFormat.format(now));

			// The dialog opens on today's date.
			mDatePickerDialog = new DatePickerDialog(ctx,
					dateSetListener,
					Integer.parseInt(yearFormat.format(now)),
					Integer.parseInt(monthFormat.format(now)) - 1, //月份从0开始，所以这里要减一
					Integer.parseInt(dayFormat.format(now)));

			boolIsFirst = true;
			mDatePickerDialog.show();


		}

	};

	/** 选择日期后检索当天的录像并开始回放 */
	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
							  int dayOfMonth) {
			Log.d("TodayTag", "msg:"+ year);
			Log.d("TodayTag", "msg:"+ monthOfYear);
			Log.d("TodayTag", "msg:"+ dayOfMonth);


			SimpleDateFormat  yearFormat=new SimpleDateFormat("yyyy");
			SimpleDateFormat  monthFormat=new SimpleDateFormat("MM");
			SimpleDateFormat  dayFormat=new SimpleDateFormat("dd");

			Date now=new Date();

			// Only the first call for a pick is acted on; showing the dialog sets boolIsFirst back.
			if (boolIsFirst) {
				boolIsFirst = false;
				Calendar selectStartCal = Calendar.getInstance(Locale.getDefault());
				// set leaves the current milliseconds, so the start can carry up to 999 ms past
				// midnight.
				selectStartCal.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
				// A date is accepted when its day has begun, today or earlier.
				if (selectStartCal.getTimeInMillis() <= System.currentTimeMillis()) {

					final long startTime = selectStartCal.getTimeInMillis();

					Log.d("selectTime", "msgstart:" + startTime);
					Calendar selectEndCal;

					final long endTime;

					// For today the range ends now; any earlier day ends at 23:59:59 of that day.
					if (year == Integer.parseInt(yearFormat.format(now)) && (monthOfYear + 1) == Integer.parseInt(monthFormat.format(now)) && dayOfMonth == Integer.parseInt(dayFormat.format(now))) {
						endTime= System.currentTimeMillis();


					} else {

						selectEndCal = Calendar.getInstance(Locale.getDefault());
						selectEndCal.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
						endTime = selectEndCal.getTimeInMillis();

					}
					Log.d("selectTime", "msgend:" + endTime);

					// The range stays in UTC ms; searchRecord shifts it to device seconds.
					searchAndPlay(startTime, endTime);
				} else {

					Toast.makeText(ctx, "查看不了未来的录像哦", Toast.LENGTH_SHORT).show();

				}
			}

		}

	};


	/** 检索 [startTime, endTime]（毫秒）的录像并开始回放；选择日期与关闭时间弹窗都走这里 */
	private void searchAndPlay(final long startTime, final long endTime) {
		ThreadPoolService.instance().sumbit(new Runnable(){

			@Override
			public void run() {

				boolean mSearchSuccess = false;
				// A failed earlier connect or login is tried again by device id, up to five tries
				// each.
				if (isSuccess !=0 || login !=0){

					for (int i=0;i<5;i++){
						isSuccess = mEseeLive.connectDevice3(mP2pHandler, deviceId, null, 1);
						if (isSuccess==0){
							break;
						}
					}
					for (int i=0;i<5;i++){
						login = mEseeLive.loginDevices(user, pwd, mP2pHandler);
						if (login==0){
							break;
						}
					}

				}
				if (isSuccess==0&&login==0) {
					// Any running playback is stopped before the new search; its handle is cleared
					// when the stop succeeds.
					stopplayback();
					for (int i=0;i<5;i++){
						// Up to five tries; a success sets mPlayBeginTime and mPlayEndTime, which
						// the start below uses.
						mSearchSuccess = searchRecord(mP2pHandler, mChannels, mChannels.length, startTime, endTime, mVideoType);
						if (mSearchSuccess){
							break;
						}
					}
					if (mSearchSuccess) {
						Log.d("play", "start play");
						startplayback(mPlayBeginTime, mPlayEndTime);
						Log.d("Handler","ture start to start");
						// The button ends on "暂停", as at start-up, so the next
						// tap pauses.
						playHandler.sendEmptyMessage(HandlerPause);
					} else {
						Log.d("Handler", "search faile");
						playHandler.sendEmptyMessage(HandlerSearchFial);
					}

				}else {

					Log.d("Handler", "search faile");
					playHandler.sendEmptyMessage(HandlerSearchFial);
				}


			}

		});
	}

	/**按住时间条时暂停进度更新，松开后恢复*/

	TimeBar.OnHandTouchCallback onTouchCallback = new TimeBar.OnHandTouchCallback() {

		@Override
		public void onHandTouchTimebar(MotionEvent e) {
			// Down clears the handler's flag so case 5 stops moving the bar under the finger; up
			// sets it again.
			switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:

					if (!boolIsFirstRemove) {
						boolIsFirstRemove = true;
						Log.d("actionMove", "取消handle和清理时间队列");
						playHandler.setIsAllow(false);

					}
					break;
				case MotionEvent.ACTION_UP:

					if (boolIsFirstRemove) {
						boolIsFirstRemove = false;
						Log.d("actionMove", "添加handle和清理时间队列");
						playHandler.setIsAllow(true);

					}

					break;
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		Log.i(TAG,"onConfigurationChanged");
		// Landscape goes full screen, hides the title, bottom times and info, and sizes the video
		// to the display after saving its height in lastHeight; portrait restores the views and
		// that height.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.i(TAG,"横屏");
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// 去除标题栏
			mTitle.setVisibility(View.INVISIBLE);
			mBottomTime.setVisibility(View.GONE);
			mInfo.setVisibility(View.GONE);

			lastHeight = mVideoContainer.getHeight();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					new ViewGroup.LayoutParams(getWindowManager().getDefaultDisplay()
							.getWidth(), getWindowManager().getDefaultDisplay()
							.getHeight()));

			mVideoContainer.setLayoutParams(params);

		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.i(TAG,"竖屏");
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lastHeight));

			mTitle.setVisibility(View.VISIBLE);
			mInfo.setVisibility(View.VISIBLE);
			mBottomTime.setVisibility(View.VISIBLE);
			mVideoContainer.setLayoutParams(params);

		}

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Sleeps two seconds on a background thread, then on the UI thread lets the sensor pick
	 * orientation.
	 */
	private class DelayOrientationSetting extends
			AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

	}

	/**
	 * Created with the activity on the UI thread, so its messages run there. boolIsAllow starts
	 * false, is set by the first received frame and is toggled by time bar touches; only case 5
	 * checks it.
	 */
	@SuppressLint("HandlerLeak")
	public class PlaybackHandler extends Handler {

		private boolean boolIsAllow=false;

		public void setIsAllow(boolean boolIsAllow){

			this.boolIsAllow = boolIsAllow;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

				case HandlerStart: {
					mPlaybackStart.setText("播放");

					break;
				}
				case HandlerPause: {
					mPlaybackStart.setText("暂停");

					break;
				}
				case HandlerStartTime: {
					mStart.setText((String) msg.obj);
					break;
				}
				case HandlerEndTime: {
					mEnd.setText((String) msg.obj);
					break;
				}
				case HandlerUpdataTime: {
					if(boolIsAllow){
						updateTimeBarCurrentTime(mTimeBar, (long )msg.obj);
					}

					break;
				}
				case HandlerResume: {
					mPlaybackStart.setText("继续");
					break;
				}
				case HandlerSearchFial:{
					mVedioSurfaceView.setboolisconnect(false);
					break;
				}

			}
			super.handleMessage(msg);
		}
	}

	@Override
	public void onClick(View v) {

		// The play button's text is the state: 播放 starts the found range, 暂停 pauses, 继续 resumes;
		// handler messages change it after each action.
		if (v.getId() == MResource.getIdByName(PlaybackActivity.this,"id", "btn_playback_start_or_pause")) {
			String btnText = mPlaybackStart.getText().toString();
			if (btnText.equals("播放")) {
				Log.d("Handler","点击了播放按钮");
				startplaybackRun(mPlayBeginTime, mPlayEndTime);
			}else if(btnText.equals("暂停")) {
				Log.d("Handler","点击了暂停按钮");
				pauseplaybackRun();
			}else if(btnText.equals("继续")){
				Log.d("Handler","点击了继续按钮");
				resumeplaybackRun();

			}

		}
		if (v.getId() == MResource.getIdByName(PlaybackActivity.this, "id", "btn_playback_stop")) {
			stopplaybackRun();
		}
		if (v.getId() == MResource.getIdByName(PlaybackActivity.this, "id", "btn_playback_replay")) {
			replayplaybackRun();
		}
	}

	private void startplaybackRun(final long start, final long end) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				startplayback(start, end);
			}
		};
		ThreadPoolService.instance().sumbit(run);
	}

	/**
	 * Runs on a pool thread. With no P2P handle nothing starts; otherwise up to five tries pass a
	 * channel count of 1, and failure marks the view not connected through case 7. HandlerPause is
	 * sent in every case.
	 */
	private void startplayback(final long start,final long end) {
		if (mP2pHandler != 0) {
			char[] ch = mChannels;
			for (int i=0;i<5;i++){
				mPlaybackHandler = mEseeLive.playback_Start(mP2pHandler, ch, 1, start, end, mVideoType);

				if (mPlaybackHandler !=0){

					break;
				}
			}
			if (mPlaybackHandler != 0) {
				boolIsStart=true;

			}else {

				Log.d("Handler", "searchfial:" + mPlaybackHandler);
				playHandler.sendEmptyMessage(HandlerSearchFial);
			}
		}

		Log.d("Handler","true to pause");
		playHandler.sendEmptyMessage(HandlerPause);

	}

	private void pauseplaybackRun() {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				pauseplayback();
			}

		};
		ThreadPoolService.instance().sumbit(run);
	}

	/**
	 * boolIsStart is cleared only on a 0 result; HandlerResume follows whenever playback is not
	 * running afterwards.
	 */
	private void pauseplayback() {
		if (mPlaybackHandler != 0) {
			final int ret = mEseeLive.playback_Pause(mPlaybackHandler);
			Log.i(TAG, "pause playback_handler: " + mPlaybackHandler);
			if (ret==0) {

				boolIsStart=false;

			}
		}

		Log.d("Hnalder", "true to resume");
		if (!boolIsStart) {

			playHandler.sendEmptyMessage(HandlerResume);
		}


	}

	private void resumeplaybackRun() {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				resumeplayback();

			}
		};
		ThreadPoolService.instance().sumbit(run);

	}

	/**
	 * The button goes to 暂停 only when playback runs after the call.
	 */
	private void resumeplayback() {
		if (mPlaybackHandler != 0) {
			final int ret = mEseeLive.playback_Continue(mPlaybackHandler);
			if (ret==0) {
				boolIsStart=true;
			}
			Log.d("Handler"," true to pause");
			if (boolIsStart) {

				playHandler.sendEmptyMessage(HandlerPause);
			}

		}
	}

	/**
	 * Stops playback, then closes the device channel of mP2pHandler, both on the pool.
	 */
	private void stopplaybackRun() {

		Runnable run = new Runnable() {

			@Override
			public void run() {
				stopplayback();

				mEseeLive.closesDeviceChannel(mP2pHandler);
			}
		};
		ThreadPoolService.instance().sumbit(run);

	}

	/**
	 * Only a 0 result stops FFmpeg and the view, clears the handle and sets the button to 播放;
	 * otherwise handle and state stay.
	 */
	private void stopplayback() {
		if (mPlaybackHandler != 0) {
			final int ret = mEseeLive.playback_Stop(mPlaybackHandler);
			if (ret==0) {
				mFFmpeg.stop();
                mVedioSurfaceView.stop();
				boolIsStart=false;
				mPlaybackHandler=0;
				Log.d("Handler","stop play back");

				playHandler.sendEmptyMessage(HandlerStart);

			}
		}
	}

	private void replayplaybackRun() {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				replayplayback();
			}
		};
		ThreadPoolService.instance().sumbit(run);

	}

	/**
	 * Stops and restarts from mPlayBeginTime to mPlayEndTime.
	 */
	private void replayplayback() {
		stopplayback();
		startplayback(mPlayBeginTime, mPlayEndTime);
		boolIsStart=true;
		Log.d("Handler","replay true to pause");
		playHandler.sendEmptyMessage(HandlerPause);


	}

	/**
	 * newstart is in device seconds, from the time bar callback.
	 */
	private void dragplayback(final long newstart, final long end) {
		stopplayback();
		startplayback(newstart, end);
		boolIsStart=true;

	}

	/**
	 * Set on the first frame, which turns on time bar updates and gives the surface view the
	 * handler.
	 */
	private boolean isFirstSetHandler = false;

	@Override
	public void onRecvRecFrameListener(byte[] frame, int len, int type, int width,
									   int height, String avencode, int sampleRate, int sampleWidth,
									   int sampleChannel, int channel, int timeStamp, int genTime) {



		if (isFirstSetHandler == false){
			isFirstSetHandler = true;
			playHandler.setIsAllow(true);
			mVedioSurfaceView.setPlayHandler(playHandler);
		}

		// Type 1 sets the size and starts the view and FFmpeg before the frame is passed; other
		// types are passed straight on.
		if(type == 1){
			mFFmpeg.setHeightAndWidth(width, height);
			mVedioSurfaceView.start();
			mFFmpeg.start();
			mFFmpeg.setframData(frame);
		}else{

			mFFmpeg.setframData(frame);

		}

		Log.d("gentime","gentime:"+ genTime);
		// genTime is device seconds: minus 28,800 and times 1,000 gives UTC ms, e.g. 1,700,028,800
		// gives 1,700,000,000,000. The message goes to the surface view's queue, not straight to
		// the handler.
		msgtime = MakeMessage(HandlerUpdataTime,(genTime-TIME_OFF_SET)*1000L);
		mVedioSurfaceView.setmQueue(msgtime);

	}

	@Override
	protected void onDestroy() {
		// The stop runs later on the pool, so it can finish after the activity is destroyed;
		// frames that still arrive are no longer handed to this activity.
		stopplaybackRun();
		mEseeLive.setRecvRecFrameListener(null);
		super.onDestroy();
	}

}
