package auth.utauthd;

import static org.junit.Assert.*;

import auth.protocol.Protocol;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs utauthd and the stand-in daemons as the README starts them, each with a settings file of
 * its own in a temporary directory, and plays terminals and callback clients over TCP.
 */
class Harness {

    /**
     * Parent of the working directory. Tests run from the utauthd module so that the sibling
     * modules sdk and stubs resolve.
     */
    static final File ROOT = new File(System.getProperty("user.dir")).getParentFile();
    static final String JAVA = System.getProperty("java.home") + "/bin/java";

    final File dir;
    final Properties conf = new Properties();
    /**
     * Each port is found by binding port 0 and closing the socket; utauthd and the daemons bind
     * these numbers later.
     */
    final int port = freePort();
    final int cbport = freePort();
    final int sessionPort = freePort();
    final int devPort = freePort();
    /** utauthd's java.library.path; without libutsyslog it logs to its standard output. */
    File natives = new File(ROOT, "target/native");
    private final List<Proc> procs = new ArrayList<>();

    Harness() throws IOException {
	dir = Files.createTempDirectory("utauthd").toFile();
	conf.setProperty("port", "" + port);
	conf.setProperty("cbport", "" + cbport);
	conf.setProperty("sessionPort", "" + sessionPort);
	conf.setProperty("deviceManagerPort", "" + devPort);
	conf.setProperty("tokenDir", new File(dir, "tokens").getPath());
	conf.setProperty("root", new File(ROOT, "stubs/target/classes").getPath());
	// Module basic claims the token types pseudo and card. Other types, such as "other", stay
	// unclaimed.
	conf.setProperty("module.1", "basic -t pseudo -t card");
	conf.setProperty("workers", "2");
	conf.setProperty("terminalTokens", "pseudo");
    }

    static int freePort() throws IOException {
	try (ServerSocket s = new ServerSocket(0)) {
	    return s.getLocalPort();
	}
    }

    private static String classes(String... modules) {
	StringBuilder b = new StringBuilder();
	for (String m : modules)
	    b.append(b.length() == 0 ? "" : ":").append(new File(ROOT, m + "/target/classes"));
	return b.toString();
    }

    File file(String name, String text) throws IOException {
	File f = new File(dir, name);
	f.getParentFile().mkdirs();
	// ISO-8859-1, the same encoding the terminal connections use.
	Files.write(f.toPath(), text.getBytes("8859_1"));
	return f;
    }

    private String settings() throws IOException {
	File f = new File(dir, "utauthd.conf");
	try (OutputStream out = new FileOutputStream(f)) {
	    // Written again on every start, so changes made to conf before a start apply to it.
	    conf.store(out, null);
	}
	return f.getPath();
    }

    /** Starts utauthd with the settings and args; waits for its terminal port unless -w. */
    Proc utauthd(String... args) throws Exception {
	Proc p = utauthdNoWait(args);
	// With -w, utauthd waits for the "continue" callback before listening, so the port would not
	// open.
	if (!Arrays.asList(args).contains("-w"))
	    waitForPort(p);
	return p;
    }

    Proc utauthdNoWait(String... args) throws Exception {
	List<String> cmd = new ArrayList<>(Arrays.asList(JAVA,
	    "-Djava.library.path=" + natives,
	    "--add-opens", "java.base/java.io=ALL-UNNAMED",
	    "--add-opens", "java.base/java.net=ALL-UNNAMED",
	    "-cp", classes("sdk", "utauthd"), "auth.utauthd.utauthd", "-c", settings()));
	cmd.addAll(Arrays.asList(args));
	return new Proc(cmd);
    }

    void waitForPort(Proc p) throws Exception {
	// 200 tries of 50 ms each is about 10 s. The loop fails at once if the process has already
	// exited.
	for (int i = 0; i < 200; i++) {
	    try (Socket s = new Socket("localhost", port)) {
		return;
	    } catch (IOException e) {
		assertTrue("utauthd exited", p.p.isAlive());
		Thread.sleep(50);
	    }
	}
	fail("utauthd does not listen");
    }

    /** Starts the stand-in utsessiond or utdevmgrd; waits until it has attached to utauthd. */
    Proc standIn(String role) throws Exception {
	Proc p = new Proc(Arrays.asList(JAVA, "-cp", classes("sdk", "stubs"),
					"auth.stubs.DaemonStandIn", "-c", settings(), role));
	p.await("attached to");
	return p;
    }

    /** One callback command; returns all that utauthd answers. */
    String callback(String cmd) throws IOException {
	try (Socket s = new Socket("localhost", cbport)) {
	    s.setSoTimeout(10000);
	    s.getOutputStream().write((cmd + "\n").getBytes());
	    // readAllBytes returns when utauthd closes the connection; the 10 s timeout bounds a reply
	    // that never ends.
	    return new String(s.getInputStream().readAllBytes(), "8859_1");
	}
    }

    void stop() {
	for (Proc p : procs)
	    p.p.destroyForcibly();
    }

    /** A process whose output lines are queued; lines typed go to its standard input. */
    class Proc {
	final Process p;
	final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
	final PrintWriter in;

	Proc(List<String> cmd) throws IOException {
	    // stderr is merged into the output so that await also sees log lines written there.
	    p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
	    procs.add(this);
	    in = new PrintWriter(p.getOutputStream(), true);
	    // A daemon thread, so an unfinished reader does not keep the test JVM alive.
	    Thread t = new Thread(() -> {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
		    for (String l; (l = r.readLine()) != null;)
			lines.add(l);
		} catch (IOException e) {
		}
	    });
	    t.setDaemon(true);
	    t.start();
	}

	/** The next output line that contains part. */
	String await(String part) throws InterruptedException {
	    // Each line waits up to 15 s. Lines that do not match are consumed and are gone for later
	    // calls.
	    for (String l; (l = lines.poll(15, TimeUnit.SECONDS)) != null;)
		if (l.contains(part))
		    return l;
	    fail("no output line with \"" + part + "\"");
	    return null;
	}
    }

    /** A terminal. */
    class Term implements AutoCloseable {
	final Socket s;
	final BufferedReader r;

	Term() throws IOException {
	    s = new Socket("localhost", port);
	    // A missing reply fails the read after 15 s instead of hanging the test.
	    s.setSoTimeout(15000);
	    r = new BufferedReader(new InputStreamReader(s.getInputStream(), "8859_1"));
	}

	void send(String line) throws IOException {
	    s.getOutputStream().write((line + "\n").getBytes("8859_1"));
	}

	/** The next message, null when utauthd has closed the connection. */
	Hashtable read() throws IOException {
	    String l = r.readLine();
	    return (l == null) ? null : Protocol.parse(l);
	}

	/** The next message, which must be cmd. */
	Hashtable expect(String cmd) throws IOException {
	    Hashtable m = read();
	    assertNotNull("connection closed, expected " + cmd, m);
	    assertEquals(m.toString(), cmd, m.get("_command"));
	    return m;
	}

	/** Sends an insert of type.id from terminal sn; returns the session id of its connInf. */
	String login(String type, String id, String sn) throws IOException {
	    send("infoReq event=insert type=" + type + " id=" + id + " hw=model sn=" + sn);
	    Hashtable m = expect("connInf");
	    assertEquals(type + "." + id, m.get("token"));
	    return (String) m.get("sid");
	}

	void assertClosed() throws IOException {
	    assertNull(read());
	}

	public void close() throws IOException {
	    s.close();
	}
    }
}
