package com.norvavo.android.listener;

import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Helper class used for registering OnLoginFinishedListener instances in a simple way
 * and notifying them when the login has finished.
 *
 */
public class LoginFinishListener {
    /**
     * collection holds all registered listeners; it is copied on each change, so dispatch walks
     * a snapshot that listeners and other threads may change meanwhile.
     */
    List < OnLoginFinishedListener > loginFinishedListeners = new CopyOnWriteArrayList <> ( );

    /**
     * Add listener to the list of waiting for callback response.
     *
     * @param lfl listener that implements OnLoginFinishedListener and waiting for messages callback
     */
    public void addOnLoginFinishedListener ( OnLoginFinishedListener lfl ) {
        // Null is rejected here, so dispatch only meets a null entry if one reaches the list by
        // another route.
        if ( lfl == null ) {
            throw new IllegalArgumentException ( "Listener must not be null" );
        }
        loginFinishedListeners.add ( lfl );
    }

    /**
     * remove listener to from the list of waiting for callback response.
     *
     * @param lfl listener that implements OnLoginFinishedListener and waiting for messages callback
     */
    public boolean removeOnLoginFinishedListener ( OnLoginFinishedListener lfl ) {
        if ( lfl == null ) {
            throw new IllegalArgumentException ( "Listener must not be null" );
        }
        return loginFinishedListeners.remove ( lfl );
    }

    /**
     * Method will go through all listeners on the main thread and call onLoginFinished
     * from OnLoginFinishedListener.java interface; null entries are removed.
     *
     * @param success if true - login response was successful otherwise if false - response failed
     */
    public void dispatchLoginFinish( final boolean success ) {
        // The handler is bound to the main looper, so callbacks always run on the UI thread,
        // whichever thread calls dispatch.
        Handler handler = new Handler ( Looper.getMainLooper ( ) );
        // Dispatch returns at once; listeners are called later, once the main thread handles the
        // posted task.
        handler.post ( new Runnable ( ) {
            public void run ( ) {
                // The list is read when the task runs, not when dispatch is called, so listeners
                // added or removed in between are honoured; the iterator walks the list as it was
                // then, so a listener added or removed by a callback takes effect from the next
                // dispatch.
                Iterator < OnLoginFinishedListener > it = loginFinishedListeners.iterator ( );
                while ( it.hasNext ( ) ) {
                    OnLoginFinishedListener lfl = it.next ( );
                    if ( lfl != null ) {
                        lfl.onLoginFinished ( success );
                    } else {
                        // Removed from the list itself: the snapshot's iterator cannot remove.
                        loginFinishedListeners.remove ( lfl );
                    }
                }
            }
        } );
    }
}
