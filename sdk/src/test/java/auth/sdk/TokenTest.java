/*
 * Checks how RawToken and LogicalToken report themselves. enabled() holds only for the exact
 * lower-case value "allowed". printTo writes one tab-aligned line per field, with unset fields
 * shown as null or -1 and array elements indexed.
 */
package auth.sdk;

import static org.junit.Assert.*;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

public class TokenTest {

    @Test
    public void rawTokenIsEnabledOnlyWhenAllowedAndPrintsEveryField() {
	RawToken t = new RawToken();
	assertFalse(t.enabled());
	t.enabled = "Allowed";
	// The comparison is case-sensitive, so "Allowed" is refused.
	assertFalse(t.enabled());
	t.enabled = "allowed";
	t.id = "card.1";
	t.secret = "s3";
	assertTrue(t.enabled());
	StringWriter w = new StringWriter();
	t.printTo(new PrintWriter(w));
	assertTrue(w.toString(), w.toString().startsWith("  id\t  = card.1\n  secret\t      = s3\n"));
	assertTrue(w.toString().endsWith("  misc2\t      = null\n"));
    }

    @Test
    public void logicalTokenPrintsItsRawTokenIds() {
	LogicalToken t = new LogicalToken();
	t.rawTokenIDs = new String[] { "card.1", "card.2" };
	StringWriter w = new StringWriter();
	t.printTo(new PrintWriter(w));
	String s = w.toString();
	assertTrue(s, s.contains("  serverPort     = -1\n"));
	assertTrue(s, s.endsWith("  rawTokenIDs[0]\t = card.1\n  rawTokenIDs[1]\t = card.2\n"));
    }
}
