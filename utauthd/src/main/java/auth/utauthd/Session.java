/*
 * Ties one SessionId, made by the SessionManager registered under managerId, to that manager;
 * connect, disconnect and destroy all delegate to it.
 */
package auth.utauthd;

public class Session {

    SessionId sessionId;
    SessionManager sm = null;

    public Session(String sid, String managerId) {
	sm = SessionManager.getSessionManager(managerId);
	sessionId = sm.sessionFactory(sid);
    }

    public boolean connect(String tokenId, String user, String input) {
	return (sm.permit(sessionId, tokenId, user, input));
    }

    /**
     * Clears both fields, so any later call on this object throws NullPointerException.
     */
    public void destroy() {
	sm.destroySession(sessionId);
	sessionId = null;
	sm = null;
    }

    public void disconnect(String reason) {
	sm.revoke(sessionId, reason);
    }

    public SessionId getSid() {
	return (sessionId);
    }
}
