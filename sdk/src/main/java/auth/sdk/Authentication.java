package auth.sdk;

import java.util.Hashtable;

/**
 * Authentication style module writers will need to implement this
 * &quot;boot loader&quot; interface.
 */
public interface Authentication {
	public void fini();
	public String getName();
	public String getVersion();
	/**
	 * Receives the host's AccessControl so that a returned client can call back into utauthd.
	 */
	public AuthenticationClient isMyTokenType(Hashtable params, AccessControl exportedThings);
}
