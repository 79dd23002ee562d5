/*
 * Stand-in authentication module, written against the SDK; it doubles as the SDK's example.
 * Loaded by utauthd from its module directory as auth.module.basic.basic.
 *
 * Param: -t <token type> (repeatable): the token types this module claims. A claimed token's
 * client connects the token's global name "type.id"; on a remove event, the terminal's own
 * "pseudo.<sn>".
 */
package auth.module.basic;

import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;
import auth.sdk.ParseOptions;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class basic implements Authentication {

    private String name;
    private Vector types = new Vector();

    private basic(String name) {
	this.name = name;
    }

    public static Authentication getAuthenticationObject(String name, String param) {
	ParseOptions po = new ParseOptions(param, "t:");
	if (po.error) {
	    Log.configError(name + ": bad option -" + po.errorOpt);
	    return null;
	}
	basic b = new basic(name);
	for (Enumeration e = po.keys(); e.hasMoreElements();) {
	    Character opt = (Character) e.nextElement();
	    Object value = po.getValue(opt);
	    if (opt.charValue() == 't')
		b.types.addElement(value);
	}
	return b;
    }

    public void fini() {
    }

    public String getName() {
	return name;
    }

    public String getVersion() {
	return "1.0";
    }

    public AuthenticationClient isMyTokenType(Hashtable params, AccessControl access) {
	if (!types.contains(params.get("type")))
	    return null;
	return new BasicClient(name, params.get("type") + "." + params.get("id"), access);
    }
}

class BasicClient implements AuthenticationClient {

    private String module;
    private String globalName;
    private AccessControl access;

    BasicClient(String module, String globalName, AccessControl access) {
	this.module = module;
	this.globalName = globalName;
	this.access = access;
    }

    public void close() {
	access = null;
    }

    public boolean connReq(Hashtable msg) {
	if (access == null)
	    return false;
	if ("remove".equals(msg.get("event")))
	    return access.connect("pseudo." + msg.get("sn"));
	return access.connect(globalName);
    }

    public String getGlobalName() {
	return globalName;
    }

    public String getLocalName() {
	return globalName.substring(globalName.indexOf('.') + 1);
    }

    public String getModuleName() {
	return module;
    }

    public String getServiceInitCommand() {
	return null;
    }

    public String getSessionManagerId() {
	return null;
    }

    public boolean message(String fromGlobalName, Hashtable msg) {
	Log.notice(module + ": " + globalName + " got " + msg + " from " + fromGlobalName);
	return true;
    }
}
