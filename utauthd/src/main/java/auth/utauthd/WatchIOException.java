/*
 * Checked exception that WatchIORequest.setTimeout throws while the request is busy.
 */
package auth.utauthd;

class WatchIOException extends Exception {

    WatchIOException(String s) {
	super(s);
    }
}
