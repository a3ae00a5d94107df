package com.norvavo.android.listener;

import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Helper class used for registering OnProblemReportedListener instances in a simple way
 * and notifying them with information regarding problems that have been reported.
 *
 */
public class ProblemReportListener {
    /**
     * collection holds all registered listeners; it is copied on each change, so dispatch walks
     * a snapshot that listeners and other threads may change meanwhile.
     */
    List< OnProblemReportedListener > problemReportedListeners = new CopyOnWriteArrayList <> ( );

    /**
     * Add listener to the list of listeners
     * @param prl listener that implements OnProblemReportedListener and waiting for callback functions
     */
    public void addOnProblemReportedListener( OnProblemReportedListener prl ) {
        // Null is rejected here, so dispatch only meets a null entry if one reaches the list by
        // another route.
        if ( prl == null ) {
            throw new IllegalArgumentException ( "Listener must not be null" );
        }
        problemReportedListeners.add ( prl );
    }

    /**
     * Remove listener from the list of listeners
     * @param prl listener that implements OnProblemReportedListener and waiting for callback functions
     */
    public boolean removeOnProblemReportedListener( OnProblemReportedListener prl ) {
        if ( prl == null ) {
            throw new IllegalArgumentException ( "Listener must not be null" );
        }
        return problemReportedListeners.remove ( prl );
    }

    /**
     * This method will iterate over all listeners on the main thread and call onProblemReported()
     * declared in OnProblemReportedListener.java; null entries are removed.
     *
     * @param problemMessage String that holds the information about the problem that have reported.
     */
    public void dispatchProblemReport( final String problemMessage ) {
        // The handler is bound to the main looper, so callbacks always run on the UI thread,
        // whichever thread calls dispatch.
        Handler handler = new Handler ( Looper.getMainLooper ( ) );
        // Dispatch returns at once; listeners get the message later, once the main thread handles
        // the posted task.
        handler.post ( new Runnable ( ) {
            public void run ( ) {
                // The list is read when the task runs, not when dispatch is called, so listeners
                // added or removed in between are honoured; the iterator walks the list as it was
                // then, so a listener added or removed by a callback takes effect from the next
                // dispatch.
                Iterator< OnProblemReportedListener > it = problemReportedListeners.iterator ( );
                while ( it.hasNext ( ) ) {
                    OnProblemReportedListener prl = it.next ( );
                    if ( prl != null ) {
                        prl.onProblemReported ( problemMessage );
                    } else {
                        // Removed from the list itself: the snapshot's iterator cannot remove.
                        problemReportedListeners.remove ( prl );
                    }
                }
            }
        } );
    }
}
