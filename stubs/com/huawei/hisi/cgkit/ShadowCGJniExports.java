/*
 * Stand-in for the native graphics runtime library "cgkit" (a renderer), which can't be had here.
 * A Robolectric shadow of CGJniExports, named in robolectric.properties: it takes the calls of the
 * native methods and keeps plain state per application, so that the app's driving of the runtime
 * can be seen. It draws nothing.
 */
package com.huawei.hisi.cgkit;

import android.content.res.AssetManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CGJniExports.class)
public class ShadowCGJniExports {

	private static final String TAG = "cgkit";
	private static final Map<Long, App> apps = new ConcurrentHashMap<Long, App>();
	private static final AtomicLong lastHandle = new AtomicLong();
	static volatile String packageName;
	static volatile String externalPath;
	static volatile boolean hasAssets;

	/** What the runtime holds for one application. */
	static class App {
		volatile Surface surface;
		volatile boolean initialized;
		volatile boolean paused;
		volatile boolean ended;
		volatile int initializations;
		volatile int width;
		volatile int height;
		volatile int frames;
		volatile int renders;
		volatile long timeStamp;
		final List<String> events = new CopyOnWriteArrayList<String>();

		@Override
		public String toString() {
			return "initialized=" + initialized + " paused=" + paused + " ended=" + ended + " size=" + width + "x"
					+ height + " frames=" + frames + " renders=" + renders + " events=" + events;
		}
	}

	static long lastHandle() {
		return lastHandle.get();
	}

	static App app(long applicationPtr) {
		return apps.get(applicationPtr);
	}

	@Implementation
	protected long createCgkitApplicationNative() {
		long handle = lastHandle.incrementAndGet();
		apps.put(handle, new App());
		Log.i(TAG, "create " + handle);
		return handle;
	}

	@Implementation
	protected void configNative(AssetManager assetManager, String packageName, String externalPath) {
		ShadowCGJniExports.hasAssets = assetManager != null;
		ShadowCGJniExports.packageName = packageName;
		ShadowCGJniExports.externalPath = externalPath;
		Log.i(TAG, "config assets:" + hasAssets + " package:" + packageName + " path:" + externalPath);
	}

	@Implementation
	protected void initializeNative(Surface surface, long applicationPtr) {
		App app = app(applicationPtr);
		app.surface = surface;
		app.initialized = true;
		app.initializations++;
		Log.i(TAG, "initialize " + applicationPtr + " surface:" + surface);
	}

	@Implementation
	protected boolean resumeNative(Surface surface, int width, int height, long applicationPtr) {
		App app = app(applicationPtr);
		boolean resumed = app.initialized && surface.isValid();
		if (resumed) {
			app.width = width;
			app.height = height;
			app.paused = false;
		}
		Log.i(TAG, "resume " + applicationPtr + " " + width + "x" + height + ": " + resumed);
		return resumed;
	}

	@Implementation
	protected void pauseNative(long applicationPtr) {
		app(applicationPtr).paused = true;
		Log.i(TAG, "pause " + applicationPtr);
	}

	@Implementation
	protected void resizeNative(int width, int height, long applicationPtr) {
		App app = app(applicationPtr);
		app.width = width;
		app.height = height;
		Log.i(TAG, "resize " + applicationPtr + " " + width + "x" + height);
	}

	@Implementation
	protected void runNative(long applicationPtr) {
		app(applicationPtr).frames++;
		try {
			// a swap bound to a 60 Hz display
			Thread.sleep(16);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Implementation
	protected void updateNative(long applicationPtr, long timeStamp) {
		app(applicationPtr).timeStamp = timeStamp;
		Log.i(TAG, "update " + applicationPtr + " " + timeStamp);
	}

	@Implementation
	protected void renderNative(long applicationPtr) {
		app(applicationPtr).renders++;
		Log.i(TAG, "render " + applicationPtr);
	}

	@Implementation
	protected void dispatchTouchEventNative(MotionEvent event, long applicationPtr) {
		String touch = "touch " + MotionEvent.actionToString(event.getAction()) + " " + event.getX() + "," + event.getY();
		app(applicationPtr).events.add(touch);
		Log.i(TAG, touch);
	}

	@Implementation
	protected void dispatchKeyEventNative(KeyEvent event, long applicationPtr) {
		String key = "key " + (event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ") + event.getKeyCode();
		app(applicationPtr).events.add(key);
		Log.i(TAG, key);
	}

	/** The frame's pixels from (offsetx, offsety) on, row by row: a cleared, opaque black frame. */
	@Implementation
	protected int[] getSnapshotDataNative(int offsetx, int offsety, long applicationPtr) {
		App app = app(applicationPtr);
		int[] pixels = new int[0];
		if (offsetx >= 0 && offsety >= 0 && offsetx < app.width && offsety < app.height) {
			pixels = new int[(app.width - offsetx) * (app.height - offsety)];
			Arrays.fill(pixels, 0xFF000000);
		}
		Log.i(TAG, "snapshot " + applicationPtr + " from " + offsetx + "," + offsety + ": " + pixels.length);
		return pixels;
	}

	@Implementation
	protected void uninitializeNative(long applicationPtr) {
		App app = app(applicationPtr);
		app.surface = null;
		app.initialized = false;
		app.ended = true;
		Log.i(TAG, "uninitialize " + applicationPtr + " on " + Thread.currentThread().getName());
	}
}
