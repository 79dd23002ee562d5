/*
 * Keeps, for each terminal connection, the module client that claimed the terminal's token and the
 * session the terminal is permitted on, and serves the modules as their AccessControl. A record
 * joins the static records list when constructed and leaves it in destroy(); lookups by session id
 * or terminal id, and send(), scan that list. Terminal messages arrive through message(),
 * connReq() and terminate(). Modules call connect(), which either permits the terminal on a
 * session and sends connInf, or redirects the terminal elsewhere. destroy() runs at most once and
 * ends the client, the permission and any attached Control.
 */
package auth.utauthd;

import auth.admin.Admin;
import auth.sdk.AccessControl;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;
import auth.sdk.LogicalToken;
import auth.sdk.RawToken;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The token record of one terminal connection: the module's client that claimed the terminal's
 * token, and the session the terminal is permitted on. It is the AccessControl handed to the
 * modules, and it is registered from its construction until destroy().
 */
public class AuthRecord implements AccessControl {

    /**
     * Shared registry. Vector methods lock it, and scans either hold its lock or copy it with
     * toArray first.
     */
    private static Vector records = new Vector();
    private static Admin admin = null;
    /** Terminal id -> the terminal id of its group's primary. */
    private static Hashtable memberPrimary = new Hashtable();

    private Terminal terminal;
    private String terminalId;
    private String fw;
    private String pn;
    private String address;
    /** The token ("type.id") inserted when the record was made. */
    String insertToken = null;
    private AuthenticationClient client = null;
    private Session session = null;
    /**
     * Set on each infoReq: true after an insert event, false for any other event.
     */
    private boolean tokenInTerminal = false;
    /**
     * Set when connRsp arrives and never cleared.
     */
    private boolean connected = false;
    private boolean terminated = false;
    private boolean destroyed = false;
    private Hashtable annotations = new Hashtable();
    /** The last token message, for createClient. */
    private Hashtable tokenMsg = null;
    /** The control connection attached to this record's terminal, if any. */
    Control control = null;

    public AuthRecord(Terminal terminal, String terminalId, String fw, String pn,
		      String address) {
	this.terminal = terminal;
	this.terminalId = terminalId;
	this.fw = fw;
	this.pn = pn;
	this.address = address;
	records.addElement(this);
    }

    // ---- the registry

    public static AuthRecord getBySid(SessionId sid) {
	synchronized (records) {
	    for (int i = 0; i < records.size(); i++) {
		AuthRecord r = (AuthRecord) records.elementAt(i);
		Session s = r.session;
		// Session ids are matched by their string form, so equal ids held in different objects
		// still match; records without a session or sid are skipped.
		if (s != null && s.getSid() != null && s.getSid().toString().equals(sid.toString()))
		    return r;
	    }
	}
	return null;
    }

    public static AuthRecord getByTerminalId(String terminalId) {
	synchronized (records) {
	    for (int i = 0; i < records.size(); i++) {
		AuthRecord r = (AuthRecord) records.elementAt(i);
		if (r.terminalId.equals(terminalId))
		    return r;
	    }
	}
	return null;
    }

    public static int numberOfConnections() {
	return records.size();
    }

    public static void status(OutputStream os) {
	try {
	    Writer out = new OutputStreamWriter(os, "8859_1");
	    // A snapshot, so records added or destroyed while writing do not disturb the loop.
	    Object[] all = records.toArray();
	    for (int i = 0; i < all.length; i++) {
		AuthRecord r = (AuthRecord) all[i];
		Session s = r.session;
		out.write("begin\nterminalId=" + r.terminalId
			  + "\naddress=" + r.address
			  + "\ntoken=" + r.insertToken
			  + "\nsessionId=" + ((s == null) ? null : s.getSid())
			  + "\nname=" + r.getName()
			  + "\nconnected=" + r.connected
			  + "\ntokenInTerminal=" + r.tokenInTerminal
			  + "\nend\n");
	    }
	    // The writer buffers, so the flush is needed; os itself is left open for the caller.
	    out.flush();
	} catch (Exception e) {
	    Log.unexpectedError("AuthRecord.status: " + e);
	}
    }

    /** The admin data store, or null when none is configured. */
    public static synchronized Admin getAdmin() {
	// Built on the first call that finds Configuration.adminStore set; while no store is set it
	// stays null and is tried again on later calls.
	if (admin == null && Configuration.adminStore != null)
	    admin = new Admin(Configuration.adminStore);
	return admin;
    }

    public static void syncTerminalGroups(Hashtable member_primary, Hashtable primary_group) {
	// The whole map is swapped, so getPrimaryId sees either the old mapping or the new one.
	memberPrimary = member_primary;
    }

    // ---- what Terminal and CallBack call

    public void setClient(AuthenticationClient client) {
	this.client = client;
    }

    public void setTokenState(boolean inTerminal) {
	tokenInTerminal = inTerminal;
    }

    public boolean connReq(Hashtable msg) {
	// Kept so createClient can later select a client for the same token.
	tokenMsg = msg;
	return client != null && client.connReq(msg);
    }

    /** Replaces the current client by c, closing the old one. */
    private void replaceClient(AuthenticationClient c) {
	AuthenticationClient old = client;
	client = c;
	// Only a different client is closed, so setting the same client again keeps it open; passing
	// null closes the current one.
	if (old != null && old != c)
	    old.close();
    }

    /**
     * A message from a terminal that has this record; false when the record has ended.
     */
    public boolean message(String cmd, Hashtable msg) {
	if (cmd.equals("infoReq")) {
	    tokenMsg = msg;
	    AuthenticationClient c = AuthModule.select(msg, this);
	    // When no module claims the token, the record ends; otherwise the chosen client replaces
	    // and closes any earlier one.
	    if (c == null) {
		destroy();
		return false;
	    }
	    replaceClient(c);
	    boolean insert = "insert".equals(msg.get("event"));
	    setTokenState(insert);
	    if (insert)
		insertToken = msg.get("type") + "." + msg.get("id");
	    // A client that refuses the connection also ends the record.
	    if (!client.connReq(msg)) {
		destroy();
		return false;
	    }
	    return true;
	}
	if (cmd.equals("infoRsp")) {
	    if (client != null)
		client.message(terminalId, msg);
	    return true;
	}
	if (cmd.equals("discReq")) {
	    destroy();
	    return false;
	}
	return true;
    }

    public void controlRsp(Hashtable msg) {
	Control c = control;
	if (c != null)
	    c.respond(msg);
    }

    public void connRsp(String pn) {
	connected = true;
    }

    public boolean isTerminated() {
	return terminated;
    }

    /**
     * The session daemon ended (toFree: "terminated") or emptied this record's session: the
     * terminal is told, and the record ends.
     */
    public void terminate(int flag, boolean toFree) {
	synchronized (terminal) {
	    terminated = true;
	    Hashtable info = new Hashtable();
	    info.put("cause", "terminated");
	    terminal.write("discInf", info);
	    // With toFree, the session is destroyed and cleared first, so destroy() does not also
	    // disconnect the terminal from it; otherwise destroy() only disconnects.
	    if (toFree && session != null) {
		session.destroy();
		session = null;
	    }
	    destroy();
	}
    }

    /**
     * Revokes the terminal's permission, closes the client and unregisters; the session lives on.
     */
    public void destroy() {
	// The flag is checked and set under the record's lock, so concurrent or repeated calls run the
	// teardown only once.
	synchronized (this) {
	    if (destroyed)
		return;
	    destroyed = true;
	}
	records.removeElement(this);
	if (session != null) {
	    session.disconnect(terminalId);
	    session = null;
	}
	replaceClient(null);
	Control c = control;
	if (c != null)
	    c.end();
    }

    public Terminal getTerminal() {
	return terminal;
    }

    public String getIPAddress() {
	return address;
    }

    public String toString() {
	return "AuthRecord[" + terminalId + ", " + address + ", " + getName() + ", session="
	    + ((session == null) ? null : session.getSid()) + (terminated ? ", terminated" : "")
	    + "]";
    }

    // ---- AccessControl

    private static String sessionManagerId() {
	return Configuration.sessionHost + ":" + Configuration.sessionPort;
    }

    public boolean addSecondary(String authName, String globalName) {
	try {
	    // A separate session for globalName, connected with authName as both ids; the record's own
	    // session is left unchanged.
	    Session s = new Session(globalName, sessionManagerId());
	    return s.getSid() != null && s.connect(authName, authName, "");
	} catch (Exception e) {
	    Log.unexpectedError("AuthRecord.addSecondary: " + e);
	    return false;
	}
    }

    public void annotate(String key, Object value) {
	// A null value removes the key, since a Hashtable cannot hold null values.
	if (value == null)
	    annotations.remove(key);
	else
	    annotations.put(key, value);
    }

    public Object getAnnotation(String key) {
	return annotations.get(key);
    }

    public Enumeration getAnnotationKeys() {
	return annotations.keys();
    }

    public void cleanUpOnRedirect() {
	if (session != null) {
	    session.disconnect(terminalId);
	    session = null;
	}
	replaceClient(null);
    }

    /**
     * Gets or creates the session of globalName, permits this terminal on it, revokes the
     * terminal's previous session and sends the terminal connInf.
     */
    public boolean connect(String globalName) {
	Session s;
	try {
	    s = new Session(globalName, sessionManagerId());
	} catch (Exception e) {
	    Log.unexpectedError("AuthRecord.connect: no session daemon for " + globalName + ": " + e);
	    return false;
	}
	// On failure the record keeps its current session.
	if (s.getSid() == null || !s.connect(terminalId, terminalId, ""))
	    return false;
	Session old = session;
	session = s;
	// The old session is kept when it has the same sid, so reconnecting to it does not revoke the
	// permit just granted.
	if (old != null && !old.getSid().toString().equals(s.getSid().toString()))
	    old.disconnect(terminalId);
	Hashtable info = new Hashtable();
	info.put("sid", s.getSid().toString());
	info.put("token", globalName);
	return terminal.write("connInf", info);
    }

    public boolean connect(String globalName, InetAddress addr, String moduleName) {
	try {
	    // A null address, or one bound to a local interface, means this host, so the terminal
	    // connects here instead of being redirected.
	    if (addr == null || NetworkInterface.getByInetAddress(addr) != null)
		return connect(globalName);
	} catch (Exception e) {
	    Log.unexpectedError("AuthRecord.connect: " + e);
	    return false;
	}
	Hashtable info = new Hashtable();
	info.put("server", addr.getHostAddress());
	info.put("token", globalName);
	if (moduleName != null)
	    info.put("module", moduleName);
	// The server and token are sent first; the session and client are then dropped whether or not
	// the write worked.
	boolean sent = terminal.write("redirectInf", info);
	cleanUpOnRedirect();
	return sent;
    }

    public boolean createClient() {
	// Reuses the last token message from infoReq or connReq; returns false before any has arrived
	// or when no module claims it.
	AuthenticationClient c = (tokenMsg == null) ? null : AuthModule.select(tokenMsg, this);
	if (c == null)
	    return false;
	replaceClient(c);
	return true;
    }

    public void disconnect(String globalName) {
	SessionId sid = SessionManager.readActiveSessionId(globalName);
	SessionManager sm = SessionManager.getSessionManager(sessionManagerId());
	// Nothing is revoked when globalName has no active session id or no session manager is known.
	if (sid == null || sm == null)
	    return;
	sm.revoke(sid, terminalId);
	Session s = session;
	// The session is cleared only when the revoked session is the record's own.
	if (s != null && s.getSid().toString().equals(sid.toString()))
	    session = null;
    }

    public Integer getAuthPort() {
	return new Integer(terminal.authPort());
    }

    public String getDefaultSessionHost() {
	return Configuration.sessionHost;
    }

    public int getDefaultSessionPort() {
	return Configuration.sessionPort;
    }

    public LogicalToken getLogicalToken(String opt) {
	Admin a = getAdmin();
	// Without opt, the token inserted when the record was made is looked up; the result is null
	// when no admin store is set or no name is known.
	String name = (opt == null) ? insertToken : opt;
	return (a == null || name == null) ? null : a.getLogicalToken(name);
    }

    public RawToken getRawToken(String opt) {
	Admin a = getAdmin();
	String name = (opt == null) ? insertToken : opt;
	return (a == null || name == null) ? null : a.getRawToken(name);
    }

    /** The client's global name, else the terminal id. */
    public String getName() {
	AuthenticationClient c = client;
	// Read once into a local, so a concurrent replaceClient cannot null it between the test and
	// the use.
	return (c == null) ? terminalId : c.getGlobalName();
    }

    public String getPrimaryId() {
	return (String) memberPrimary.get(terminalId);
    }

    public String getServiceStartCommand(String serviceName) {
	return Configuration.settings.getProperty("service." + serviceName + ".start");
    }

    public String getServiceStopCommand(String serviceName) {
	return Configuration.settings.getProperty("service." + serviceName + ".stop");
    }

    public String getTerminalId() {
	return terminalId;
    }

    public boolean isGroupManagerEnabled() {
	return Configuration.enableGroupManager;
    }

    public String mapModuleToGlobalName(String localName) {
	AuthenticationClient c = client;
	// For module basic and local name 1, this gives "basic.1".
	return ((c == null) ? null : c.getModuleName()) + "." + localName;
    }

    /** Hands msg to the record whose client has globalName, from this record's name. */
    public boolean send(String globalName, Hashtable msg) {
	Object[] all = records.toArray();
	for (int i = 0; i < all.length; i++) {
	    // The first record whose client has that global name gets the message, with this record's
	    // name as the sender; the result is false when no record matches.
	    AuthenticationClient c = ((AuthRecord) all[i]).client;
	    if (c != null && globalName.equals(c.getGlobalName()))
		return c.message(getName(), msg);
	}
	return false;
    }
}
