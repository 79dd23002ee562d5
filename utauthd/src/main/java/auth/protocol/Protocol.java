package auth.protocol;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The terminal line protocol: "command key=value key=value". In keys and values, space, '=',
 * '%', CR, LF and other control bytes are written as %XX.
 */
public class Protocol {

    private Protocol() {
    }

    private static String encode(String s) {
	StringBuffer buf = new StringBuffer();
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    // Example: "a b" becomes "a%20b" and "x=1" becomes "x%3d1".
	    if (c <= ' ' || c == '=' || c == '%' || c == 0x7f) {
		buf.append('%');
		buf.append(Character.forDigit((c >> 4) & 0xf, 16));
		buf.append(Character.forDigit(c & 0xf, 16));
	    } else {
		buf.append(c);
	    }
	}
	return buf.toString();
    }

    /** Returns null on a bad %XX escape. */
    private static String decode(String s) {
	StringBuffer buf = new StringBuffer();
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (c == '%') {
		// Two characters must follow '%', so "%4" at the end of a token fails.
		if (i + 2 >= s.length())
		    return null;
		int hi = Character.digit(s.charAt(i + 1), 16);
		int lo = Character.digit(s.charAt(i + 2), 16);
		if (hi < 0 || lo < 0)
		    return null;
		c = (char) ((hi << 4) | lo);
		i += 2;
	    }
	    buf.append(c);
	}
	return buf.toString();
    }

    /**
     * The line for cmd and the fields of msg (msg may be null), without the newline.
     */
    public static String format(String cmd, Hashtable msg) {
	// Fields come out in Hashtable enumeration order, not in insertion order.
	StringBuffer line = new StringBuffer(cmd);
	if (msg != null) {
	    for (Enumeration e = msg.keys(); e.hasMoreElements();) {
		Object key = e.nextElement();
		line.append(' ');
		line.append(encode(key.toString()));
		line.append('=');
		line.append(encode(msg.get(key).toString()));
	    }
	}
	return line.toString();
    }

    /**
     * Parses a line into its fields, with the command under "_command" (absent when the line
     * starts with a field). Returns null when the line does not parse.
     */
    public static Hashtable parse(String line) {
	Hashtable msg = new Hashtable();
	// Runs of spaces count as one separator, so no token is ever empty; an empty line gives an
	// empty table.
	StringTokenizer st = new StringTokenizer(line, " ");
	boolean first = true;
	while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    int eq = token.indexOf('=');
	    // A token without '=' is accepted only as the first token.
	    if (eq == -1) {
		if (!first)
		    return null;
		String cmd = decode(token);
		if (cmd == null)
		    return null;
		msg.put("_command", cmd);
	    } else {
		String key = decode(token.substring(0, eq));
		String value = decode(token.substring(eq + 1));
		// Only the first '=' splits, so "a=b=c" gives the value "b=c". An empty value is allowed,
		// an empty key is not, and a repeated key keeps its last value.
		if (key == null || value == null || key.length() == 0)
		    return null;
		msg.put(key, value);
	    }
	    first = false;
	}
	return msg;
    }
}
