package auth.utauthd;

/**
 * A smart card identification that cannot go on.
 */
public class SmartCardIDException extends Exception {

    /**
     * Thrown by process for a smart card reply when no exchange is pending or the tag differs.
     */
    public SmartCardIDException(String s) {
	super(s);
    }
}
