/*
 * Connects GLSurfaceView callbacks to native code on the GL thread. On the first surface creation
 * in the process, it passes the activity, APK path, files directory and display size to the native
 * side. Each frame either clears to black or calls native rendering, depending on the activity's
 * clear flag. Size changes go to two native routines.
 */
package com.norlania.DoodleFit;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class DoodleFitRenderer implements GLSurfaceView.Renderer {
    private Activity activity;

    public DoodleFitRenderer(Activity activity) {
        this.activity = activity;
    }

	String apkFilePath = null;

	/**
	 * Static, so native init runs only once per process, even when the surface or activity is
	 * created again.
	 */
	static boolean s_firstCreate = true;

	public void init() {
		apkFilePath = ((DoodleFitActivity)activity).getAppInfo().sourceDir;
		String savePath = activity.getFilesDir().getAbsolutePath();
		Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		nativeInit(activity, apkFilePath, savePath, display.getWidth(), display.getHeight());
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The GL thread has no Looper of its own, so one is prepared for code on this thread that
        // needs it.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

		if(s_firstCreate)
		{
			// init is needed on first launch only
			s_firstCreate = false;
			init();
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// While the activity's clear flag is set, native rendering is skipped and the frame is
		// cleared to opaque black.
		if(((DoodleFitActivity)activity).getGlClear())
		{
			gl.glClearColor(0, 0, 0, 1);
			gl.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT);
		}
		else
			nativeRender();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		nativeResize(w, h);
        resizeCalculations(w, h);
	}

	static native void nativeKeyDown(int keyCode);
	static native void nativeKeyUp(int keyCode);
    static native void nativeTouchEvent(int action, int x, int y);

    private static native void resizeCalculations(int w, int h);
    private static native void nativeInit(Activity dfact, String apkFilePath, String saveFilePath, int w, int h);
    private static native void nativeResize(int w, int h);
    private static native void nativeRender();
    private static native void nativeDone();
}
