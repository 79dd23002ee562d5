package auth.protocol;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Writes protocol lines to a terminal.
 */
public class AuthWriter {

    private OutputStream out;

    public AuthWriter(OutputStream out) {
	this.out = out;
    }

    /** Returns false when the line cannot be written. */
    public synchronized boolean write(String cmd, Hashtable msg) {
	try {
	    // ISO-8859-1 writes each char below 256 as one byte; the newline ends the line.
	    out.write((Protocol.format(cmd, msg) + "\n").getBytes("8859_1"));
	    out.flush();
	    return true;
	} catch (IOException e) {
	    return false;
	}
    }
}
