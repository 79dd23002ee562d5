package auth.sdk;

import java.io.PrintWriter;

/**
 * General information about a user's logical naming to service binding.
 */

public class LogicalToken {
	/** A unique identification string for this entry in the table. */
	public String id = null;

	/** A logical name for this mapping. */
	public String tokenName = null;

	/** Information on how to establish a session with the remote server. */
	public String sessionParams = null;

	/** Type name of session. */
	public String sessionType = null;

	/** Name of the server where this resource is computed. */
	public String serverName = null;

	/** Port this service listens to. */
	public int serverPort = -1;

	/** Miscellaneous token specific string. */
	public String misc1 = null;

	/** Miscellaneous token specific string. */
	public String misc2 = null;

	/** An array containing raw token ids. */
	public String[] rawTokenIDs = null;

	/**
	 * Sends the contents of the object out the PrintWriter specified.
	 *
	 * @param writer the name of the writer to send the object to.
	 */
	public void printTo(PrintWriter writer) {
		// Null fields print as "null", and an unset serverPort prints as -1.
		writer.print("  id\t  = " + id + "\n" + "  tokenName      = " + tokenName + "\n" + "  sessionType    = " + sessionType + "\n" + "  sessionParams\t  = " + sessionParams + "\n" + "  serverName     = " + serverName + "\n" + "  serverPort     = " + serverPort + "\n" + "  misc1\t      = " + misc1 + "\n" + "  misc2\t      = " + misc2 + "\n");

		// rawTokenIDs must be non-null before this call; an empty array prints no lines.
		if (rawTokenIDs.length > 0) {
			for (int i = 0; i < rawTokenIDs.length; i++) {
				writer.println("  rawTokenIDs[" + i + "]\t = " + rawTokenIDs[i]);
			}
		}

		// Flushed so the dump appears even if the caller keeps the writer open.
		writer.flush();
	}
}
