/*
 * Wraps the C syslog calls used for logging, and falls back to standard output when the utsyslog
 * native library cannot be loaded. The static block tries that load and builds the name-to-code
 * tables that mapFacility and mapPriority read. init creates the one instance, which opens the log
 * through openlog only when native code is present. syslog, setlogmask and closelog each check the
 * same flag before making any native call.
 */
package auth.sdk;

import java.util.Hashtable;

/**
 * Client interface to system logging. These methods call
 * the underlying C library syslog system calls.
 */
public class Syslog {
	/**
	 * Set only when utsyslog loads; every native call is guarded by it, so a missing library never
	 * surfaces as UnsatisfiedLinkError.
	 */
	private static boolean _native = false;
	/**
	 * Becomes true on the first init call and stays true.
	 */
	public static boolean initialized = false;
	private static Syslog theSyslog = null;
	private static Hashtable facilities = null;
	private static Hashtable priorities = null;
	
	// These are the syslog facilities from the syslog.h include file
	public static final int LOG_KERN = (0<<3);
	public static final int LOG_USER = (1<<3);
	public static final int LOG_MAIL = (2<<3);
	public static final int LOG_DAEMON = (3<<3);
	public static final int LOG_AUTH = (4<<3);
	public static final int LOG_SYSLOG = (5<<3);
	public static final int LOG_LPR = (6<<3);
	public static final int LOG_NEWS = (7<<3);
	public static final int LOG_UUCP = (8<<3);
	public static final int LOG_CRON = (15<<3);
	public static final int LOG_LOCAL0 = (16<<3);
	public static final int LOG_LOCAL1 = (17<<3);
	public static final int LOG_LOCAL2 = (18<<3);
	public static final int LOG_LOCAL3 = (19<<3);
	public static final int LOG_LOCAL4 = (20<<3);
	public static final int LOG_LOCAL5 = (21<<3);
	public static final int LOG_LOCAL6 = (22<<3);
	public static final int LOG_LOCAL7 = (23<<3);
	public static final int LOG_NFACILITIES = 24;
	/**
	 * Facility codes sit in bits 3 to 9 and priorities in bits 0 to 2, e.g. LOG_DAEMON | LOG_ERR =
	 * 24 + 3 = 27, with 27 & 0x03f8 = 24 and 27 & LOG_PRIMASK = 3.
	 */
	public static final int LOG_FACMASK = 0x03f8;
	private static int facility = LOG_DAEMON;

	// These are the syslog priorities
	public static final int LOG_EMERG = 0;
	public static final int LOG_ALERT = 1;
	public static final int LOG_CRIT = 2;
	public static final int LOG_ERR = 3;
	public static final int LOG_WARNING = 4;
	public static final int LOG_NOTICE = 5;
	public static final int LOG_INFO = 6;
	public static final int LOG_DEBUG = 7;
	/**
	 * Lies outside the 0 to 7 priority range; Log.log returns before calling syslog when handed
	 * this value.
	 */
	public static final int LOG_DISABLED = -1;
	public final static int LOG_PRIMASK = 0x07;

	// These are options for openlog()
	private static final int LOG_PID = 0x01;
	private static final int LOG_CONS = 0x02;
	private static final int LOG_ODELAY = 0x04;
	private static final int LOG_NDELAY = 0x08;
	private static final int LOG_NOWAIT = 0x10;

	static {
		// A failed load is swallowed, so the class still initializes and the tables below are
		// always built.
		try {
			System.loadLibrary("utsyslog");
			_native = true;
		} catch (UnsatisfiedLinkError ule) {}
	  
		// Set up the conversion tables
	  
		facilities = new Hashtable();
		facilities.put("kern", new Integer(LOG_KERN));
		facilities.put("user", new Integer(LOG_USER));
		facilities.put("mail", new Integer(LOG_MAIL));
		facilities.put("daemon", new Integer(LOG_DAEMON));
		facilities.put("auth", new Integer(LOG_AUTH));
		facilities.put("syslog", new Integer(LOG_SYSLOG));
		facilities.put("lpr", new Integer(LOG_LPR));
		facilities.put("news", new Integer(LOG_NEWS));
		facilities.put("uucp", new Integer(LOG_UUCP));
		facilities.put("cron", new Integer(LOG_CRON));
		facilities.put("local0", new Integer(LOG_LOCAL0));
		facilities.put("local1", new Integer(LOG_LOCAL1));
		facilities.put("local2", new Integer(LOG_LOCAL2));
		facilities.put("local3", new Integer(LOG_LOCAL3));
		facilities.put("local4", new Integer(LOG_LOCAL4));
		facilities.put("local5", new Integer(LOG_LOCAL5));
		facilities.put("local6", new Integer(LOG_LOCAL6));
		facilities.put("local7", new Integer(LOG_LOCAL7));
	
		priorities = new Hashtable();
		// Keys are case-sensitive: "OFF" is upper case while the other names are lower case, so
		// "off" is not found.
		priorities.put("OFF", new Integer(LOG_DISABLED));
		priorities.put("emerg", new Integer(LOG_EMERG));
		priorities.put("alert", new Integer(LOG_ALERT));
		priorities.put("crit", new Integer(LOG_CRIT));
		priorities.put("err", new Integer(LOG_ERR));
		priorities.put("warning", new Integer(LOG_WARNING));
		priorities.put("notice", new Integer(LOG_NOTICE));
		priorities.put("info", new Integer(LOG_INFO));
		priorities.put("debug", new Integer(LOG_DEBUG));
	}

	private Syslog(String ident, int option) {
		if (_native)
			openlog(ident, LOG_NDELAY, option);
	}

	public native static void _closelog();
	public native static int _setlogmask(int maskpri);
	private native static void _syslog(int pri, String message);
 
	/**
	 * Does nothing without the native library.
	 */
	public static void closelog() {
		if (_native)
			_closelog();
	}

	/**
	 * Synchronized so concurrent first calls create only one instance; ident and option from the
	 * first call win and later arguments are ignored.
	 */
	public static synchronized void init(String ident, int option) {
		// Performs the one-time initialization of the system logger
		if (theSyslog == null) {
			// ident Identity to be included in the log messages.
			// Commonly it is the program's name.
			theSyslog = new Syslog(ident, option);
			initialized = true;
		}
	}

	/**
	 * Returns the shifted code for a name such as "local3" (19<<3 = 152); an unknown name throws
	 * Exception rather than yielding a default.
	 */
	public static int mapFacility(String name) throws Exception {
		Integer i = (Integer)facilities.get(name);
		if (i == null) {
			throw new Exception("no such facility");
		}
	    
		return i.intValue();
	}

	/**
	 * Same lookup for priorities, e.g. "warning" gives 4 and "OFF" gives -1.
	 */
	public static int mapPriority(String name) throws Exception {
		Integer i = (Integer)priorities.get(name);
		if (i == null) {
			throw new Exception("no such priority");
		}
	    
		return i.intValue();
	}

	private native static void openlog(String ident, int option, int facility);

	/**
	 * Without the native library nothing is masked and the argument is returned unchanged.
	 */
	public static int setlogmask(int maskpri) {
	    if (_native)
	      return _setlogmask(maskpri);
	    else
	      return maskpri;
	}
	
	public static void syslog(int pri, String message) {
	    if (_native) {
	      _syslog(pri, message);
	    } else {
	      // Prints the raw priority in angle brackets, e.g. syslog(3, "x") prints "<3>x"; no ident
	      // or facility is added and init is not needed for this path.
	      System.out.println("<" + pri + ">" + message);
	    }
	}
}
