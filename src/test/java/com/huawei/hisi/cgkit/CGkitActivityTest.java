/*
 * Drives the real CGkitActivity through CGkitHost, which plays the window and the user, and checks
 * what reaches the runtime through the ShadowCGJniExports state of the application created by the
 * launch. Each test starts with one launch in launch() and is closed by exit() in destroy(), so no
 * render thread outlives its test. Frame counts come from a background render loop, so tests poll
 * or sleep rather than expect exact numbers. ShadowCGJniExports keeps its state in static fields,
 * so each test compares against the handle it recorded rather than against fixed values.
 */
package com.huawei.hisi.cgkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The app's jobs, with CGkitHost as the window and the user and ShadowCGJniExports as the runtime. */
@RunWith(RobolectricTestRunner.class)
public class CGkitActivityTest {

	/**
	 * JUnit builds a new instance for each test, so every test gets its own host and window.
	 */
	private final CGkitHost host = new CGkitHost();
	private long handle;
	private ShadowCGJniExports.App app;

	@Before
	public void launch() {
		// The shadow's handle counter only grows across tests, so the check is relative: exactly
		// one createCgkitApplicationNative call per start.
		long before = ShadowCGJniExports.lastHandle();
		host.start();
		handle = ShadowCGJniExports.lastHandle();
		assertEquals("one application per launch", before + 1, handle);
		app = ShadowCGJniExports.app(handle);
	}

	@After
	public void destroy() throws InterruptedException {
		// exit() polls for app().ended for up to 500 × 10 ms, about 5 s, so the render thread
		// finishes before the next test launches.
		host.exit();
	}

	@Test
	public void startConfiguresTheRuntimeAndRunsFramesOnceTheWindowGivesASurface() throws Exception {
		assertEquals("com.huawei.hisi.cgkit", ShadowCGJniExports.packageName);
		assertEquals(host.controller.get().getExternalFilesDir(null).getPath(), ShadowCGJniExports.externalPath);
		assertTrue(ShadowCGJniExports.hasAssets);

		host.act("show");
		assertEquals("no surface, no initialize", 0, app.initializations);
		assertFalse(logged("CGkitActivity", "surfaceCreate"));

		// The "surface" action sets a new surface with a 640×480 frame, then sends surfaceCreated
		// and surfaceChanged, so initialization happens only once a surface exists.
		host.act("surface", "640", "480");
		assertSame(host.window.surface, app.surface);
		assertEquals(1, app.initializations);
		assertTrue(logged("CGkitActivity", "surfaceCreate"));
		awaitFrames();
		assertTrue(logged("CGkitActivity", "onDrawFrame"));

		host.exit();
		// A second launch with storage state unknown must fall back to the internal files
		// directory for the runtime's path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
		host.start();
		assertEquals("no shared storage", host.controller.get().getFilesDir().getPath(), ShadowCGJniExports.externalPath);
	}

	@Test
	public void pauseStopsFramesAndPausesTheRuntimeAndResumeRunsThemAgain() throws Exception {
		host.act("surface", "640", "480");
		awaitFrames();
		host.act("pause");
		assertTrue(app.paused);
		int frames = app.frames;
		// At 16 ms per runNative call, 200 ms would allow about 12 frames, so an unchanged count
		// shows the loop stopped.
		Thread.sleep(200);
		assertEquals(frames, app.frames);

		host.act("resume");
		awaitFrames();
	}

	@Test
	public void theSameSurfaceResumesTheRuntimeAndANewSurfaceInitializesIt() throws Exception {
		host.act("surface", "640", "480");
		host.act("resize", "800", "600");
		host.act("hide");
		assertFramesHeld();
		host.act("show");
		// Width 640 and not 800 shows that resume takes the size from the window frame rather than
		// the last resize.
		assertEquals("resumed with the surface's size", 640, app.width);
		assertEquals(1, app.initializations);
		awaitFrames();

		host.act("hide");
		host.act("release");
		// After release the surface is no longer valid, so the shadow's resumeNative fails and
		// frames stay held until the resize that follows.
		host.act("show");
		assertFramesHeld();
		host.act("resize", "640", "480");
		awaitFrames();

		// A new Surface object is a different surface, so it triggers a second initialize rather
		// than a resume.
		host.act("surface", "320", "240");
		assertEquals(2, app.initializations);
		assertSame(host.window.surface, app.surface);
	}

	@Test
	public void resizeResizesTheRuntimeAndTellsTheRenderer() throws Exception {
		host.act("surface", "640", "480");
		host.act("resize", "800", "600");
		assertEquals(800, app.width);
		assertEquals(600, app.height);
		assertTrue(logged("CGkitActivity", "surfaceChanged width:800 height:600"));
	}

	@Test
	public void touchesAreConsumedAndKeysGoOnToTheView() {
		// A true return means the view consumed the touch.
		assertTrue(host.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0)));
		boolean[] heard = {false};
		host.view.setOnKeyListener((view, code, event) -> heard[0] = true);
		host.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertTrue("the view's own handling", heard[0]);
		// Only down events were dispatched, so the list holds exactly one touch and one key, in
		// dispatch order.
		assertEquals(Arrays.asList("touch ACTION_DOWN 10.0,20.0", "key down " + KeyEvent.KEYCODE_A), app.events);
	}

	@Test
	public void exitUninitializesTheRuntimeOnTheRenderThread() throws Exception {
		host.act("surface", "640", "480");
		host.exit();
		assertTrue(app.ended);
		// The shadow logs the current thread's name, so this shows uninitialize ran on the thread
		// named CGThread.
		assertTrue(logged("cgkit", "uninitialize " + handle + " on CGThread"));
	}

	@Test
	public void namingTheNativeAppOnceASurfaceExistsInitializesTheRuntime() throws Exception {
		host.act("surface", "640", "480");
		host.act("app", "demo", "null");
		assertEquals(2, app.initializations);
		assertTrue(logged("CGKit_CGSurfaceView", "libName:libdemo funcName:create_application"));
	}

	@Test
	public void directCallsReachTheRuntimeAndASnapshotFollowsTheOffsets() throws Exception {
		host.act("surface", "640", "480");
		CGJniExports runtime = CGJniExports.getInstance();
		runtime.update(handle, 123);
		runtime.render(handle);
		assertEquals(123, app.timeStamp);
		assertEquals(1, app.renders);
		// The snapshot covers from the offset to the far corner: (640 − 40) × (480 − 80) = 600 ×
		// 400 = 240000 pixels.
		assertEquals(600 * 400, runtime.getSnapshotData(40, 80, handle).length);
		// An x offset of 640 is not below the width of 640, so the shadow returns an empty array.
		assertEquals(0, runtime.getSnapshotData(640, 0, handle).length);
	}

	private void awaitFrames() throws InterruptedException {
		int from = app.frames;
		// Waits for three new frames, counted from the current count, with up to 500 polls of 10
		// ms.
		for (int i = 0; i < 500 && app.frames < from + 3; i++) {
			Thread.sleep(10);
		}
		assertTrue("frames run", app.frames >= from + 3);
	}

	/** At most the frame already under way ends. */
	private void assertFramesHeld() throws InterruptedException {
		int from = app.frames;
		Thread.sleep(200);
		// One extra frame is allowed, because a frame may already be running when the surface goes
		// away.
		assertTrue("frames held", app.frames <= from + 1);
	}

	private static boolean logged(String tag, String text) {
		// Matches a substring of any message logged under the tag since the launch.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
	}
}
