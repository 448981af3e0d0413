/*
 * Launcher that plays the window system and the user for Robolectric, the app's host here. It starts
 * the real CGkitActivity, gives its CGSurfaceView a window surface through the callbacks the view
 * registered, and does the actions read from standard input, one a line (see the README).
 */
package com.huawei.hisi.cgkit;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class CGkitHost {

	/** The window's surface and its frame. */
	static class Window extends ShadowSurfaceView.FakeSurfaceHolder {
		Surface surface;
		final Rect frame = new Rect();

		@Override
		public Surface getSurface() {
			return surface;
		}

		@Override
		public Rect getSurfaceFrame() {
			return frame;
		}
	}

	ActivityController<CGkitActivity> controller;
	CGSurfaceView view;
	final Window window = new Window();

	public static void main(String[] args) {
		Result result = new JUnitCore().run(CGkitHost.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("exit")) {
			try {
				act(line.trim().split("\\s+"));
				System.out.println(line + " -> " + app());
			} catch (RuntimeException e) {
				System.out.println("skipped '" + line + "': " + e);
			}
		}
		exit();
		System.out.println("exit -> " + app());
	}

	void start() {
		controller = Robolectric.buildActivity(CGkitActivity.class).setup();
		view = (CGSurfaceView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	ShadowCGJniExports.App app() {
		return ShadowCGJniExports.app(ShadowCGJniExports.lastHandle());
	}

	void act(String... action) throws InterruptedException {
		long handle = ShadowCGJniExports.lastHandle();
		switch (action[0]) {
			case "surface":
				window.surface = new Surface(new SurfaceTexture(0));
				window.frame.set(0, 0, Integer.parseInt(action[1]), Integer.parseInt(action[2]));
				act("show");
				act("resize", action[1], action[2]);
				break;
			case "resize":
				for (SurfaceHolder.Callback callback : callbacks()) {
					callback.surfaceChanged(window, PixelFormat.RGBA_8888, Integer.parseInt(action[1]),
							Integer.parseInt(action[2]));
				}
				break;
			case "hide":
				for (SurfaceHolder.Callback callback : callbacks()) {
					callback.surfaceDestroyed(window);
				}
				break;
			case "show":
				for (SurfaceHolder.Callback callback : callbacks()) {
					callback.surfaceCreated(window);
				}
				break;
			case "release":
				window.surface.release();
				break;
			case "touch":
				float x = Float.parseFloat(action[1]), y = Float.parseFloat(action[2]);
				System.out.println("touch down consumed: "
						+ view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)));
				System.out.println("touch up consumed: "
						+ view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0)));
				break;
			case "key":
				int code = Integer.parseInt(action[1]);
				view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				break;
			case "pause":
				controller.pause();
				break;
			case "resume":
				controller.resume();
				break;
			case "app":
				view.setNativeApp(action[1], action[2].equals("null") ? null : action[2]);
				break;
			case "update":
				CGJniExports.getInstance().update(handle, Long.parseLong(action[1]));
				break;
			case "render":
				CGJniExports.getInstance().render(handle);
				break;
			case "snapshot":
				System.out.println("snapshot length: " + CGJniExports.getInstance()
						.getSnapshotData(Integer.parseInt(action[1]), Integer.parseInt(action[2]), handle).length);
				break;
			case "wait":
				Thread.sleep(Long.parseLong(action[1]));
				break;
			default:
				throw new IllegalArgumentException("unknown action");
		}
	}

	/** Destroys the activity and waits for its render thread to end. */
	void exit() throws InterruptedException {
		controller.close();
		for (int i = 0; i < 500 && !app().ended; i++) {
			Thread.sleep(10);
		}
	}

	private Iterable<SurfaceHolder.Callback> callbacks() {
		return shadowOf(view).getFakeSurfaceHolder().getCallbacks();
	}
}
