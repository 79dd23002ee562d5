package auth.utauthd;

import auth.protocol.Protocol;
import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Hashtable;

/**
 * A control connection to a terminal (CallBack "control &lt;sid&gt;"): each line read, in the
 * protocol's key=value form, goes to the terminal as controlInf; the terminal's controlRsp comes
 * back as a line. End of input detaches and closes.
 */
class Control implements Runnable {

    private BufferedReader in;
    private BufferedWriter out;
    private AuthRecord record;

    private Control(BufferedReader in, BufferedWriter out, AuthRecord record) {
	this.in = in;
	this.out = out;
	this.record = record;
    }

    public static void begin(BufferedReader in, BufferedWriter out, AuthRecord record)
	throws Exception {
	Control c = new Control(in, out, record);
	// Set before the thread starts so the terminal's controlRsp can reach this control at once; a
	// later control for the same record replaces it.
	record.control = c;
	new Thread(c, "Control").start();
    }

    public void run() {
	try {
	    String line;
	    while ((line = in.readLine()) != null) {
		// The prefix makes the line parse as a controlInf command.
		Hashtable msg = Protocol.parse("controlInf " + line);
		Terminal terminal = record.getTerminal();
		if (msg == null) {
		    write("error: does not parse");
		    continue;
		}
		// The command name is dropped because terminal.write supplies it again.
		msg.remove("_command");
		if (terminal == null || !terminal.write("controlInf", msg)) {
		    write("error: terminal not connected");
		}
	    }
	} catch (IOException e) {
	    Log.debug("Control.run: " + e);
	}
	end();
    }

    /** The terminal's controlRsp. */
    void respond(Hashtable msg) {
	write(Protocol.format("controlRsp", msg));
    }

    /**
     * Reached from this reader thread and from respond, so whole lines are kept from interleaving.
     */
    private synchronized void write(String line) {
	try {
	    out.write(line);
	    out.newLine();
	    out.flush();
	} catch (IOException e) {
	    end();
	}
    }

    /** Detaches from the record and closes the control connection. */
    void end() {
	// Only clears the link if it still points here, so a replaced control cannot unhook its
	// successor; end may run twice, and closing again is harmless.
	if (record.control == this)
	    record.control = null;
	try {
	    in.close();
	    out.close();
	} catch (IOException e) {
	}
    }
}
