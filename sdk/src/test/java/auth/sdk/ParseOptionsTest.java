/*
 * Tests ParseOptions through a small parse() rendering. Flags and option values appear as
 * key=value in enumeration order, followed by the operands left from optind; a failed parse
 * renders as "error X", naming the offending option.
 */
package auth.sdk;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;

import org.junit.Test;

public class ParseOptionsTest {

    @Test
    public void mainPrintsItsParse() {
	PrintStream out = System.out;
	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	// main prints to System.out, so its output is captured, and System.out is restored in finally
	// even if main throws.
	System.setOut(new PrintStream(buf, true));
	try {
	    ParseOptions.main(new String[] { "-a", "-c", "x", "y" });
	} finally {
	    System.setOut(out);
	}
	String s = buf.toString();
	assertTrue(s, s.startsWith("test 0: a = true\ntest 0: c = \"x\"\ntest 0: ARG[3] = \"y\"\n"));
	assertTrue(s, s.contains("test 1: s = \"card:kiosk\"\ntest 1: r = \"both\"\n"));
    }

    private static String parse(ParseOptions po) {
	if (po.error)
	    return "error " + po.errorOpt;
	StringBuilder b = new StringBuilder();
	for (Enumeration e = po.keys(); e.hasMoreElements();) {
	    Character c = (Character) e.nextElement();
	    b.append(c).append('=').append(po.getValue(c)).append(' ');
	}
	for (int i = po.optind; i < po.args.size(); i++)
	    b.append('[').append(po.args.elementAt(i)).append(']');
	return b.toString();
    }

    @Test
    public void quotedStringsBundledFlagsAndAttachedArguments() {
	// "-ab" bundles two flags, "-cv" attaches v to c, and the quoted 'x y' stays one value of w. z
	// and 'q r' are left as operands.
	assertEquals("a=true b=true c=v w=x y [z][q r]",
		     parse(new ParseOptions("-ab -cv -w 'x y' z 'q r'", "abc:w:")));
	// A repeated option yields one entry per occurrence, in order.
	assertEquals("t=pseudo t=card ", parse(new ParseOptions("-t pseudo -t card", "t:")));
    }

    @Test
    public void unknownOptionOrMissingArgumentIsAnError() {
	assertEquals("error z", parse(new ParseOptions(new String[] { "-a", "-z" }, "a")));
	assertEquals("error c", parse(new ParseOptions(new String[] { "-c" }, "c:")));
    }

    @Test
    public void aLoneDashIsSkipped() {
	// The lone dash is dropped and x is still an operand; when the dash comes last, nothing is
	// left over.
	assertEquals("a=true [x]", parse(new ParseOptions(new String[] { "-a", "-", "x" }, "a")));
	assertEquals("a=true ", parse(new ParseOptions(new String[] { "-a", "-" }, "a")));
    }
}
