/*
 * Read-only user record that Admin.getUstatus builds from one line of the users store: the token
 * id, the status, the creation and last event times, and the terminal of the last event. Missing
 * trailing fields arrive as 0 or null, and status is -1 when the stored event was neither insert
 * nor remove.
 */
package auth.admin;

/**
 * A token's user record in the admin store.
 */
public class User {

    public static final int NEVER = 0;
    public static final int INSERTED = 1;
    public static final int REMOVED = 2;

    private String id;
    private int status;
    private long createTime;
    private long lastTime;
    private String lastDesktopId;

    /**
     * Package-private, so only auth.admin code creates these records.
     */
    User(String id, int status, long createTime, long lastTime, String lastDesktopId) {
	this.id = id;
	this.status = status;
	this.createTime = createTime;
	this.lastTime = lastTime;
	this.lastDesktopId = lastDesktopId;
    }

    public String getId() {
	return id;
    }

    /** NEVER, INSERTED or REMOVED. */
    public int getStatus() {
	return status;
    }

    public long getCreateTime() {
	return createTime;
    }

    public long getLastTime() {
	return lastTime;
    }

    public String getLastDesktopId() {
	return lastDesktopId;
    }
}
