/*
 * Captures the app's topmost window as a bitmap, can save it as a PNG in the app's private files
 * directory, and keeps a weak list of activity-change listeners. Capture reads the window
 * manager's view list by reflection, wraps the GLSurfaceViews and ApplauseViews inside the topmost
 * window, passes every window view to Screenshot.take, then unwraps them. GL wrapping hooks each
 * GLSurfaceView's GL object so its pixels can later be read on the GL thread and drawn onto a
 * canvas, with a labelled placeholder rectangle when that fails. The glWrappers map is filled by
 * prepareGLWrappers and emptied by removeGLWrappers, and the OpenGL view wrappers and the GL
 * overlay both look wrappers up in it.
 */
package com.norvavo.android.instrumentations;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AndroidRuntimeException;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.norvavo.android.logic.QaClient;
import com.norvavo.android.logic.ScreenShotCallback;
import com.norvavo.android.ui.util.ApplauseView;
import com.norvavo.android.ui.util.CustomViewWrapper;
import com.norvavo.android.ui.util.OpenGLViewWrapper;
import com.norvavo.android.util.Common;
import com.norvavo.android.util.Files;
import com.norvavo.android.util.LibLog;
import com.norvavo.android.util.Screenshot;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.opengles.GL;

public class ScreenshotHelper {

	/**
	 * Receives the new and the previous activity each time dispatchOnActivityChanged runs.
	 */
	public static interface OnActivityChangedListener {
		void onActivityChanged(Activity current, Activity previous);
	}

	private static final String TAG = ScreenshotHelper.class.getSimpleName();
	
	public static final Object SCREENSHOT_TAG = "screenshot";
	public static final Object OVERLAY_TAG = "overlay";
	public static final Object NEXT_TAG = "next";

	/**
	 * Saved files are named from this prefix and extension around a random part chosen by
	 * Files.getRandomName.
	 */
	public static final String SCREENSHOT_FILENAME_PREFIX = "applause_screen_";
	public static final String SCREENSHOT_FILENAME_EXTENSION = ".png";

	/**
	 * Weak references keep this list from holding listeners in memory. Cleared entries stay here
	 * until the next dispatch removes them.
	 */
	private List<WeakReference<OnActivityChangedListener>> activityChangedListeners = new ArrayList<WeakReference<OnActivityChangedListener>>();

	private QaClient qaClient;
	private WindowManager windowManager;
	private PackageManager packageManager;
	private String appPackageName;
	/**
	 * Both flags stay false until parseApplicationManifest succeeds.
	 */
	protected boolean appHasActivities;
	protected boolean appHasServices;

	/**
	 * Both paints are used only by the placeholder that stands in for GL content that could not be
	 * read.
	 */
	private Paint borderPaint;
	private Paint watermarkPaint;

	private boolean screenshotCacheEnabled = false;
	private Bitmap screenshotCache = null;

	/**
	 * Maps each hooked GLSurfaceView to the wrapper installed on it.
	 */
	private Map<GLSurfaceView, GLSurfaceViewWrapper> glWrappers = new HashMap<GLSurfaceView, GLSurfaceViewWrapper>();

	private Map<GLSurfaceView, GLSurfaceViewWrapper> customWrappers = new HashMap<GLSurfaceView, GLSurfaceViewWrapper>();

	private Map<GLSurfaceView, GLSurfaceViewWrapper> openGLWrappers = new HashMap<GLSurfaceView, GLSurfaceViewWrapper>();

	/**
	 * The context from qaClient must be available here, because the window manager, package
	 * manager and package name are all read from it once.
	 */
	public ScreenshotHelper(QaClient qaClient) {
		this.qaClient = qaClient;

		borderPaint = new Paint();
		// An alpha of 128 out of 255 draws the one-pixel border at about half opacity.
		borderPaint.setARGB(128, 0, 0, 0);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(1f);

		watermarkPaint = new Paint();
		watermarkPaint.setTextAlign(Paint.Align.CENTER);
		watermarkPaint.setLinearText(true);
		watermarkPaint.setARGB(128, 64, 64, 64);
		watermarkPaint.setTypeface(Typeface.MONOSPACE);
		// Paint.setTextSize takes pixels, so the label is 24 px whatever the screen density.
		watermarkPaint.setTextSize(24);

		Context context = qaClient.getContext();
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		packageManager = context.getPackageManager();
		appPackageName = context.getApplicationContext().getPackageName();
	}
	
	/**
	 * Asks the package manager for this app's declared activities and services and sets the two
	 * flags. A null or empty array counts as none.
	 */
	private void parseApplicationManifest() {
		LibLog.v(TAG, "Analyzing application's manifest...");

		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(appPackageName, PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);

			appHasActivities = packageInfo.activities != null && packageInfo.activities.length > 0;
			appHasServices = packageInfo.services != null && packageInfo.services.length > 0;
			if (!appHasActivities && !appHasServices) {
				LibLog.w(TAG, "Application has neither activities nor services");
			}
			else {
				String activitiesLogPart = appHasActivities ? " activities"
						: "";
				String servicesLogPart = appHasServices ? " services" : "";
				LibLog.d(TAG,
						"Application has" + activitiesLogPart + servicesLogPart);
			}
		} catch (PackageManager.NameNotFoundException e) {
			LibLog.e(TAG, "Could not find package info for application");
		}
	}

	/**
	 * Adding the same listener twice stores two entries, so it is called twice per dispatch.
	 */
	public void addOnActivityChangedListener(OnActivityChangedListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("Listener must not be null");
		}
		activityChangedListeners.add(new WeakReference<OnActivityChangedListener>(
				listener));
	}

	public boolean removeOnActivityChangedListener(
			OnActivityChangedListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("Listener must not be null");
		}
		return Common.removeFromReferencesList(activityChangedListeners,
				listener);
	}

	/**
	 * Calls each live listener in order of registration. A listener whose reference has been
	 * cleared is removed through the iterator during the same pass, so removal is safe while
	 * iterating.
	 */
	void dispatchOnActivityChanged(Activity current, Activity previous) {
		for (Iterator<WeakReference<OnActivityChangedListener>> iterator = activityChangedListeners
				.iterator(); iterator.hasNext();) {
			OnActivityChangedListener listener = iterator.next().get();
			if (listener != null) {
				listener.onActivityChanged(current, previous);
			}
			else {
				iterator.remove();
			}
		}
	}
	
	/**
	 * Allocates a bitmap the size of the default display. On OutOfMemoryError it returns false and
	 * leaves screenshotCache unchanged.
	 */
	private boolean allocateScreenshotCache() {
		LibLog.v(TAG, "Preparing cache for screenshots");
		try {
			Display display = windowManager.getDefaultDisplay();
			// RGB_565 uses two bytes per pixel, so a 1080x1920 display needs 4,147,200 bytes.
			screenshotCache = Bitmap.createBitmap(display.getWidth(), display.getHeight(), Bitmap.Config.RGB_565);
			LibLog.d(TAG, "Prepared cache for screenshots (width=" + display.getWidth() + " height=" + display.getHeight() + ")");
			return true;
		}
		catch (OutOfMemoryError e) {
			LibLog.w(TAG, "Failed to allocate screenshot cache -- out of memory");
		}
		return false;
	}

	/**
	 * Rebuilds glWrappers from scratch for every GLSurfaceView found under the given view, so
	 * wrappers from an earlier capture are dropped.
	 */
	private void prepareGLWrappers(View view) {
		glWrappers.clear();

		List<View> glSurfaceViews = com.norvavo.android.util.System.findViewsByClass(view, GLSurfaceView.class);
		for (View v : glSurfaceViews) {
			GLSurfaceView glSurfaceView = (GLSurfaceView) v;
			prepareGLSurfaceViewWrapper(glSurfaceView);
		}
	}

	private void prepareCustomWrappers(View view) {
		customWrappers.clear();

		List<View> customViews = com.norvavo.android.util.System.findViewsByClass(view, ApplauseView.class);
		for (View v : customViews) {
			ApplauseView applauseView = (ApplauseView) v;
			prepareApplauseViewWrapper(applauseView);
		}
	}

	/**
	 * Puts a CustomViewWrapper in the ApplauseView's place and puts the ApplauseView inside it.
	 */
	private void prepareApplauseViewWrapper(ApplauseView applauseView) {
		View view = (View) applauseView;
		CustomViewWrapper viewWrapper = new CustomViewWrapper(view.getContext());
		// Copying the view's bounds lets the wrapper cover the same area before any new layout
		// pass.
		viewWrapper.layout(view.getLeft(), view.getTop(), view.getRight(),
				view.getBottom());

		// The parent is cast to ViewGroup, so a view whose parent is not a ViewGroup throws
		// ClassCastException.
		ViewGroup viewGroup = (ViewGroup) view.getParent();
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			if (child.equals(view)) {
				// Removing and then adding at the same index keeps sibling order: children [A, X,
				// B] become [A, W, B], with X inside W.
				viewGroup.removeView(view);
				viewWrapper.setView(applauseView);
				viewGroup.addView(viewWrapper, i);
				break;
			}
		}
	}

	/**
	 * Must run after prepareGLWrappers, because each wrapper built here takes its GL wrapper from
	 * glWrappers.
	 */
	private void prepareOpenGLViewWrappers(View view) {
		openGLWrappers.clear();

		List<View> glSurfaceViews = com.norvavo.android.util.System.findViewsByClass(view, GLSurfaceView.class);
		for (View v : glSurfaceViews) {
			GLSurfaceView glSurfaceView = (GLSurfaceView) v;
			prepareOpenGLViewWrapper(glSurfaceView);
		}
	}

	/**
	 * Unlike the ApplauseView case, the GL view stays in its parent and the wrapper is added in
	 * front of it.
	 */
	private void prepareOpenGLViewWrapper(GLSurfaceView glSurfaceView) {
		View view = glSurfaceView;
		OpenGLViewWrapper viewWrapper = new OpenGLViewWrapper(view.getContext());
		viewWrapper.layout(view.getLeft(), view.getTop(), view.getRight(),
				view.getBottom());

		ViewGroup viewGroup = (ViewGroup) view.getParent();
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			if (child.equals(view)) {
				viewWrapper.setGlView(glSurfaceView);
				viewWrapper.setWrapper(glWrappers.get(glSurfaceView));
				// Inserting at the GL view's index shifts it one place: [A, G, B] becomes [A, W,
				// G, B].
				viewGroup.addView(viewWrapper, i);
				break;
			}
		}
	}

	/**
	 * Installs a GLSurfaceViewWrapper as the view's GL wrapper, records it in glWrappers and hands
	 * it the view's current GL object.
	 */
	private void prepareGLSurfaceViewWrapper(GLSurfaceView glSurfaceView) {
		LibLog.v(TAG,
				"Layout pass -- preparing cache for OpenGL screenshots (GLSurfaceView id="
						+ glSurfaceView.getId() + ")");
		GLSurfaceViewWrapper wrapper = new GLSurfaceViewWrapper(glSurfaceView);
		glSurfaceView.setGLWrapper(wrapper);
		glWrappers.put(glSurfaceView, wrapper);

		try {
			// getDeclaredField searches only the exact runtime class. If that class declares no
			// "gl" field, the exception is printed, and the wrapper stays installed without having
			// wrapped anything.
			Field glField = glSurfaceView.getClass().getDeclaredField("gl");
			glField.setAccessible(true);
			GL gl = (GL) glField.get(glSurfaceView);
			wrapper.wrap(gl);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		// Requests a layout only if none is already pending, so no second request is queued.
		if (!glSurfaceView.isLayoutRequested()) {
			glSurfaceView.requestLayout();
		}
		
		LibLog.v(TAG, "Waiting for layout pass to prepare cache for OpenGL screenshots...");
	}

	/**
	 * Detaches every recorded wrapper from its view and empties the map. After this,
	 * overlayGLSurfaceContent finds no wrapper and reports failure.
	 */
	public void removeGLWrappers() {
		for (GLSurfaceView glSurfaceView : glWrappers.keySet()) {
			glSurfaceView.setGLWrapper(null);
		}
		glWrappers.clear();
	}

	/**
	 * Writes the bitmap as a PNG through openFileOutput in private mode. It returns the File on
	 * success and null if opening, writing or closing fails.
	 */
	private File saveBitmap(Bitmap bmp, final String filename) {
		if (bmp == null) {
			throw new IllegalArgumentException("Bitmap must not be null");
		}
		if (filename == null || filename.length() == 0) {
			throw new IllegalArgumentException(
					"Filename must not be null or empty");
		}
		FileOutputStream fos;
		// openFileOutput writes into the app's files directory, which is why the returned File is
		// built from getFilesDir and the same name.
		File file = new File(qaClient.getContext().getFilesDir(), filename);
		try {
			fos = qaClient.getContext().getApplicationContext()
					.openFileOutput(filename, Context.MODE_PRIVATE);
			// PNG is lossless, so the quality value of 100 has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (FileNotFoundException e) {
			file = null;
		} catch (IOException e) {
			file = null;
		}
		return file;
	}
	
	/**
	 * This always returns null. The saved path reaches the caller only through the callback, which
	 * gets null if the capture or the save fails.
	 */
	public String takeScreenshot(ScreenShotCallback screenShotCallback) {
		String screenFilename;
		File screenFile = null;

		Bitmap screen = takeScreenshot();
		if (screen != null) {
			screenFilename = Files.getRandomName(SCREENSHOT_FILENAME_PREFIX,
					SCREENSHOT_FILENAME_EXTENSION);
			screenFile = saveBitmap(screen, screenFilename);
		}
		// The callback runs synchronously on the calling thread, both on success and on failure.
		screenShotCallback.screenShotTaken(screenFile != null ? screenFile.getAbsolutePath() : null);

		return null;
	}

	/**
	 * Returns the captured bitmap, or null when one of the caught reflection, I/O, index or
	 * Android runtime exceptions occurs. Other exceptions are passed on to the caller.
	 */
	public Bitmap takeScreenshot() {
		Object windowGlobal = windowManager;
		try {
			// Where the window manager has an mGlobal field, the window views are read from the
			// object it holds rather than from the window manager.
			Field mGlobalField = windowManager.getClass().getDeclaredField("mGlobal");
			mGlobalField.setAccessible(true);
			windowGlobal = mGlobalField.get(windowManager);
		} catch (Exception e){
			// no global window manager: read the views from the window manager itself
		}

		try {
			Field mViewsField = windowGlobal.getClass().getDeclaredField("mViews");
			mViewsField.setAccessible(true);
			View[] mViews;

			// JELLY_BEAN_MR2 is API 18, so from API 19 on, mViews is read as a List and copied
			// into an array. On older versions it is read as an array directly.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
				List<View> list = (List<View>) mViewsField.get(windowGlobal);
				mViews = list.toArray(new View[list.size()]);
			} else {
				mViews = (View[]) mViewsField.get(windowGlobal);
			}
			// The last entry in the window list is taken as the topmost window; the GL and custom
			// wrappers are only prepared inside this one window, while Screenshot.take still
			// receives every window. An empty list, with no window on screen, throws
			// ArrayIndexOutOfBoundsException here, and there is no screenshot.
			View mView = mViews[mViews.length - 1];

			// wrap GLSurfaceViews for screenshots
			prepareGLWrappers(mView);
			prepareCustomWrappers(mView);
			// This order is required, since prepareOpenGLViewWrappers reads the GL wrappers that
			// prepareGLWrappers has just recorded.
			prepareOpenGLViewWrappers(mView);

			// The wrappers have to be installed before capture and removed in reverse order
			// afterwards, also when the capture throws. Only the UI thread may change the view
			// tree: elsewhere, as in a crash on another thread, a GL view or an ApplauseView
			// leaves no screenshot.
			Bitmap bitmap;
			try {
				bitmap = Screenshot.take(mViews).get();
			} finally {
				// unwrap GLSurfaceViews from screenshots
				removeOpenGLWrappers(mView);
				// Only views found under the topmost window are unwrapped. removeGLWrappers goes
				// last because the OpenGL view wrappers refer to the GL wrappers.
				removeCustomWrappers(mView);
				removeGLWrappers();
			}

			return bitmap;
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (AndroidRuntimeException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Finds every CustomViewWrapper under the view and puts the view it holds back in its slot.
	 */
	private void removeCustomWrappers(View view) {
		customWrappers.clear();

		List<View> wrappers = com.norvavo.android.util.System.findViewsByClass(view, CustomViewWrapper.class);
		for (View v : wrappers) {
			CustomViewWrapper viewWrapper = (CustomViewWrapper) v;
			removeApplauseViewWrapper(viewWrapper);
		}
	}

	private void removeApplauseViewWrapper(CustomViewWrapper viewWrapper) {
		View view = viewWrapper;
		ViewGroup viewGroup = (ViewGroup) view.getParent();
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			if (child.equals(view)) {
				viewGroup.removeView(view);
				// The held view goes back at the wrapper's index: [A, W, B] becomes [A, X, B].
				viewGroup.addView((View) viewWrapper.getView(), i);
				break;
			}
		}
	}


	/**
	 * Undoes prepareOpenGLViewWrappers for every OpenGLViewWrapper found under the view.
	 */
	private void removeOpenGLWrappers(View view) {
		openGLWrappers.clear();

		List<View> wrappers = com.norvavo.android.util.System.findViewsByClass(view, OpenGLViewWrapper.class);
		for (View v : wrappers) {
			OpenGLViewWrapper viewWrapper = (OpenGLViewWrapper) v;
			removeOpenGLViewWrapper(viewWrapper);
		}
	}

	private void removeOpenGLViewWrapper(OpenGLViewWrapper viewWrapper) {
		View view = viewWrapper;
		ViewGroup viewGroup = (ViewGroup) view.getParent();
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			if (child.equals(view)) {
				viewGroup.removeView(view);
				// Only the wrapper is removed, because the GL view never left its parent. Setting
				// the GL view to VISIBLE here applies whether or not it was hidden.
				viewWrapper.getGlView().setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	/**
	 * Draws GL content or a placeholder onto the canvas for each GLSurfaceView under rootView.
	 */
	private void drawGLViews(View rootView, Canvas canvas) {
		if (rootView == null) {
			throw new IllegalArgumentException("Root view must not be null");
		}
		if (canvas == null) {
			throw new IllegalArgumentException("Canvas must not be null");
		}

		List<View> glSurfaceViews = com.norvavo.android.util.System.findViewsByClass(rootView, GLSurfaceView.class);
		LibLog.d(TAG, "Found " + glSurfaceViews.size() + " GLSurfaceView(s)");
		for (View v : glSurfaceViews) {
			// INVISIBLE and GONE views are skipped entirely.
			if (v.getVisibility() == View.VISIBLE) {
				GLSurfaceView glView = (GLSurfaceView) v;
				drawGLView(glView, canvas);
			}
		}
	}

	/**
	 * Builds the view's rectangle in screen coordinates: a 480x300 view at (0, 100) gives Rect(0,
	 * 100, 480, 400). It therefore lines up only on a canvas whose origin is the screen's
	 * top-left.
	 */
	private void drawGLView(GLSurfaceView glView, Canvas canvas) {
		int[] pos = new int[2];
		glView.getLocationOnScreen(pos);
		int left = pos[0];
		int top = pos[1];
		final Rect glViewRect = new Rect(left, top, left + glView.getWidth(),
				top + glView.getHeight());
		LibLog.v(TAG, "Attempting to overlay actual OpenGL content...");
		boolean glCaptured = overlayGLSurfaceContent(glView, glViewRect, canvas);
		if (!glCaptured) {
			overlayGLWatermark(canvas, glViewRect);
		}
	}

	/**
	 * Insets the rect by 4 px on each side, outlines it and centres the label. Rect(0, 100, 480,
	 * 400) becomes (4, 104, 476, 396), and the text is drawn at x=240, y=250. Because y is the
	 * text baseline, the label sits slightly above the true centre.
	 */
	private void overlayGLWatermark(Canvas canvas, final Rect glViewRect) {
		LibLog.w(TAG, "Unable to overlay OpenGL content; using placeholder instead");

		Rect textRect = new Rect(glViewRect);
		textRect.inset(4, 4);
		canvas.drawRect(textRect, borderPaint);
		canvas.drawText("OpenGL", textRect.left + (textRect.width() / 2),
				textRect.top + (textRect.height() / 2), watermarkPaint);
	}
	
	/**
	 * Reads the view's pixels on its GL thread and scales them into glViewRect on the canvas. It
	 * returns true only if pixels were read and drawn.
	 */
	private boolean overlayGLSurfaceContent(final GLSurfaceView glView, final Rect glViewRect, final Canvas canvas) {
		boolean result = false;

		if (glView == null) {
			throw new IllegalArgumentException("GLSurfaceView must not be null");
		}
		if (glViewRect == null) {
			throw new IllegalArgumentException("Rect must not be null");
		}
		if (canvas == null) {
			throw new IllegalArgumentException("Canvas must not be null");
		}
		
		// A wrapper is found only between prepareGLWrappers and removeGLWrappers.
		final GLSurfaceViewWrapper wrapper = glWrappers.get(glView);
		if (wrapper == null) {
			LibLog.d(TAG,
					"No GLSurfaceViewWrapper found for this GLSurfaceView");
		}
		else {
			LibLog.v(TAG, "Waiting for GL rendering pass...");

			// Switches to on-demand rendering and requests a frame. The previous mode is kept so
			// that the GL thread can restore it.
			final int previousRenderMode = glView.getRenderMode();
			glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			glView.requestRender();

			final CountDownLatch latch = new CountDownLatch(1);
			final AtomicBoolean screenshotTaken = new AtomicBoolean();
			// queueEvent runs the Runnable on the view's GL thread, so savePixels runs where the
			// GL context is current.
			glView.queueEvent(new Runnable() {
				public void run() {
					LibLog.d(TAG, "Frame rendered; attempting to read pixels...");

					glView.setRenderMode(previousRenderMode);
					final Bitmap pixels = wrapper.savePixels();

					if (pixels != null) {
						LibLog.v(TAG, "OpenGL pixels read successfully");

						// The source bitmap is scaled to the rect: 240x150 pixels drawn into a
						// 480x300 rect are doubled in each direction.
						canvas.drawBitmap(pixels, new Rect(0, 0, pixels.getWidth(),
								pixels.getHeight()), glViewRect, null);
						screenshotTaken.set(true);
					}
					else {
						LibLog.i(TAG, "Could not read OpenGL pixels");
						screenshotTaken.set(false);
					}

					// The count-down runs both when pixels were read and when they were not, so
					// the caller is released in both cases.
					latch.countDown();
				}
			});
			// The caller blocks here until the GL thread has run the Runnable. The AtomicBoolean
			// then carries the result across threads.
			Common.waitOnLatch(latch);
			
			result = screenshotTaken.get();
		}
		
		return result;
	}

}
