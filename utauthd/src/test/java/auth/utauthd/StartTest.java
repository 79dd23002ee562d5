/*
 * Runs utauthd as its own process through Harness and checks how it starts and stops: it must exit
 * with code 1 on bad configuration, wait under -w until a continue callback arrives, load a module
 * packed in a jar, and close terminals on keepalive timeout, on a delayed protocol error or when
 * their network is not allowed. Each test builds its own Harness in h, and the @After method stops
 * it even when the test fails.
 */
package auth.utauthd;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class StartTest {

    private Harness h;

    @After
    public void stop() {
	if (h != null)
	    h.stop();
    }

    /**
     * Waits at most 20 seconds, so a utauthd that never exits fails the test instead of hanging
     * it.
     */
    private int exitCode(Harness.Proc p) throws Exception {
	assertTrue("utauthd still runs", p.p.waitFor(20, TimeUnit.SECONDS));
	return p.p.exitValue();
    }

    @Test
    public void badConfigurationExits1() throws Exception {
	h = new Harness();
	h.conf.remove("module.1");
	// Without module.1 the configuration has no module, and start-up must fail.
	assertEquals(1, exitCode(h.utauthdNoWait()));
	// An unknown option and a configuration file that does not exist must also end with code 1.
	assertEquals(1, exitCode(h.utauthdNoWait("-z")));
	assertEquals(1, exitCode(h.utauthdNoWait("-c", "/nonexistent.conf")));
	// A module name that cannot be found, and then a non-numeric timeout with a valid module, each
	// make start-up fail.
	h.conf.setProperty("module.1", "missing");
	assertEquals(1, exitCode(h.utauthdNoWait()));
	h.conf.setProperty("module.1", "basic -t pseudo");
	h.conf.setProperty("timeout", "soon");
	assertEquals(1, exitCode(h.utauthdNoWait()));
    }

    /**
     * The module from a jar, -w and continue, the keepalive timeout and a delayed protocol error;
     * logging to standard output, without request parameters.
     */
    @Test
    public void waitsForContinueLoadsAJarModuleAndTimesOutTerminals() throws Exception {
	h = new Harness();
	File modules = new File(h.dir, "modules");
	modules.mkdirs();
	File classes = new File(Harness.ROOT, "stubs/target/classes");
	// Packs the stub classes under auth/module into modules/basic.jar; with root pointing at that
	// directory, utauthd can only find the basic module inside the jar.
	Process jar = new ProcessBuilder(System.getProperty("java.home") + "/bin/jar", "cf",
	    new File(modules, "basic.jar").getPath(), "-C", classes.getPath(), "auth/module")
	    .inheritIO().start();
	assertEquals(0, jar.waitFor());
	h.conf.setProperty("root", modules.getPath());
	// With timeout 1000 ms the terminal is closed no sooner than 1500 ms after its keepalive wait
	// starts. The noClaimSleepTime of 700 ms delays the unclaimed token's protocol error by at
	// least 650 ms, as asserted below.
	h.conf.setProperty("timeout", "1000");
	h.conf.setProperty("noClaimSleepTime", "700");
	h.natives = new File(h.dir, "native");
	h.natives.mkdir();
	// Copies every native library except libutsyslog.so, the setup the test's javadoc calls
	// logging to standard output, which utauthd.await reads.
	for (File lib : new File(Harness.ROOT, "target/native").listFiles())
	    if (!lib.getName().equals("libutsyslog.so"))
		Files.copy(lib.toPath(), new File(h.natives, lib.getName()).toPath());
	Harness.Proc utauthd = h.utauthd("-w");
	Thread.sleep(1500);
	assertTrue(utauthd.p.isAlive());
	h.standIn("utsessiond");
	assertEquals("", h.callback("continue"));
	h.waitForPort(utauthd);

	try (Harness.Term t = h.new Term()) {
	    t.login("pseudo", "jar1", "jar1");
	    assertTrue(utauthd.await("CLAIMED").endsWith("NOTICE: CLAIMED by basic NAME: pseudo.jar1"));
	    // t0 is taken before the keepAliveInf arrives, so the 1500 ms bound covers the whole wait
	    // until the connection closes.
	    long t0 = System.currentTimeMillis();
	    t.expect("keepAliveInf");
	    t.assertClosed();
	    assertTrue(System.currentTimeMillis() - t0 >= 1500);
	}
	try (Harness.Term t = h.new Term()) {
	    long t0 = System.currentTimeMillis();
	    t.send("infoReq event=insert type=other id=1 hw=model sn=late1");
	    t.expect("protocolErrorInf");
	    assertTrue(System.currentTimeMillis() - t0 >= 650);
	    t.assertClosed();
	}
	assertTrue(utauthd.await("NOT_CLAIMED").endsWith("NOTICE: NOT_CLAIMED TYPE: other"));
    }

    /** With allowLANConnections false, only the networks of /etc/inet/networks may connect. */
    @Test
    public void terminalFromAnotherNetworkGetsItsError() throws Exception {
	File inet = new File("/etc/inet");
	// Skips the test unless /etc/inet did not exist and could be created, so the finally block
	// only ever deletes what this test made.
	assumeTrue("/etc/inet is not this test's to write", !inet.exists() && inet.mkdir());
	try {
	    // Both files hold just a comment, so no network is allowed and even the local terminal
	    // gets networkNotAllowed.
	    Files.write(new File(inet, "networks").toPath(), "# no network\n".getBytes());
	    Files.write(new File(inet, "netmasks").toPath(), "# no network\n".getBytes());
	    h = new Harness();
	    h.conf.setProperty("allowLANConnections", "false");
	    h.conf.setProperty("noClaimSleepTime", "300");
	    h.utauthd();
	    try (Harness.Term t = h.new Term()) {
		assertEquals("networkNotAllowed", t.expect("protocolErrorInf").get("error"));
		t.assertClosed();
	    }
	} finally {
	    for (File f : inet.listFiles())
		f.delete();
	    inet.delete();
	}
    }
}
