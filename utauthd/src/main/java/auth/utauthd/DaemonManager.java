/*
 * Keeps a static registry of connections to helper daemons, keyed by a "host:port" id, and holds
 * the per-daemon state that subclasses fill in. wakeup parses a daemon's id and checks it against
 * the configured host and port for the device or session manager. It drops a registry entry whose
 * socket is gone, then hands the id to DeviceManager.init or SessionManager.init. Each manager
 * gets a random cookie when it is built. initiateCallback sends that cookie to the daemon, and
 * cookieMatch checks the cookie the daemon presents later.
 */
package auth.utauthd;

import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.StringTokenizer;

public abstract class DaemonManager implements EventListener {

    protected String cookie;
    protected int port;
    protected Object waitMonitor = new Object();
    protected BufferedWriter mout = null;
    protected BufferedReader min = null;
    protected Socket socket = null;
    protected String hostname = "localhost";
    // Servers:
    protected static String DEVICE_MANAGER = "utdevmgrd";
    protected static String SESSION_MANAGER = "utsessiond";
    protected String managerId;
    protected String managerName;
    private static Random random = new SecureRandom();
    /**
     * Registry of managers keyed by managerId; the static synchronized methods below access it
     * under the class lock.
     */
    protected static Hashtable managers = new Hashtable(2);

    /**
     * A non-null managerId overrides host and port: "srv:7011" gives hostname "srv" and port 7011.
     * Otherwise the id is built from the arguments, so host "localhost" with port 7011 gives
     * "localhost:7011". A given id must hold both parts, since StringTokenizer.nextToken throws
     * NoSuchElementException when a token is missing.
     */
    protected DaemonManager(String managerName, String managerId, String host,
	int port) {
	this.managerName = managerName;
	this.managerId = managerId;
	this.hostname = host;
	this.port = port;
	if (managerId != null) {
	    StringTokenizer stok = new StringTokenizer(managerId, ":");
	    String tmpHostName = stok.nextToken();
	    if (tmpHostName != null) {
		this.hostname = tmpHostName;
	    }
	    String stmpPort = stok.nextToken();
	    if (stmpPort != null) {
		this.port = Integer.valueOf(stmpPort).intValue();
	    }
	} else {
	    this.managerId = hostname + ":" + this.port;
	}
	cookie = makeCookie();
    }

    /**
     * Hashtable refuses a null key or value with NullPointerException; that case is only logged
     * and nothing is stored. A second manager under the same id replaces the first.
     */
    public static synchronized void addManager(String managerId,
	DaemonManager manager) {
	Log.debug("DaemonManager.addManager(): manager = " + manager);

	try {
	    managers.put(managerId, manager);
	} catch (NullPointerException npe) {
	    Log.debug("DaemonManager.addManager(): exception e = " + npe);
	}
    }

    /**
     * Resolves both names and accepts them only when one side is "localhost" and the other
     * resolves to this machine's address. It returns the name to use in the daemon id: for hName1
     * "localhost" and a configured "server1" that resolves locally, the result is "server1". A
     * resolution failure or any other pairing gives null.
     */
    private static String checkHostName(String hName1, String hName2) {
	InetAddress addr1 = null;
	InetAddress addr2 = null;
	InetAddress localHost = null;

	try {
	    addr1 = InetAddress.getByName(hName1);
	    localHost = InetAddress.getLocalHost();
	    addr2 = InetAddress.getByName(hName2);
	} catch (Exception e) {
	    String msg = "wakeup: cannot check host name"
		+ hName1 + ", error = " + e;
	    Log.unexpectedError(msg);
	    return null;
	}
	if (hName2.equals("localhost")) {
	    if (addr1.equals(localHost)) {
		return "localhost";
	    }
	    String msg = "wakeup: unknown hostName: " + hName1;
	    Log.unexpectedError(msg);
	} else if (hName1.equals("localhost")) {
	    if (addr2.equals(localHost)) {
		return hName2;
	    }
	} else {
	    String msg = "wakeup: unknown hostName: " + hName1;
	    Log.unexpectedError(msg);
	}
	return null;
    }

    private void cleanup(Socket sock) {
	if (sock != null) {
	    try {
		sock.close();
	    } catch (IOException e) {}
	    sock = null;
	}
    }

    /**
     * True only when both cookies are non-null and equal; the outcome is logged either way.
     */
    public boolean cookieMatch(String cookie) {
	if (cookie == null || this.cookie == null
	    || !this.cookie.equals(cookie)) {
	    String msg = managerName + ".cookieMatch: no <" + cookie + ">";

	    Log.debug(msg);
	    return false;
	}
	String msg = managerName + " .cookieMatch: OK <" + cookie + ">";

	Log.debug(msg);
	return true;
    }

    public static synchronized DaemonManager getManager(String managerId) {
	DaemonManager manager = (DaemonManager) managers.get(managerId);
	return manager;
    }

    public String getName() {
	return managerName;
    }

    /**
     * Opens a short-lived connection to the daemon at hostname:port and sends one ISO-8859-1 line,
     * "callback localhost <cbport> <cookie>". It reads a single reply line and returns true only
     * for "OK/callback". Socket errors, timeouts and every other reply return false after logging.
     */
    protected boolean initiateCallback() {
	String cbhost = "localhost";	// This utauthd host.
	int cbport = Configuration.cbport;	// This utauthd callback port.
	String cookie = this.cookie;
	Socket sock = null;
	BufferedWriter out = null;
	BufferedReader in = null;
	String response;

	// Try to establish conversation

	Log.debug(managerName + ".initiateCallback(): " + "open socket : "
	    + "hostname= " + hostname + "; port= " + port);
	try {
	    sock = new Socket(hostname, port);
	} catch (IOException e) {
	    Log.unexpectedError(managerName + ".initiateCallBack: "
		+ "Socket failed:" + e);
	    return false;
	}
	Log.debug("set timeout & get input , output streams");
	try {
	    // Bounds the readLine below to 5 seconds; a silent daemon then raises
	    // SocketTimeoutException, which is an IOException, so the method returns false.
	    sock.setSoTimeout(5000);		// 5 sec.
	    out = new BufferedWriter(
		new OutputStreamWriter(sock.getOutputStream(), "8859_1"));
	    String cmd =
		"callback " + cbhost + " " + cbport + " " + cookie;
	    Log.debug("Sending request: \"" + cmd +
		"\" to " + hostname + ":" + port);
	    out.write(cmd);
	    out.newLine();
	    out.flush();
	    in = new BufferedReader(
		new InputStreamReader(sock.getInputStream(), "8859_1"));
	    Log.debug("Waiting for response");
	    response = in.readLine();
	    Log.debug("Received response: \"" + response + "\"");
	} catch (IOException e) {
	    out = null;
	    in = null;
	    Log.unexpectedError(managerName
		+ ".initiateCallback: during send: " + e);
	    return false;
	} finally {
	    // The socket is closed whether or not the exchange succeeded; only the reply line is kept.
	    cleanup(sock);
	}
	// Check the response.
	Log.debug(managerName + ".initiateCallback: " + "response: " + "\""
	    + response + "\" ");
	String prefix =
	    managerName + ".initiateCallback " + hostname + ":" + cbport + " ";

	// The three known error replies each log at their own level. Anything else, including null at
	// end of stream, falls through to the unknown-response log.
	if ("OK/callback".equals(response)) {
	    Log.notice(prefix + "established communication");
	    return true;
	} else if ("ERR/NotPermitted".equals(response)) {
	    Log.unexpectedError(prefix
		+ "is not configured to talk to this utauthd");
	    return false;
	} else if ("ERR/Duplicate".equals(response)) {
	    Log.configError(prefix + "claims to be already connected");
	    return false;
	} else if ("ERR/ConnectFail".equals(response)) {
	    Log.unexpectedError(prefix
		+ "was not able to talk to this utauthd");
	    return false;
	}
	Log.unexpectedError(prefix + "unknown response: \"" + response
	    + "\"");
	return false;
    }

    /**
     * Depends on subclasses setting socket through setSocket; wakeup clears it for a stale entry.
     */
    protected boolean isConnected() {
	return socket != null;
    }

    /**
     * Produces the decimal form of a non-negative random long, for example "4821137705531203981".
     * The generator is reseeded from the clock mixed with its own output both before and after the
     * draw. All of this runs under the generator's lock, so concurrent callers do not interleave.
     */
    protected String makeCookie() {
	synchronized (random) {
	    random.setSeed(System.currentTimeMillis() ^ random.nextLong());
	    long i = random.nextLong();

	    if (i < 0) {
		i = -i;
	    }
	    String res = new Long(i).toString();
	    random.setSeed(System.currentTimeMillis() ^ random.nextLong());
	    return res;
	}
    }

    public static synchronized void removeManager(String managerId) {
	managers.remove(managerId);
    }

    public abstract void setSocket(Socket sock);

    public String toString() {
	StringBuffer sbuff = new StringBuffer();

	sbuff.append("{");
	sbuff.append("managerName=" + managerName + ",");
	sbuff.append("managerId=" + managerId + ",");
	sbuff.append("hostname=" + hostname + ",");
	sbuff.append("port=" + port + ",");
	sbuff.append("cookie=" + cookie + ",");
	sbuff.append("socket=" + socket + ",");
	sbuff.append("min=" + min + ",");
	sbuff.append("mout=" + mout + ",");
	sbuff.append("}");
	return (sbuff.toString());
    }

    /**
     * id must be "host:port" with a numeric port; otherwise it is logged and ignored. serverName
     * selects which configured host and port to compare against, and a port that differs from the
     * configured one ends the call. For "localhost:7011" with configured host "localhost" and port
     * 7011, fullId becomes "localhost:7011" without any name lookup.
     */
    public static void wakeup(String id, String serverName) {
	StringTokenizer stok = new StringTokenizer(id, ":");
	String tmpHostName = null;
	String tmpPort = null;
	String fullId;
	int port = 0;

	try {
	    tmpHostName = stok.nextToken();
	    tmpPort = stok.nextToken();
	    port = Integer.parseInt(tmpPort);
	} catch (NoSuchElementException e) {
	    Log.unexpectedError("wakeup: malformed daemon Id name: " + e);
	    return;
	} catch (NumberFormatException e) {
	    Log.unexpectedError("wakeup: malformed daemon Id name: " + e);
	    return;
	}
	String hostName = null;
	String configHostName = null;
	int configPort = 0;

	Log.debug("wakeup: tmpHostName = " + tmpHostName + ", port = " + port);
	if (serverName.equals(DEVICE_MANAGER)) {
	    configHostName = Configuration.deviceManagerHost;
	    configPort = Configuration.deviceManagerPort;
	} else if (serverName.equals(SESSION_MANAGER)) {
	    configHostName = Configuration.sessionHost;
	    configPort = Configuration.sessionPort;
	} else {
	    String msg = "wakeup:Unknown server: " + serverName;

	    Log.unexpectedError(msg);
	    return;
	}
	Log.debug("configHostName = " + configHostName + ", " + "configPort = "
	    + configPort);
	if (port != configPort) {
	    String msg = "wakeup:Unknown server port: " + port;

	    Log.unexpectedError(msg);
	    return;
	}

	if (tmpHostName.equals(configHostName)) {
	    hostName = tmpHostName;
	} else {
	    // When the names differ, checkHostName decides, and a null result ends the call below.
	    hostName = checkHostName(tmpHostName, configHostName);
	}
	if (hostName == null) {
	    return;
	}

	fullId = hostName + ":" + port;

	DaemonManager daemonManager = null;

	Log.debug("wakeup: hostName = " + hostName);
	daemonManager = DaemonManager.getManager(fullId);
	Log.debug("DaemonManager.wakeup(): found Mgr = " + daemonManager);

	// A still connected daemon is left alone; a stale entry is dropped.
	if (daemonManager != null) {
	    if (daemonManager.isConnected()) {
		Log.debug("daemon " + serverName + " exits");
		return;
	    } else {
		// Clearing socket first keeps isConnected false for any code still holding this object
		// after it leaves the registry.
		daemonManager.socket = null;
		DaemonManager.removeManager(fullId);
	    }
	}

	// call device manager daemon
	if (serverName.equals(DEVICE_MANAGER)) {
	    Log.debug("call DevMgr daemon " + serverName + " init ");
	    DeviceManager.init(fullId);
	}
	// call session daemon
	else if (serverName.equals(SESSION_MANAGER)) {
	    Log.debug("call Session daemon " + serverName + " init ");
	    SessionManager.init(fullId);
	} else {
	    Log.unexpectedError("Unknown server: " + serverName);
	}
    }
}
