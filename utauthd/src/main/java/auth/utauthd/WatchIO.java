package auth.utauthd;

import auth.sdk.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.NoSuchElementException;
import java.util.TreeSet;

/**
 *  Watch a list of file descriptors waiting for input or errors.
 */
public class WatchIO implements Runnable, WatchIOListener {

    public static final short INPUT = 1;
    
    private static final int FIRSTLIMIT = 32;

    private static final int INCREMENT = 1024;

    private WatchIORequest[] mapping;
    private Poller mux;
    private int[] fds;
    private short[] revents;
    private TreeSet timeSortedList;
    private static WatchIO watcher;
    private static Thread thread;

    // Data used by synchronization algorithm
    private Object inhibitUpdatesLock;
    private boolean inhibitUpdates;
    private Object updatesPendingLock;
    private int updatesPending;


    // Data used for wakeing up watcher
    FileInputStream alertInStream;
    FileOutputStream alertOutStream;
    FileDescriptor pipeIn;
    int pipeInFDN;

    static {
	// Load dynamic library
	System.loadLibrary("watchio");

	// Singleton: Make the watcher
	if (watcher == null) {
	    // One watcher thread per JVM, started once the class loads; add and remove depend on
	    // watcher and thread being set.
	    watcher = new WatchIO();
	    thread = new Thread(watcher, "WatchIO");
	    thread.start();
	}
    }

    /* ********************************************************** */
    
    private WatchIO() {
	// Initialization
	inhibitUpdatesLock = new Object();
	inhibitUpdates = false;
	updatesPendingLock = new Object();
	updatesPending = 0;
	timeSortedList = new TreeSet();
	mapping = new WatchIORequest[FIRSTLIMIT];
	fds = new int[FIRSTLIMIT];
	revents = new short[FIRSTLIMIT];
	for (int i = 0; i < mapping.length; i++) {
	    mapping[i] = null;
	    fds[i] = 0;
	    revents[i] = 0;
	}

	// Create the poller
	try {
	    mux = new Poller();
	} catch (Exception e) {
	    Log.unexpectedError("Cannot initializer Poller object");
	    System.exit(1);
	}

	// Create a pipe
	int f[] = pipe();

	// For use below
	Class fileDescriptor = null;
	Field fdFld = null;
	try {
	    fileDescriptor = Class.forName("java.io.FileDescriptor");
	} catch (ClassNotFoundException e) {
	    Log.unexpectedError("program error: " + e);
	    System.exit(1);
	}
	try {
	    fdFld = fileDescriptor.getDeclaredField("fd");
	} catch (NoSuchFieldException e) {
	    Log.unexpectedError("program error: " + e);
	    System.exit(1);
	}

	// Make an output stream for the pipe
	fdFld.setAccessible(true);
	FileDescriptor fdo = new FileDescriptor();
	try {
	    // The pipe ends are swapped by name: f[0] backs the output stream and f[1] the input, so
	    // pipe() is expected to return the write end first.
	    fdFld.set(fdo, new Integer(f[0]));
	} catch (IllegalAccessException e) {
	    Log.unexpectedError("program error: " + e);
	}
	alertOutStream = new FileOutputStream(fdo);

	// Make an input listener for pipe
	pipeIn = new FileDescriptor();
	pipeInFDN = f[1];
	try {
	    fdFld.set(pipeIn, new Integer(f[1]));
	} catch (IllegalAccessException e) {
	    Log.unexpectedError("program error: " + e);
	}
	alertInStream = new FileInputStream(pipeIn);

	// Add the pipe to the list of things being polled
	try {
	    // The alert pipe is persistent (autoRemove false) and its listener always returns true, so
	    // it stays registered for the life of the process.
	    WatchIORequest pipeReq = 
		new WatchIORequest(alertInStream.getFD(), INPUT, 
				   this, false, "alert");
	    doAdd(pipeReq);

	} catch (Exception e) {
	    Log.unexpectedError(e.toString());
	    System.exit(1);
	}
    }

    /* ********************************************************** */

    public static void add(WatchIORequest req) {
	watcher.addRemove(req, true);
    }

    private void addRemove(WatchIORequest req, boolean addFlag) {
	/* If the current thread is the watcher thread itself, then update
	 * the list.  If not, then do a more complicated set of steps
	 * are taken to update the list in a synchronized way.
	 */
	if (Thread.currentThread() == thread) {
	    if (addFlag)
		watcher.doAdd(req);
	    else
		watcher.doRemove(req);

	    return;
	}

	/* Let the pipe know that we are waiting to update its list.
	 * It will then signal all the people waiting on UpdatesPendingLook
	 * and go back and get ready to receive a signal.
	 */
	synchronized (updatesPendingLock) {
	    // Only the first waiting updater sends an alert; later ones piggyback on the same wakeup,
	    // so the pipe gets one byte per batch of updates.
	    if (updatesPending++ == 0)
		// The alert makes the watcher get out of the poll loop.
		try {
		    alert();
		} catch (Exception e) {
		    Log.unexpectedError("WatchIO.addRemove: alert");
 		}
	}

	/* Wait until all the people waiting to update the list
	 * are finished waiting.  Then this algorithm will make
	 * sure that we are only person waiting to do an update.
	 */
	synchronized (inhibitUpdatesLock) {
	    // Updates run only while the watcher has cleared inhibitUpdates, i.e. while it is outside
	    // waitMultiple and not walking fds, so mapping and the poller never change under the
	    // dispatch loop.
	    for (;;) {
		if (!inhibitUpdates) {
		    /* At the point we have complete lock on update
		     * wait list.  Do the requested update.
		     */
		    if (addFlag)
			doAdd(req);
		    else
			doRemove(req);
		    break;

		} else {
		    // Wait for inhibit flag to be set.
		    try {
			inhibitUpdatesLock.wait();
		    } catch (InterruptedException e) {
			Log.unexpectedError("WatchIO.addRemove: inhibitUpdatesLock intr");
		    }
		    if (inhibitUpdates) {
			// Still waiting
			Log.unexpectedError("WatchIO.addRemove: still waiting for inhibitUpdatesLock");
		    }
		}
	    }
	}

	/* The update is finished.
	 * Signal the people waiting for this to hapen.
	 * Resume with the rest of thread code.
	 */
	// Signal done
	synchronized (updatesPendingLock) {
	    // Each caller increments once above and decrements once here; the last one out wakes the
	    // watcher, which waits for the count to reach zero before polling again.
	    if (--updatesPending < 0) {
		Log.unexpectedError("WatchIO.addRemove: program error");
	    }
	    if (updatesPending == 0)
		updatesPendingLock.notifyAll();
	}
    }

    /**
    * Sends a byte out the alert pipe to wake up the polling thread, so
    * that it catches up with changes in the set of polled fds.
     */
    private void alert() {
	try {
	    alertOutStream.write(0);
	    alertOutStream.flush();
	} catch (IOException e) {
	    Log.unexpectedError("WatchIO.alert: " +  e);
	}
    }

    /**
    * Drains the alert pipe.
     */
    private static native void clearAlert(int pipeInFDN) throws IOException;

    private synchronized void doAdd(WatchIORequest req) {
	int insertAt = -1;

	// Add to the multiplexer
	try {
	    insertAt = mux.add(req.getFdObj(), req.mask);

	} catch (Exception e) {
	    Log.unexpectedError("WatchIO.doAdd: cannot add wl socket to mux: " + e);
	    System.exit(1);
	}

	// Expand mapping if needed
	if (mapping.length < insertAt + 1) {
	    // Rounds up to a multiple of INCREMENT, which must be a power of two: insertAt 40 gives
	    // (40 + 1024) & ~1023 = 1024.
	    int newLimit = (insertAt + INCREMENT) & ~(INCREMENT - 1);
	    WatchIORequest[] tmp = new WatchIORequest[newLimit];
	    for (int i = 0; i < mapping.length; i++) {
		tmp[i] = mapping[i];
		mapping[i] = null;
	    }
	    mapping = tmp;
	}

	// Update mapping
	if (req == null) {
	    Log.unexpectedError("add null WatchIORequest!");
	    System.exit(1);
	}
	// mapping is indexed by the value mux.add returned, while doRemove and run index it by the fd
	// number, so those two are expected to match.
	mapping[insertAt] = req;

	// add time to live
	if (req.resetExpiryTime()) {
	    synchronized (req) {
		req.busy = true;
		timeSortedList.add(req);
	    }
	}
    }

    /**
    * Removes the WatchIO mapping the given parameters 
    */
    private synchronized void doRemove(WatchIORequest req) {
	// Ignore null requests
	if (req == null) {
	    Log.unexpectedError("WatchIO.doRemove(null)");
	    return;
	}

	// Zap request from active timer list
	if (req.isActiveAlarm()) {
	    // It is ok to remove an object while it is being
	    // processed because this is going away.
	    // Remove it from the list of objects
	    synchronized (req) {
		req.busy = false;
		timeSortedList.remove(req);
	    }
	}

	// Get and check the index
	int fd = req.getFd();
	if (fd == -1) {
	    Log.unexpectedError("WatchIO.doRemove: cannot get fd for " + req);
	    return;
	}

	// Only remove the mapping if it still belongs to this request
	WatchIORequest present = mapping[fd];
	FileDescriptor fdObj = req.getFdObj();
	if (present != null) {
	    FileDescriptor presentFdObj = present.getFdObj();
	    if (presentFdObj == fdObj) {
		if (present == req) {
		    // The two are the same.
		    try {
			mux.remove(fdObj);
		    } catch (Exception e) {
			Log.unexpectedError("WatchIO.doRemove: " + e);
			System.exit(1);
		    }
		    mapping[fd] = null;
		}
	    }
	}
    }

    /**
    * Creates a pipe and returns its two file descriptor numbers.
    */
    private static native int[] pipe();

    /**
    * print the contents of the queue to standard out 
    */
    private void printQueue(String prefix, int nfd) {
	System.out.println(prefix +	
		"WatchIO queue: " + 
		(nfd <= 0 ? "empty" : "(" + nfd + ")"));
	for (int i = 0; i < nfd; i++) {
	    System.out.print(prefix + "    " + i + ": ");
	    int fd = fds[i];
	    System.out.print(fd + ", ");
	    if (fd >= 0) {
		System.out.println(mapping[fd]);

	    } else {
		
		System.out.println("invalid");
	    }
	}
	System.out.println("");
    }

    /**
     * Request to stop watching for data coming from this file descriptor.
     */
    public static void remove(WatchIORequest req) {
	watcher.addRemove(req, false);
    }

    public void run() {
	int nfd = 0;
	long presentTime = 0;

	try {

	    while (true) {
		// Waiting for all the people waiting for updates to
		// stop updates while we process events on the intial input.
		synchronized (inhibitUpdatesLock) {
		    // Opens the update window: callers blocked in addRemove may now apply their change.
		    inhibitUpdates = false;
		    //Release threads waiting for inhibitUpdatesLock
		    inhibitUpdatesLock.notifyAll();
		}

		// Wait for anyone waiting to do an update
		synchronized (updatesPendingLock) {
		    // Holds the watcher until every pending update has finished, so the next poll sees the
		    // complete fd set.
		    while (updatesPending > 0) {
			// Wait for anyone waiting to update
			try {
			    updatesPendingLock.wait();
			} catch (InterruptedException e) {
			    Log.unexpectedError("updatesPendingLock intr");
			}
			if (updatesPending > 0) {
			    // Still waiting
			    Log.unexpectedError("still waiting updatesPendingLock");
			}
		    }
		}

		// At this point no one is trying to do an update.
		// Stop anyone else from doing an update.
		WatchIORequest req = null;
		synchronized (inhibitUpdatesLock) {
		    // Closes the window before polling; any updater arriving now bumps updatesPending and
		    // alerts, which breaks the poll and forces another pass.
		    inhibitUpdates = true;
		    inhibitUpdatesLock.notifyAll();
		}

		// Get time to live
		try {
		    req = (WatchIORequest)timeSortedList.first();
		} catch (NoSuchElementException e) {
		    req = null;
		}
		// Time to live time
		long ttl = -1;
		if (req != null) {
		    ttl = req.getExpiryTime() - System.currentTimeMillis();
		    // An already expired head still polls with a 1 ms timeout rather than blocking, so the
		    // timeout loop below runs promptly.
		    if (ttl <= 0) {
			//Time is up.
			ttl = 1;
		    }
		}
		// Wait for input
		try {
		    Log.debug("WatchIO.run: waiting (" + ttl + ")");
		    nfd = mux.waitMultiple(fds, revents, ttl);

		} catch (Exception e) {
		    Log.unexpectedError("WatchIO.run: program error: " + e);
		    System.exit(1);
		}

		// Got input, get presentTime to test what expired
		presentTime = System.currentTimeMillis();

		// Go through all the people waiting for input.
		for (int i = 0; i < nfd; i++) {
		    // Skip ones that have been removed.
		    if (fds[i] == -1) {
			continue;
		    }

		    // Make sure the program is in working condition.
		    if (revents[i] == 0) {
			Log.unexpectedError("WatchIO.run: revents=0");
		    }

		    // Get the request
		    req = mapping[fds[i]];

		    if (req != null) {
			// remove it in case of dependance
			if (req.isAutoRemove())
			    doRemove(req);

			// Check if this has expired
			if (req.isExpired(presentTime)) {
			    // 0x1000 is added to revents to tell the listener that the timeout also fired for
			    // this request.
			    revents[i] |= 0x1000;

			    // Remove it from the list of objects
			    synchronized (req) {
				req.busy = false;
				timeSortedList.remove(req);
			    }
			}

			/*
			 * If the listener returns will try to add it again in
			 * case of autoRemove.  If not the listener needs to
			 * call remove to remove it from the list of objects
			 * being watched.
			 */ 
			if (req.listener.watchIOEvent(revents[i], req.arg) 
			    == true) {
			    if (req.isAutoRemove()) {
				// readd
				req.resetExpiryTime();
				watcher.doAdd(req);
			    }
			} else {
			    // A listener returning false on a persistent request ends the watch.
			    if (!req.isAutoRemove())
				doRemove(req);
			}
		    }
		}

		// Go through all the people that have timed out
		for (;;) {
		    try {
			req = (WatchIORequest)timeSortedList.first();
		    } catch (NoSuchElementException e) {
			req = null;
		    }
		    if (req == null || !req.isExpired(presentTime))
			break;
		    
		    // Remove it from the list of objects, as above
		    synchronized (req) {
			req.busy = false;
			timeSortedList.remove(req);
		    }

		    // Call event handler

		    // remove it in case of dependance
		    if (req.isAutoRemove())
			doRemove(req);

		    if (req.listener.watchIOEvent((short) 0x1000, 
						  req.arg) == true) {
			if (req.isAutoRemove()) {
			    // readd
			    req.resetExpiryTime();
			    watcher.doAdd(req);
			}
		    } else {
			if (!req.isAutoRemove())
			    doRemove(req);
		    }
		}

	    } // for ever

	} catch (Exception e) {
	    Log.unexpectedError("WatchIO.run():" + e);
	}
    }

    /**
    * Executed when the read end of the watcherObject has data in it. (happens
    * whenever {@link #alert()} is called. 
     */
    public boolean watchIOEvent(short rev, Object arg) {
	// ALERT: Poller is listening to the read end.

	// Clear out the alert pipe
	try {
	    clearAlert(pipeInFDN);

	} catch (Exception e) {
	    Log.unexpectedError("clearAlert(): " + e);
	    System.exit(1);
	}
	// Keep listening
	return true;
    }
}
