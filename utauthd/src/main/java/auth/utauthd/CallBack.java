/*
 * Runs a single background thread that accepts connections on one TCP port and serves one text
 * command per connection. The first line is read under a timeout, split on spaces and tabs, and
 * dispatched by its first word. An "attach" whose cookie matches a registered DaemonManager hands
 * that manager the socket. A "control" command passes the socket to Control, and most other
 * commands write a status report or trigger an action and then close the socket. The shared state
 * is the static list of registered daemon managers, the singleton instance, the debugger monitor,
 * and a flag that stays false until the session port attaches, limiting which commands are served.
 */
package auth.utauthd;

import auth.admin.Admin;
import auth.admin.UTDtuGroup;
import auth.admin.User;
import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class implements the call back socket used to communicate events
 * between the daemons and the utsession service.  It multiplexes the
 * original call back socket to accept multiple connections from the services.
 * There are other "hooks" into the session manager provided by this server
 * thread including status port access.
 */
public class CallBack implements Runnable {

    /**
     * Incremented only in init, so the thread is named "CallBack0" when init creates it.
     */
    private static int cbcount = 0;        // #thread - just for naming
    /**
     * Assigned only when the ServerSocket opens; run accepts every connection from this socket.
     */
    private ServerSocket callBackSocket;   // call back socket
    // called back dms
    private static Vector daemonManagers = new Vector(); 
    /**
     * Singleton set by init; the constructor checks it before opening a second listening socket.
     */
    private static CallBack callBack = null;
    /**
     * Monitor shared by waitForDebugger, which waits on it, and the "continue" command, which
     * calls notifyAll on it.
     */
    private static Object debuggerWait = new Object();
    /**
     * Written only by attach on the accept thread, and nothing in this class sets it back to
     * false.
     */
    private boolean smConnected = false;

   /**
    * Construct a call back socket manager ( singleton ). */
    private CallBack() {
        // Only logs, so an instance must come from the port constructor through init.
        Log.unexpectedError("attempt to instantiate CallBack()");
    }

   /**
    * Construct a call back socket manager. 
    * @param port The port number to listen on for connections. 
    */

    private CallBack(int port) {
        // Reached only through init, which skips construction once callBack is set.
        if (callBack != null)
            Log.configError("attempt to instantiate CallBack 2nd time.");
        try {
            // Binds the given port on all local addresses with the default backlog.
            callBackSocket = new ServerSocket(port);
        } catch (IOException ioe) {
            Log.configError("Cannot open call back socket on port " + port +
            ": " + ioe);
        }
    }

   /**
    * Retrieve session manager's status.  This is an internal function that
    * sends status information through the CallBack socket.
    * @param os  The socket output stream to write the status to.
    * @exception Exception error of any type
    */
    private void amStatus(OutputStream os) throws Exception {
        // "8859_1" is Java's name for ISO-8859-1, the charset every reader and writer in this
        // class uses.
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(os, "8859_1"));

        // time & number of connections
        out.write("starttime=" + (utauthd.startTime() / 1000L));
        // startTime is in milliseconds and is reported in whole seconds, e.g. 1234567890123
        // becomes 1234567890.
        out.write("\ndesktops=" + AuthRecord.numberOfConnections());

        out.write("\n");
        // The writer is never closed, because the caller closes the socket itself, so the flush is
        // what pushes the buffered bytes out.
        out.flush();
    }

   /**
    * Attach to a new desktop.
    * @param sock  Socket
    * @param msg  Message
    * @param st  String tokenizer
    * @return true if the cookie was consumed, false otherwise
    **/

    private boolean attach(Socket sock, String msg, StringTokenizer st) {

        String host = null, port = null, cookie = null;
        try {
            // The first argument is "host:port" and the second is the cookie, e.g. "attach h1:7009
            // abc" gives host "h1", port "7009" and cookie "abc"; a missing piece throws and
            // closes the socket.
            StringTokenizer tk = new StringTokenizer(st.nextToken(), ":");
            host = tk.nextToken();
            port = tk.nextToken();
            cookie = st.nextToken();
        } catch (NoSuchElementException e) {
            Log.unexpectedError("CallBack: malformed command");
            close(sock);
            return false;
        }
        Log.debug("CallBack command = \"attach\"" +
                  "\"" + " host = \"" + host + "\"" +
                  " port = \"" + port + "\"" +
                  " cookie\"=" + cookie + "\"");
        // If this returns false, run has nothing else to do with the socket, because it is already
        // closed here.
        if (host == null || port == null || cookie == null) {
            Log.notice("Invalid call back attempt: " + msg);
            close(sock);
            return false;
        }
        // Scans the managers registered by setupCallBack in order, and the first whose cookie
        // matches receives the socket, so ownership of the connection passes to that manager.
        for (int i = 0; i < daemonManagers.size(); i++) {
            DaemonManager dm = (DaemonManager) daemonManagers.elementAt(i);
            if (dm.cookieMatch(cookie)) {
                Log.debug("CallBack.attach: CALLING dm.setSocket()" +
                          " managerName = " + dm.getName());
                dm.setSocket(sock);
                Log.debug("CallBack.attach: dm.setSocket() returned");
                // stop matching cookies
                cookie = null;
                break;
            }
        }
        // No registered manager claimed the cookie, so the connection is dropped.
        if (cookie != null) {
            Log.unexpectedError("CallBack.attach: cookie NOT consumed");
            close(sock);
            return false;
        }
        Log.debug("CallBack.attach: cookie was consumed");

        // the session manager has attached
        if (port.equals(String.valueOf(Configuration.sessionPort))) {
            smConnected = true;
        }
        // On true, run leaves the socket open, because the daemon manager now owns it.
        return true;
    }

   /**
    * Clear out the callback session manager info for this daemon manager.
    *
    * @param dm  Daemon manager.
    */

    public static void clearCallBack(DaemonManager dm) {
    Log.debug(" call clearCallBack with dm : "+dm); 
        // Removes the first element equal to dm, and does nothing if dm was never registered.
        daemonManagers.removeElement(dm);
    }

   /**
    * Close a socket, ignoring errors.
    *
    * @param sock  Socket.
    */
    private void close(Socket sock) {
        try {
            // Close failures are ignored, because the connection is being abandoned either way.
            if (sock != null) sock.close();
        } catch (Exception e) { }
    }

   /**
    * Control a terminal ( locking to avoid any potential race conditions ).
    *
    * @param in  Input stream.
    * @param out  Output stream.
    * @param st  String tokenizer.
    * @return true if control was established, false otherwise.
    */

    private boolean control(BufferedReader in, BufferedWriter out, StringTokenizer st) {
        SessionId sid;
        // read command
        try {
            // The single argument is the session id, and a missing token or a SessionId
            // constructor failure produce different error texts sent back to the client.
            sid = new SessionId(st.nextToken());
        } catch (Exception e) {
            String err;
            if (e instanceof NoSuchElementException)
                err = "error: malformed command";
            else
                err = "error: malformed session id";
            Log.unexpectedError(err);
            print(out, err);
            return false;
        }
        // get session record
        AuthRecord sess = AuthRecord.getBySid(sid);
        if (sess == null) {
            // Only part of the id is echoed back, through partialId.
            print(out, "error: invalid sessionId " + sid.partialId());
            return false;
        }
        // The terminal is read before locking, so after both locks are held it is checked again;
        // if the session's terminal changed meanwhile, the loop reads it again and retries.
        while (true) {
            Terminal terminal = sess.getTerminal();
            if (terminal != null) {
                // In this method the terminal lock is always taken before the session lock.
                synchronized (terminal) {
                    synchronized (sess) {
                        // must make sure nothing has changed while locking
                        if (terminal == sess.getTerminal())
                            return controlImpl(sess, in, out, st);
                    }
                }
            } else {
                // With no terminal, only the session is locked, and the retry happens if a
                // terminal appeared before the lock was taken.
                synchronized (sess) {
                    if (terminal == sess.getTerminal())
                        return controlImpl(sess, in, out, st);
                }
            }
        }
    }

    /**
     * Called with the terminal (if any) and the session locked, so Control.begin runs while
     * neither can change through code that locks them.
     */
    private boolean controlImpl(AuthRecord sess,
                    BufferedReader in, BufferedWriter out,
                    StringTokenizer st) {
        // establish a control terminal
        try {
            Control.begin(in, out, sess);
        } catch (Exception e) {
            // Failures are only logged and nothing is written to the client; run closes the socket
            // when this returns false.
            Log.unexpectedError("error: Callback.control cannot begin: " + e);
            return false;
        }
        Log.notice("Control established on " + sess.getName());
        return true;
    }

   /**
    * Initialize the call back listener.
    *
    * @param port The port number to listen on.
    */

    public static void init(int port) {
        // Only the first call creates the listener and starts its thread, and later calls do
        // nothing.
        if (callBack == null) {
            callBack = new CallBack(port);
            new Thread(callBack, "CallBack" + (cbcount++)).start();
        }
    }

   /**
    * Print to a buffered writer.
    *
    * @param out  Buffered writer.
    * @param msg  Message.
    * @return false if buffered writer is null or writing fails; true otherwise.
    */

    private static boolean print(BufferedWriter out, String msg) {
        // A null writer is reported as a failure without logging.
        if (out == null) return false;
        try {
            out.write(msg);
            // newLine writes the platform line separator, not always "\n".
            out.newLine();
            out.flush();
        } catch (Exception e) {
            Log.unexpectedError("error: CallBack.print: " + e);
            return false;
        }
        return true;
    }

    /**
     * Read a line from an input stream.
     *
     * @param in  Buffered reader.
     * @return line, or null at end of stream.
     * @exception IOException  Input/output error.
     */

    private static String recv(BufferedReader in) throws IOException {
        // Blocks until a line ends or the stream closes; for the first line, the socket timeout
        // set in run bounds the wait.
        return in.readLine();
    }

   /**
    * Wait for connections on the call back socket.
    */

    public void run() {
        // Serves one connection at a time, so a slow command delays every later connection.
        while (true) {
            Socket sock = null;
            Log.debug("CallBack.run(): smConnected = " + smConnected);
            try {
                sock = callBackSocket.accept();
                // The read timeout in Configuration.cbtimeout bounds only the wait for the first
                // command line.
                sock.setSoTimeout(Configuration.cbtimeout);  // read timeout
                Log.debug("CallBack accept: T.O.=" +
                  Configuration.cbtimeout +
                  " client=" + sock.getInetAddress().getHostAddress() +
                  "/" + sock.getPort());
            } catch (IOException e) {
                Log.unexpectedError("Cannot accept on socket: " + e);
                // sock is still null when accept itself failed, so this close only runs if
                // setSoTimeout failed after a successful accept.
                if (sock != null) {
                    try { sock.close(); } catch (Exception e2) { }
                    sock = null;
                }
                continue;
            }
            try {
                BufferedReader in;
                String msg;
                try {
                    in = new BufferedReader(new
                      InputStreamReader(sock.getInputStream(), "8859_1"));
                    msg = recv(in);
                      Log.debug("CallBack: input line = " + msg);
                    // Clears the timeout so that sockets kept open by attach or control are not
                    // closed for being idle.
                    sock.setSoTimeout(0);
                } catch (Exception e) {
                    Log.unexpectedError("CallBack.run init in:" + e);
                    try {
                        sock.close();
                    } catch (Exception e2) {
                    }
                    sock = null;
                    continue;
                }
                // A null line means the peer closed the connection before sending a command.
                if (msg == null) {
                    try { sock.close(); } catch (Exception e) { }
                    sock = null;
                    in = null;
                    continue;
                }
                StringTokenizer st = new StringTokenizer(msg, " \t");
                String cmd;
                try {
                    cmd = st.nextToken();
                      Log.debug("CallBack: command=" + cmd);
                } catch (NoSuchElementException e) { 
                    Log.unexpectedError("CallBack: malformed command");
                    close(sock);
                    continue;
                }
                // until the session manager has attached, only these
                // commands are served
                if (!smConnected && !cmd.equals("attach") && !cmd.equals("gstatus") && 
                    !cmd.equals("wakeup") && !cmd.equals("findPrimary")) {
                    if (sock != null) {
                        Log.notice("CallBack.run(); data not available yet."
                        + "Connection closed");
                        try {
                            sock.close();
                        } catch (Exception e) { }
                        sock = null;
                        in = null;
                    }
                    continue;
                }
                if (cmd.equals("attach")) {
                    // On a false result the socket is already closed; on success nothing below
                    // runs and the socket stays with the daemon manager.
                    if (!attach(sock, msg, st)) {
                        continue;
                    }
                } else if (cmd.equals("wakeup")) {
                    // The reply is only the socket closing, and nothing is written back.
                    wakeup(msg, st);
                    if (sock != null) {
                        try {
                            sock.close();
                        } catch (Exception e) { }
                        sock = null;
                        in = null;
                    }
                    continue;
                } else if (cmd.equals("status") || cmd.equals("dstatus")) {
                    try {
                        // "status" and "dstatus" produce the same AuthRecord report.
                        AuthRecord.status(sock.getOutputStream());
                    } catch (IOException e) { } 
                    if (sock != null) {
                        try {
                            sock.close();
                        } catch (Exception e) { }
                        sock = null;
                        in = null;
                    }
                    continue;
                } else if (cmd.equals("ustatus")) {
                    //ustatus;
                    try {
                        // Any failure, including one from the admin lookup inside userStatus, is
                        // logged and the socket is closed.
                        userStatus(sock.getOutputStream());
                    } catch (Exception e) {
                        Log.unexpectedError("CallBack.userStatus: " + e);
                    }
                    if (sock != null) {
                        try {
                            sock.close();
                        } catch (Exception e) { }
                        sock = null;
                        in = null;
                    }
                    continue;
                } else if (cmd.equals("amstatus")) {
                    // amstatus
                    try {
                        amStatus(sock.getOutputStream());
                    } catch (Exception e) { }
                    if (sock != null) {
                        try {
                            sock.close();
                        } catch (Exception e) { }
                        sock = null;
                        in = null;
                    }
                    continue;
                } else if (cmd.equals("gstatus")) {
                    // gstatus
                    try {
                        // Only IOException is caught here; other exceptions reach the outer
                        // handler, which also closes the socket.
                        GroupManager.status(sock.getOutputStream());
                    } catch(IOException ae) { }
                    if (sock != null) {
                        try {
                            sock.close();
                        } catch (Exception e) { }
                        sock = null;
                        in = null;
                    }
                    continue;
                } else if (cmd.equals("tstatus")) {
                    // tstatus SrcipcIP [group-id]
                    try {
                        // The first argument is required; if it is missing, no report is written
                        // and the socket is just closed.
                        String sip = st.nextToken();
                        String gid;
                        try {
                            // The group id is optional and passed on as null when absent.
                            gid = st.nextToken();
                        } catch (NoSuchElementException e) {
                            gid = null;
                        }
                        GroupManager.tokenStatus(sock.getOutputStream(), sip, gid);
                    } catch (NoSuchElementException e) { }
                    if (sock != null) {
                        try {
                            sock.close();
                        } catch (Exception e) { }
                        sock = null;
                        in = null;
                    }
                    continue;
                } else if (cmd.equals("sessions")) {
                    // sessions group-id
                    try {
                        // Uses the same token report as tstatus but with no source address,
                        // filtered only by group id.
                        String gid = st.nextToken();
                        GroupManager.tokenStatus(sock.getOutputStream(), null, gid);
                    } catch (NoSuchElementException e) { } 
                    if (sock != null) {
                        try {
                            sock.close();
                        } catch (Exception e) { }
                        sock = null;
                        in = null;
                    }
                    continue;
                }
                else if (cmd.equals("findPrimary")) {
                    // findPrimary session-id 
                    // the associated Primary could also be local
                    try {
                        // msg is reused as the reply and reset so it no longer holds the command
                        // line.
                        msg = "";
                        BufferedWriter out = 
                        new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), "8859_1"));
                        // A missing session id throws and is swallowed, so the client sees the
                        // connection close with no reply.
                        String sid = st.nextToken();
                        // get the session record
                        AuthRecord sess = AuthRecord.getBySid(new SessionId(sid));
                        if (sess != null) {
                            String primaryId = sess.getPrimaryId();
                            String requesterIP = sess.getIPAddress();
                            // A session with no primary id gets an error reply.
                            if (primaryId == null){
                                msg = "error: no primary";
                            }
                            else {
                                // If a local session holds the primary's terminal id, the answer
                                // is "localhost" and no group lookup is made.
                                AuthRecord primarySess = AuthRecord.getByTerminalId(primaryId);
                                if (primarySess != null) {
                                    msg = "localhost"; 
                                }
                                // otherwise ask the group for the host holding this primaryId
                                else {
                                    // The requester's IP address is passed along with the primary
                                    // id to the group lookup.
                                    msg = GroupManager.findPrimary(primaryId, requesterIP);
                                }
                            }
                            // return the host holding the primary, if one was found
                            if (msg != null) {
                                print(out, msg);
                            }
                        }
                    } catch (Exception e) { }
                    // close the socket if required
                    if (sock != null) {
                        try {
                            sock.close();
                        } catch (Exception e) { }
                        sock = null;
                        in = null;
                    }
                    continue;
                } else if (cmd.equals("sync")) {
                    try {
                        String multihead = st.nextToken();
                        // Only the "MULTIHEAD" argument triggers a sync; any other value just
                        // closes the connection.
                        if (multihead.equals("MULTIHEAD")) {
                            // get group informations from DB
                            BufferedWriter out = null;
                            try {
                                out = new BufferedWriter(new
                                    OutputStreamWriter(sock.getOutputStream(),
                                        "8859_1"));
                            } catch (Exception outIO) {
                                out = null;
                                close(sock);
                                sock = null;
                                continue;
                            }
                            // The next token on the line must be the generation number.
                            syncTerminalGroupsFromDB(st, out);
                        }
                    } catch (NoSuchElementException e) { } 
                    if (sock != null) {
                        try {
                            sock.close();
                        } catch (Exception e) { }
                        sock = null;
                        in = null;
                    }
                    continue;
                } else if (cmd.equals("control")) {
                    BufferedWriter out = null;
                    try {
                        out = new BufferedWriter(
                            new OutputStreamWriter(sock.getOutputStream(), "8859_1"));
                    } catch (Exception outInErr) {
                        out = null;
                        in = null;
                        close(sock);
                        sock = null;
                        continue;
                    }
                    // On success the socket is left open for Control, and only this loop's
                    // references are dropped.
                    if (!control(in, out, st)) {
                        try {
                            sock.close();
                        } catch (Exception e) { }
                    }
                    in = null;
                    out = null;
                    sock = null;
                    continue;
                } else if (cmd.equals("continue")) {
                    // signal waiting monitor
                    synchronized (debuggerWait) {
                        try {
                            // Wakes every thread blocked in waitForDebugger, and the connection is
                            // closed without a reply.
                            debuggerWait.notifyAll();
                        } catch (Exception x) { } 
                    }
                    try {
                        sock.close(); 
                    } catch (Exception x) { } 
                    sock = null;
                    in = null;
                    continue;
                } else {
                    Log.unexpectedError("CallBack: unrecognized command.");
                    try { 
                        sock.close(); 
                    } catch (Exception e) { }
                    sock = null;
                    in = null;
                    continue;
                }
            } catch (Exception ae) {
                // Catches any exception from a handler, so one bad connection does not end the
                // accept loop.
                Log.unexpectedError("CallBack: disaster!. ae = " + ae);
                if (sock != null) {
                    try {
                        sock.close();
                    } catch (Exception e) { }
                    sock = null;
                }
            }
        }
    }

   /**
    * Set up the call back session manager info for the daemon manager.
    * @param dm  Daemon manager.
    */

    public static void setupCallBack(DaemonManager dm) {
    // Clearing first keeps at most one entry equal to dm, so re-registering replaces it instead of
    // adding a duplicate.
    Log.debug(" call setupCallBack with dm : "+dm);
        // get rid of one if it is there
        clearCallBack(dm);
        // add it
        daemonManagers.addElement(dm);
    }

   /**
    * Sync terminal group information from database.  Resolve primary
    * terminal group id and members.
    *
    * @param st  String tokenizer.
    * @param out  Buffered writer.
    * @exception Exception.
    */

    private void syncTerminalGroupsFromDB(StringTokenizer st,
                BufferedWriter out) throws Exception {
        // Maps each member terminal id to its group's primary id.
        Hashtable member_primary = new Hashtable(10);   // cid,primaryCID
        // Maps each primary terminal id to its group record.
        Hashtable primary_group = new Hashtable(10);    // primaryCID,group
        Admin admin = AuthRecord.getAdmin();
        String ret = "retry=false";
        int generation;

        try {
            // A missing or non-numeric generation sends an error line and stops before any
            // database access.
            generation = Integer.parseInt(st.nextToken());
        } catch (Exception e) {
            String msg = "error: malformed command. Missing generation number";
            Log.unexpectedError(msg);
            print(out, msg);
            return;
        }
        // Without an admin, nothing is written and the caller just closes the socket.
        if (admin == null) {
            return;
        }
        // If the client's generation is not valid for MULTIHEAD, the reply is "retry=true" and no
        // sync is done.
        if (!admin.isGenerationValid("MULTIHEAD", generation)) {
                ret = "retry=true";
                Log.debug("Callback:sending out a resync notice");
                print(out, ret);
                return ;
        }
        UTDtuGroup[] groups = admin.getDtuGrpByDtuGID(null,"MULTIHEAD");
        if (groups != null) {
            Log.debug("Callback:sync group length = " 
                  + groups.length);
            for (int i = 0; i < groups.length; i++) {
                int primaryIdx = groups[i].getPrimaryIdx();
                String[] cids = groups[i].getDtuCIDs();
                // The primary is found by index into the member list, e.g. cids {"a","b","c"} with
                // primaryIdx 1 gives primary "b".
                String primaryCID = cids[primaryIdx];
                primary_group.put(primaryCID, groups[i]);
                for (int j = 0; j < cids.length; j++) {
                    // The primary is mapped to itself too, so the example gives a→b, b→b and c→b;
                    // a terminal listed in two groups keeps the mapping from the later group.
                    member_primary.put(cids[j], primaryCID);
                }
            }
        }
        // Runs even when no groups were returned, passing empty maps.
        AuthRecord.syncTerminalGroups(member_primary, primary_group);
        // "retry=false" is sent only after the sync has finished.
        print(out, ret);
    }

     /**
     * Output user status.  This goes out on the callback socket 
     * using TCP/IP.
     *
     * @param os OutputStream, user setting this.
     */
    private void userStatus(OutputStream os) throws Exception { 

        // An empty user array writes nothing, and the writer is flushed once per user.
        User[] userAr= AuthRecord.getAdmin().getUstatus();
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(os, "8859_1"));
        for ( int i=0; i < userAr.length; i++ ) {
             User user=userAr[i];
             // Each user is sent as a block from "begin" to "end" with one key=value pair per
             // line.
             out.write("begin\n");
             out.write("lastDesktopId="+user.getLastDesktopId()+"\n");
             out.write("userId="+ user.getId()+"\n");
             // Any status other than the three known ones is reported as "unknown".
             switch ( user.getStatus()) {
                 case User.NEVER:
                    out.write("state=never\n");
                    break;
                 case User.INSERTED:
                    out.write("state=insert\n");
                    break;
                 case User.REMOVED:
                    out.write("state=remove\n");
                    break;
                 default:
                    out.write("state=unknown\n");
             }
             out.write("createTime="+user.getCreateTime()+"\n");
             out.write("lastTime="+user.getLastTime()+"\n");
             out.write("end\n");
             out.flush();
        }
       
    }

   /**
    * Wait for a signal.
    */

    public static void waitForDebugger() {
        // wait for signal
        synchronized (debuggerWait) {
            try {
                // Blocks the caller until a "continue" command calls notifyAll, and any interrupt
                // or other exception ends the wait silently.
                debuggerWait.wait();
            } catch (Exception x) { }
        }
    }

   /**
    * Attempt to wake up a daemon manager.
    *
    * @param msg  Message, not used.
    * @param st  String tokenizer.
    */

    private void wakeup(String msg, StringTokenizer st) {
        String mgrId = null, daemonName = null;
        try {
            // Needs a manager id and a daemon name in that order, and if either is missing nothing
            // is woken.
            mgrId = st.nextToken();
            daemonName = st.nextToken();
        Log.debug("CB.wakeup: mgrId = " + mgrId + " daemonName = " + daemonName); 
        } catch (NoSuchElementException e) {
            Log.unexpectedError("CallBack: missing command");
            return;
        }
        // Only the two tokens are passed on, and the raw message is not used.
        DaemonManager.wakeup(mgrId, daemonName);
    }
}
