package com.norvavo.android.instrumentations;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.opengl.GLSurfaceView.GLWrapper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View.MeasureSpec;

import com.norvavo.android.util.LibLog;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * This class records OpenGL context to be used for acquiring screenshots.
 * 
 */

public class GLSurfaceViewWrapper implements GLWrapper {
	
	private static final String  TAG = GLSurfaceViewWrapper.class.getSimpleName();
	
	private GLSurfaceView glSurfaceView;
	/**
	 * Set from the GL thread in wrap() and read from others, hence the atomic reference.
	 */
	private AtomicReference<GL> gl = new AtomicReference<GL>();
	private boolean screenshotCacheEnabled = false;
	private int[] pixels = null;
	private Bitmap screenshotCache = null;
	
	public GLSurfaceViewWrapper(GLSurfaceView glSurfaceView) {
		if (glSurfaceView != null) {
			this.glSurfaceView = glSurfaceView;
		}
		else {
			throw new IllegalArgumentException("GLSurfaceView must not be null");
		}
	} 
	
	public GLSurfaceView getSurfaceView() {
		return glSurfaceView;
	}
	
	public GL getGL() {
		return gl.get();
	}
	
	/**
	 * Allocates the pixel buffer and bitmap used for caching screenshots,
	 * sized to the surface view.
	 * 
	 * @return true if the cache was allocated, false otherwise
	 */
	private boolean allocateScreenshotCache() {
		boolean result = false;
		
		if (glSurfaceView != null) {
			try {
				int width = glSurfaceView.getWidth();
				int height = glSurfaceView.getHeight();
				
				// Before layout the view reports zero size; the surface frame and then an
				// unspecified measure are tried as fallbacks.
				if (width <= 0 || height <= 0) {
					SurfaceHolder holder = glSurfaceView.getHolder();
					Rect rect = holder.getSurfaceFrame();
					if (rect != null) {
						width = rect.width();
						height = rect.height();
					}
				}
				
				if (width <= 0 || height <= 0) {
					glSurfaceView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
					width = glSurfaceView.getMeasuredWidth();
					height = glSurfaceView.getMeasuredHeight();
				}
				
				// Sizes stay zero if all fallbacks fail, and then nothing is allocated and false
				// is returned.
				if (width > 0 && height > 0) {
					LibLog.d(TAG, "Allocating cache for OpenGL screenshots; width=" + width + " height=" + height);
					pixels = new int[width * height];
					screenshotCache = Bitmap.createBitmap(width, height, Config.ARGB_8888);
					
					result = true;
				}
			}
			catch (OutOfMemoryError e) {
				LibLog.w(TAG, "Could not allocate memory for screenshot cache");
			}
		}
		else {
			throw new IllegalStateException("GLSurfaceView must be initialized");
		}
		
		return result;
	}
	

	/**
	 * Enables or disables caching of screenshots. Enabling allocates the
	 * cache; disabling or a failed allocation releases it.
	 * 
	 * @param enabled
	 */
	public void setScreenshotCacheEnabled(boolean enabled) {
		if (enabled != screenshotCacheEnabled) {
			// A failed allocation falls through to the release branch, so the flag stays false.
			if (enabled && allocateScreenshotCache() ) {
				screenshotCacheEnabled = true;
			}
			else {
				pixels = null;
				if (screenshotCache != null) {
					screenshotCache.recycle();
				}
				screenshotCache = null;
				screenshotCacheEnabled = false;
			}
		}
	}
	
	
	/**
	 * Copies the OpenGL pixel buffer and stores in a Bitmap.
	 * 
	 * @return The Bitmap containing the image or null if it could not be 
	 * created. 
	 */
	public Bitmap savePixels() {
		Bitmap result = null;
		
		// Null until the view has passed its GL to wrap(), in which case null is returned.
		GL10 gl10 = (GL10)gl.get();
		if (gl10 != null) {
			try {
				int w = glSurfaceView.getWidth();
				int h = glSurfaceView.getHeight();
				// Reallocated whenever the view size changed, so the buffer always holds exactly
				// w*h pixels.
				if (pixels == null || (w*h) != pixels.length) {
					pixels = new int[w*h];
				}
								
				// glReadPixels must run on the thread that owns the GL context to return valid
				// data.
				pixels = captureGLPixels(gl10, w, h);
				pixels = correctCapturedPixels(pixels, w, h);
				
				// The previous bitmap is recycled, so callers must not keep using a bitmap
				// returned by an earlier call.
				if (screenshotCache != null) {
					LibLog.v(TAG, "Recycling old OpenGL screneshot cache bitmap");
					screenshotCache.recycle();
				}
				screenshotCache = Bitmap.createBitmap(pixels, w, h, Config.ARGB_8888);
				result = screenshotCache;
			}
			catch (OutOfMemoryError e) {
				Log.w("Applause", "Unable to capture OpenGL screenshot due to lack of memory");
			}
		}
		
		return result;
	}
	
	private int[] captureGLPixels(GL10 gl10, int w, int h) {
		IntBuffer ib = IntBuffer.wrap(pixels);
		((Buffer) ib).position(0);
		gl10.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
		
		return pixels;
	}
	
	// Flips the image vertically and swaps the red and blue channels.
	private int[] correctCapturedPixels(int[] pixels, int w, int h) {
		int pix1;
		int pix2;
		int pb;
		int pr;
		
		// Rows are paired top with bottom, each pair once; for odd h the middle row pairs with
		// itself.
		for (int i = 0; i < (h + 1) / 2; i++) {
			for (int j = 0; j < w; j++) {
				pix1 = pixels[i * w + j];
				pix2 = pixels[(h - 1 - i) * w + j];
				// Swaps bits 16-23 with bits 0-7 and keeps bits 8-15 and 24-31, e.g. 0xFF0000FF
				// becomes 0xFFFF0000.
				pb = (pix1 >> 16) & 0xff;
				pr = (pix1 << 16) & 0xff0000;
				pix1 = (pix1 & 0xff00ff00) | pr | pb;
				pb = (pix2 >> 16) & 0xff;
				pr = (pix2 << 16) & 0xff0000;
				pix2 = (pix2 & 0xff00ff00) | pr | pb;
				pixels[(h - 1 - i) * w + j] = pix1;
				pixels[i * w + j] = pix2;
			}
		}

		return pixels;
	}

	@Override
	public GL wrap(GL gl) {
		// Passes the context through unchanged; only a reference is kept for later reads.
		this.gl.set(gl);
		return gl;
	}
}
