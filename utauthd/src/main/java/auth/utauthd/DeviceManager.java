package auth.utauthd;

import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The link to the device daemon (utdevmgrd). utauthd only sends it the permit, revoke and
 * destroy lines of the session daemon's link; the permitted sessions are replayed to it each
 * time it (re)attaches.
 */
public final class DeviceManager extends DaemonManager implements Runnable {

    /** Permitted sessions: sid -> the permit line sent for it. */
    private static Hashtable sidTbl = new Hashtable();

    private DeviceManager(String id) {
	super("DeviceManager", id, Configuration.deviceManagerHost,
	      Configuration.deviceManagerPort);
    }

    public static String getDefaultId() {
	return Configuration.deviceManagerHost + ":" + Configuration.deviceManagerPort;
    }

    /**
     * Sets up the link to the device daemon id (null: the configured one) on a thread of its
     * own, since the daemon attaches through the CallBack thread.
     */
    public static void init(String id) {
	final String managerId = (id == null) ? getDefaultId() : id;
	new Thread(new Runnable() {
		public void run() {
		    connect(managerId);
		}
	    }, "DeviceManagerInit").start();
    }

    private static void connect(String id) {
	DeviceManager dm = new DeviceManager(id);
	// The monitor is held while the callback is registered and the request is sent; setSocket also
	// locks dm, so it can only run once wait releases the lock, and its notifyAll then ends the
	// wait.
	synchronized (dm) {
	    CallBack.setupCallBack(dm);
	    if (dm.initiateCallback()) {
		try {
		    // Waking up here proves nothing; the outcome is judged by isConnected below, whether
		    // the wait ended by notify or by the 30 second limit.
		    dm.wait(30000);
		} catch (InterruptedException e) {
		}
	    }
	    if (dm.isConnected()) {
		addManager(id, dm);
	    } else {
		CallBack.clearCallBack(dm);
		Log.notice("DeviceManager: no device daemon at " + id);
	    }
	}
    }

    public static boolean existsSid(SessionId sid) {
	return sidTbl.containsKey(sid.toString());
    }

    public static void addSidToTbl(SessionId sid, String msg) {
	sidTbl.put(sid.toString(), msg);
    }

    public static void rmSidFromTbl(SessionId sid) {
	sidTbl.remove(sid.toString());
    }

    public void sendMsg(String msg) throws IOException {
	BufferedWriter out = mout;
	if (out == null)
	    throw new IOException("device daemon not connected");
	// Locked on the writer so a replayed permit and a new line cannot interleave.
	synchronized (out) {
	    out.write(msg);
	    out.newLine();
	    out.flush();
	}
    }

    public synchronized void setSocket(Socket sock) {
	try {
	    min = new BufferedReader(new InputStreamReader(sock.getInputStream(), "8859_1"));
	    mout = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), "8859_1"));
	    socket = sock;
	    // The reader thread starts before the replay. If the replay fails, the failure is only
	    // logged; socket is already set, so connect still treats the link as connected.
	    new Thread(this, "DeviceManager").start();
	    // Hashtable order is unspecified, so permits are not replayed in the order they were
	    // given.
	    for (Enumeration e = sidTbl.elements(); e.hasMoreElements();)
		sendMsg((String) e.nextElement());
	} catch (IOException e) {
	    Log.unexpectedError("DeviceManager.setSocket: " + e);
	}
	notifyAll();
    }

    /** Reads the link until it closes, so that a later wakeup sets it up again. */
    public void run() {
	try {
	    while (min.readLine() != null)
		;
	} catch (IOException e) {
	}
	Log.notice("DeviceManager: link to " + managerId + " closed");
	// Cleared first so sendMsg fails with IOException rather than writing to a closing socket.
	mout = null;
	try {
	    socket.close();
	} catch (Exception e) {
	}
	// Makes isConnected false, so the next wakeup replaces this manager.
	socket = null;
    }
}
