// Stand-in for the surface Android gives a VideoView: see ShadowDrawingSurfaceView.
package com.nordatra.eseedevice;

import android.widget.VideoView;

import org.robolectric.annotation.Implements;

@Implements(VideoView.class)
public class ShadowDrawingVideoView extends ShadowDrawingSurfaceView {
}
