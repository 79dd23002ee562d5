package auth.utauthd;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One utauthd with the session daemon stand-in attached, an admin store (user events, a
 * multihead group, a smart card script) and the one-host group manager.
 */
public class UtauthdTest {

    static Harness h;
    static Harness.Proc utauthd;
    static Harness.Proc sessiond;

    @BeforeClass
    public static void start() throws Exception {
	h = new Harness();
	// Group g1 lists mh1 first and mh2 second at generation 3; the sync and findPrimary tests
	// depend on both.
	h.file("admin/MULTIHEAD", "generation=3\ng1=0 IEEE802.mh1 IEEE802.mh2\n");
	// The script jumps to noMatch unless atr.hist is 8031; otherwise it sends one APDU asking for
	// 10 bytes and returns an id of type card cut from the reply, and any exception goes to
	// failed. For example, the reply 1234ABCD9000 yields the token card.1234abcd.
	h.file("admin/smartcard/card",
	       "# reads the card id from an exchange when the ATR matches\n"
	       + "--StartWords--\n"
	       + "failed onException\n"
	       + "\"atr.hist\" getprop \"8031\" = noMatch jmpIfFalse\n"
	       + "\"00a4040007a0000000030000\" \"10\" exchangeAPDU\n"
	       + "\"0\" \"4\" hexchop \"card\" returnID\n"
	       + "noMatch:: return\n"
	       + "failed:: \"card script failed\" msgLog return\n"
	       + "--EndWords--\n");
	h.conf.setProperty("adminStore", h.dir + "/admin");
	h.conf.setProperty("smartcardConfigSource", "LDAP");
	h.conf.setProperty("enableGroupManager", "true");
	h.conf.setProperty("acceptRedirectToken", "true");
	utauthd = h.utauthd();
	sessiond = h.standIn("utsessiond");
    }

    @AfterClass
    public static void stop() {
	h.stop();
    }

    @Test
    public void keepAliveIsConfirmed() throws Exception {
	try (Harness.Term t = h.new Term()) {
	    t.send("keepAliveReq pktCount=3");
	    t.expect("keepAliveCnf");
	}
    }

    @Test
    public void protocolErrorsCloseTheTerminal() throws Exception {
	try (Harness.Term t = h.new Term()) {
	    // The %zz escape cannot be decoded, so the line does not parse.
	    t.send("infoReq bad%zz=1");
	    assertEquals("does_not_parse", t.expect("protocolErrorInf").get("error"));
	    t.assertClosed();
	}
	try (Harness.Term t = h.new Term()) {
	    // An insert without hw and sn is refused because terminals need a unique hw.sn.
	    t.send("infoReq event=insert type=pseudo id=nosn");
	    assertEquals("terminal must supply unique hw.sn params",
			 t.expect("protocolErrorInf").get("error"));
	    t.assertClosed();
	}
	try (Harness.Term t = h.new Term()) {
	    // No module claims type other, so the error names the terminal's address.
	    t.send("infoReq event=insert type=other id=7 hw=model sn=unclaimed1");
	    String err = (String) t.expect("protocolErrorInf").get("error");
	    assertTrue(err, err.startsWith("unclaimed token from: 127.0.0.1"));
	    t.assertClosed();
	}
    }

    @Test
    public void tokenLoginHotDeskingAndClose() throws Exception {
	String pseudo;
	try (Harness.Term t1 = h.new Term(); Harness.Term t2 = h.new Term()) {
	    pseudo = t1.login("pseudo", "t1", "t1");
	    sessiond.await("OK/permit");
	    // the same token from a second terminal gets the same session
	    assertEquals(pseudo, t2.login("pseudo", "t1", "t2"));
	    // a card moves the terminal to the card's session, its removal back
	    String card = t1.login("card", "c1", "t1");
	    // Inserting a card moves t1 to a separate session; removing it sends t1 back to the pseudo
	    // session in a connInf.
	    assertNotEquals(pseudo, card);
	    t1.send("infoReq event=remove type=card id=c1 hw=model sn=t1");
	    assertEquals(pseudo, t1.expect("connInf").get("sid"));
	    String status = h.callback("status");
	    assertTrue(status, status.contains("terminalId=IEEE802.t1\naddress=127.0.0.1\n"));
	    assertTrue(status, status.contains("sessionId=" + pseudo + "\nname=card.c1\n"));
	    // discReq ends the record, revoking its terminal; so does closing the connection
	    t2.send("discReq");
	    // The revoke line carries only the number after the last colon of the session id, which
	    // has the form localhost:7007:N.
	    sessiond.await("< revoke " + pseudo.substring(pseudo.lastIndexOf(':') + 1) + " IEEE802.t2");
	    assertFalse(h.callback("status").contains("IEEE802.t2"));
	}
	// Closing t1's connection at the end of the try block revokes t1 just as discReq revoked t2.
	sessiond.await("< revoke " + pseudo.substring(pseudo.lastIndexOf(':') + 1) + " IEEE802.t1");
	assertFalse(h.callback("status").contains("IEEE802.t1"));
	String users = h.callback("ustatus");
	// The user record keeps card.c1 as removed, with t1 as its last desktop.
	assertTrue(users, users.contains("lastDesktopId=model.t1\nuserId=card.c1\nstate=remove\n"));
    }

    @Test
    public void redirectedInsertUsesItsRealToken() throws Exception {
	try (Harness.Term t = h.new Term()) {
	    // A redirected insert reports type unknown, and the connInf token comes from realType and
	    // realId, here pseudo.rd1.
	    t.send("infoReq event=insert cause=redirect type=unknown id=0 realType=pseudo realId=rd1"
		   + " hw=model sn=rd1");
	    assertEquals("pseudo.rd1", t.expect("connInf").get("token"));
	    t.send("discReq cause=redirect");
	    t.assertClosed();
	}
    }

    @Test
    public void terminatedSessionEndsTheRecord() throws Exception {
	try (Harness.Term t = h.new Term()) {
	    String sid = t.login("pseudo", "term1", "term1");
	    sessiond.in.println("terminated " + sid);
	    assertEquals("terminated", t.expect("discInf").get("cause"));
	    sessiond.await("< destroy " + sid.substring(sid.lastIndexOf(':') + 1));
	    String again = t.login("pseudo", "term1", "term1");
	    assertNotEquals(sid, again);
	}
    }

    @Test
    public void restartedSessionDaemonWakesUtauthd() throws Exception {
	// a daemon that dies before it answers: the login waiting for it gets an error
	new ProcessBuilder("kill", "-STOP", "" + sessiond.p.pid()).start().waitFor();
	try (Harness.Term t = h.new Term()) {
	    t.send("infoReq event=insert type=pseudo id=lost1 hw=model sn=lost1");
	    Thread.sleep(500);
	    sessiond.p.destroyForcibly().waitFor();
	    t.expect("protocolErrorInf");
	}
	sessiond = h.standIn("utsessiond");
	try (Harness.Term t = h.new Term()) {
	    t.login("pseudo", "re1", "re1");
	}
    }

    @Test
    public void deviceDaemonGetsThePermittedSessionsReplayed() throws Exception {
	try (Harness.Term t = h.new Term()) {
	    String sid = t.login("pseudo", "dev1", "dev1");
	    String n = sid.substring(sid.lastIndexOf(':') + 1);
	    Harness.Proc devmgrd = h.standIn("utdevmgrd");
	    devmgrd.await("< permit " + n + " IEEE802.dev1 IEEE802.dev1");
	    t.close();
	    devmgrd.await("< revoke " + n + " IEEE802.dev1");
	}
    }

    @Test
    public void controlRelaysLinesBothWays() throws Exception {
	try (Harness.Term t = h.new Term()) {
	    String sid = t.login("pseudo", "ctl1", "ctl1");
	    // On the callback port, control followed by a session id relays each later line to the
	    // terminal as controlInf, and the terminal's controlRsp back to the port. A line without
	    // an equals sign gets an error.
	    try (Socket c = new Socket("localhost", h.cbport)) {
		PrintWriter out = new PrintWriter(c.getOutputStream(), true);
		BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
		out.println("control " + sid);
		out.println("action=reboot");
		assertEquals("reboot", t.expect("controlInf").get("action"));
		t.send("controlRsp result=done");
		String rsp = in.readLine();
		assertTrue(rsp, rsp.startsWith("controlRsp ") && rsp.contains(" result=done"));
		out.println("no equals sign");
		assertEquals("error: does not parse", in.readLine());
	    }
	    // A bare number is reported in the full localhost:7007:N form.
	    assertEquals("error: invalid sessionId localhost:7007:999999",
			 h.callback("control 999999").trim());
	}
    }

    @Test
    public void callbackStatusCommands() throws Exception {
	String am = h.callback("amstatus");
	// amstatus returns exactly two lines; gstatus lists one host with its loopback interface.
	assertTrue(am, am.matches("starttime=\\d+\ndesktops=\\d+\n"));
	String g = h.callback("gstatus");
	assertTrue(g, g.startsWith("numhosts 1\nhost ") && g.contains("interface lo 127.0.0.1\n")
		   && g.endsWith("endhosts\n"));
	assertEquals("", h.callback("nonsense"));
	try (Harness.Term t = h.new Term()) {
	    String sid = t.login("pseudo", "gs1", "gs1");
	    assertTrue(h.callback("tstatus 127.0.0.1 " + sid).startsWith("server="));
	    assertTrue(h.callback("sessions " + sid).contains(" token=pseudo.gs1 address=127.0.0.1\n"));
	}
    }

    @Test
    public void multiheadGroupsFindThePrimary() throws Exception {
	// Generation 4 is newer than the stored 3, so a retry is asked for; the same generation needs
	// none.
	assertEquals("retry=true\n", h.callback("sync MULTIHEAD 4"));
	assertEquals("retry=false\n", h.callback("sync MULTIHEAD 3"));
	try (Harness.Term t1 = h.new Term(); Harness.Term t2 = h.new Term()) {
	    String secondary = t2.login("pseudo", "mh2", "mh2");
	    // mh2 has no primary until mh1, the first member of g1, logs in; a token in no group gets
	    // an error.
	    assertEquals("", h.callback("findPrimary " + secondary));
	    t1.login("pseudo", "mh1", "mh1");
	    assertEquals("localhost\n", h.callback("findPrimary " + secondary));
	}
	try (Harness.Term t = h.new Term()) {
	    assertEquals("error: no primary\n", h.callback("findPrimary " + t.login("pseudo", "np", "np")));
	}
    }

    @Test
    public void smartCardScriptIdentifiesTheCard() throws Exception {
	try (Harness.Term t = h.new Term()) {
	    // atr.hist 8031 matches the script, so the terminal is asked for the script's APDU with
	    // rlen 10.
	    t.send("infoReq event=insert type=unknown id=0 atr.hist=8031 hw=model sn=sc1");
	    Hashtable req = t.expect("smartCardReq");
	    assertEquals("00a4040007a0000000030000", req.get("apdu"));
	    assertEquals("10", req.get("rlen"));
	    t.send("infoSmartCard apdu=1234ABCD9000 tag=" + req.get("tag"));
	    assertEquals("card.1234abcd", t.expect("connInf").get("token"));
	}
    }

    @Test
    public void smartCardScriptThatFailsLeavesTheTokenAsReported() throws Exception {
	// no match: the script returns; the reported type is not claimed
	try (Harness.Term t = h.new Term()) {
	    // With ffff the script returns without an id, and the unclaimed type unknown shows in the
	    // error.
	    t.send("infoReq event=insert type=unknown id=0 atr.hist=ffff hw=model sn=sc2");
	    assertTrue(((String) t.expect("protocolErrorInf").get("error")).contains("type=unknown"));
	}
	// a reply too short for the script: its exception handler gives up
	try (Harness.Term t = h.new Term()) {
	    t.send("infoReq event=insert type=unknown id=0 atr.hist=8031 hw=model sn=sc3");
	    Hashtable req = t.expect("smartCardReq");
	    // The smartCardReq still unanswered at the second keepalive is sent again with the same
	    // tag.
	    t.send("keepAliveReq");
	    t.expect("keepAliveCnf");
	    t.send("keepAliveReq");
	    // unanswered since the previous keepalive: sent again
	    assertEquals(req.get("tag"), t.expect("smartCardReq").get("tag"));
	    t.expect("keepAliveCnf");
	    // The reply 9000 is too short for the script, so its failure handler runs and the terminal
	    // gets a protocol error.
	    t.send("infoSmartCard apdu=9000 tag=" + req.get("tag"));
	    t.expect("protocolErrorInf");
	}
	// a reply with another tag is refused
	try (Harness.Term t = h.new Term()) {
	    t.send("infoReq event=insert type=unknown id=0 atr.hist=8031 hw=model sn=sc4");
	    t.expect("smartCardReq");
	    // A reply whose tag matches no request closes the connection.
	    t.send("infoSmartCard apdu=12345678 tag=other");
	    t.assertClosed();
	}
    }
}
