package auth.utauthd;

import static org.junit.Assert.*;

import java.io.File;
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

    private int exitCode(Harness.Proc p) throws Exception {
	assertTrue("utauthd still runs", p.p.waitFor(20, TimeUnit.SECONDS));
	return p.p.exitValue();
    }

    @Test
    public void badConfigurationExits1() throws Exception {
	h = new Harness();
	h.conf.remove("module.1");
	assertEquals(1, exitCode(h.utauthdNoWait()));
	assertEquals(1, exitCode(h.utauthdNoWait("-z")));
	assertEquals(1, exitCode(h.utauthdNoWait("-c", "/nonexistent.conf")));
	h.conf.setProperty("module.1", "missing");
	assertEquals(1, exitCode(h.utauthdNoWait()));
	h.conf.setProperty("module.1", "basic -t pseudo");
	h.conf.setProperty("timeout", "soon");
	assertEquals(1, exitCode(h.utauthdNoWait()));
    }

    /**
     * The module from a jar, -w and continue, the keepalive timeout and a delayed protocol error.
     */
    @Test
    public void waitsForContinueLoadsAJarModuleAndTimesOutTerminals() throws Exception {
	h = new Harness();
	File modules = new File(h.dir, "modules");
	modules.mkdirs();
	File classes = new File(Harness.ROOT, "stubs/target/classes");
	Process jar = new ProcessBuilder(System.getProperty("java.home") + "/bin/jar", "cf",
	    new File(modules, "basic.jar").getPath(), "-C", classes.getPath(), "auth/module")
	    .inheritIO().start();
	assertEquals(0, jar.waitFor());
	h.conf.setProperty("root", modules.getPath());
	h.conf.setProperty("timeout", "1000");
	h.conf.setProperty("noClaimSleepTime", "700");
	Harness.Proc utauthd = h.utauthd("-w");
	Thread.sleep(1500);
	assertTrue(utauthd.p.isAlive());
	h.standIn("utsessiond");
	assertEquals("", h.callback("continue"));
	h.waitForPort(utauthd);

	try (Harness.Term t = h.new Term()) {
	    t.login("pseudo", "jar1", "jar1");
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
    }
}
