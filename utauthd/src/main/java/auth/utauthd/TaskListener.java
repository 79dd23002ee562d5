package auth.utauthd;

/**
 * Receives the argument of a Task run by a Worker, or of an Alarm that came due.
 */
public interface TaskListener {

    /**
     * Terminal gets either a Short event mask or an Object[] alarm argument.
     */
    public void taskEvent(Object arg);

}
