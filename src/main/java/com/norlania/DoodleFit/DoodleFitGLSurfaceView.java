/*
 * GL view that installs the game renderer and sends each touch's action and truncated integer
 * coordinates to native code, reporting every event as handled.
 */
package com.norlania.DoodleFit;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

class DoodleFitGLSurfaceView extends GLSurfaceView {
	DoodleFitRenderer mRenderer;
    Activity activity;


    public DoodleFitGLSurfaceView(Activity activity) {
		super(activity);

        this.activity = activity;

        mRenderer = new DoodleFitRenderer(activity);
        setRenderer(mRenderer);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        mRenderer.nativeTouchEvent(event.getAction(), (int) event.getX(), (int) event.getY());
		return true;
	}
}
