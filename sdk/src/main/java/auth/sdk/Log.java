package auth.sdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * This facility allows messages to be sent to the log using the
 * syslog(3c) mechanism. Logging of messages to the syslog daemon
 * can be turned off, and a timestamp can be added to each message.<br>
 * <br>
 * Only a single instance of this class can exist in the process. The
 * instance is created via the init() method below.
 * After the instance has been created, messages can be logged via
 * calls to the logging methods below - clientError(), configError(),
 * debug(), notice() and unexpectedError(). Messages sent to these
 * methods may be logged or not depending on configuration (at init
 * time only) and whether message logging has been enabled (via a
 * call to setMessageOptions() described below). For each message
 * sent to the log, the method determines the priority of the message,
 * prepends the message with an identifying prefix (such as
 * &quot;DEBUG: &quot; or &quot;NOTICE: &quot;) and includes the
 * message in the output log.
 */

public final class Log {
	/**
	 * Set once by init and only ever tested for null; all settings live in the static fields
	 * below, which hold these defaults until init runs.
	 */
	private static Log theLog = null;
	private static boolean logClientError = true;
	private static boolean logDebug = false;
	private static boolean logNotice = true;
	private static boolean logUnexpectedError = true;
	private static boolean addTimeStamp = false;
	private static int clientErrPri = Syslog.LOG_WARNING;
	private static int configErrorPri = Syslog.LOG_CRIT;
	private static int unexpectedErrorPri = Syslog.LOG_ERR;
	private static int warningPri = Syslog.LOG_WARNING;
	private static int noticePri = Syslog.LOG_NOTICE;
	/**
	 * -1 is the disabled value: log() drops any message at this priority, so debug output stays
	 * off even when logDebug is set, until init supplies a real priority.
	 */
	private static int debugPri = Syslog.LOG_DISABLED;

	/**
	 * Writes the static fields, so the values given to the single instance apply to the whole
	 * process.
	 */
	private Log(boolean addStamp, int debugPriority, int clientErrorPriority, int unexpectedPriority, int noticePriority, int warningPriority, int configErrorPriority) {
		// the int types are the internal values for the syslog priority
		// of the messages (see syslog.h for a full list)
		Log.addTimeStamp = addStamp;
		Log.debugPri = debugPriority;
		Log.clientErrPri = clientErrorPriority;
		Log.unexpectedErrorPri = unexpectedPriority;
		Log.noticePri = noticePriority;
		Log.warningPri = warningPriority;
		Log.configErrorPri = configErrorPriority;
	}

	/**
	 * Informs the logging facility that a CLIENT ERROR has occurred.
	 * @param message the contents of the message.
	 */
	public static void clientError(String message) {
		// Informs the logging facility that a CLIENT ERROR has occurred.
		if (logClientError == true) {
			// Client errors are sent at warningPri, so the warningPriority given to init decides
			// their level.
			log(warningPri, "CLIENT_ERROR: " + message);
		}
	}

	/**
	 * Informs the logging facility that a CONFIG ERROR has occurred.
	 * @param message the contents of the message.
	 */
	public static void configError(String message) {
		// Informs the logging facility that a CONFIG ERROR has occurred.
		log(configErrorPri, "CONFIG_ERROR: " + message);
	}

	/**
	 * Informs the logging facility that a DEBUG message is to be added.
	 * @param message the contents of the message.
	 */
	public static void debug(String message) {
		// Informs the logging facility that a DEBUG message is to be added.
		if (logDebug == true) {
			log(debugPri, "DEBUG: " + message);
		}
	}

	/**
	 * Creates an instance of the logging class. Only one instance can exist
	 * in the process, so only one call to this method can be made per invocation.
	 * @param ident Name of the application generating the messages.
	 * @param options Specifies various syslog() options (e.g. LOG_PID,
	 * LOG_NDELAY etc. from &lt;syslog.h&gt;) to control the messages
	 * sent to syslog.
	 * @param addStamp If set, indicates that the log facility should add
	 * a timestamp of the form &quot;YYYY.MM.DD HH:MM:SS.mmm ZZZ &quot;
	 * to each message passed to it.
	 * @param debugPriority Value of the syslog() priority to be used when
	 * a DEBUG message is being sent to the syslog daemon.
	 * @param clientErrorPriority Value of the syslog() priority to be used when
	 * a CLIENT ERROR message is being sent to the syslog daemon.
	 * @param unexpectedPriority Value of the syslog() priority to be used when
	 * an UNEXPECTED ERROR message is being sent to the syslog daemon.
	 * @param noticePriority Value of the syslog() priority to be used when
	 * a NOTICE message is being sent to the syslog daemon.
	 * @param warningPriority Value of the syslog() priority to be used when
	 * a WARNING message is being sent to the syslog daemon.
	 * @param configErrorPriority Value of the syslog() priority to be used when
	 * a CONFIG ERROR message is being sent to the syslog daemon.
	 * @throws Exception If an unexpected problem is encountered.
	 */
	public static synchronized void init(String ident, int options, boolean addStamp, int debugPriority, int clientErrorPriority, int unexpectedPriority, int noticePriority, int warningPriority, int configErrorPriority) throws Exception {
		// Creates an instance of the logging class. Only one
		// instance can exist in the process, so only one call
		// to this method can be made per invocation.
		// options: specifies various syslog() options
		//   (e.g. LOG_PID, LOG_NDELAY) - use the values
		//   from <syslog.h> to form the mask.
		// priorities: values of the syslog() priority
		//   to be used when sending to the syslog daemon
		// addStamp: if set, indicates that the log facility
		//   should add a timestamp to each message passed to it.
		if (theLog != null) {
			// A second init leaves the first settings in place and only logs; it does not throw.
			unexpectedError("Attempt to reconfigure the Log class");
		} else {
			theLog = new Log(addStamp, debugPriority, clientErrorPriority, unexpectedPriority, noticePriority, warningPriority, configErrorPriority);
			// Syslog is opened under the fixed ident "utauthd"; Syslog.init itself also ignores
			// any call after the first.
			Syslog.init("utauthd", options);
		}
	}

	private static void log(int priority, String message) {
		// Called by all of the public interface methods.
		String threadName = Thread.currentThread().getName();
		String timestamp = "";

		// Checked before the timestamp is built, so a disabled message costs no formatting.
		if (priority == Syslog.LOG_DISABLED) {
			return;
		}
		if (addTimeStamp == true) {
			// A new formatter on every call, since SimpleDateFormat is not thread-safe and log()
			// runs on whichever thread calls it.
			SimpleDateFormat dateForm = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS zzz ");
			Date curDate = new Date();
			timestamp = dateForm.format(curDate);
		}
		// The layout is timestamp, thread name, a space, then the prefixed text. Without a stamp,
		// a debug call from thread "main" gives "main DEBUG: text".
		Syslog.syslog(priority, (timestamp + threadName + " ") + message);
	}

	/**
	 * Informs the logging facility that a NOTICE message is to be added.
	 * @param message the contents of the message.
	 */
	public static void notice(String message) {
		// Informs the logging facility that a NOTICE message is to be added.
		if (logNotice == true) {
			log(noticePri, "NOTICE: " + message);
		}
	}

	/**
	 * Enables the tracing of specified message types to the syslog.
	 * @param options A comma-separated list of the message types to be logged. A leading
	 * &quot;/&quot; to a message type indicates that logging of that message type is to
	 * be turned off.<br>
	 * <br>
	 * Message types currently configurable include:<br>
	 * debug<br>
	 * client<br>
	 * notice<br>
	 * unexpected<br>
	 * <br>
	 * Example: debug,/notice,client enables debug and client messages and turns off notice messages.
	 */
	public static void setMessageOptions(String options) {
		// Enables the tracing of specified message types to syslog that come
		// from utauthd itself (i.e. that are generated by calls to Log methods).
		// For example: setMessageOptions("debug,notice") enables debug and notice
		// traces.
		StringTokenizer pieces = new StringTokenizer(options, ",");
		// Tokens are not trimmed, so "debug, notice" yields " notice", which matches nothing and
		// is reported as a config error. Tokens apply left to right, so "debug,/debug" leaves
		// debug off. An empty string changes nothing.
		boolean keep = true;

		while (pieces.hasMoreTokens()) {
			String opt = pieces.nextToken();
			// Reset for each token so that a "/" on one entry does not carry over to the next.
			keep = true;
			if (opt.startsWith("/")) {
				keep = false;
				opt = opt.substring(1);
			}
			if (opt.equals("debug")) {
				logDebug = keep;
			} else if (opt.equals("client")) {
				logClientError = keep;
			} else if (opt.equals("unexpected")) {
				logUnexpectedError = keep;
			} else if (opt.equals("notice")) {
				logNotice = keep;
			} else {
				// A bare "/" also reaches here, as an empty option name.
				configError("Invalid log option: " + opt);
			}
		}
	}

	/**
	 * Informs the logging facility that a UNEXPECTED ERROR message is to be added.
	 * @param message the contents of the message.
	 */
	public static void unexpectedError(String message) {
		// Informs the logging facility that a UNEXPECTED ERROR has occurred.
		if (logUnexpectedError == true) {
			log(unexpectedErrorPri, "UNEXPECTED: " + message);
		}
	}
}
