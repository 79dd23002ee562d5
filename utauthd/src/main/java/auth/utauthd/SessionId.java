/*
 * Parses and formats session ids of the form "[[host:]port:]id", defaulting to host "localhost"
 * and port 7007.
 */
package auth.utauthd;

import java.util.StringTokenizer;

public class SessionId {

	private String host = "localhost";
	private int port = 7007;
	private long id = 0;

	private SessionId() {
	}

	public SessionId(String sidString) throws Exception {
		StringTokenizer strok = new StringTokenizer(sidString, ":");
		int tokens = strok.countTokens();

		// Cases fall through, so fields are taken from the left: "h:9:42" sets host, port and id;
		// "9:42" sets port and id; "42" sets id only.
		switch (tokens) {
		case 3:
			host = strok.nextToken();
		case 2:
			port = Integer.parseInt(strok.nextToken());
		case 1:
			break;
		default:
			throw new Exception("Improper SessionId");
		}
		id = Long.parseLong(strok.nextToken());
	}

	public String getHost() {
		return host;
	}

	public Long getId() {
		return new Long(id);
	}

	public Integer getPort() {
		return new Integer(port);
	}

	/**
	 * Keeps at most the first six digits of id, so id 12345678 gives "localhost:7007:123456".
	 */
	public String partialId() {
		String idStr = String.valueOf(id);
		return host + ":" + port + ":" + idStr.substring(0, Math.min(6, idStr.length()));
	}

	public String toString() {
		return host + ":" + port + ":" + id;
	}
}
