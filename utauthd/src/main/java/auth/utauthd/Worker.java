package auth.utauthd;

import auth.sdk.Log;

import java.util.Vector;

/*
 * A threaded work engine.  A fixed number of worker threads are
 * started and wait for things to do.  Tasks are posted for work by
 * calling the <code>begin()</code> methods.
 */
class Worker implements Runnable {

    private static Vector threads = new Vector();
    private static int wcount = 0;

    // Fifo of jobs.
    private static Fifo jobs;

    private TaskListener thing = null;

    private Worker() {
	super();
    }

    /**
    * Posts a task as a job to be run by the next available thread. 
     */
    public static void begin(Task task) {
	Log.debug("Worker.begin: " + task);
	jobs.put(task);
    }

    public static void init() {
	// create the single job queue
	jobs = new Fifo();

	//Create the threads
	Worker worker;
	Thread thread;
	// Configuration.workers threads are started; jobs must exist before any thread calls get.
	for (wcount =0; wcount<Configuration.workers; wcount++) {
	    worker = new Worker();
	    thread = new Thread(worker, "Worker" + wcount);
	    thread.start();
	    threads.addElement(worker);
	}
    }

    public synchronized void run() {
	Log.debug("Worker.run: starting");
	for(;;) {
	    // get thing to do
	    Task task = (Task)jobs.get();
	    // A null job is logged and skipped; the thread keeps serving the queue.
	    if (task == null || !(task instanceof Task)) {
		Log.unexpectedError("Worker.run: task=" + task);
		continue;
	    }
	    Log.debug("start: " + task);
	    try {
		task.event();
	    } catch (RuntimeException e) {
		Log.unexpectedError("Worker.run: " + task + ": " + e);
	    }
	    Log.debug("job end: " + task);

	    // destroy runs after event on the same thread, once per job.
	    task.destroy();
	}
    }
}
