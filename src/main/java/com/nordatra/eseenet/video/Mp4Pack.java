package com.nordatra.eseenet.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.nordatra.eseenet.model.H264IFrameConfig;
import com.nordatra.eseenet.model.Screen;
import com.nordatra.eseenet.util.PrintScreenUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * 录像打包：画面的 VideoSurfaceView 设置了录像标志时，把该 P2P 句柄的帧写入 .mp4（与截屏同目录），
 * 从关键帧开始；标志清除后收到的下一帧结束该文件
 */
public class Mp4Pack {
    private static Mp4Pack instance = new Mp4Pack();
    private Map<Integer, MediaMuxer> mMuxers = new HashMap<>();
    private Map<Integer, Long> mStartUs = new HashMap<>();

    private Mp4Pack() {
    }

    public static Mp4Pack instance() {
        return instance;
    }

    public synchronized void pullFrameData(int p2pHandle, byte[] data, int width, int height) {
        VideoSurfaceView view = null;
        for (Screen screen : VideoControl.instance().getScreenList()) {
            if (screen.getmP2pHandler() == p2pHandle && screen.getmVedioSurfaceView().getIsRecord()) {
                view = screen.getmVedioSurfaceView();
            }
        }
        MediaMuxer muxer = mMuxers.get(p2pHandle);
        if (view == null) {
            if (muxer != null) {
                muxer.stop();
                muxer.release();
                mMuxers.remove(p2pHandle);
                Log.d("Mp4Pack", "录像结束:" + p2pHandle);
            }
            return;
        }
        long nowUs = System.nanoTime() / 1000;
        if (muxer == null) {
            if (width <= 0) {
                return;
            }
            H264IFrameConfig config = H264IFrameConfig.instance();
            File file = new File(PrintScreenUtil.getMediaDir(view.getContext()), PrintScreenUtil.createName() + ".mp4");
            try {
                muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException e) {
                Log.e("Mp4Pack", "创建录像文件失败", e);
                return;
            }
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, config.getWidth(), config.getHeight());
            format.setByteBuffer("csd-0", ByteBuffer.wrap(config.getSps()));
            muxer.addTrack(format);
            muxer.start();
            mMuxers.put(p2pHandle, muxer);
            mStartUs.put(p2pHandle, nowUs);
            Log.d("Mp4Pack", "开始录像:" + file.getAbsolutePath());
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, data.length, nowUs - mStartUs.get(p2pHandle), width > 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        muxer.writeSampleData(0, ByteBuffer.wrap(data), info);
    }
}
