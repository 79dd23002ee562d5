package auth.sdk;

import java.util.Hashtable;

/**
 * Authentication style module writers will need to implement this
 * &quot;boot loader&quot; interface.
 */
public interface AuthenticationClient {
	public void close();
	public boolean connReq(Hashtable msg);
	public String getGlobalName();
	public String getLocalName();
	public String getModuleName();
	public String getServiceInitCommand();
	public String getSessionManagerId();
	/**
	 * Receiving side of AccessControl.send: messages arrive as a raw Hashtable tagged with the
	 * sender's global name.
	 */
	public boolean message(String fromGlobalName, Hashtable msg);
}
