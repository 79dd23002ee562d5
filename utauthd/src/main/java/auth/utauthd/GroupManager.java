/*
 * Bridges to the native "utgrpmgr" library, loaded when the class initializes, for group-wide
 * host, load and session data. init runs the native group manager on a new thread and prints the
 * status string it returns. status and tokenStatus write ISO-8859-1 text reports to a caller's
 * stream, or "disabled" when Configuration.enableGroupManager is false. Both flush the stream but
 * leave it open.
 */
package auth.utauthd;

import auth.sdk.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.NoSuchElementException;

public class GroupManager extends Thread {
	private String status;
	private static native String groupHostLine(int host);
	private static native String groupIntfLine(int host, int intf);
	private static native String groupLoadLine(int host);
	private static native String groupManager();
	private static native int groupNumHosts();
	private static native int groupNumIfs(int host);
	private static native String sessionList(String token, String address);
	public static native boolean claimToken(String token);
	public static native boolean disclaimToken(String token);
	public static native String findPrimary(String name, String auth);
	public static native String whichServer(String token, String address,
		String name);

	public static void init() {
		GroupManager gm = new GroupManager();
		Thread t = new Thread(gm, "GroupManager");
		t.start();
	}

	public void run() {
		status = groupManager();
		System.out.println(status);
	}

	/**
	 * Report layout: a "numhosts N" line, then for each host its host line, one line per interface
	 * and its load line, ending with "endhosts". The native strings are written exactly as
	 * returned, with no newline added.
	 */
	public static void status(OutputStream passedOutput) throws IOException {
		OutputStreamWriter output;
		try {
			output =
				new OutputStreamWriter(passedOutput, "8859_1");
		} catch (UnsupportedEncodingException e) {
			Log.configError("during status: " + e);
			return;
		}
		if (Configuration.enableGroupManager == true) {
			int numHosts = groupNumHosts();

			output.write("numhosts " + numHosts + "\n");
			for (int server =0; server < numHosts; server++) {
				String line = groupHostLine(server);
				output.write(line);
				int numIntf = groupNumIfs(server);
				for (int intf=0;intf < numIntf; intf++) {
					line = groupIntfLine(server, intf);
					output.write(line);
				}
				line = groupLoadLine(server);
				output.write(line);
			}
			output.write("endhosts\n");
		} else {
			output.write("disabled\n");
		}
		output.flush();
	}

	/**
	 * A sid that fails to parse is logged and treated as absent. A known sid supplies the client
	 * address and, when token is null, the record's insertToken. With no token at all, the reply
	 * is "no token for sid".
	 */
	public static void tokenStatus(OutputStream passedOutput,
		String token, String sidString) throws IOException {
		OutputStreamWriter output;
		String address = "";
		SessionId sid = null;
		AuthRecord record;

		try {
			sid = new SessionId(sidString);
		} catch (Exception e) {
			String errorStr;
			if (e instanceof NoSuchElementException) {
				errorStr = "Callback: malformed command";
			} else {
				errorStr = "Callback: malformed session id";
			}
			Log.unexpectedError(errorStr);
			sid = null;
		}
		Log.notice("tokenStatus " + token);

		try {
			output =
				new OutputStreamWriter(passedOutput, "8859_1");
		} catch (UnsupportedEncodingException e) {
			Log.configError("during status: " + e);
			return;
		}
		if (sid != null) {
			record = AuthRecord.getBySid(sid);
			if (record != null) {
				address = record.getIPAddress();
				if (token == null) {
					token = record.insertToken;
				}
			}
		}
		if (token == null) {
			output.write("no token for sid\n");
			output.flush();
			return;
		}
		if (Configuration.enableGroupManager == true) {
			// address stays empty when no record was found for the sid.
			String line = sessionList(token, address);
			output.write(line);
		} else {
			output.write("disabled\n");
		}
		output.flush();
	}

	static {
		System.loadLibrary("utgrpmgr");
	}
}
