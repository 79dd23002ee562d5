package auth.utauthd;

/**
 * A job posted to the Worker threads: event() hands the argument to the listener, destroy()
 * drops both once the job has run.
 */
public class Task {

    private TaskListener listener;
    private Object arg;

    public Task(TaskListener listener, Object arg) {
	this.listener = listener;
	this.arg = arg;
    }

    /**
     * Runs the listener on the calling thread; does nothing once destroy() has cleared it.
     */
    public void event() {
	if (listener != null)
	    listener.taskEvent(arg);
    }

    public void destroy() {
	listener = null;
	arg = null;
    }

    public String toString() {
	return "Task[" + listener + ", " + arg + "]";
    }
}
