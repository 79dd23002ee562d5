/*
 * Tests Log and Syslog end to end. listen() binds a stream socket at /dev/log, and a daemon thread
 * splits what syslog(3) writes there into NUL-ended messages on a shared queue. next() takes those
 * messages one at a time, with a timeout. The test checks each message's <priority> prefix and
 * text, the log mask and a repeated init, so the order of the Log calls must match the order of
 * the asserts.
 */
package auth.sdk;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import java.io.File;
import java.io.InputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Log and Syslog through syslog(3), read by a listener on /dev/log. */
public class LogTest {

    /**
     * Shared between the listener thread and the test thread; the blocking queue hands messages
     * across without further locking.
     */
    private static final LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>();

    /** A stream listener on /dev/log: syslog(3) falls back to a stream socket, NUL-ended. */
    private static void listen() throws Exception {
	File log = new File("/dev/log");
	// When a syslog daemon already owns /dev/log, binding there would fail, so the test is skipped
	// rather than failed.
	assumeFalse("/dev/log is taken by a syslog daemon", log.exists());
	log.deleteOnExit();
	ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
	server.bind(UnixDomainSocketAddress.of(log.toPath()));
	Thread t = new Thread(() -> {
	    try {
		for (;;) {
		    SocketChannel c = server.accept();
		    InputStream in = Channels.newInputStream(c);
		    StringBuilder b = new StringBuilder();
		    // Bytes are taken one at a time as chars. A NUL closes a message, and end of stream
		    // returns to accept() for the next connection.
		    for (int ch; (ch = in.read()) != -1;) {
			if (ch == 0) {
			    messages.add(b.toString());
			    b.setLength(0);
			} else {
			    b.append((char) ch);
			}
		    }
		}
	    } catch (Exception e) {
	    }
	});
	// As a daemon thread, the listener never keeps the JVM alive after the tests end.
	t.setDaemon(true);
	t.start();
    }

    private static String next() throws InterruptedException {
	// Returns null after five seconds with nothing queued, so a missing message makes the
	// following assert fail with a NullPointerException.
	return messages.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void messagesReachSyslogWithTheirPriorityAndOptions() throws Exception {
	listen();
	Log.init("test", Syslog.mapFacility("local3"), false, Syslog.mapPriority("debug"),
		 Syslog.mapPriority("warning"), Syslog.mapPriority("err"),
		 Syslog.mapPriority("notice"), Syslog.mapPriority("warning"),
		 Syslog.mapPriority("crit"));
	Log.setMessageOptions("debug,/notice");
	Log.debug("first");
	// The "/notice" option is expected to suppress this, so the next messages read are the debug
	// message and then the config error.
	Log.notice("dropped");
	Log.configError("second");
	Log.clientError("third");
	Log.unexpectedError("fourth");

	String m = next();
	// local3 (19 << 3) | debug (7), under the fixed ident
	assertTrue(m, m.startsWith("<159>"));
	assertTrue(m, m.endsWith("utauthd: main DEBUG: first"));
	m = next();
	// The base is 152 for local3 (19 << 3). 154 adds crit (2); 156 below adds warning (4), and 155
	// adds err (3).
	assertTrue(m, m.startsWith("<154>") && m.endsWith("main CONFIG_ERROR: second"));
	m = next();
	assertTrue(m, m.startsWith("<156>") && m.endsWith("main CLIENT_ERROR: third"));
	m = next();
	assertTrue(m, m.startsWith("<155>") && m.endsWith("main UNEXPECTED: fourth"));

	// a masked priority is not sent; setlogmask returns the previous mask
	int all = Syslog.setlogmask(0xff);
	// With only the err bit set, the warning-level client error is dropped and the err-level
	// unexpected error arrives.
	assertEquals(0xff, Syslog.setlogmask(1 << Syslog.LOG_ERR));
	Log.clientError("masked");
	Log.unexpectedError("kept");
	assertTrue(next().endsWith("kept"));
	Syslog.setlogmask(all);

	// a bad option is reported as a config error; a second init changes nothing
	Log.setMessageOptions("debug, notice");
	// The option list is split only at the comma, so the second entry keeps its leading space,
	// which appears after the colon's own space.
	assertTrue(next().endsWith("CONFIG_ERROR: Invalid log option:  notice"));
	Log.init("again", 0, false, -1, -1, -1, -1, -1, -1);
	assertTrue(next().endsWith("UNEXPECTED: Attempt to reconfigure the Log class"));
	Log.debug("still");
	// Facility local3 and level debug are unchanged, which shows the second init left the
	// configuration alone.
	assertTrue(next().startsWith("<159>"));
	Syslog.closelog();
    }

    @Test
    public void unknownFacilityOrPriorityIsRefused() {
	assertEquals(Syslog.LOG_DISABLED, mapPriority("OFF"));
	try {
	    Syslog.mapFacility("Daemon");
	    fail();
	} catch (Exception e) {
	    assertEquals("no such facility", e.getMessage());
	}
	assertEquals(-2, mapPriority("warn"));
    }

    /**
     * Turns any exception into -2, so refused names can be asserted as plain values.
     */
    private static int mapPriority(String name) {
	try {
	    return Syslog.mapPriority(name);
	} catch (Exception e) {
	    return -2;
	}
    }
}
