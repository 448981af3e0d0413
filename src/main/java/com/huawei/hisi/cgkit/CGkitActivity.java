/*
 * Shows a CGSurfaceView that runs the native application from "main-lib" and forwards the
 * activity's pause and resume to it. Its own Renderer callbacks only log.
 */
package com.huawei.hisi.cgkit;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class CGkitActivity extends Activity implements CGSurfaceView.Renderer{
	
	private static final String TAG = "CGkitActivity";
	private CGSurfaceView cgSurfaceView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		cgSurfaceView = new CGSurfaceView(this);
		// setRenderer comes before setContentView, so the render thread exists before any surface
		// callback dereferences it.
		cgSurfaceView.setRenderer(this);
		cgSurfaceView.setNativeApp("main-lib", "create_application");
		this.setContentView(cgSurfaceView);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The view's onPause waits for the render thread to see the cleared request before it
		// pauses native code.
		cgSurfaceView.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		cgSurfaceView.onResume();
	}

	@Override
	public void onDrawFrame() {
		// Called on CGThread, not the UI thread, after each native run step.
		Log.d(TAG, "onDrawFrame");
	}

	@Override
	public void surfaceCreate() {
		Log.d(TAG, "surfaceCreate");
	}

	@Override
	public void surfaceChanged(int width, int height) {
		Log.d(TAG, "surfaceChanged width:" + width + " height:" + height);
	}
}
