/*
 * Reads utauthd's command-line options and then a Java properties settings file into public static
 * fields that the rest of the daemon reads. options(argv) must run before any of those fields are
 * used: it applies -c, -l and -w, loads the file, sets up logging from it, then fills each field
 * from the file or its default. Numbered module entries are collected in order. An unreadable
 * file, a bad log setting or a non-numeric number logs a configuration error and exits the process
 * with status 1.
 */
package auth.utauthd;

import auth.sdk.Log;
import auth.sdk.ParseOptions;
import auth.sdk.Syslog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * utauthd's settings: the command line, then the settings file, one setting per field.
 * Usage: utauthd [-c settingsFile] [-l logMessageOptions] [-w]
 */
public final class Configuration {

    public static int port;
    public static int cbport;
    public static int cbtimeout;
    public static String sessionHost;
    public static int sessionPort;
    public static String deviceManagerHost;
    public static int deviceManagerPort;
    public static boolean enableGroupManager;
    /** One Hashtable ("name", "param") per module.N setting, in the order of N. */
    public static Vector modules = new Vector();
    /** The module directory. */
    public static File root;
    public static Vector scConfigData = new Vector();
    public static String smartcardConfigSource;
    public static Vector terminalTokens = new Vector();
    public static int smtimeout;
    public static boolean terminateEnable;
    /** Terminal keepalive timeout in milliseconds. */
    public static int timeout;
    public static String tokenDir;
    public static boolean waitFlag = false;
    public static int workers;
    public static boolean acceptRedirectToken;
    public static boolean allowLANConnections;
    public static int noClaimSleepTime;
    public static boolean nonBlockRead;
    /** The admin data store's directory; null when none is configured. */
    public static String adminStore;
    /**
     * Raw settings that options loads; the getters read them, so before loading they return only
     * defaults.
     */
    static Properties settings = new Properties();

    private Configuration() {
    }

    /**
     * System.exit does not return, so any statement a caller places after fail only satisfies the
     * compiler.
     */
    private static void fail(String msg) {
	Log.configError(msg);
	System.exit(1);
    }

    private static String get(String key, String def) {
	String v = settings.getProperty(key);
	// Blank or whitespace-only values count as missing, e.g. "port=   " yields the default, and "
	// 7009 " yields "7009".
	return (v == null || v.trim().length() == 0) ? def : v.trim();
    }

    private static int getInt(String key, int def) {
	String v = get(key, null);
	try {
	    // A value such as "70x9" throws here and ends the process through fail.
	    return (v == null) ? def : Integer.parseInt(v);
	} catch (NumberFormatException e) {
	    fail("Invalid number for " + key + ": " + v);
	    return def;
	}
    }

    private static boolean getBool(String key, boolean def) {
	// Boolean.valueOf is true only for "true" in any case, so text such as "yes" gives false even
	// where the default is true.
	return Boolean.valueOf(get(key, String.valueOf(def))).booleanValue();
    }

    public static void options(String[] argv) {
	String file = "/etc/utauthd.conf";
	ParseOptions po = new ParseOptions(argv, "c:l:w");
	if (po.error) {
	    fail("Bad option: -" + po.errorOpt
		 + " (usage: utauthd [-c settingsFile] [-l logMessageOptions] [-w])");
	}
	for (Enumeration e = po.keys(); e.hasMoreElements();) {
	    Character opt = (Character) e.nextElement();
	    Object value = po.getValue(opt);
	    switch (opt.charValue()) {
	    case 'c':
		file = (String) value;
		break;
	    case 'l':
		// A logMessages setting in the file, read further down, replaces the options given here.
		Log.setMessageOptions((String) value);
		break;
	    case 'w':
		waitFlag = true;
		break;
	    }
	}

	try {
	    InputStream in = new FileInputStream(file);
	    settings.load(in);
	    in.close();
	} catch (Exception e) {
	    fail("Cannot read settings file " + file + ": " + e);
	}

	// Logging is set up before the numeric fields are read, so a bad number below is reported with
	// the configured priorities.
	try {
	    Log.init("utauthd", Syslog.mapFacility(get("logFacility", "daemon")),
		     getBool("logTimeStamp", false),
		     Syslog.mapPriority(get("debugPriority", "debug")),
		     Syslog.mapPriority(get("clientErrorPriority", "warning")),
		     Syslog.mapPriority(get("unexpectedErrorPriority", "err")),
		     Syslog.mapPriority(get("noticePriority", "notice")),
		     Syslog.mapPriority(get("warningPriority", "warning")),
		     Syslog.mapPriority(get("configErrorPriority", "crit")));
	} catch (Exception e) {
	    fail("Invalid log setting in " + file + ": " + e.getMessage());
	}
	String msgOptions = get("logMessages", null);
	if (msgOptions != null)
	    Log.setMessageOptions(msgOptions);

	port = getInt("port", 7009);
	cbport = getInt("cbport", 7011);
	cbtimeout = getInt("cbtimeout", 15000);
	sessionHost = get("sessionHost", "localhost");
	sessionPort = getInt("sessionPort", 7007);
	deviceManagerHost = get("deviceManagerHost", "localhost");
	deviceManagerPort = getInt("deviceManagerPort", 7008);
	enableGroupManager = getBool("enableGroupManager", false);
	root = new File(get("root", "modules"));
	smartcardConfigSource = get("smartcardConfigSource", null);
	smtimeout = getInt("smtimeout", 0);
	terminateEnable = getBool("terminateEnable", true);
	timeout = getInt("timeout", 30000);
	tokenDir = get("tokenDir", "/tmp/utauthd/tokens");
	workers = getInt("workers", 4);
	acceptRedirectToken = getBool("acceptRedirectToken", false);
	allowLANConnections = getBool("allowLANConnections", true);
	noClaimSleepTime = getInt("noClaimSleepTime", 0);
	nonBlockRead = getBool("nonBlockRead", true);
	adminStore = get("adminStore", null);

	// Whitespace-separated names, e.g. "pseudo card" adds two entries; a missing setting adds
	// none.
	StringTokenizer st = new StringTokenizer(get("terminalTokens", ""));
	while (st.hasMoreTokens())
	    terminalTokens.addElement(st.nextToken());

	// module.1 = <instance name> <param>, module.2 = ...
	String m;
	// Numbering starts at 1 and stops at the first missing or blank entry, so module.1 and
	// module.3 without module.2 load only module.1.
	for (int i = 1; (m = get("module." + i, null)) != null; i++) {
	    Hashtable module = new Hashtable();
	    // Only the first space splits, e.g. "basic -t pseudo -t card" gives name "basic" and param
	    // "-t pseudo -t card"; with no space the param is "".
	    int sp = m.indexOf(' ');
	    module.put("name", (sp == -1) ? m : m.substring(0, sp));
	    module.put("param", (sp == -1) ? "" : m.substring(sp + 1).trim());
	    modules.addElement(module);
	}
    }
}
