// Stand-in for the surface Android gives a SurfaceView, which Robolectric leaves out: the surface is
// created when the view is attached to its window and destroyed when it is detached, and lockCanvas
// gives a canvas over a bitmap, held by one drawer at a time as a real surface is.
package com.nordatra.eseedevice;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

import java.util.concurrent.locks.ReentrantLock;

// It extends Robolectric's VideoView shadow so that VideoView (a SurfaceView too) keeps that
// shadow's behaviour through ShadowDrawingVideoView.
@Implements(SurfaceView.class)
public class ShadowDrawingSurfaceView extends ShadowVideoView {
    /**
     * Fixed at 320 by 240, whereas a real surface takes the view's size or the size given to
     * setFixedSize.
     */
    private final Bitmap surface = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
    private final ReentrantLock drawing = new ReentrantLock();
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            drawing.lock();
            return new Canvas(surface);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            drawing.unlock();
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        // Only surfaceCreated is sent here, whereas Android follows it with surfaceChanged.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    @Implementation
    protected void onDetachedFromWindow() {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }
}
