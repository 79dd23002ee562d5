/*
 * Declares the calls a loaded module makes back into the host daemon. These cover connecting to,
 * messaging and disconnecting peers named by global names, and storing and reading annotations by
 * key. They also cover looking up logical and raw tokens and reading session, port and
 * service-command settings. An implementation is handed to Authentication.isMyTokenType as its
 * second argument.
 */
package auth.sdk;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Interface used by modules to make calls into the callback found in the
 * main utauthd code. This interface defines those calls.
 */

public interface AccessControl {
	public final static String DEFAULT = "default";
	public boolean addSecondary(String authName, String globalName);
	public void annotate(String key, Object value);
	public void cleanUpOnRedirect();
	public boolean connect(String globalName);
	public boolean connect(String globalName, InetAddress addr, String moduleName);
	public boolean createClient();
	public void disconnect(String globalName);
	public Object getAnnotation(String key);
	public Enumeration getAnnotationKeys();
	public Integer getAuthPort();
	public String getDefaultSessionHost();
	public int getDefaultSessionPort();
	public LogicalToken getLogicalToken(String opt);
	public String getName();
	public String getPrimaryId();
	public RawToken getRawToken(String opt);
	public String getServiceStartCommand(String serviceName);
	public String getServiceStopCommand(String serviceName);
	public String getTerminalId();
	public boolean isGroupManagerEnabled();
	public String mapModuleToGlobalName(String localName);
	/**
	 * Addresses the peer by the same global name used with connect and disconnect.
	 */
	public boolean send(String globalName, Hashtable msg);
}
