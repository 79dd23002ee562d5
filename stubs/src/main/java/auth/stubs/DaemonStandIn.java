/*
 * Stand-in for the session daemon utsessiond and the device daemon utdevmgrd, for running
 * utauthd on one machine. It reads utauthd's settings file for the ports and the token
 * directory, announces itself to utauthd with "wakeup", answers "callback" and attaches. As
 * utsessiond it keeps real sessions (ids, permits, token files) and answers each request; as
 * utdevmgrd it only takes the lines. It prints every line it receives, and sends utauthd the
 * lines typed on its standard input ("terminated <sid> [flag]", "empty <sid> [flag]").
 *
 * Usage: DaemonStandIn [-c settingsFile] utsessiond|utdevmgrd
 */
package auth.stubs;

import auth.sdk.ParseOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class DaemonStandIn {

    private static String role;
    private static int port;
    private static File tokenDir;
    private static PrintWriter link = null;
    private static int lastId = 0;
    /** Session number -> the token it was created for. */
    private static Map sessions = new HashMap();
    /** Session number -> the permitted "dev secType" pairs. */
    private static Map permits = new HashMap();

    public static void main(String[] argv) throws Exception {
	ParseOptions po = new ParseOptions(argv, "c:");
	if (po.error || argv.length == 0 || po.optind >= argv.length
	    || !(argv[po.optind].equals("utsessiond") || argv[po.optind].equals("utdevmgrd"))) {
	    System.err.println("usage: DaemonStandIn [-c settingsFile] utsessiond|utdevmgrd");
	    System.exit(2);
	}
	role = argv[po.optind];
	Properties settings = new Properties();
	po.keys();
	String file = (String) po.getValue(new Character('c'));
	if (file != null)
	    settings.load(new FileInputStream(file));
	boolean session = role.equals("utsessiond");
	port = Integer.parseInt(settings.getProperty(session ? "sessionPort" : "deviceManagerPort",
						     session ? "7007" : "7008").trim());
	int cbport = Integer.parseInt(settings.getProperty("cbport", "7011").trim());
	tokenDir = new File(settings.getProperty("tokenDir", "/tmp/utauthd/tokens").trim());

	if (session)
	    clear(tokenDir);	// a (re)started session daemon has no sessions yet
	ServerSocket ss = new ServerSocket(port);
	say(role + " listening on " + port);
	new Thread(DaemonStandIn::typed, "stdin").start();
	try (Socket s = new Socket("localhost", cbport)) {
	    s.getOutputStream().write(("wakeup localhost:" + port + " " + role + "\n").getBytes());
	} catch (Exception e) {
	    say("utauthd not reachable on " + cbport + ": " + e);
	}
	for (;;) {
	    Socket s = ss.accept();
	    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "8859_1"));
	    String line = in.readLine();
	    say("< " + line);
	    StringTokenizer st = new StringTokenizer(line == null ? "" : line);
	    if (st.countTokens() != 4 || !st.nextToken().equals("callback")) {
		s.close();
		continue;
	    }
	    String host = st.nextToken();
	    int cb = Integer.parseInt(st.nextToken());
	    String cookie = st.nextToken();
	    s.getOutputStream().write("OK/callback\n".getBytes());
	    s.close();
	    Socket l = new Socket(host, cb);
	    PrintWriter out = new PrintWriter(l.getOutputStream(), true);
	    out.println("attach localhost:" + port + " " + cookie);
	    synchronized (DaemonStandIn.class) {
		link = out;
	    }
	    say("attached to " + host + ":" + cb);
	    new Thread(() -> serve(l, out), "link").start();
	}
    }

    private static void clear(File dir) {
	File[] files = dir.listFiles();
	for (int i = 0; files != null && i < files.length; i++) {
	    clear(files[i]);
	    files[i].delete();
	}
    }

    private static void say(String s) {
	System.out.println(s);
    }

    /** Lines typed on standard input go to utauthd. */
    private static void typed() {
	try {
	    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	    for (String line; (line = in.readLine()) != null;) {
		synchronized (DaemonStandIn.class) {
		    if (link == null) {
			say("not attached");
		    } else {
			link.println(line);
			say("> " + line);
		    }
		}
	    }
	} catch (Exception e) {
	}
    }

    private static void serve(Socket l, PrintWriter out) {
	try {
	    BufferedReader in = new BufferedReader(new InputStreamReader(l.getInputStream(), "8859_1"));
	    for (String line; (line = in.readLine()) != null;) {
		say("< " + line);
		if (role.equals("utsessiond")) {
		    String reply = answer(line);
		    synchronized (DaemonStandIn.class) {
			out.println(reply);
		    }
		    say("> " + reply);
		}
	    }
	} catch (Exception e) {
	}
	say("link closed");
	synchronized (DaemonStandIn.class) {
	    if (link == out)
		link = null;
	}
    }

    private static File tokenFile(String token) {
	return new File(tokenDir, token.replace('.', File.separatorChar));
    }

    private static synchronized String answer(String line) throws Exception {
	String[] w = line.trim().split(" +");
	String cmd = w[0];
	if (cmd.equals("create") && w.length == 2) {
	    String sid = "localhost:" + port + ":" + (++lastId);
	    sessions.put(String.valueOf(lastId), w[1]);
	    permits.put(String.valueOf(lastId), new HashSet());
	    File f = tokenFile(w[1]);
	    f.getParentFile().mkdirs();
	    try (FileWriter fw = new FileWriter(f)) {
		fw.write(sid + "\n");
	    }
	    return "OK/create " + sid;
	}
	Set p = (w.length > 1) ? (Set) permits.get(w[1]) : null;
	if (p == null)
	    return "ERR/" + cmd + " no such session";
	if (cmd.equals("permit") && w.length == 4) {
	    p.add(w[3]);
	    return "OK/permit";
	}
	if (cmd.equals("revoke") && w.length == 3) {
	    return p.remove(w[2]) ? "OK/revoke" : "ERR/revoke not permitted";
	}
	if (cmd.equals("destroy") && w.length == 2) {
	    tokenFile((String) sessions.remove(w[1])).delete();
	    permits.remove(w[1]);
	    return "OK/destroy";
	}
	return "ERR/" + cmd;
    }
}
