/*
 * Routes live video from EseeLive to a list of Screen entries, each pairing a decoder with a
 * surface view, channel, stream and connection handle. The eagerly created singleton registers
 * itself as EseeLive's frame listener in its constructor, so incoming frames reach
 * onRecvFrameListener. That method feeds each screen whose decoder handle matches, then hands a
 * copy to Mp4Pack. The other methods open (flag 1) or close (flag 0) device channels per screen or
 * for all screens, and stop decoders and views; all of them read the list by index.
 */
package com.nordatra.eseenet.video;

import android.graphics.Bitmap;
import android.util.Log;

import com.nordatra.eseenet.model.H264IFrameConfig;
import com.nordatra.eseenet.model.Screen;
import com.nordatra.eseenet.util.PrintScreenUtil;
import com.nordatra.eseeplugin.login.EseeLive;

import java.util.Vector;

public class VideoControl implements EseeLive.RecvFrameListener {
    private EseeLive mEseeLive;
    /**
     * Replaced wholesale by setScreenList; the indices given to suspend, replay, switchStream and
     * start(int) are not range-checked.
     */
    private Vector<Screen> mScreenList;
    private static VideoControl instance = new VideoControl();
    private Mp4Pack mMp4Pack;
    private H264IFrameConfig mH264IFrameConfig;
    private VideoControl() {
        init();
        mEseeLive = EseeLive.instance();
        mMp4Pack = Mp4Pack.instance();
        mEseeLive.setRecvFrameListener(this);
    }

    /**
     * Runs before the listener is registered in the constructor, so the screen list exists before
     * any frame can be delivered.
     */
    private void init() {
        mScreenList = new Vector<>();
        mH264IFrameConfig = H264IFrameConfig.instance();
    }

    public static VideoControl instance() {
        return instance;
    }

    public void setScreenList(Vector<Screen> screenList) {
        mScreenList = screenList;
    }

    public Vector<Screen> getScreenList() {
        return mScreenList;
    }

    /**
     * Screens without a decoder are skipped; the rest get the view's frame before the channel
     * opens with the decoder's own mStreamId rather than the screen's stored stream.
     */
    public void start() {
        for (int i = 0; i < mScreenList.size(); i++) {
            if (mScreenList.get(i).getmFFmpeg() != null) {
                Log.d("buildVideo", "start:" + i);
                mScreenList.get(i).getmFFmpeg().setFrame(mScreenList.get(i).getmVedioSurfaceView().getFrame());
                mEseeLive.openDeviceChannel(1, mScreenList.get(i).getmChannel(), mScreenList.get(i).getmFFmpeg().mStreamId, mScreenList.get(i).getmP2pHandler());
            }
        }
    }

    /*
    * 暂停单个画面的码流
    * */
    public void suspend(int index) {
        // Only closes the channel with flag 0; decoder and view keep running, unlike stop(int).
        mEseeLive.openDeviceChannel(0, mScreenList.get(index).getmChannel(), mScreenList.get(index).getmStream(), mScreenList.get(index).getmP2pHandler());
        Log.d("StopStream","now stopstream Control");
    }
    /*
    * 暂停所有画面的码流
    * */
    public void suspend() {
        for (int i = 0; i < mScreenList.size(); i++) {
            mEseeLive.openDeviceChannel(0, mScreenList.get(i).getmChannel(), mScreenList.get(i).getmStream(), mScreenList.get(i).getmP2pHandler());
        }
    }
     /*
    * 重新打开之前暂停的单个画面的码流
    * */
    public void replay(int index) {
        mEseeLive.openDeviceChannel(1, mScreenList.get(index).getmChannel(), mScreenList.get(index).getmStream(), mScreenList.get(index).getmP2pHandler());
        Log.d("ReplayStream","now replayStream Control");
    }
     /*
    * 重新打开之前暂停的所有画面的码流
    * */
    public void replay() {
        for (int i = 0; i < mScreenList.size(); i++) {
            mEseeLive.openDeviceChannel(1, mScreenList.get(i).getmChannel(), mScreenList.get(i).getmStream(), mScreenList.get(i).getmP2pHandler());
        }
    }

    /*
    * 关闭所有画面的通道并停止解码与显示
    * */
    public void stop() {
        for (int i = 0; i < mScreenList.size(); i++) {
            if (mScreenList.get(i).getmFFmpeg() != null) {
                Log.d("CloseP2pHandler","CloseP2pHandler:"+mScreenList.get(i).getmP2pHandler());
                mEseeLive.closesDeviceChannel(mScreenList.get(i).getmP2pHandler());
                mScreenList.get(i).getmFFmpeg().stop();
                mScreenList.get(i).getmVedioSurfaceView().stop();
            }
        }
    }

    /*
    * 切换码流
    * */
    public void switchStream(int index, int stream) {
        // Decoder and view stop first; the screen records the new stream last, so getmStream still
        // returns the old one for the close call.
        mScreenList.get(index).getmFFmpeg().stop();
        mScreenList.get(index).getmVedioSurfaceView().stop();

        mEseeLive.openDeviceChannel(0, mScreenList.get(index).getmChannel(), mScreenList.get(index).getmStream(), mScreenList.get(index).getmP2pHandler());

        mEseeLive.openDeviceChannel(1, mScreenList.get(index).getmChannel(), stream, mScreenList.get(index).getmP2pHandler());

        mScreenList.get(index).setmStream(stream);
    }

    public void start(int index) {
        // No null check, so the screen at index must have a decoder.
        mScreenList.get(index).getmFFmpeg().setFrame(mScreenList.get(index).getmVedioSurfaceView().getFrame());
        mEseeLive.openDeviceChannel(1, mScreenList.get(index).getmChannel(), mScreenList.get(index).getmFFmpeg().mStreamId, mScreenList.get(index).getmP2pHandler());
    }

    public void stop(int index) {
        // Out-of-range indices are ignored, and the channel is closed even for a screen without a
        // decoder.
        if (index < mScreenList.size()) {
            mEseeLive.closesDeviceChannel(mScreenList.get(index).getmP2pHandler());
            if (mScreenList.get(index).getmFFmpeg() != null) {
                mScreenList.get(index).getmFFmpeg().stop();
                mScreenList.get(index).getmVedioSurfaceView().stop();
            }
        }

    }

    @Override
    public void onRecvFrameListener(int p2phandle, byte[] data, int width, int height) {
        // The clone gives Mp4Pack its own bytes, separate from the array handed to the decoders.
        byte[] dataTemp = data.clone();
        for (int i = 0; i < mScreenList.size(); i++) {
            if (mScreenList.get(i).getmFFmpeg() != null) {
                Log.d("buildVideo", "onFrame:" + i);
                if (p2phandle == mScreenList.get(i).getmFFmpeg().p2pHandle) {
                    // Frames with a positive width update the shared H264IFrameConfig with size,
                    // length and the SPS extracted from data.
                    if (width > 0) {
                        Log.d("VideoWidthAndHeight", "width:" + width + ",height" + height);
                        mH264IFrameConfig.setHeight(height);
                        mH264IFrameConfig.setWidth(width);
                        mH264IFrameConfig.setLen(data.length);
                        mH264IFrameConfig.setSps(PrintScreenUtil.extractSps(data, data.length));
                        // A width differing from the decoder's, e.g. a change from 1280 to 640,
                        // resizes and restarts decoder and view before the frame is fed.
                        if (mScreenList.get(i).getmFFmpeg().getFFmpegWidth() != width) {
                            mScreenList.get(i).getmFFmpeg().setHeightAndWidth(width, height);
                            mScreenList.get(i).getmFFmpeg().start();
                            mScreenList.get(i).getmFFmpeg().setframData(data);
                            mScreenList.get(i).getmVedioSurfaceView().start();
                        } else {
                            mScreenList.get(i).getmFFmpeg().setframData(data);
                            Bitmap bitmap = mScreenList.get(i).getmVedioSurfaceView().getBitmap();
                            if (bitmap == null) {
                                Log.d("Thumbnai", "bitmap is null control");
                            }
                            // Thumbnails are sent only for same-width sized frames, and only when
                            // a listener is set and the view returned a bitmap.
                            if (thumbnaiCallback != null&&bitmap!=null) {
                                thumbnaiCallback.onThumbnailListener(bitmap, mScreenList.get(i).getmDeviceId(),mScreenList.get(i).getmChannel());
                            }
                        }
                    } else {
                        // Frames without size information go to the decoder as they are.
                        mScreenList.get(i).getmFFmpeg().setframData(data);
                    }
                }
            }
        }
        // Every frame reaches Mp4Pack, including frames whose handle matched no screen.
        mMp4Pack.pullFrameData(p2phandle, dataTemp, width, height);
    }

    /**
     * Null disables thumbnails; set and cleared only through the two methods below.
     */
    private ThumbnailListener thumbnaiCallback = null;

    public interface ThumbnailListener {
        void onThumbnailListener(Bitmap bitmap, String deviceId, int channel);
    }

    public void setThumbnaiCallback(ThumbnailListener callback) {
        thumbnaiCallback = callback;
    }

    /**
     * 删除对像不释放
     */
    public void removeThumbnaiCallback() {
        thumbnaiCallback = null;
    }
}
