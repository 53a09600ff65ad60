package com.nordatra.eseenet.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.corsee.sdk.FFmpeg;
import com.nordatra.eseenet.model.Screen;
import com.nordatra.eseenet.video.PlayBackControl;
import com.nordatra.eseenet.video.VideoControl;
import com.nordatra.eseenet.video.VideoSurfaceView;
import com.nordatra.eseeplugin.login.EseeLive;
import com.nordatra.eseeplugin.utils.MResource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Vector;

/**
 * 实时预览：videoList 为 [设备列表, url, 标题, access_token, shareid(, 广告)]，每个设备一个画面，
 * 连接登录成功后打开该画面的码流；点击画面进入回放
 */
public class TestEseeNetActivity extends Activity {
    private static final String TAG = "TestEseeNetActivity";
    protected JSONArray videoList;
    private Vector<Screen> mScreenList = new Vector<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getIdByName(this, "layout", "eseenet_activity"));
        EseeLive eseeLive = EseeLive.instance();
        eseeLive.init();
        PlayBackControl control = PlayBackControl.instance(this);
        VideoControl.instance().setScreenList(mScreenList);
        control.setOnLoginListener(new PlayBackControl.loginRecordListener() {
            @Override
            public void onLogin(int handler, int login) {
                for (int i = 0; i < mScreenList.size(); i++) {
                    if (mScreenList.get(i).getmP2pHandler() == handler) {
                        Log.d(TAG, "login:" + login + ",screen:" + i);
                        if (login == 0) {
                            VideoControl.instance().start(i);
                        } else {
                            mScreenList.get(i).getmVedioSurfaceView().setboolisconnect(false);
                        }
                    }
                }
            }
        });
        try {
            videoList = new JSONArray(getIntent().getBundleExtra("videoList").getString("videoList"));
            ((TextView) findViewById(MResource.getIdByName(this, "id", "tv_title"))).setText(videoList.getString(2));
            JSONArray devices = videoList.getJSONArray(0);
            LinearLayout container = findViewById(MResource.getIdByName(this, "id", "ll_screens"));
            for (int i = 0; i < devices.length(); i++) {
                final JSONObject device = devices.getJSONObject(i);
                VideoSurfaceView view = new VideoSurfaceView(this);
                view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                view.setOnTouchListener(view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPlayback(device);
                    }
                });
                container.addView(view);
                FFmpeg ffmpeg = new FFmpeg();
                ffmpeg.p2pHandle = eseeLive.createp2phandle();
                mScreenList.add(new Screen(device.getString("devid"), device.optInt("channel"), ffmpeg.mStreamId, ffmpeg.p2pHandle, ffmpeg, view));
                control.AplConnect(device.getString("devid"), ffmpeg.p2pHandle, device.optString("user"),
                        device.optString("pwd"), device.optString("verify"), ffmpeg.mStreamId);
            }
        } catch (JSONException e) {
            Log.e(TAG, "videoList 格式错误", e);
        }
    }

    /** 回放该设备该通道今天到现在的录像 */
    private void openPlayback(JSONObject device) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Bundle playbackinfo = new Bundle();
        playbackinfo.putCharArray("channel", new char[]{(char) device.optInt("channel")});
        playbackinfo.putLong("startTime", today.getTimeInMillis());
        playbackinfo.putLong("endTime", System.currentTimeMillis());
        playbackinfo.putInt("type", 0);
        Bundle userinfo = new Bundle();
        userinfo.putString("deviceId", device.optString("devid"));
        userinfo.putString("user", device.optString("user"));
        userinfo.putString("pwd", device.optString("pwd"));
        userinfo.putString("verify", device.optString("verify"));
        Intent intent = new Intent(this, PlaybackActivity.class);
        intent.putExtra("playbackinfo", playbackinfo);
        intent.putExtra("userinfo", userinfo);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        VideoControl.instance().stop();
        super.onDestroy();
    }
}
