/*
 * Fetches drawables from URLs on a pool of three worker threads and delivers each one to a
 * callback, remembering results in a map of soft references under caller-chosen keys. loadImage
 * answers at once, on the calling thread, when the cached drawable is still alive. Otherwise a
 * worker downloads and caches it, then posts the callback through a Handler to the thread that
 * created the loader. Once cancel has shut the pool down, later cache misses are only logged and
 * their callbacks never run.
 */
package com.norvavo.android.ui.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.norvavo.android.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class AsyncImageLoader {
    public interface Callback {
        void onImageLoaded(Drawable image);
    }


    /**
     * Bound to the constructing thread's looper, so that thread must have one; callbacks run
     * there.
     */
    private final Handler handler = new Handler();

    private ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * Soft references let the collector drop cached drawables under memory pressure; a cleared
     * reference reads as a miss and starts a new download.
     */
    private Map<String, SoftReference<Drawable>> cache =
            new ConcurrentHashMap<String, SoftReference<Drawable>>();

    public AsyncImageLoader() {

    }

    public void cancel() {
        this.executor.shutdownNow();
    }

    /**
     * Images loaded under the same key are shared through the cache.
     */
    public void loadImage(String key, String url, Callback callback) {
        Drawable image = this.getCachedImage(key);

        if (image != null) {
            callback.onImageLoaded(image);

        } else {
            this.loadImageAsync(key, url, callback);
        }

    }


    //region Private Methods

    private Drawable getCachedImage(String key) {
        SoftReference<Drawable> softRef = this.cache.get(key);
        return softRef == null ? null : softRef.get();
    }

    private static final String TAG = AsyncImageLoader.class.getSimpleName();

    private void loadImageAsync(final String key, final String url, final Callback callback) {
        try {

            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    Drawable image = downloadImageIntoCache(key, url);
                    handler.post(createCallbackRunnable(image, callback));
                }
            });

        } catch (RejectedExecutionException e) {
            Log.w(TAG, "Executor was unable to complete a task.");
        }
    }

    private Drawable downloadImageIntoCache(final String key, final String url) {
        Drawable image = this.downloadImageFromUrl(url);
        // A failed download stores a reference to null, which reads as a miss, so the next request
        // retries; this callback gets null.
        this.cache.put(key, new SoftReference<Drawable>(image));
        return image;
    }

    private Drawable downloadImageFromUrl(String url) {
        Drawable drawable = null;

        try {

            URL imageUrl = new URL(url);
            InputStream networkStream = (InputStream) imageUrl.getContent();

            if (networkStream != null) {
                drawable = Drawable.createFromStream(networkStream, "name");
                networkStream.close();
            }

        } catch (MalformedURLException e) {

        } catch (IOException e) {

        }

        return drawable;
    }

    private Runnable createCallbackRunnable(final Drawable image, final Callback callback) {
        return new Runnable() {
            @Override
            public void run() {
                callback.onImageLoaded(image);
            }
        };
    }

    //endregion
}
