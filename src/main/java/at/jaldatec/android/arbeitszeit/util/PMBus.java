package at.jaldatec.android.arbeitszeit.util;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Event bus of the app. Events are posted from background tasks as well, but the subscribers
 * touch the UI, so every event is delivered on the main thread.
 */
public class PMBus extends Bus {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public PMBus() {
        super();
    }

    /**
     * Posts directly when called on the main thread, otherwise hands the event to the main looper.
     */
    @Override
    public void post(final Object event) {
        // Otto's default Bus rejects posts off the main thread, hence the hop to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            // Delivered later, after the caller has returned; posts from one thread keep their
            // order.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    PMBus.super.post(event);
                }
            });
        }
    }
}
