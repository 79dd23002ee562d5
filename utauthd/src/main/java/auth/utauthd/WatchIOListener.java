/*
 * Callback that WatchIO calls for poll events; returning true keeps watching.
 */
package auth.utauthd;

public interface WatchIOListener {

    public boolean watchIOEvent(short revent, Object arg);

}
