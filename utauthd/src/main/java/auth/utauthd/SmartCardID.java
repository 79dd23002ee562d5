package auth.utauthd;

import auth.sdk.Log;

import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Server side smart card identification for one terminal connection. On a token insert the
 * configuration scripts run in order with SmartCardWordsImpl, exchanging APDUs with the terminal,
 * until one returns an id; the identified type and id then replace the reported ones.
 */
public class SmartCardID {

    /** The inserted card's atr.* fields, read by the getprop word. */
    Properties ATRprops = new Properties();

    private Terminal terminal;
    /**
     * Each element is one tokenized script: a Vector with its label table at index 0.
     */
    private Vector scConfig;
    /**
     * Insert events whose type is listed here skip identification.
     */
    private Vector terminalTokens;
    private String tag;
    private SmartCardWordsImpl words = new SmartCardWordsImpl(this);
    /** The word table: the kept message's fields and the words' _WI_ results. */
    private Hashtable table;
    /** The insert being identified; null when none is. */
    private Hashtable kept = null;
    /**
     * script indexes scConfig; pc is the next token of that script, starting at 1, just past the
     * label table.
     */
    private int script;
    private int pc;
    /**
     * Label set by onException. It is cleared when used, so it catches one failure only.
     */
    private String handler;
    /** The smartCardReq waiting for its reply, and whether a tick has passed since. */
    private Hashtable pending = null;
    private boolean pendingTicked = false;

    public SmartCardID(Terminal terminal, Vector scConfig, Vector terminalTokens, String tag) {
	this.terminal = terminal;
	this.scConfig = scConfig;
	this.terminalTokens = terminalTokens;
	this.tag = tag;
    }

    /**
     * Handles an infoReq or an infoSmartCard reply; true when identification is done, msg then
     * holding the token to authenticate.
     */
    public synchronized boolean process(String cmd, Hashtable msg) throws SmartCardIDException {
	if (cmd.equals("infoSmartCard")) {
	    if (pending == null || !tag.equals(msg.get("tag")))
		throw new SmartCardIDException("unexpected smart card reply: " + msg);
	    pending = null;
	    String apdu = (String) msg.get("apdu");
	    // The reply is pushed lowercased, and an absent apdu as an empty string. The script
	    // resumes after its exchange word, since pc already moved past it.
	    words.push(words.getHexFromString(apdu == null ? "" : apdu));
	    return run(msg);
	}
	if (!cmd.equals("infoReq"))
	    return true;
	// Any infoReq abandons an identification in progress.
	kept = null;
	pending = null;
	if (!"insert".equals(msg.get("event")) || scConfig == null || scConfig.isEmpty()
	    || terminalTokens.contains(msg.get("type")))
	    return true;

	// The reported fields are kept to rebuild msg, whether or not a script identifies the card.
	kept = (Hashtable) msg.clone();
	ATRprops.clear();
	for (Enumeration e = msg.keys(); e.hasMoreElements();) {
	    String key = (String) e.nextElement();
	    if (key.startsWith("atr."))
		ATRprops.setProperty(key, (String) msg.get(key));
	}
	script = 0;
	startScript();
	return run(msg);
    }

    private void startScript() {
	pc = 1;
	handler = null;
	words.clear();
	// Each script starts with an empty stack and properties and its own copy of the kept fields,
	// so dtu. properties and _WI_ entries never reach the next script.
	table = (Hashtable) kept.clone();
    }

    private static int labelIndex(Hashtable labels, Object label) throws SmartCardWordException {
	String index = (label == null) ? null : (String) labels.get(label);
	if (index == null)
	    throw new SmartCardWordException("unknown label: " + label);
	return Integer.parseInt(index);
    }

    private boolean run(Hashtable msg) {
	// script and pc are left as they are while waiting on a reply, so the next run call resumes at
	// the same token.
	for (; script < scConfig.size(); script++, startScript()) {
	    Vector tokens = (Vector) scConfig.elementAt(script);
	    Hashtable labels = (Hashtable) tokens.elementAt(0);
	    Object source = labels.get(SmartCardConfigData.ConfigTokensSourceKey);
	    while (pc < tokens.size()) {
		try {
		    // pc moves past the word before it runs, so pc - 1 names the failing token.
		    int rc = words.wordImpl((String) tokens.elementAt(pc++), table);
		    if (rc == SmartCardWordsImpl.Jump) {
			pc = labelIndex(labels, table.get("_WI_Jump_Label"));
		    } else if (rc == SmartCardWordsImpl.Set_Exception_Handler) {
			handler = (String) table.get("_WI_Jump_Label");
		    } else if (rc == SmartCardWordsImpl.Send_APDU) {
			terminal.write("smartCardInf", apdu(false));
		    } else if (rc == SmartCardWordsImpl.Xchange_APDU) {
			// Returning false makes the caller wait; process calls run again when the
			// infoSmartCard reply arrives.
			pending = apdu(true);
			pendingTicked = false;
			terminal.write("smartCardReq", pending);
			return false;
		    } else if (rc == SmartCardWordsImpl.Display_Message
			       || rc == SmartCardWordsImpl.Log_Message) {
			Log.notice("SmartCardID " + source + ": " + table.get("_WI_Display_Message"));
		    } else if (rc == SmartCardWordsImpl.ID_Available) {
			msg.clear();
			msg.putAll(kept);
			msg.put("type", table.get("_WI_TokenID.name"));
			msg.put("id", table.get("_WI_TokenID.ID"));
			kept = null;
			return true;
		    } else if (rc == SmartCardWordsImpl.No_ID) {
			break;
		    }
		} catch (SmartCardWordException | EmptyStackException | NumberFormatException e) {
		    // Without a handler, or with an unknown label, labelIndex throws, so the error is
		    // logged and the next script runs.
		    String label = handler;
		    handler = null;
		    try {
			pc = labelIndex(labels, label);
		    } catch (Exception e2) {
			Log.unexpectedError("SmartCardID " + source + ": token " + (pc - 1) + ": " + e);
			break;
		    }
		}
	    }
	}
	// no script identified the card: the token as reported
	msg.clear();
	msg.putAll(kept);
	kept = null;
	return true;
    }

    private Hashtable apdu(boolean exchange) {
	Hashtable m = new Hashtable();
	m.put("apdu", table.get("_WI_Xchange_APDU.APDU"));
	if (exchange) {
	    m.put("rlen", table.get("_WI_Xchange_APDU.rlen"));
	    // Present only after exchangeAPDUwithHash, since exchangeAPDU removes the entry.
	    if (table.get("_WI_Xchange_APDU.bitmask") != null)
		m.put("bitmask", table.get("_WI_Xchange_APDU.bitmask"));
	}
	// The tag lets process match the reply to this terminal.
	m.put("tag", tag);
	return m;
    }

    /**
     * Called on each keepalive: an exchange still unanswered since the previous tick is sent
     * again.
     */
    public synchronized void tick() {
	if (pending == null)
	    return;
	// The first tick only marks the exchange; each later tick without a reply sends it again.
	if (pendingTicked)
	    terminal.write("smartCardReq", pending);
	pendingTicked = true;
    }
}
