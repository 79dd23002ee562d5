package auth.utauthd;

import static org.junit.Assert.*;

import auth.protocol.AuthWriter;
import auth.protocol.Protocol;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import org.junit.Test;

public class ProtocolTest {

    @Test
    public void fieldsAreEscapedAndParsedBack() throws Exception {
	Hashtable msg = new Hashtable();
	msg.put("error", "a b=c%d\r\n\u0001");
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	assertTrue(new AuthWriter(out).write("protocolErrorInf", msg));
	String line = out.toString("8859_1");
	assertEquals("protocolErrorInf error=a%20b%3dc%25d%0d%0a%01\n", line);
	Hashtable back = Protocol.parse(line.trim());
	assertEquals("protocolErrorInf", back.get("_command"));
	assertEquals("a b=c%d\r\n\u0001", back.get("error"));
	assertEquals("keepAliveCnf\n", writeNull());
    }

    private static String writeNull() throws Exception {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	new AuthWriter(out).write("keepAliveCnf", null);
	return out.toString("8859_1");
    }

    @Test
    public void badLinesDoNotParse() {
	assertNull(Protocol.parse("infoReq event=insert stray"));
	assertNull(Protocol.parse("infoReq a=%4"));
	assertNull(Protocol.parse("infoReq a=%zz"));
	assertNull(Protocol.parse("infoReq =x"));
	assertFalse(Protocol.parse("event=insert").containsKey("_command"));
	assertEquals("", Protocol.parse("infoReq  empty=").get("empty"));
    }
}
