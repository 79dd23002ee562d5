package auth.utauthd;

import auth.sdk.Log;

import java.lang.ref.WeakReference;
import java.util.NoSuchElementException;
import java.util.TreeSet;

/**
 * One daemon-wide scheduler: a single thread started at class load runs every queued AlarmEvent in
 * due-time order, calling each listener on that thread while holding lock.
 */
public final class Alarm implements Runnable {
    /** Listener is held by a weak reference. */
    public static final byte WEAK = 0;
    /** Listener is held by a strong reference. */
    public static final byte STRONG = 1;

	private static Object lock = new Object();
	private static Thread alarmThread = null;
	private static TreeSet alarms = new TreeSet();

	static {
		// Create and start thread
		alarmThread = new Thread(new Alarm(), "Alarm");
		alarmThread.start();	
	}

    /** Cancels an alarm that was registered with queue.
        @param token  The WEAK reference returned by queue.
     */
    public void cancel(Object token) {
        Object event;
        AlarmEvent prior_top;
    	// The weak token may already be cleared once the event has run and been dropped; then
    	// there is nothing to cancel.
    	synchronized (lock) {
            event = ((WeakReference) token).get();
            if (event != null) {
	            // Find the top event before the event is removed (may be null)
                try { prior_top = (AlarmEvent)alarms.first(); }
                catch (NoSuchElementException ignore_me) {prior_top = null;}
               	alarms.remove(event);
               	// Only a change of the head matters to run(), which sleeps until the head's due
               	// time; waking it makes it recompute the wait.
               	if (event == prior_top) { // Oops! we cancelled top event, tickle
                    lock.notifyAll();
               	}
            }
    	}
    }

    /** Registers an event 
     (not unique; the event's argument object is the unique identifier).
        @param listener  Listener that processes the event.
        @param when  Delay in milliseconds from now.
        @param arg  Argument passed to the listener.
        @param token  WEAK or STRONG holding of the listener.
    	@return A WEAK reference to the alarm registered for later use as a token
          for cancellation.
     */
    public static Object queue(
            TaskListener listener, long when, Object arg, byte token) {
        AlarmEvent event;
        AlarmEvent prior_top, after_top;
    	
    	// The due time is fixed here, outside the lock, so events queued with equal delays are
    	// ordered by creation.
    	event = new AlarmEvent(listener, System.currentTimeMillis()+when, arg,
            token);
    	
        synchronized (lock) {
            // Find the top event before new event is added (may be null)
            try { prior_top = (AlarmEvent)alarms.first(); }
            catch (NoSuchElementException ignore_me) {prior_top = null;}
            
            alarms.add(event);        

            // Find the top event after the new event is added
            try { after_top = (AlarmEvent)alarms.first(); }
            catch (NoSuchElementException ignore_me) {after_top = null;}

            // Tickle the thread making sure the first event listener has an 
            // opportunity to run. Only tickle the thread if the first event 
            // has changed.
            if (prior_top == null || prior_top != after_top) {
                lock.notifyAll();
            }

            // The token is weak so holding it does not keep a finished event alive; cancel() must
            // cope with it being cleared.
            return new WeakReference(event);
        }
    }

    public void run() {
        AlarmEvent event;
        long ttw = 0;
        long now = 0;

        // The lock is held for the whole loop and released only inside wait(), so listeners run
        // with the lock held; queue() and cancel() from a listener re-enter it on the same thread.
        synchronized (lock) {
            while (true) {
                // assign first event even if not ready to run yet
                try { event = (AlarmEvent)alarms.first(); }
                catch (NoSuchElementException ignore_me) {
                    // No job; wait until something queues a job
                    event = null;
                }
                if (event != null) {
                    now = System.currentTimeMillis();
                    ttw = event.getWhen() - now;
                    // Example: due at 1000, now 1005 gives ttw of -5, so the event runs at once
                    // rather than waiting.
                    if (ttw <= 0) { // time to do this event ***
                        // Remove event from Alarm queue before doing it
                        // because event might reenter queue operation 
                        alarms.remove(event);

                        try {
                            event.event();
                        } catch (RuntimeException e) {
                            Log.unexpectedError("Alarm.run: " + e);
                        }

                        // Re-reads the head without waiting so several overdue events run back to
                        // back.
                        continue;
                    }
                }
                try {
                    // wait(0) means no timeout; ttw is positive here whenever event is non-null.
                    lock.wait(event != null ? ttw : 0);
                }
                catch (InterruptedException e) {}
            }
        }
    }
}
