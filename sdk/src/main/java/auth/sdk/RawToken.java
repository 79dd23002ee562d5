package auth.sdk;

import java.io.PrintWriter;

/**
 * Information about a particular secret.
 */

public class RawToken {
	/** A unique identification string. */
	public String id = null;

	/** The secret associated with this token. */
	public String secret = null;

	/** Type of the token. */
	public String tokenType = null;

	/** State of the token. */
	public String tokenState = null;

	/**
	 * 	If set to &quot;allowed&quot;, the secret associated with this
	 * 	object is enabled.
	 */
	public String enabled = null;

	/** Miscellaneous token specific string. */
	public String misc1 = null;

	/** Miscellaneous token specific string. */
	public String misc2 = null;

	/**
	 * Returns true if the token's enabled field is &quot;allowed&quot;.
	 * @return Returns true if the token is enabled.
	 */
	public boolean enabled() {
		// Returns true if the enabled field is "allowed".
		if (enabled != null && enabled.equals("allowed")) {
			// This is a case-sensitive exact match. Null or any other value, including "Allowed",
			// counts as disabled.
			return (true);
		}
		return (false);
	}

	/**
	 * Returns the token's identifier (id).
	 * @return the token's id.
	 */
	public String getID() {
		// Returns the token's identifier (may be null).
		return id;
	}

	/**
	 * Sends the contents of the object to the PrintWriter specified.
	 *
	 * @param writer the name of the writer to send the object to.
	 */
	public void printTo(PrintWriter writer) {
		// Prints every field as is, the secret included. Null fields print as "null". The writer
		// is flushed afterwards.
		writer.print("  id\t  = " + id + "\n" + "  secret\t      = " + secret + "\n" + "  tokenType      = " + tokenType + "\n" + "  tokenState     = " + tokenState + "\n" + "  enabled\t      = " + enabled + "\n" + "  misc1\t      = " + misc1 + "\n" + "  misc2\t      = " + misc2 + "\n");
		writer.flush();
	}
}
