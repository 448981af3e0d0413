/*
 * Holds one process-wide instance whose public methods pass their arguments unchanged to matching
 * native methods. createCgkitApplication returns a long handle, and every other call except config
 * takes that handle back as applicationPtr. Nothing here checks or stores the handle, so the
 * caller keeps it and passes it in. CGSurfaceView calls config and createCgkitApplication once at
 * construction, then drives initialize, resume, resize, pause, run and uninitialize from its
 * surface callbacks and render thread.
 */
package com.huawei.hisi.cgkit;

import android.content.res.AssetManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

/**
 * @desc common graphics runtime support package of hisilicon
 */

public class CGJniExports {
	
	/**
	 * Set once by the static block, so getInstance returns the same object on every call and never
	 * returns null.
	 */
	private static CGJniExports cgJniExports;
	
	static{
		// Runs during class initialisation, which the JVM performs once per class loader under its
		// own lock, so no further locking is needed.
		cgJniExports = new CGJniExports();
	}
	
	public static CGJniExports getInstance(){
		return cgJniExports;
	}

	/**
	 * native methods definition
	 */
	private native long createCgkitApplicationNative();

	private native void initializeNative(Surface surface, long applicationPtr);

	private native void uninitializeNative(long applicationPtr);

	private native boolean resumeNative(Surface surface, int width, int height, long applicationPtr);

	private native void pauseNative(long applicationPtr);

	private native void resizeNative(int width, int height, long applicationPtr);

	private native void runNative(long applicationPtr);

	private native void updateNative(long applicationPtr, long timeStamp);

	private native void renderNative(long applicationPtr);

	private native void configNative(AssetManager assetManager, String packageName, String externalPath);

	private native void dispatchTouchEventNative(MotionEvent event, long applicationPtr);

	private native void dispatchKeyEventNative(KeyEvent event, long applicationPtr);
	
	private native int[] getSnapshotDataNative(int offsetx, int offsety, long applicationPtr);
	
	/**
	 * Returns the native array as is; offsetx and offsety go to native code unchanged.
	 */
	public int[] getSnapshotData(int offsetx, int offsety, long applicationPtr){
		return getSnapshotDataNative(offsetx,offsety,applicationPtr);
	}

	/**
	 * wrappers around the native methods
	 */
	public long createCgkitApplication() {
		// The returned value is the handle that every applicationPtr parameter in this class
		// expects.
		return createCgkitApplicationNative();
	}

	public void initialize(Surface surface, long applicationPtr) {
		initializeNative(surface, applicationPtr);
	}

	public void uninitialize(long applicationPtr) {
		uninitializeNative(applicationPtr);
	}

	/**
	 * The boolean is the native result unchanged; CGSurfaceView stores it as the render thread's
	 * surface flag.
	 */
	public boolean resume(Surface surface, int width, int height, long applicationPtr) {
		return resumeNative(surface, width, height, applicationPtr);
	}

	public void pause(long applicationPtr) {
		pauseNative(applicationPtr);
	}

	public void resize(int width, int height, long applicationPtr) {
		resizeNative(width, height, applicationPtr);
	}

	public void run(long applicationPtr) {
		runNative(applicationPtr);
	}

	public void update(long applicationPtr, long timeStamp) {
		updateNative(applicationPtr, timeStamp);
	}

	public void render(long applicationPtr) {
		renderNative(applicationPtr);
	}

	/**
	 * Takes no handle, so it can run before createCgkitApplication, and CGSurfaceView calls it
	 * first.
	 */
	public void config(AssetManager assetManager, String packageName, String externalPath) {
		configNative(assetManager, packageName, externalPath);
	}

	public void dispatchKeyEvent(KeyEvent event, long applicationPtr) {
		dispatchKeyEventNative(event, applicationPtr);
	}

	public void dispatchTouchEvent(MotionEvent event, long applicationPtr) {
		dispatchTouchEventNative(event, applicationPtr);
	}
}
