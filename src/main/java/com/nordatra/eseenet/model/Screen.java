package com.nordatra.eseenet.model;

import com.corsee.sdk.FFmpeg;
import com.nordatra.eseenet.video.VideoSurfaceView;

/**
 * 一个画面：设备、通道、码流、P2P 句柄、解码器与显示的 view
 */
public class Screen {
    private String mDeviceId;
    private int mChannel;
    private int mStream;
    private int mP2pHandler;
    private FFmpeg mFFmpeg;
    private VideoSurfaceView mVedioSurfaceView;

    public Screen(String deviceId, int channel, int stream, int p2pHandler, FFmpeg ffmpeg, VideoSurfaceView view) {
        mDeviceId = deviceId;
        mChannel = channel;
        mStream = stream;
        mP2pHandler = p2pHandler;
        mFFmpeg = ffmpeg;
        mVedioSurfaceView = view;
    }

    public String getmDeviceId() {
        return mDeviceId;
    }

    public int getmChannel() {
        return mChannel;
    }

    public int getmStream() {
        return mStream;
    }

    public void setmStream(int stream) {
        mStream = stream;
    }

    public int getmP2pHandler() {
        return mP2pHandler;
    }

    public FFmpeg getmFFmpeg() {
        return mFFmpeg;
    }

    public VideoSurfaceView getmVedioSurfaceView() {
        return mVedioSurfaceView;
    }
}
