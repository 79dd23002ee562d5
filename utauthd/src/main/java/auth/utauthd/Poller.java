package auth.utauthd;

import java.io.FileDescriptor;
import java.lang.reflect.Field;

/**
 * The set of file descriptors WatchIO waits on, polled with poll(2) in the native library
 * watchio.
 */
class Poller {

    private int[] pollFds = new int[0];
    private short[] pollEvents = new short[0];

    static {
	System.loadLibrary("watchio");
    }

    /**
     * Reads the private int field "fd" of FileDescriptor by reflection; a failure to find or open
     * the field is thrown to the caller.
     */
    private static int fdOf(FileDescriptor fdObj) throws Exception {
	Field fd = FileDescriptor.class.getDeclaredField("fd");
	fd.setAccessible(true);
	return ((Integer) fd.get(fdObj)).intValue();
    }

    /**
     * Watches fdObj for the poll(2) events in mask; returns its fd number.
     */
    public synchronized int add(FileDescriptor fdObj, short mask) throws Exception {
	int fd = fdOf(fdObj);
	int n = pollFds.length;
	for (int i = 0; i < n; i++) {
	    // A descriptor already watched only gets the new mask, so each fd appears at most once.
	    if (pollFds[i] == fd) {
		pollEvents[i] = mask;
		return fd;
	    }
	}
	// New arrays are built and swapped in, not edited in place, so a waitMultiple that already
	// took the old pair keeps a consistent snapshot.
	int[] fds = new int[n + 1];
	short[] events = new short[n + 1];
	System.arraycopy(pollFds, 0, fds, 0, n);
	System.arraycopy(pollEvents, 0, events, 0, n);
	fds[n] = fd;
	events[n] = mask;
	pollFds = fds;
	pollEvents = events;
	return fd;
    }

    public synchronized void remove(FileDescriptor fdObj) throws Exception {
	int fd = fdOf(fdObj);
	int n = pollFds.length;
	for (int i = 0; i < n; i++) {
	    if (pollFds[i] == fd) {
		int[] fds = new int[n - 1];
		short[] events = new short[n - 1];
		System.arraycopy(pollFds, 0, fds, 0, i);
		System.arraycopy(pollEvents, 0, events, 0, i);
		System.arraycopy(pollFds, i + 1, fds, i, n - 1 - i);
		System.arraycopy(pollEvents, i + 1, events, i, n - 1 - i);
		pollFds = fds;
		pollEvents = events;
		return;
	    }
	}
    }

    /**
     * Waits up to timeout ms (-1: no limit) for the watched descriptors; fills fds and revents
     * with the ready ones, at most fds.length of them, and returns how many.
     */
    public int waitMultiple(int[] fds, short[] revents, long timeout) throws Exception {
	int[] pfds;
	short[] events;
	// Both references are read under the lock, so the two arrays always have the same length. poll
	// runs outside the lock, so add and remove are not held up by a long wait.
	synchronized (this) {
	    pfds = pollFds;
	    events = pollEvents;
	}
	int n = poll(pfds, events, fds, revents, timeout);
	// A negative result is the negated errno, e.g. -4 is reported as errno 4.
	if (n < 0)
	    throw new Exception("poll failed: errno " + (-n));
	return n;
    }

    private static native int poll(int[] pfds, short[] events, int[] fds, short[] revents,
				   long timeout);
}
