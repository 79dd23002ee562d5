/*
 * Drives a line-based text protocol with utsessiond over one socket per machine, which the daemon
 * supplies by calling back into setSocket after getSessionManager asks for it. Caller threads send
 * create, permit, revoke and destroy lines through request(), which queues a reply table in fifo,
 * then block in confirmation() until the reader thread in run() fills that table. Replies are
 * matched to requests purely by order, oldest first, so the send order and the fifo order must
 * stay equal. Unsolicited "terminated" and "empty" lines from the daemon bypass the queue and
 * schedule AuthRecord termination on a shared job queue. Successful permit, revoke and destroy
 * lines are also forwarded to the registered DeviceManager.
 */
package auth.utauthd;

import auth.admin.JobQueue;
import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
  The purpose of SessionManager class is to provide an interface to utsessiond.
  Typical operation is to start user session, allow user session,
  revoke user session and destroy user session.
*/

public final class SessionManager extends DaemonManager implements Runnable
{
   /**
    * Reply tables of requests still awaiting an answer, in the order their lines were written;
    * callers append under the mout lock and the reader thread removes from the front.
    */
   private Vector fifo = new Vector();
   /**
    * Shared by all instances only to give each reader thread a distinct name.
    */
   private static int smcount = 0;
   /**
    * Termination work runs on this queue so the reader thread is not blocked while a session is
    * torn down.
    */
   private static JobQueue jobQueue = null;
   /**
    * Reflective handle to AuthRecord.terminate(int, boolean), invoked by the job queue with the
    * arguments built in terminate().
    */
   private static Method terminateMethod = null;
   /**
    * Key under which the DeviceManager is looked up in the DaemonManager registry.
    */
   private static String devMgrId = DeviceManager.getDefaultId();

   /**
    * If the method lookup fails the process exits, so terminate() never runs with a null method.
    */
   static
     {
        Log.debug("Initializing Terminator");
	jobQueue = new JobQueue("Terminator");
        try
          {
	     // The int and boolean parameter types must match the Integer and Boolean arguments boxed
	     // in terminate().
	     terminateMethod =
               AuthRecord.class.getMethod("terminate", new Class[] { Integer.TYPE, Boolean.TYPE});
          }
        catch (NoSuchMethodException e)
          {
             Log.configError(
               "Cannot get AuthRecord.terminate method"+e);
             System.exit(1);
          }
        Log.debug("Terminator Initialized");
     }

   /**
    * Instances are only built through getSessionManager, which connects and registers them; host
    * and port come from Configuration.
    */
   private SessionManager(String machine)
     {
        super("SessionManager",machine,
	       Configuration.sessionHost,Configuration.sessionPort);
     }

   /**
    * Blocks until run() marks this request's table as done, then returns the reply line. An
    * interrupt is logged and the wait goes on, so this only returns once a reply has arrived, or
    * an error line when the connection drops first.
    */
   private String confirmation(Hashtable h)
     {
        // Locks the same table that run() and releasePending() notify on; the loop re-checks done,
        // so a spurious wakeup does not return early.
        synchronized (h)
          {
             while (!((Boolean)h.get("done")).booleanValue())
               {
                  try
                    {
                       h.wait();
                    }
                  catch (InterruptedException e)
                    {
                       Log.unexpectedError(
                         "SessionManager.confirmation: "+e);
                    }
               }

          }
        // Safe to read outside the lock because result is stored before done is set to true under
        // the same lock.
        String line = (String) h.get("result");
        Log.debug("SessionManager.confirmation: \""+line+"\"");
        return line;
     }

   /** destroys the active session associated with given SessionId
      @param sessionId the SessionId to destroy
    */

   public boolean destroySession(SessionId sessionId)
     {
        // The Throwable is never thrown; it only captures the caller's stack so the debug log
        // shows who asked for the destroy.
        Throwable t = new Throwable("SessionManager.destroySession: ");
        t = t.fillInStackTrace();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(bos);
        t.printStackTrace(pw);
        pw.flush();
        Log.debug(bos.toString());
        Hashtable info;
        String req = "destroy "+sessionId.getId();
        try
          {
             info = request(sessionId,req);
          }
        catch (Exception e)
          {
             Log.unexpectedError("sm destroy error: "+e);
             return false;
          }
        String line = confirmation(info);
        // On an OK reply the same destroy line goes to the DeviceManager with setHash false, which
        // drops the sid from its table.
        if (line.startsWith("OK/destroy"))
          {
             sendMsgToDeviceManager(sessionId,req,false);
             return true;
          }
        return false;
     }

   /**
    * Handles a daemon notification of the form "word sid [flag]"; for example "empty 42 3" gives
    * sid "42" and flag 3, while "terminated 42" leaves flag at 0 and sets toFree.
    */
   private void empty(String s, boolean toFree)
     {
        StringTokenizer st = new StringTokenizer(s," ");
        st.nextToken(); //dont need
        int flag = 0;
        String sid = st.nextToken();
        try
          {
             // The flag is optional, so a missing third token just keeps the default of 0.
             String flagStr = st.nextToken();
             flag = Integer.parseInt(flagStr);
          }
        catch (NoSuchElementException e) {}

        if (sid != null)
          {
             SessionId sessionId = null;
             try
               {
                  sessionId = new SessionId(sid);
               }
             catch (Exception e)
               {
                  Log.unexpectedError(
                     "SessionManager "
                    +(toFree ? "terminate" : "empty")
                    +"(\""+s+"\"): invalid SessionId");
                  return;
               }
             // No AuthRecord for this sid means the session is not active here, so there is
             // nothing to terminate.
             AuthRecord ar = AuthRecord.getBySid(sessionId);
             if (ar == null)
               {
                  Log.notice((toFree ? "TERMINATE" : "EMPTY")
                              +": inactive session");
               }
             else if (Configuration.terminateEnable)
               {
                  // Only queues the work; the termination itself runs later on the job queue
                  // thread.
                  terminate(ar, flag, toFree);
               }
             else
               {
                  Log.notice((toFree ? "TERMINATE" : "EMPTY")
                              +": empty session cleanup is disabled");
               }
          }
        else
          {
             Log.unexpectedError("SessionManager.empty: "+
               "bad argument: \""+s+"\"");
          }
     }

   /** @return the SessionManager associated with given machine string
    */
   public static synchronized SessionManager getSessionManager(String machine)
     {
        // Static synchronization lets only one caller at a time look up or create a manager, so
        // two callers cannot both connect the same machine.
        SessionManager sessionManager =
          (SessionManager)DaemonManager.getManager(machine);
        if (sessionManager == null)
          {
             try
               {
                  sessionManager = new SessionManager(machine);
               }
             catch (Exception e)
               {
                  return null;
               }

             // Holding the instance lock before initiating the callback matters: setSocket is
             // synchronized on this instance, so its notifyAll cannot fire until wait() below has
             // released the lock.
             synchronized (sessionManager)
               {
                  Log.notice(
                    "SessionManager.getSessionManager: "
                   +"Initiate callback to utsessiond at "+machine);
                  CallBack.setupCallBack(sessionManager);
                  sessionManager.initiateCallback();
                  // setSocket notifies once utsessiond has called back
                  try
                    {
                       Log.debug("SessionManager.getSessionManager: wait 30 sec");
                       // Returns on setSocket's notify or after 30000 ms, whichever comes first.
                       sessionManager.wait(30000);
                    }
                  catch (InterruptedException e)
                    {
                       Log.unexpectedError(
                         "SessionManager.getSessionManager: "+e);
                    }

                  // Only a connected manager is registered; otherwise the callback is withdrawn
                  // and the instance is dropped.
                  if (sessionManager.isConnected())
                    {
                       Log.debug("SessionManager.getSessionManager: "
                        +"socket connected : "+sessionManager.socket);
                       addManager(machine,sessionManager);
                    }
                  else
                    {
                       CallBack.clearCallBack(sessionManager);
                    }
               }
          }
        // Also covers a registered manager whose connection run() has since cleared, so callers
        // get null rather than a dead manager.
        if (!sessionManager.isConnected())
          {
             return null;
          }
        return sessionManager;
     }

   /** initializes SessionManager for given machine IP address
      @param machine the string IP added of machine to configure SessionManager
    */
   public static void init(final String machine)
     {
        // On a thread of its own: utsessiond attaches through the CallBack thread calling this.
        new Thread(new Runnable()
          {
             // getSessionManager can block for up to 30 seconds, which the caller of init does not
             // wait for.
             public void run() { getSessionManager(machine); }
          }, "SessionManagerInit").start();
     }

   /** Allow a specific security type and supplimental info for a given SessionId
      @param sessionId the SessionId
      @param devName name of device initiating AuthRecord object
      @param secType the security type for the request
      @param file the token file
    */
   public boolean permit(SessionId sessionId,String devName,String secType,String file)
     {
        // The shorter req, without the file, is what is forwarded to the DeviceManager on success.
        String req = "permit "+sessionId.getId()+" "+devName+" "+secType;
        // The file is appended with nothing in between, so the daemon receives req immediately
        // followed by the file's characters.
        String fullReq = req + file;

        Log.debug("SessionManager.permit: "+
                "request \""+fullReq+"\"");

        Hashtable info = null;
        try
          {
             info = request(sessionId,fullReq);
          }
        catch (Exception e)
          {
             Log.unexpectedError("SessionManager.permit: "+e);
             return false;
          }
        String line = confirmation(info);

        if (line.startsWith("OK/permit"))
          {
             // setHash true records the sid, so the DeviceManager is sent a permit only the first
             // time for a given sid.
             sendMsgToDeviceManager(sessionId,req,true);
             return true;
          }
        Log.unexpectedError(
          "SessionManager.permit: line=\""+line+"\"");
        return false;
     }

   /** 
      @return the SessionId associated with the authId
      @param authId the String AuthId for given session
    */
   public static SessionId readActiveSessionId(String authId)
     {
        BufferedReader input = null;
        SessionId sessionId = null;
        try
          {
             // Dots in the authId become directory separators under tokenDir; on Unix "a.b" maps
             // to tokenDir/a/b.
             File f = new File(
               Configuration.tokenDir
               +File.separator
               +authId.replace('.',File.separatorChar));
             if (f.exists())
               {
                  input = new BufferedReader(
                    new InputStreamReader(
                      new FileInputStream(f),"8859_1")
                    );
                  // The first line of the token file is taken as the session id; a missing file,
                  // empty file or invalid id all end with null.
                  String sid = input.readLine();
                  sessionId = new SessionId(sid);
                  input.close();
                  input = null;
               }
          }
        catch (Exception e)
          {
             if (input != null)
               {
                  try
                    {
                       input.close();
                       input = null;
                    }
                  catch (Exception e2) { }
               }
          }
        Log.debug("readActiveSessionId "+authId+" "+sessionId);
        return sessionId;
     }

   private Hashtable request(SessionId sessionId, String line)
     throws IOException
     /*Thread safe way to send a request to Session Manager.
      Otherwise, multiple requests could be sent before awaiting the
      acknowledgement.
      */
     {
        // The table carries sid, message, thread and done, and later the result filled in by
        // run().
        Hashtable h = new Hashtable(2);
        if (sessionId != null)
          {
             h.put("sid",sessionId);
          }
        h.put("message",line);
        h.put("thread",Thread.currentThread());
        h.put("done", new Boolean(false));
        // Enqueueing and writing under one lock keeps the fifo order identical to the order lines
        // reach the daemon, which run() relies on to match replies.
        synchronized (mout)
          {
             // Added before the write so a reply arriving at once still finds its table.
             fifo.addElement(h);
             Log.debug("SessionManager.request: \""+line+"\"");
             mout.write(line);
             mout.newLine();
             mout.flush();
          }
        return h;
     }

   /** Revoke a specific security permission from the SessionId
      @param sessionId the SessionId
      @param secType the security type to revoke
    */
   public boolean revoke(SessionId sessionId,String secType)
     {
        String m = "revoke "+sessionId.getId()+" "+secType;
        Log.debug("revoke request: "+m);
        Hashtable info = null; 
        try
          {
             info = request(sessionId,m);
          }
        catch (Exception e)
          {
             Log.unexpectedError("revoke error: "+e);
             return false;
          }
        String line = confirmation(info);
        if (line.startsWith("OK/revoke"))
          {
             sendMsgToDeviceManager(sessionId,m,false);
             return true;
          }
        return false;
     }

   /**
    * Reader thread, one per connection. When a read fails or the stream ends, it clears min, mout
    * and socket, releases the requests still waiting in fifo with an error line, and returns.
    */
   public void run()
     {
        while (true)
          {
             Hashtable h;
             String line;
             try
               {
                  // The socket timeout set in setSocket bounds this read; a timeout throws and
                  // ends the connection like any other read error.
                  line = min.readLine();
                  Log.debug("SessionManager.run(): readLine() = "+line);
               }
             catch (Exception e)
               {
                  Log.unexpectedError("SessionManager.run: "+e);
                  min = null;
                  mout = null;
                  try { socket.close(); }
                  catch (Exception e2) { }
                  socket = null;
                  releasePending();
		  return;
               }
             if (line == null)
               {
                  Log.unexpectedError(
                    "SessionManager.run: readLine returns null");
                  min = null;
                  mout = null;
                  try { this.socket.close(); }
                  catch (Exception e) { }
                  this.socket = null;
                  releasePending();
                  return;
               }
             Log.debug("SessionManager.run: <"+line+">");
             // Notification lines are recognised first and never consume a fifo entry.
             if (line.startsWith("terminated"))
               {
                  empty(line,true);
                }
             else if (line.startsWith("empty"))
               {
                  empty(line,false);
               }
             else
               {
                  try
                    {
                       // Any other line is the reply to the oldest pending request.
                       h = (Hashtable)fifo.elementAt(0);
                       fifo.removeElementAt(0);
                    }
                  catch (ArrayIndexOutOfBoundsException e) 
                    {
                       Log.unexpectedError(
                         "SessionManager.run: No job to match with \""+line+"\" "+e);
                       System.exit(1);
                       continue;
                    }

                  synchronized (h)
                    {
                       // Result is set before done so the woken waiter never sees done without a
                       // result.
                       h.put("result",line);
                       h.put("done", new Boolean(true));
                       h.notifyAll();
                    }
               }
          }
     }

   /**
    * Ends the wait of every request still in fifo with an error line; the socket is closed
    * first, so a request added after this fails to send instead of waiting.
    */
   private void releasePending()
     {
        // Each table removed here gets ERR/ConnectionLost, which fails every OK/ prefix check in
        // the callers.
        while (!fifo.isEmpty())
          {
             Hashtable h = (Hashtable)fifo.remove(0);
             synchronized (h)
               {
                  h.put("result","ERR/ConnectionLost");
                  h.put("done", new Boolean(true));
                  h.notifyAll();
               }
          }
     }

    /**
     * For permit, the sid is recorded in the DeviceManager table and a repeat is skipped; for
     * revoke and destroy, the sid is removed and the line is always forwarded. Send failures are
     * only logged.
     */
    private void sendMsgToDeviceManager(SessionId sessionId, String msg, 
					boolean setHash)
     {
	 DeviceManager devMgr =  
             (DeviceManager)DaemonManager.getManager(devMgrId);
	 if (setHash) {
	     if (DeviceManager.existsSid(sessionId)) {
		 // sid exists, so no need to send mesg again
		 return;
	     }
	     DeviceManager.addSidToTbl(sessionId,msg);
	 }
	 else {
	     DeviceManager.rmSidFromTbl(sessionId);
	 }
	 
	 // The sid table is updated even when no DeviceManager is registered; only the send is
	 // skipped.
	 if (devMgr != null) {
             try {
		 Log.debug("SessionManager:: msg to DM : "+msg);
		 devMgr.sendMsg(msg);
	     }
             catch (Exception e) {
		 Log.debug("SM.sendMsgToDeviceManager(): "+
			   "devMgr request failed: e = "+e);
	     }
	 }
     }

   /**
      Give a SessionManager user auth info. Get the SessionId for user
      auth info. If the session does not exist in db start the session
      @param info auth info file 
    */
   public SessionId sessionFactory(String info)
     {
        SessionId sessionId = null;
        // An existing token file for this auth info short-circuits, so no create is sent for a
        // session that is already active.
        sessionId = readActiveSessionId(info);
        if (sessionId != null)
          {
             return sessionId;
          }
        String req = "create "+info;
        Log.debug(
          "SessionManager.sessionFactory: "+
          "sending: \""+req+"\"");
        String line;
        try
          {
             line = confirmation(request(null,req));
          }
        catch (Exception e)
          {
             Log.unexpectedError(
               "SessionManager.sessionFactory: "
              +"Cannot send create: "+e);
             return null;
          }
        if (!line.startsWith("OK/create"))
          {
             Log.unexpectedError(
               "SessionManager.sessionFactory: "+
               "unable to create new session: "+
               "\""+line+"\"");
             return null;
          }
        // The reply is expected as "OK/create <sid> ..."; the second space-separated token is
        // taken as the new session id.
        StringTokenizer st = new StringTokenizer(line," ");
        st.nextToken(); //ignore
        String id = st.nextToken();
        try
          {
             sessionId = new SessionId(id);
          }
        catch (Exception e)
          {
             Log.unexpectedError(
               "SessionManager.sessionFactory:"
              +"invalid SID from utsessiond: "+e);
             return null;
          }
        Log.debug("SessionManager.sessionFactory: "+
                "CORONA_SESSION="+sessionId);
        return sessionId;
     }

   /**
    * Synchronized on the instance, the same monitor getSessionManager waits on, so notifyAll
    * reaches that waiter.
    */
   public synchronized void setSocket(Socket socket)
     {
        this.socket = socket;
        try
          {
             // smtimeout limits how long each readLine in run() may block.
             this.socket.setSoTimeout(Configuration.smtimeout);
          }
        catch (SocketException e)
          {
             Log.unexpectedError("Cannot set socket timeout: "+e);
          }
        try
          {
             min = new BufferedReader(
                 new InputStreamReader(this.socket.getInputStream(),"8859_1"));
          }
        catch (IOException e)
          {
             Log.unexpectedError("Cannot derive BufferedReader: "+e);
             min = null;
             try { this.socket.close(); }
             catch (IOException e2) { }
             this.socket = null;
          }
        try
          {
            if (this.socket != null)
              {
                mout = new BufferedWriter(
                    new OutputStreamWriter(this.socket.getOutputStream(),"8859_1"));
              }
          }
        catch (IOException e)
          {
             Log.unexpectedError("Cannot derive BufferedOutputStream: "+e);
             min = null;
             try { this.socket.close(); }
             catch (IOException e2) { }
          }
        // The reader thread is started before notifyAll, so replies can be read by the time the
        // waiting caller resumes.
        new Thread(this,"SessionManager"+(smcount++)).start();
        Log.debug("SessionManager.setSocket ready: "+socket);
        notifyAll();
     }

   /**
    * Boxes flag and toFree to match the two parameter types bound in terminateMethod; a submit
    * failure is logged and dropped.
    */
   private static void terminate(AuthRecord ar, int flag, boolean toFree)
     {
        try
          {
             jobQueue.submit(
               ar,terminateMethod,
               new Object[] { new Integer(flag), new Boolean(toFree) },
               false);
          }
        catch (Exception e)
          {
             Log.unexpectedError("SessionManager.terminate: "+e);
          }
     }

   /**
    * Includes the pending reply tables, which shows the requests still waiting for an answer.
    */
   public String toString()
     {
        return super.toString()
          +" { fifo="+fifo
          +"}";
     }
}
