// Stand-in for the camera SDK's H.264 decoder (a native library not served by any registry):
// decodes with JCodec and writes each picture as an ARGB Bitmap into the view's Frame.
package com.corsee.sdk;

import android.graphics.Bitmap;

import com.nordatra.eseenet.video.VideoSurfaceView;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.nio.ByteBuffer;

public class FFmpeg {
	public int mStreamId;
	public int p2pHandle;
	private VideoSurfaceView.Frame frame;
	private H264Decoder decoder;
	private int width;
	private int height;

	public void setFrame(VideoSurfaceView.Frame frame) {
		this.frame = frame;
	}

	public void setHeightAndWidth(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getFFmpegWidth() {
		return width;
	}

	public synchronized void start() {
		decoder = new H264Decoder();
	}

	public synchronized void stop() {
		decoder = null;
		width = 0;
	}

	/** Decodes one Annex B frame; frames before start() or after stop() are dropped. */
	public synchronized void setframData(byte[] data) {
		if (decoder == null || frame == null || width <= 0) {
			return;
		}
		Picture yuv = Picture.create((width + 15) & ~15, (height + 15) & ~15, ColorSpace.YUV420J);
		Picture pic;
		try {
			pic = decoder.decodeFrame(ByteBuffer.wrap(data), yuv.getData());
		} catch (RuntimeException e) {
			pic = null; // a frame this decoder can't use (no SPS/PPS before it) is dropped, as the SDK's does
		}
		if (pic == null) {
			return;
		}
		Picture rgb = Picture.create(pic.getWidth(), pic.getHeight(), ColorSpace.RGB);
		ColorUtil.getTransform(pic.getColor(), ColorSpace.RGB).transform(pic, rgb);
		byte[] p = rgb.getPlaneData(0);
		int[] argb = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = (y * pic.getWidth() + x) * 3;
				argb[y * width + x] = 0xff000000 | ((p[i] + 128) << 16) | ((p[i + 1] + 128) << 8) | (p[i + 2] + 128);
			}
		}
		frame.bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
		frame.width = width;
		frame.height = height;
		frame.isBitmapChange = true;
	}
}
