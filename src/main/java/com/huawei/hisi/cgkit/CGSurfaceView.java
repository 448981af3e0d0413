/*
 * Hosts a native rendering application on an Android surface. Construction loads the native
 * library, configures asset and storage paths and creates the native handle, and the surface
 * callbacks then initialize, resume or resize native code against that handle. setRenderer starts
 * a CGThread that repeatedly calls the native run step and then the Renderer's onDrawFrame while
 * three flags allow it: no exit requested, a surface attached, and rendering requested. The UI
 * thread and CGThread share those flags under the monitor of the TAG string. setRenderer must run
 * before any surface callback or lifecycle method, because those dereference mCGThread.
 */
package com.huawei.hisi.cgkit;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.lang.ref.WeakReference;

public class CGSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	public interface Renderer {
		public void onDrawFrame();

		public void surfaceCreate();

		public void surfaceChanged(int width, int height);
	}

	private static final String TAG = "CGKit_CGSurfaceView";

	private Renderer mRenderer;
	private CGThread mCGThread;
	private static CGJniExports mCGJniExports;
	/**
	 * Static, so one value is shared by every CGSurfaceView in the process; it gates
	 * doJniInitialze in both setNativeApp and surfaceCreated.
	 */
	private static boolean isInitailized = false;
	private String mNativeAppLibName;
	/**
	 * Replaced by setNativeApp only when it is given a non-null func.
	 */
	private String mNativeAppFuncName = "create_application";
	/**
	 * The surface last seen in surfaceCreated; it is compared with equals to tell a repeat
	 * callback for the same surface from a new one.
	 */
	private Surface mSurface;
	private long cgkitApplication;
	/**
	 * CGThread reads the renderer through this reference and skips onDrawFrame whenever get()
	 * returns null.
	 */
	private final WeakReference<CGSurfaceView> mThisWeakRef = new WeakReference<CGSurfaceView>(this);

	public CGSurfaceView(Context context) {
		this(context, null);
	}

	public CGSurfaceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CGSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * initialize the specified class attribute
	 */
	private void init() {
		Log.i(TAG, "init");
		// Must come before the native calls below; on failure only an error is logged, and those
		// calls then throw UnsatisfiedLinkError.
		loadNativeLibrary();
		getHolder().addCallback(this);
		mCGJniExports = CGJniExports.getInstance();

		String packageName = getContext().getPackageName();
		// Without shared storage there is no external files folder; the app's own files folder stands in.
		File extDir = getContext().getExternalFilesDir(null);
		String extPath = (extDir != null ? extDir : getContext().getFilesDir()).getPath();
		// config runs before createCgkitApplication, and both run at construction, before any
		// surface exists.
		mCGJniExports.config(getContext().getAssets(), packageName, extPath);
		cgkitApplication = mCGJniExports.createCgkitApplication();
	}

	public void setRenderer(Renderer renderer) {
		mRenderer = renderer;
		// The new thread stays idle until a surface is attached and onResume requests rendering.
		mCGThread = new CGThread(mThisWeakRef);
		mCGThread.start();
	}

	public void setNativeApp(String name, String func) {
		// Example: name "main-lib" gives "libmain-lib".
		mNativeAppLibName = "lib" + name;
		if(func != null){
			mNativeAppFuncName = func;
		}

		/**
		 * cause that holder.addCallBack(this) is executed in the constructor, the surface
		 * may already exist before this.setNativeApp(String name,String func) is called,
		 * this kind of condition must be considered.
		 */
		if (mSurface != null && !isInitailized) {
			doJniInitialze();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated");
		Surface surface = holder.getSurface();
		Rect rect = holder.getSurfaceFrame();

		if (surface == null) {
			Log.e(TAG, "surfaceCreated with surface as null!");
			return;
		} else {
			Log.d(TAG, "surfaceCreated mSurface:" + mSurface + " surface:" + surface + " size:" + rect);
			if (surface.equals(mSurface)) {
				/**
				 * surface has not destroyed, just to rebind it
				 */
				boolean doNeedReload = mCGJniExports.resume(surface, rect.width(), rect.height(), cgkitApplication);
				// A false native result leaves the thread idle until surfaceChanged sets the flag
				// to true.
				mCGThread.setSurfaceState(doNeedReload);
			} else {
				/**
				 * a new surface created, initialize with it
				 */
				mSurface = surface;
				if(!isInitailized){
					doJniInitialze();
				}
				// A new surface always enables rendering, whether or not initialize ran just now.
				mCGThread.setSurfaceState(true);
			}
		}

		if (mRenderer != null) {
			mRenderer.surfaceCreate();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.d(TAG, "surfaceChanged");
		// The resize happens first, and rendering is then enabled whatever resume returned
		// earlier.
		mCGJniExports.resize(w, h, cgkitApplication);
		mCGThread.setSurfaceState(true);

		if (mRenderer != null) {
			mRenderer.surfaceChanged(w, h);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed");
		// Only the flag is cleared and native code gets no call here; the thread stops calling run
		// after its current step.
		mCGThread.setSurfaceState(false);
	}

	public void onResume() {
		Log.d(TAG, "onResume mSurface:" + mSurface);
		mCGThread.requestRender(true);
	}

	public void onPause() {
		Log.d(TAG, "onPause");
		// requestRender(false) blocks until CGThread next checks readyToRun, so the native pause
		// follows the end of the current run step.
		mCGThread.requestRender(false);
		mCGJniExports.pause(cgkitApplication);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.d(TAG, "dispatchKeyEvent event:" + event);
		mCGJniExports.dispatchKeyEvent(event, cgkitApplication);
		// Native code sees the key first, and the return value comes from the normal view
		// handling.
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		/**
		 * this method always returns true, the MotionEvent
		 * is passed on to the native side.
		 */
		mCGJniExports.dispatchTouchEvent(event, cgkitApplication);
		// super is never called, so touch listeners and onTouchEvent on this view do not receive
		// the event.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		// stop render thread
		mCGThread.requestExit();
		// The thread sees the flag at the top of its loop, calls uninitialize on its own thread
		// and ends; this call does not wait for it.
		super.onDetachedFromWindow();
	}

	private boolean loadNativeLibrary() {
		boolean loadSuccess = true;
		try {
			// Android resolves "cgkit" to libcgkit.so.
			System.loadLibrary("cgkit");
		} catch (UnsatisfiedLinkError e) {
			loadSuccess = false;
			Log.e(TAG, "load library failed!");
		}
		
		return loadSuccess; 
	}
	
	private void doJniInitialze(){
		Log.i(TAG, "doJniInitialze surface:" + mSurface + " libName:" + mNativeAppLibName + " funcName:"
				+ mNativeAppFuncName);
		// Reads mSurface, so callers set it first.
		mCGJniExports.initialize(mSurface, cgkitApplication);
	}
	
	class CGThread extends Thread {
		
		CGThread(WeakReference<CGSurfaceView> cgSurfaceViewWeakRef){
			mCGSurfaceViewWeakRef = cgSurfaceViewWeakRef;
		}
		
		private WeakReference<CGSurfaceView> mCGSurfaceViewWeakRef;
		
		@Override
		public void run() {
			setName("CGThread" + this.getId());

			while (true) {
				// Checked on every outer pass, so uninitialize runs on this thread only after the
				// inner loop has stopped.
				if (mShouldExit) {
					mCGJniExports.uninitialize(cgkitApplication);
					break;
				}

				// Each check also notifies TAG, which releases a UI thread waiting in
				// requestRender(false).
				while (readyToRun()) {
					mCGJniExports.run(cgkitApplication);

					/**
					 * notify user to do something here as this thread may block after activity is invisible!
					 */
					CGSurfaceView surface = mCGSurfaceViewWeakRef.get();
					if(surface != null && surface.mRenderer != null){
						surface.mRenderer.onDrawFrame();
					}
				}
			}
		}

		public void requestExit() {
			// The interned TAG literal is the single monitor for all three flags and for the wait
			// and notify handshake.
			synchronized (TAG) {
				mShouldExit = true;
			}
		}

		public void requestRender(boolean render) {
			synchronized (TAG) {
				mRequestRender = render;

				if (!mRequestRender) {
					try {
						// wait releases TAG so that CGThread can enter readyToRun and notify; an
						// interrupt is only logged, and the call returns.
						TAG.wait();
					} catch (InterruptedException e) {
						Log.e(TAG, "wait failed.");
					}
				} else {
					// Wakes a UI thread still waiting from an earlier requestRender(false).
					TAG.notify();
				}
			}
		}

		public void setSurfaceState(boolean attach) {
			synchronized (TAG) {
				mHasSurface = attach;
			}
		}

		public boolean readyToRun() {
			synchronized (TAG) {
				TAG.notify();
				// Example: surface attached but onResume not yet called gives false, so run is not
				// called.
				return !mShouldExit && mHasSurface && mRequestRender;
			}			
		}
		
		private boolean mShouldExit = false;
		private boolean mRequestRender = false;
		private boolean mHasSurface = false;
	}
}
