/*
 * Draws video bitmaps onto an Android surface. When no video is being drawn, it shows a looping
 * twelve-image loading animation over a stretched background, or a connect-failed message. A
 * caller fills the shared Frame from getFrame and sets its change flag; the render task submitted
 * by start() polls that Frame, stretches each new bitmap to the current drawing size, shifts it by
 * the pinch offsets, and forwards one queued Message to the playback handler per drawn frame. The
 * render and animation tasks run on a thread pool and are steered by the surface-exists, rendering
 * and animation flags; each task exits once a newer task of its kind records its own thread.
 * Surface callbacks choose which task to run and redraw the last bitmap after a resize, while
 * two-finger touches change the drawing size and offsets used for later frames.
 */
package com.nordatra.eseenet.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.nordatra.eseenet.activity.PlaybackActivity;
import com.nordatra.eseenet.util.PrintScreenUtil;
import com.nordatra.eseenet.util.ThreadPoolService;
import com.nordatra.eseeplugin.utils.MResource;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VideoSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback, Runnable, View.OnTouchListener {
	private Context mContext;
	private Frame currFrame = null;
	/**
	 * Last bitmap the render loop drew; screen(), getBitmap() and the redraw in surfaceChanged
	 * read it, and it stays null until the first changed frame is drawn.
	 */
	private Bitmap currBitmap = null;
	private int width = 0;
	private int height = 0;
	private SurfaceHolder mSurfaceHolder;
	private Canvas mCanvas;
	private float scaleWidth;
	private float scaleHeight;
	private Matrix mMatrix;
	/**
	 * Shared hand-off point between the caller that supplies bitmaps and the render loop, which
	 * only reads it.
	 */
	private Frame frame;
	private boolean boolIsPlay;
	private ThreadPoolService mThreadService;
	private boolean boolIsRecord = false;// 判断是否正在录像
	private Bitmap recordBitmap;
	private String connect;
	private Drawable mBackDrawable;
	private float centreX, centreY;
	private boolean boolisconnect = true;
	private Bitmap mBackBitmap;
	private BitmapDrawable backDrawable;
	/**
	 * Held by the loading task and by surfaceChanged around lockCanvas; the render loop does not
	 * take it and synchronizes on mSurfaceHolder instead.
	 */
	private Lock canvasLock = new ReentrantLock();
	/**
	 * Target drawing size, not necessarily the view size: surfaceChanged, the pinch listener and
	 * the two setters change it, and every scale factor below divides it by a bitmap dimension.
	 */
	private int mSurfaceViewWidth;
	private int mSurfaceViewHeight;
	private ConcurrentLinkedQueue<Message> mQueue = new ConcurrentLinkedQueue<Message>();
	private int[] loading = new int[12];// 加载图片的数组
	private Bitmap[] loadBitmap = new Bitmap[12];// 获取加载图片数组
	WeakReference<Bitmap[]> weakBit;
	/**
	 * 实现接口 PlaybackHandler 消息回调的机制
	 */
	private PlaybackActivity.PlaybackHandler playHandler;

	/**
	 * 设置接收播放消息的handler
	 */
	public void setPlayHandler(PlaybackActivity.PlaybackHandler playHandler) {
		this.playHandler = playHandler;
	}

	/**
	 * Queued messages reach playHandler only while the render loop is drawing changed frames and a
	 * handler is set; clearmQueue drops any still pending.
	 */
	public void setmQueue(Message msg) {
		this.mQueue.add(msg);
	}

	public void clearmQueue() {
		mQueue.clear();
	}

	/**
	 * 渲染线程
	 */
	private AtomicBoolean rannderThreadrunning;
	/**
	 * True from surfaceCreated until surfaceDestroyed; both drawing loops end as soon as it is
	 * false.
	 */
	private AtomicBoolean createSurfaceView;
	/** 当前的渲染线程与加载动画线程，旧的任务见到自己被替换后退出 */
	private volatile Thread renderThread, loadingThread;

	@SuppressLint("NewApi")
	public VideoSurfaceView(Context context) {
		super(context);
		this.setFocusable(true);
		mContext = context;
		connect = mContext.getResources().getString(
				MResource.getIdByName(mContext, "string", "connect_fail"));
		// 录像时显示的图标
		mBackDrawable = mContext.getResources().getDrawable(
				MResource.getIdByName(context, "drawable", "recording"));
		// The casts here and at the next lookup throw ClassCastException unless both drawables are
		// bitmaps.
		recordBitmap = ((BitmapDrawable) mBackDrawable).getBitmap();
		// 显示提示字幕的背景
		backDrawable = (BitmapDrawable) mContext.getResources().getDrawable(
				MResource.getIdByName(context, "drawable", "no_video"));
		mBackBitmap = backDrawable.getBitmap();
		rannderThreadrunning = new AtomicBoolean();
		createSurfaceView = new AtomicBoolean();
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		frame = new Frame();
		mMatrix = new Matrix();
		mThreadService = ThreadPoolService.instance();

		// Fills loadBitmap, so the animation is enabled by default until setLoading replaces the
		// array.
		getLodingMR();
		// 监听是否是缩放手势
		mPlayScale = new ScaleGestureDetector(mContext,
				new PlayOnScaleListener());
		loadingThreadrunning = new AtomicBoolean();
	}

	/**
	 * 从资源获得load图片
	 */
	private void getLodingMR() {
		loading[0] = MResource.getIdByName(mContext, "drawable", "ld_0");
		loading[1] = MResource.getIdByName(mContext, "drawable", "ld_1");
		loading[2] = MResource.getIdByName(mContext, "drawable", "ld_2");
		loading[3] = MResource.getIdByName(mContext, "drawable", "ld_3");
		loading[4] = MResource.getIdByName(mContext, "drawable", "ld_4");
		loading[5] = MResource.getIdByName(mContext, "drawable", "ld_5");
		loading[6] = MResource.getIdByName(mContext, "drawable", "ld_6");
		loading[7] = MResource.getIdByName(mContext, "drawable", "ld_7");
		loading[8] = MResource.getIdByName(mContext, "drawable", "ld_8");
		loading[9] = MResource.getIdByName(mContext, "drawable", "ld_9");
		loading[10] = MResource.getIdByName(mContext, "drawable", "ld_10");
		loading[11] = MResource.getIdByName(mContext, "drawable", "ld_11");

		// loadBitmap still holds the array strongly, so get() cannot return null inside this loop.
		weakBit = new WeakReference<Bitmap[]>(loadBitmap);
		for (int i = 0; i < loading.length; i++) {
			Drawable d = mContext.getResources().getDrawable(loading[i]);
			BitmapDrawable b = (BitmapDrawable) d;
			weakBit.get()[i] = b.getBitmap();
		}
	}

	/**
	 * loadingRun indexes up to 11, so an array passed here needs at least 12 entries; passing null keeps
	 * later calls from starting the animation.
	 */
	public void setLoading(Bitmap[] loadBitmap) {
		this.loadBitmap = loadBitmap;
	}

	/**
	 * 设置是否已连接，未连接时加载线程显示连接失败提示
	 * 
	 * @param boolisconnect
	 */
	public void setboolisconnect(boolean boolisconnect) {
		this.boolisconnect = boolisconnect;
	}

	/**
	 * One pass draws one frame and then sleeps 100 ms, so the twelve frames cycle in a little over
	 * 1.2 seconds.
	 */
	private Runnable loadingRun = new Runnable() {
		@Override
		public void run() {
			Matrix loadingMatrix = new Matrix();
			Matrix bm = new Matrix();
			int i = 0;
			loadingThread = Thread.currentThread();
			// The animation runs only while the surface exists, no video is being rendered, it
			// has not been stopped and no later animation task has replaced it; start() clears
			// the third flag to end it.
			while (createSurfaceView.get() && !rannderThreadrunning.get()
					&& loadingThreadrunning.get() && loadingThread == Thread.currentThread()) {
				loadingMatrix.reset();
				loadingMatrix.postScale(1.0f, 1.0f);
				// The background is stretched to the drawing size on both axes; for example, a
				// 1080x720 surface and a 540x360 background give bx = 2 and by = 2.
				float bx = (float) mSurfaceViewWidth
						/ mBackBitmap.getWidth();
				float by = (float) mSurfaceViewHeight
						/ mBackBitmap.getHeight();
				bm.reset();
				bm.postScale(bx, by);
				// canvasLock is taken before lockCanvas and released on both exits, including the early
				// return, so surfaceChanged cannot draw at the same time.
				canvasLock.lock();
				Canvas loadingCanvas = mSurfaceHolder.lockCanvas();
				if (loadingCanvas != null) {
					// While disconnected, the text is drawn once without the background and the
					// task ends; clearing its flag lets a later stop() start a fresh animation.
					if (!boolisconnect) {

						Paint paint = new Paint();
						paint.setTextSize(50);
						paint.setFakeBoldText(false);
						paint.setColor(Color.WHITE);
						loadingCanvas.drawText(connect, 50, 50, paint);
						mSurfaceHolder.unlockCanvasAndPost(loadingCanvas);
						canvasLock.unlock();
						loadingThreadrunning.set(false);
						return;
					}
					loadingCanvas.save();
					// CLEAR mode zeroes every pixel to transparent, so the colour argument has no
					// effect.
					loadingCanvas.drawColor(Color.BLUE, PorterDuff.Mode.CLEAR);
					loadingCanvas.restore();
					loadingCanvas.translate(0, 0);
					loadingCanvas.drawBitmap(mBackBitmap, bm, null);
					// Centres the current frame; for example, a 1080-wide surface and a 100-wide
					// frame give an x shift of 490.
					loadingCanvas.translate((mSurfaceViewWidth - loadBitmap[i]
							.getWidth()) / 2.0f, 
							(mSurfaceViewHeight - loadBitmap[i]
									.getHeight()) / 2.0f);
					loadingCanvas.drawBitmap(loadBitmap[i], loadingMatrix, null);
					mSurfaceHolder.unlockCanvasAndPost(loadingCanvas);
				}
				// Runs even when lockCanvas returned null, so a skipped draw still releases the
				// lock and moves to the next frame.
				canvasLock.unlock();
				// Wraps after index 11, so loadBitmap must hold at least twelve entries.
				if (i >= 11) {
					i = 0;
				} else {
					i++;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
	};
	private AtomicBoolean loadingThreadrunning;
	private boolean boolIsLoadingStarted = false;

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		createSurfaceView.set(true);
		// The animation flag is set from here only once per view; after that, stop() restarts the
		// animation. Without loading bitmaps the flag stays false and the task exits at once. Each
		// new surface runs the render task once video has started, else the animation, as a
		// render task that started before it, or one that a destroyed surface ended, has stopped.
		if (!boolIsLoadingStarted) {
			boolIsLoadingStarted = true;
			if (loadBitmap != null) {
				loadingThreadrunning.set(true);
			}
		}
		// Runs the render task once video has started and the animation otherwise.
		mThreadService.sumbit(rannderThreadrunning.get() ? this : loadingRun);
	}

	private float offsetX = 0, offsetY = 0;

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// The new size is both the drawing size and the base for the next pinch, and clearing the
		// offsets drops any pan from an earlier zoom.
		mSurfaceViewWidth = width;
		mSurfaceViewHeight = height;
		oldSurfaceWidth = width;
		oldSurfaceHeight = height;

		offsetX = 0;
		offsetY = 0;
		Log.d("Change", "mSurfaceViewWidth:" + mSurfaceViewWidth
				+ ",mSurfaceViewHeight:" + mSurfaceViewHeight);
		// With no video running there is no redraw here; the loading loop reads the new size on
		// its next pass.
		if (rannderThreadrunning.get() && (null != currBitmap)) {
			// Clearing the flag first lets start() pass its guard and submit the render task again
			// after the redraw; the old task ends once the new one has started.
			rannderThreadrunning.set(false);
			canvasLock.lock();
			Canvas changC = holder.lockCanvas();
			Matrix changM = new Matrix();
			int changW = currBitmap.getWidth();
			int changH = currBitmap.getHeight();
			// Stretches the last bitmap to fill the surface; for example, a 640x360 bitmap on a
			// 1920x1080 surface gives 3.0 by 3.0, with no zoom offset.
			float changSW = (float) mSurfaceViewWidth / changW;
			float changSH = (float) mSurfaceViewHeight / changH;
			changM.reset();
			changM.postScale(changSW, changSH);
			changC.save();
			changC.drawColor(Color.BLUE, PorterDuff.Mode.CLEAR);
			changC.restore();
			changC.drawBitmap(currBitmap, changM, null);
			holder.unlockCanvasAndPost(changC);
			canvasLock.unlock();
			start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("Change", "surfaceDestroyed");
		// The rendering flag is left as it is, so when a new surface appears, surfaceCreated
		// resumes rendering rather than the animation.
		createSurfaceView.set(false);
	}

	/**
	 * Polls the shared Frame: it sleeps 200 ms while there is no bitmap, sleeps 10 ms while
	 * nothing has changed, and draws only when the change flag is set.
	 */
	@SuppressLint("NewApi")
	@Override
	public void run() {
		Log.d("TAG", "渲染线程开始");
		renderThread = Thread.currentThread();
		while (rannderThreadrunning.get() && createSurfaceView.get()
				&& renderThread == Thread.currentThread()) {
			if (frame == null) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			currFrame = frame;
			if (currFrame.bitmap == null) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			// Clearing the flag before drawing means a bitmap set during this draw still raises
			// the flag again for the next pass.
			if (frame.isBitmapChange) {
				frame.isBitmapChange = false;
				currBitmap = currFrame.bitmap;			
				width = currBitmap.getWidth();
				height = currBitmap.getHeight();
				// The matrix is rebuilt for every new frame, so zoom or resize changes appear at
				// the next frame; for example, a 640x360 frame on a 1280x720 drawing size scales
				// by 2.0 each way.
				scaleWidth = (float) mSurfaceViewWidth / width;
				scaleHeight = (float) mSurfaceViewHeight / height;
				mMatrix.reset();
				mMatrix.postScale(scaleWidth, scaleHeight);
				synchronized (mSurfaceHolder) {
					Log.d("info", "end");
					// Rechecked inside the lock, so a stop() or resize that cleared the flag after
					// the loop test skips this draw.
					if (rannderThreadrunning.get()) {
						mCanvas = mSurfaceHolder.lockCanvas();
						if (mCanvas != null) {
							mCanvas.save();
							mCanvas.drawColor(Color.BLUE, PorterDuff.Mode.CLEAR);
							mCanvas.restore();
							// The pinch offsets shift the zoomed image so the pinch focus stays in
							// place.
							mCanvas.translate(offsetX, offsetY);
							mCanvas.drawBitmap(currBitmap, mMatrix, null);
							if (boolIsRecord) {
								// The record icon is stretched to the full drawing size, which
								// includes any zoom.
								int widthr = recordBitmap.getWidth();
								int heightr = recordBitmap.getHeight();
								float w = (float) mSurfaceViewWidth / widthr;
								float h = (float) mSurfaceViewHeight
										/ heightr;
								Matrix m = new Matrix();
								m.reset();
								m.postScale(w, h);
								mCanvas.drawBitmap(recordBitmap, m, null);
							}
							mSurfaceHolder.unlockCanvasAndPost(mCanvas);

							/**
							 * 播放消息队列的消息，尤其是进度条的消息
							 */
							if (playHandler != null) {
								// One queued message is forwarded per drawn frame, so progress
								// messages advance at the frame rate; with none queued, none is sent.
								Message msg = mQueue.poll();
								if (msg != null) {
									playHandler.sendMessage(msg);
								}
							}

							// 每帧之间稍作间隔
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						} else {
							Log.d("info", "mCanvas is null");
						}
					}
				}
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the same instance on every call; a caller must set bitmap before setting
	 * isBitmapChange to true, because the render loop reads the flag first.
	 */
	public Frame getFrame() {
		if (frame == null) {
			frame = new Frame();
		}
		return frame;
	}

	/**
	 * The guard makes repeated calls submit one task; clearing the animation flag makes the
	 * loading loop exit at its next check.
	 */
	public void start() {
		if (!rannderThreadrunning.get()) {
			rannderThreadrunning.set(true);
			loadingThreadrunning.set(false);// 加载动画线程停止
			boolIsPlay = true;
			mThreadService.sumbit(this);
		}
	}

	/**
	 * Resets the connection flag so the restarted animation shows loading frames rather than the
	 * failure text, and submits a loading task only when none is flagged as running.
	 */
	public void stop() {
		if (rannderThreadrunning.get()) {
			Log.d("View", "停止渲染线程");
			rannderThreadrunning.set(false);
			boolIsPlay = false;
		}
		if (loadBitmap != null) {// 有加载图片时才显示加载动画
			boolisconnect = true;
			if (!loadingThreadrunning.get()) {
				loadingThreadrunning.set(true);
				mThreadService.sumbit(loadingRun);
			}
		}
	}

	/*
	 * 截屏
	 */
	public boolean screen() {
		if (null != currBitmap) {
			return PrintScreenUtil.saveScreen(currBitmap,
					PrintScreenUtil.createName(), mContext);
		} else {
			return false;
		}
	}

	public Bitmap getBitmap() {
		return currBitmap;
	}

	/*
	 * 判断是否正在播放
	 */
	public boolean getIsPlayer() {
		return boolIsPlay;
	}

	public class Frame {
		/**
		 * Volatile so that the render thread sees writes made on another thread.
		 */
		public volatile Bitmap bitmap;
		public int width;
		public int height;
		public volatile boolean isBitmapChange = false;
	}

	/*
	 * 设置开始录像
	 */
	public void setIsRecord(boolean b) {
		// Takes effect at the next changed frame, since unchanged frames are not redrawn.
		boolIsRecord = b;
	}

	/*
	 * 获取是否正在录像
	 */
	public boolean getIsRecord() {
		return boolIsRecord;
	}

	/**
	 * Gesture-start values: the finger span and the drawing size when the pinch began, against
	 * which onScale measures.
	 */
	private float firstSpan;
	private int oldSurfaceWidth;
	private int oldSurfaceHeight;
	private ScaleGestureDetector mPlayScale;
	class PlayOnScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The scale is measured from the start of the gesture, not per event; for example,
			// firstSpan 200 and current span 300 give 1.5, turning a 1280x720 base into 1920x1080.
			float scale = detector.getCurrentSpan() / firstSpan;
			mSurfaceViewWidth = (int) (oldSurfaceWidth * scale);
			mSurfaceViewHeight = (int) (oldSurfaceHeight * scale);
			Log.d("VideoTouch", "VideoTouch:detector"
					+ mSurfaceViewHeight + "scale:" + scale);
			Log.d("mSurfaceViewHeight", "mSurfaceViewHeight"
					+ mSurfaceViewHeight);
			// Keeps the focus point fixed on screen; for example, focus x 400 at scale 1.5 gives
			// offsetX = -(600 - 400) = -200.
			offsetX = -(detector.getFocusX() * scale - detector.getFocusX());
			offsetY = -(detector.getFocusY() * scale - detector.getFocusY());
			Log.d("ScaleBegin", "offsetX" + offsetX);
			return false;
		}

		/**
		 * 开始缩放 手势下时调用
		 */
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {

			Log.d("ScaleBegin",
					"中点的x坐标:" + detector.getFocusX() + "中点的y坐标:"
							+ detector.getFocusY());
			Log.d("ScaleBegin", "oldSurfaceWidth" + oldSurfaceWidth);
			centreX = detector.getFocusX();
			centreY = detector.getFocusY();
			firstSpan = detector.getCurrentSpan();
			// Copying the current size makes successive pinches compound, while offsets are
			// recomputed from scratch each time.
			oldSurfaceWidth = mSurfaceViewWidth;
			oldSurfaceHeight = mSurfaceViewHeight;
			return true;
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.d("VideoTouch", "VideoTouch:event");
		Log.d("VideoTouch", "VideoTouch" + event.getPointerCount());
		boolean b = false;
		// Only two-pointer events go to the detector and are consumed; single touches return false
		// and fall through to other handlers.
		if (event.getPointerCount() == 2) {
			mPlayScale.onTouchEvent(event);
			b = true;
		}
		return b;
	}

	/**
	 * 将缩放后的宽度设置到视频上
	 * 
	 * @param scalewidth
	 */
	public void setmSurfaceViewWidth(int scalewidth) {
		// Used when the next changed frame is drawn, and as the base for the next pinch.
		mSurfaceViewWidth = scalewidth;

	}

	/**
	 * 将缩放后的高度设置到视频上
	 * 
	 * @param scaleHeight
	 */
	public void setmSurfaceViewHeight(int scaleHeight) {
		mSurfaceViewHeight = scaleHeight;
	}
}
