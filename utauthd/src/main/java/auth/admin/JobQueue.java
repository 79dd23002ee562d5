package auth.admin;

import auth.utauthd.Fifo;

import auth.sdk.Log;

import java.lang.reflect.Method;

/**
 * One named thread running submitted calls in the order they were submitted.
 */
public class JobQueue implements Runnable {

    private Fifo jobs = new Fifo();

    /**
     * A daemon thread, so jobs still queued do not keep the JVM running.
     */
    public JobQueue(String name) {
	Thread t = new Thread(this, name);
	t.setDaemon(true);
	t.start();
    }

    /**
     * Queues target.m(args); with wait, returns once the call has run.
     */
    public void submit(Object target, Method m, Object[] args, boolean wait) throws Exception {
	Object[] job = new Object[] { target, m, args, null };
	if (!wait) {
	    jobs.put(job);
	    return;
	}
	// The job is queued while holding its lock, so the worker cannot mark it done and notify
	// before this thread waits.
	synchronized (job) {
	    jobs.put(job);
	    while (job[3] == null)
		job.wait();
	}
    }

    public void run() {
	for (;;) {
	    Object[] job = (Object[]) jobs.get();
	    if (job == null)
		continue;
	    try {
		((Method) job[1]).invoke(job[0], (Object[]) job[2]);
	    } catch (Exception e) {
		Log.unexpectedError(Thread.currentThread().getName() + ": " + e);
	    }
	    synchronized (job) {
		job[3] = Boolean.TRUE;
		job.notifyAll();
	    }
	}
    }
}
