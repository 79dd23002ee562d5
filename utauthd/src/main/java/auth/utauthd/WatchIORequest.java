package auth.utauthd;

import java.io.FileDescriptor;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

/**
 *  Input and time request object used by {@link WatchIO}
 */
public class WatchIORequest implements Comparable {

    public short mask;
    public WatchIOListener listener;
    private boolean autoRemove;
    public Object arg;
    protected boolean busy = false;

    private FileDescriptor fdObj = null;
    private int fd = -1;

    // Timeout related variables
    private long expiryTime;
    private long timeout;
    private long unique;
    private static long counter = 0;
    private static Object lock = new Object();

    /**
     * Constructor unused, initialization is done is the other constructor
     */
    private WatchIORequest() {
    	expiryTime = 0;
    	timeout = 0;
    }

    /**
      * @param obj	a file descriptor or a socket you wish to poll on
      * @param pmask a poller mask for the events to be polled
      * @param listener	the object to be notified for events
      * @param autoRemove if true, this object will be removed from the list 
      * 		of polled objects each time the listener is notified of an 
      *			event, and added again if the listener returns true.
      * @param arg generic reference passed back to the listener
      * @throws IllegalArgumentException if obj is not a socket or a valid
      *			file descriptor
      */ 
    public WatchIORequest(Object obj, short pmask, WatchIOListener listener,
			  boolean autoRemove, Object arg)
    	throws IllegalArgumentException
    {
	fd = -1;

	// Set unique
	synchronized (lock) {
	    // Strictly increasing sequence number, used to break ties between equal expiry times.
	    unique = ++counter;
	}

	// Get the fd
	try {
	    fdObj = getFileDescriptor(obj);
	    if (fdObj != null)
		fd = getFd(fdObj);

	} catch (IllegalArgumentException e) {
	    throw new IllegalArgumentException(e.toString());
	} catch (NoSuchFieldException e) {
	    throw new IllegalArgumentException(e.toString());
	} catch (IllegalAccessException e) {
	    throw new IllegalArgumentException(e.toString());
        }
	// Invalid descriptors and null fd objects are both rejected here, so every built request has a
	// real fd.
	if (fd == -1) {
	    fdObj = null;
	    throw new IllegalArgumentException("Illegal file object");
	}

        // Do not allow user to choose the control bits
        mask = (short) (pmask & ~0x38);

	// Set other fields
	this.listener = listener;
	this.autoRemove = autoRemove;
	this.arg = arg;

	timeout = -1;
    }

    // Orders by expiry time, then by insertion order
    public int compareTo(Object o) {
	WatchIORequest f = (WatchIORequest)o;
	if (this == f)
	    return 0;
	if (expiryTime > f.expiryTime)
	    return 1;
	if (expiryTime < f.expiryTime)
	    return -1;

	// Who ever inserted first, goes first
	return unique > f.unique ? 1 : -1;
    }

    /**
     * Identity equality matches compareTo, which returns 0 only for the same object.
     */
    public boolean equals(Object o) {
	return this == o;
    }

    protected long getExpiryTime() {
	return expiryTime;
    }

    public int getFd() {
	return fd;
    }

    private int getFd(FileDescriptor fdesc) throws NoSuchFieldException, IllegalAccessException {
	if (!fdesc.valid())
	    return -1;

	Class fdClass = fdesc.getClass();
	Field fd = fdClass.getDeclaredField("fd");
	fd.setAccessible(true);
	return ((Integer)fd.get(fdesc)).intValue();
    }

    public FileDescriptor getFdObj() {
	return fdObj;
    }
    
    /**
     * Extracts the file descriptor from a socket, a server socket or a
     * FileDescriptor.
     */ 
    private FileDescriptor getFileDescriptor(Object obj)
	throws IllegalArgumentException, NoSuchFieldException, IllegalAccessException {
	Field fd;
	FileDescriptor fdObj;

	if ((obj instanceof Socket) ||
	  (obj instanceof ServerSocket)) {
	    fd = obj.getClass().getDeclaredField("impl");
	    fd.setAccessible(true);
	    Object siObj = fd.get(obj);
	    fd = fd.getType().getDeclaredField("fd");
	    fd.setAccessible(true);
	    fdObj = (FileDescriptor)fd.get(siObj);

	} else if (obj instanceof FileDescriptor) {
	    fdObj = (FileDescriptor)obj;

	} else {
	    throw new IllegalArgumentException("Illegal Object type.");
	}
	return fdObj;
    }

    /** 
     * Returns the number of milliseconds that the polling of this WatchIORequest
     * will be blocked before an event gets generated to notify the
     * Listener that the timeout. less than or equal to zero mean's no
     * timeout.
      */
    public long getTimeout() {
	return timeout;
    }

    /**
    * Check if timer still in use
    */
    protected boolean isActiveAlarm() {
	return expiryTime > 0;
    }

    /**
     * Get value of autoRemove flag
     */
    public boolean isAutoRemove() {
	return autoRemove;
    }

    /**
     * Check to see if this object has expired
     */
    public boolean isExpired() {
	return isExpired(System.currentTimeMillis());
    }
    
    /**
    * Uses <i>now</i> to check to see if this object has expired. 
     */
    public boolean isExpired(long now) {
	// An expiryTime of 0 means no timer is set, so the request never expires; otherwise it expires
	// once now reaches expiryTime.
	if (expiryTime == 0 || now < expiryTime)
	    return false;

	return true;
    }

    /**
     * Reset time to live
     */
    protected boolean resetExpiryTime() {
	return resetExpiryTime(System.currentTimeMillis());
    }

    /**
     * Resets the time to live
     */
    protected boolean resetExpiryTime(long now) {
	if (timeout <= 0) {
	    expiryTime = 0;
	    return false;
	}

	// With timeout 5000 and now 1000, expiryTime becomes 6000.
	expiryTime = now + timeout;
	return true;
    }

    /** 
     * Sets the number of milliseconds that the polling of this WatchIORequest
     * will be blocked before an event gets generated to notify the
       * Listener that the timeout. less than or equal to zero mean's no
     * timeout.
      * @param timeout timeout in milliseconds
      * @see WatchIOException
      */
    public void setTimeout(int timeout) throws WatchIOException {
	// Changing timeout while in the sorted set would break the TreeSet ordering.
	if (busy)
	    throw new WatchIOException("busy");
	this.timeout = timeout;
    }

    public String toString() {
	StringWriter buf = new StringWriter();
	buf.write("WatchIORequest[fd=(" + fd + ")");
	if (fdObj == null) {
	    buf.write("null");
	} else {
	    buf.write("fd:" + fdObj);
	}
	buf.write(", expiry=" + expiryTime + ":" + unique);
	buf.write(", mask=0x" + Integer.toHexString(0xffff & mask));
	buf.write(", listener=" + listener);
	buf.write(", autoRemove=" + autoRemove);
	buf.write(", arg=" + arg + "]");
	return buf.getBuffer().toString();
    }
}
