package auth.utauthd;

/**
 * A smart card configuration word that fails, while tokenizing (with the line and token index)
 * or while running.
 */
public class SmartCardWordException extends Exception {

    public SmartCardWordException(String s) {
	super(s);
    }

    public SmartCardWordException(int line, int index, String s) {
	super("line " + line + ", token " + index + ": " + s);
    }
}
