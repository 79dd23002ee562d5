/*
 * Holds one scheduled call for the Alarm queue: the absolute fire time, the listener held either
 * strongly or through a weak reference, the argument to pass, and a sequence number that keeps
 * events with the same fire time distinct in the sorted set.
 */
package auth.utauthd;

import java.lang.ref.WeakReference;

final class AlarmEvent implements Comparable {
	private static long uniqueness = 0;
   	private static Object lock = new Object();

    private WeakReference weakListener;
	private TaskListener listener;
	private long when;
    private long unique; // sequence number to make AlarmEvents unique
	private Object argument;

    // not used
    private AlarmEvent() {   
    }

    public AlarmEvent(TaskListener aListener, long aWhen, Object anArg,
      byte aToken) {
        if (aToken == Alarm.WEAK) {
            weakListener = new WeakReference(aListener);
            listener = null;
        }
        else {
            weakListener = null;
            listener = aListener;
        }
        when = aWhen;
    	synchronized (lock) {
    		// Sequence numbers come from a counter shared by all instances, and the lock keeps two
    		// threads from getting the same number.
    		unique = ++uniqueness;
    	}
        argument = anArg;
    }

    // Comparable interface
    public int compareTo(Object comp) {
    	// Orders by fire time, then by sequence number, so events due in the same millisecond fire
    	// in creation order and two distinct events never compare as 0, which lets the TreeSet
    	// keep both.
    	AlarmEvent that = (AlarmEvent)comp;
    	if (this == that) {
      		return 0;
    	}
    	else if (this.when > that.when) {
      		return 1;
    	}
    	else if (this.when < that.when) {
      		return -1;
    	}
    	else {
    		// Strict transitivity requires us to compare objects. Ugh!
     		return (this.unique > that.unique) ? 1 : -1;
    	}
    }
	
    // Equals semantics have meagre support from AlarmEvent class
    public boolean equals(Object comp) {   	
  		return false;
    }

    void event() {
        // A WEAK listener may already have been collected, and then nothing is called.
        if (listener == null) { // weak listener
            listener = (TaskListener)weakListener.get();
        }
        if (listener != null) {
            listener.taskEvent(argument);
        }
        weakListener = null;
        argument = null;
        listener = null;
    }

    public long getWhen() {
        return when;
    }

}
