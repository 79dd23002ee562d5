/*
 * Manages one TCP connection from a terminal: the constructor checks the peer against the allowed
 * networks, then registers a readiness watch with WatchIO. watchIOEvent hands each readiness event
 * to a Worker task, which calls taskEvent. For input, readMessages splits the ISO-8859-1 text into
 * newline-terminated lines, parses them with Protocol and passes each command to process. process
 * answers keep-alives, runs the smart card steps, creates an AuthRecord, lets AuthModule pick a
 * client for it and forwards later messages to that record. Poll timeouts drive a keep-alive state
 * machine, and delayed protocol errors come back through Alarm into taskEvent(Object[]); the legal
 * network table and a connection counter are static and shared by all Terminals.
 */
package auth.utauthd;

import auth.admin.Admin;
import auth.protocol.AuthWriter;
import auth.protocol.Protocol;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public final class Terminal implements WatchIOListener, TaskListener
{

  /**
   * Set true only after the socket options are applied and cleared by close; write and the address
   * getters give false or null while it is false, and readMessages loops only while it holds.
   */
  private                  boolean               valid;                // lifespan of Terminal
  /**
   * Incremented on each getUniqueTag call, so tags issued by one Terminal differ in their hex
   * suffix.
   */
  private                  int                   tagCtr = 0;
  private                  String                msgTag;
  /**
   * Set by queueProtocolError so that only one delayed error is queued; taskEvent(Object[])
   * ignores a protocolError alarm unless this is set.
   */
  private                  boolean               protocolErrorPending = false;

  /**
   * Created by process on the first infoReq that carries an sn; set back to null when it is found
   * terminated, when a forwarded message returns false, or on close.
   */
  private                  AuthRecord            ar                 = null;
  /**
   * Created on an infoReq insert that needs smart card validation; dropped on a remove once
   * processing is done, or when SmartCardID.process throws.
   */
  private                  SmartCardID           scId               = null;

  /**
   * Result of the last smart card step; while an scId exists and this is false, infoReq and
   * infoSmartCard return before reaching the AuthRecord logic.
   */
  private                  boolean               scDone             = false;

  private                  AuthWriter            out                = null;
  private                  BufferedInputStream   in;
  private                  InputStreamReader     reader;
  private                  Socket                socket;

  private                  String                address;              // XXX is this needed?
  private                  InetAddress           ipAddress;
  private                  int                   ipPort;

  /**
   * The "type.id" of the most recent event seen by insertRemove, used to name a remove reported as
   * card.0 and copied into a new AuthRecord.
   */
  private                  String                lastInsertToken    = null;


  /**
   * Received text not yet ended by a newline; null when nothing is held or after a discard.
   */
  private                  String                buffer             = null;

  /**
   * The readiness watch on the socket; taskEvent adds it to WatchIO again after each fully handled
   * event while the Terminal is valid.
   */
  private                  WatchIORequest        wior               = null;

  /**
   * Taken from an infoReq insert and written into every connInf and redirectInf message by write.
   */
  private                  int                   tokenSeq           = 0;

  /**
   * Prefix for the terminal id; process uses it when namespace is still null.
   */
  private static final     String                NAMESPACE          = "IEEE802";
  private                  String                model              = null;
  private                  String                sn                 = null;
  private                  String                namespace          = null;

  /**
   * Statistics fields below are overwritten from keepAliveReq fields and reported by
   * getTerminalStats.
   */
  private                  int                   pktCount           = 0;
  private                  int                   lossCount          = 0;
  private                  float                 connTime           = 0;
  private                  float                 idleTime           = 0;
  private                  int                   byteCount          = 0;
  /**
   * startRes and initState are copied from each infoReq insert.
   */
  private                  String                startRes           = null;
  private                  String                initState          = null;

  /**
   * Shared by all Terminals: the two files, their last seen modification times, the
   * network-to-mask table and the time of the last reread, compared against lastModified by
   * updateLegalNets.
   */
  private static           File			 networksFile		= null;
  private static 	   File                 netmasksFile		= null;
  private static	   long			 networksModTime	= 0;
  private static	   long			 netmasksModTime 	= 0;
  /**
   * Keys are network numbers and values masks, both as Long values produced by addrToLong.
   */
  private static           Hashtable             legalNetworks      = null;
  private static           long                  lastReadTime       = 0;

  /**
   * Guards connectionCounter, which numbers debugName across all Terminals.
   */
  private static           Object                connectionCounterLock = new Object();       // monitor,synchroniser
  private static           int                   connectionCounter  = 0;

  private                  String                debugName          = null;      // For debug only

  /**
   * Moves from OK to PENDING when a timeout sends keepAliveInf, back to OK whenever readMessages
   * succeeds, and to ERROR on a second quiet timeout, which closes the connection.
   */
  private                  int                   keepAliveState = KEEPALIVE_OK;

  private static final     int                   KEEPALIVE_OK       = 0;
  private static final     int                   KEEPALIVE_PENDING  = 1;
  private static final     int                   KEEPALIVE_ERROR    = 2;

  /**
   * Counts consecutive wakeups in which nothing was available before anything had been read;
   * readMessages closes after MAXERRORS of them, and the count persists across calls.
   */
  int errorCount = 0;
  static final int MAXERRORS=1000;

// -----------------------------------------------------------------------------

// @param s             the Socket associated with the Terminal
// @param msgTag        unique ID for Terminal's TCP connection
//
  public Terminal (Socket s, String msgTag) throws Exception
  {
    // Starts invalid so that if setting socket options fails, close leaves the object unusable and
    // no watch is ever registered.
    valid = false;

    if (s == null)
    {
      throw new Exception ("Terminal instantiated with null");
    }

    this.msgTag = msgTag;

    socket = s;
    ipAddress = socket.getInetAddress ();
    ipPort = socket.getPort ();
    address = ipAddress.getHostAddress ();

    in = new BufferedInputStream (socket.getInputStream ());
    // ISO-8859-1 maps each byte to exactly one char, so byte counts and string lengths agree.
    reader = new InputStreamReader (in, "8859_1");
    out = new AuthWriter (socket.getOutputStream ());

    try
    {
      s.setTcpNoDelay (true);
      // The same Configuration.timeout is also the poll timeout for the watch below, which is what
      // produces the timeout events taskEvent handles.
      socket.setSoTimeout (Configuration.timeout);
    }
    catch (Exception e)
    {
      Log.unexpectedError(socket + " Cannot set socket timeout: " + e);
      // Closing and returning here leaves valid false and registers no watch.
      close ();
      return;
    }
    // Valid is set before the network check so that protocolError can still write its error
    // message back to the terminal.
    valid = true;

    if (isNetworkAllowed (ipAddress) == false)
    {
      Log.unexpectedError ("Connection from " + address + " is not allowed");
      // With a positive sleep time the rejection goes through Alarm and the connection stays open
      // until it fires; otherwise the error is sent and the socket closed at once.
      if ( Configuration.noClaimSleepTime > 0 )
      {
          queueProtocolError ( Configuration.noClaimSleepTime, "networkNotAllowed" ) ;
          return;
      }
      else
      {
        protocolError ("networkNotAllowed");
        return;
      }
    }

    // Only allowed connections reach here, so rejected ones get no debugName and do not advance
    // the counter.
    synchronized (connectionCounterLock)
    {
      ++connectionCounter;
      debugName = "Terminal" + connectionCounter;
    }

    // Holding the monitor while registering means the synchronized taskEvent cannot run before
    // wior is assigned and its timeout set.
    synchronized (this)
    {
      // watch the socket for readability
      wior = new WatchIORequest (socket, WatchIO.INPUT, this, true, debugName);
      wior.setTimeout (Configuration.timeout);
      WatchIO.add (wior);
    }

  }

// -----------------------------------------------------------------------------

  private static Long addrToLong (String s)
  {
      long l = 0;
      StringTokenizer t;

      for (t = new StringTokenizer (s, "."); t.hasMoreElements (); )
      {
          l = (l << 8) | Integer.parseInt (t.nextToken ());
      }

      // Returned as Long so it can serve as a Hashtable key compared by value.
      return new Long (l & ~0L);
  }

// -----------------------------------------------------------------------------

  public synchronized InetAddress authIpa ()
  {
    // The auth and render accessors all report the same peer address and port of this connection.
    return ipAddress;
  }

// -----------------------------------------------------------------------------

  public synchronized int authPort ()
  {
    return ipPort;
  }

// -----------------------------------------------------------------------------

  public synchronized void close ()
  {

    // The AuthRecord is destroyed first so that it is released even when the socket is already
    // gone.
    if (ar != null)
    {
      ar.destroy();
      ar = null;
    }

      
    valid = false;
    if (socket != null)
    {
      // The watch is removed from WatchIO before the socket is closed.
      disable ();

      try
      {
        socket.close ();
      }
      catch (IOException e)
      {
        Log.unexpectedError ("Terminal.close: " + e);
        // Failing to close a socket ends the whole process.
        System.exit (1);
      }

      // With socket null, a second close skips the socket steps.
      socket = null;
    }

    in = null;
    out = null;
    address = null;
    wior = null;
  }

// End Function close() ________________________________________________________

private void createSmartCardID (Terminal t, Vector scConfig, Vector tok)
        throws Exception
{
    try {
        
        // Each SmartCardID receives a fresh tag; a failure is logged and rethrown so process
        // returns false and the connection closes.
        scId = new SmartCardID (t, scConfig, tok, getUniqueTag());
        Log.debug("Terminal.createSmartCardID(): SmartCard object created: " + scId);   // @DEBUG@
        
    } catch (Exception e) {
        
        Log.unexpectedError ("Terminal.createSmartCardID(): new SmartCardId() failed " + e);
        throw e;
    }
}

// -----------------------------------------------------------------------------

private void destroySmartCardID ()
{
    scId = null;    
}

// -----------------------------------------------------------------------------

public synchronized void disable ()
{
  WatchIO.remove (wior);
}

// -----------------------------------------------------------------------------

  /** return address and port in string form */
  public synchronized String getAuthIPAandPortString ()
  {
    if (valid)
    {
      // Gives "address/port" with the port in decimal.
      return address + "/" + ipPort;
    }
    return null;
  }

// -----------------------------------------------------------------------------

  /** return port in string form */
  public synchronized String getAuthPortString ()
  {
    if (valid)
    {
      return Integer.toString (ipPort);
    }
    return null;
  }

// -----------------------------------------------------------------------------

  /** return address in string form */
  public synchronized String getIPAddressString ()
  {
    if (valid)
    {
      return address;
    }
    return null;
  }

// -----------------------------------------------------------------------------

  public String getInitialState ()
  {
      return initState;
  }

// -----------------------------------------------------------------------------

  public String getModel ()
  {
      return model;
  }

// -----------------------------------------------------------------------------

  public String getNamespace ()
  {
      return namespace;
  }

// -----------------------------------------------------------------------------

  private boolean getProcessSmartCardDone ()
  {
      return scDone;
  }

// -----------------------------------------------------------------------------

  public String getResolution ()
  {
      return startRes;
  }

// -----------------------------------------------------------------------------

  public String getSerialNumber ()
  {
      return sn;
  }

// -----------------------------------------------------------------------------

  public synchronized String getTerminalStats ()
  {
      StringBuffer buf = new StringBuffer ();


      buf.append ("terminalPackets=" + pktCount);
      buf.append ("\nterminalLostPackets=" + lossCount);
      buf.append ("\nterminalConnectTime=" + connTime);
      buf.append ("\nterminalIdleTime=" + idleTime);
      buf.append ("\nterminalBytes=" + byteCount);

      return buf.toString ();
  }

// -----------------------------------------------------------------------------

  public synchronized String getUniqueTag ()
  {
    // With msgTag "T7" and tagCtr 10 this gives "T7:a" and leaves the counter at 11; being
    // synchronized, concurrent callers never receive the same tag.
    return msgTag + ":"  + Integer.toHexString(tagCtr++);
  }

// -----------------------------------------------------------------------------

private boolean hasSmartCardID ()
{
    if (scId != null) {
        return true;        
    } else {
        return false;
    }
}

// -----------------------------------------------------------------------------

  public static void init ()
  {
      // Must run before the first isNetworkAllowed call when LAN connections are not allowed,
      // since updateLegalNets uses these File fields.
      networksFile = new File("/etc/inet/networks");
      netmasksFile = new File("/etc/inet/netmasks");
      
      // lastReadTime stays 0 here, so the first updateLegalNets call rereads both files if they
      // carry a positive modification time.
      networksModTime = networksFile.lastModified ();
      netmasksModTime = netmasksFile.lastModified ();

      legalNetworks = readLegalNets ();   // list of allowed networks
  }

// -----------------------------------------------------------------------------

  private void insertRemove (Hashtable msg)
  {
      // Messages without an event field are ignored and leave lastInsertToken unchanged.
      String event = (String) msg.get ("event");
      if (event == null)
      {
          return;
      }

      String t = (String) msg.get ("type");
      if (t == null)
      {
          t = "unknown";
      }

      String cid = (String) msg.get ("id");
      if (cid == null)
      {
          cid = "unknown";
      }

      // A type "card" with id "1234" gives "card.1234"; missing parts read "unknown".
      String cNs = t + '.' + cid;
      String insertedToken = lastInsertToken;
      // The token is tracked even when no Admin exists, since the admin check comes after.
      lastInsertToken = cNs;

      Admin admin = AuthRecord.getAdmin ();
      if (admin == null)
      {
          return;
      }

      String hw = (String) msg.get ("hw");
      if (hw == null)
      {
          hw = "unknown";
      }

      String sn = (String) msg.get ("sn");
      if (sn == null)
      {
          sn = "unknown";
      }

      String phys = hw + '.' + sn;

      if (event.equals ("insert"))
      {
          admin.userEvent (cNs, phys, "n/a", -1, "insert", System.currentTimeMillis ());
      }
      else if (event.equals ("remove"))
      {

          // A remove reported as card.0 is attributed to the previous token when one is known:
          // after an insert of card.1234, a remove of card.0 is recorded as card.1234.
          if (cNs.equals ("card.0"))
          {
              if (insertedToken != null)
              {
                  cNs = insertedToken;
              }
          }

          // Cleared after a remove so a later card.0 remove is not mapped to an old token.
          lastInsertToken = null;

          admin.userEvent (cNs, phys, "n/a", -1, "remove", System.currentTimeMillis ());

      }
      else
      {
          // Events other than insert and remove are still recorded, with the event name "unknown".
          admin.userEvent (cNs, phys, "n/a", -1, "unknown", System.currentTimeMillis ());
      }

  }

// -----------------------------------------------------------------------------

  private static boolean isNetworkAllowed (InetAddress clientIp)
  {

      Long network;
      Long mask;
      Long ipLong;

      // When LAN connections are allowed, every peer passes and the network files are not read.
      if (Configuration.allowLANConnections)
      {
          return true;
      }

// If network or netmask file has changed then re-read the legal nets data

      if (updateLegalNets () == false)
      {
	  Log.configError ("Unable to update legal networks list");
	  System.exit (1);
      }

      if (legalNetworks == null)
      {
          Log.configError ("Missing legal networks list");
          System.exit (1);
      }

// Does the clients IP address fall in the ranges we allow?

      ipLong = addrToLong (clientIp.getHostAddress ());
      for (Enumeration nwk = legalNetworks.keys (); nwk.hasMoreElements (); )
      {
          network = (Long) nwk.nextElement ();
          mask = (Long) legalNetworks.get (network);

          // A network with no netmasks line keeps mask 0, so it matches only when the network
          // value itself is 0.
          if ((ipLong.longValue () & mask.longValue ()) == network.longValue ())
          {
              return true;
          }

      }

      return false;

  }

// -----------------------------------------------------------------------------

private boolean process (String cmd, Hashtable msg)
{
String event, cause;
String fw;
String pn;

    Log.debug ("PROCESS: " + cmd + msg);

// Cleared only when a redirect carries the real token, which skips smart card validation.
boolean callSCvalidate = true;      // Default is to call SC validation
    
    if (  cmd.equals( "keepAliveReq" ) )
    {
        Log.debug ("Terminal.process(): call SmartCard.tick()");
        // Each keep-alive request advances the smart card timer, if any, before the confirmation
        // is sent.
        startSmartCardIDTimer();

        // always respond to a keep alive request
        if ( ! write( "keepAliveCnf", null ) )
        {
            Log.unexpectedError("cannot send keepAliveCnf");
            return false;
        }
        if (msg.get ("pktCount") != null)
        {
            // A malformed number throws here; readMessages treats the exception as failure and
            // closes the connection.
            pktCount = Integer.parseInt ((String) msg.get ("pktCount"));
        }
        if (msg.get ("lossCount") != null)
        {
            lossCount = Integer.parseInt ((String) msg.get ("lossCount"));
        }
        if (msg.get ("byteCount") != null)
        {
            byteCount = Integer.parseInt ((String) msg.get ("byteCount"));
        }
        if (msg.get ("idleTime") != null)
        {
            idleTime = Float.parseFloat ((String) msg.get ("idleTime"));
        }
        if (msg.get ("connTime") != null)
        {
            connTime = Float.parseFloat ((String) msg.get ("connTime"));
        }  
        return true;

    } else if (  cmd.equals( "keepAliveRsp" ) ) {
        // A reply to our keepAliveInf needs no action; reading it already reset keepAliveState.
        return true;        
    }

    // Fills in the connection's own address when the terminal did not report one, so later
    // handlers always see terminalIPA.
    String remoteIPA = (String)msg.get( "terminalIPA" ); 
    if ( remoteIPA == null )
        msg.put( "terminalIPA", address );
    
    
    if (cmd.equals ("infoReq"))
    {

      event = (String) msg.get ("event");
      cause = (String) msg.get ("cause");


      if ( event.equals( "insert" ) )
     {

	// Kept for write, which copies it into connInf and redirectInf.
	String infoTokenSeq = (String) msg.get ("tokenSeq");
	if (infoTokenSeq != null)
	{
	    tokenSeq = Integer.parseInt (infoTokenSeq);
	}

      	startRes = (String) msg.get ("startRes");
      	initState = (String) msg.get ("initState");

    	// For a redirect with acceptRedirectToken set and both realType and realId present, type
    	// and id are replaced by the real values and smart card processing is marked done.
    	if (cause != null && cause.equals ("redirect"))
    	{
            Log.debug( "Terminal:: Redirected message, Token was : " + msg.get ("type") + "." + msg.get("id") );

            // if the real type and id came along with the redirect, use them as type and id and don't call SmartCard.process()
            if( Configuration.acceptRedirectToken == true && msg.get( "realType" ) != null && msg.get( "realId" ) != null ) {
                
                // copy realType to type field, realId to id field
                msg.put( "type", msg.get( "realType" ) );
                msg.put( "id", msg.get( "realId" ) );
                
                setProcessSmartCardDone(true);

                // indicate not to call SmartCard.process()
                callSCvalidate = false;
            } 

            Log.debug( "Terminal:: Redirected message, Token is now : " + msg.get ("type") + "." + msg.get("id") );
        }     

            // otherwise call SmartCard.process() to do the serial number validation
	    
            if ( callSCvalidate == true ) {
                try {
                    if( this.hasSmartCardID() == false) {
                        // create the smart card object.
                        this.createSmartCardID (this, Configuration.scConfigData, Configuration.terminalTokens );
                    }
                    setProcessSmartCardDone( processSmartCardMessage(cmd, msg) );

                } catch (Exception e) {
                    return false;   // don't continue with this failure.                    
		            
                }
            }
      	}
    	
      // A remove is passed to the smart card only if one exists; without it scIDSuccess stays
      // true, so the smart card step counts as done.
      if ( event.equals ("remove"))
    	{
	    boolean scIDSuccess = true;

            // only process the smart card process if we created the smart card object.
            if( this.hasSmartCardID() == true) {

        	    try {
                    scIDSuccess = processSmartCardMessage(cmd, msg);
                    
        	    } catch (Exception e) {
			        return false;   // don't continue with this failure.                    
        	    }
		    }
            setProcessSmartCardDone(scIDSuccess);
        } // if event == remove
    } // if infoReq
    

    // infoSmartCard needs an existing SmartCardID; without one the connection is closed.
    if (cmd.equals("infoSmartCard")) {
        
        if(hasSmartCardID()) {
    	    try {
            	setProcessSmartCardDone(processSmartCardMessage(cmd, msg));
            } catch (Exception e) {
        		return false;   // don't continue with this failure.                    
    	    }
	    } else {
            Log.unexpectedError ("Terminal.process:(1): SmartCardID is null");
	        setProcessSmartCardDone(false);
            return false;
        }  
    }
    
// translate infoSmartCard messages to infoReqs and record the insert/remove event

    if (cmd.equals ("infoReq") || cmd.equals("infoSmartCard"))
    {
        // While smart card work is pending nothing more happens; once done, infoSmartCard is
        // handled as an infoReq, so it also reaches the AuthRecord logic below.
        if( this.hasSmartCardID() ) {

            // if the smart card is still processing, just return true. There is nothing to do on receipt of the message. 
            if ( getProcessSmartCardDone() == false ) {
                Log.debug("Terminal.process: Still processing smartcard");
                return true;
            }

	    if (cmd.equals("infoSmartCard") == true) {
	        Log.debug("Terminal.process: change to infoReq from " + cmd);
		    cmd = "infoReq";	// change response to look like it came from an infoReq
	    }

            if (cmd.equals ("infoReq")) {
                insertRemove(msg);
                // A remove ends this smart card session, so the next insert creates a new
                // SmartCardID.
                if ( ((String)msg.get("event") ).equals( "remove" )) {
                    destroySmartCardID();
                }
            }
            Log.debug("Terminal.process: Done processing smartcard");
        
        } else {
		// Without a smart card the insert or remove is recorded directly.
		insertRemove (msg);	// record the insert/remove event
        }
    }

// End processing for smartCard message requests. ______________________________

    if (ar == null || ar.isTerminated () == true)
    {
      ar = null;
    }

    Log.debug ("PROCESS: ar= " + ar);

    if (ar == null)
    {
      //
      // Processing when we do NOT have an ar yet.
      //

      if (cmd.equals ("discRsp"))
      {
          // Keeps the connection only while smart card processing is not done.
          return !getProcessSmartCardDone();

      }
      else if (cmd.equals ("discReq"))
      {
          // A discReq or connRsp without a record closes the connection.
          return false;
      }
      else if (cmd.equals ("controlRsp")
	       || cmd.equals ("protocolErrorReq"))
      {
          // These replies are accepted and ignored when no record exists.
          return true;
      }
      else if (cmd.equals ("connRsp"))
      {
          return false;
      }
      else if (cmd.equals ("infoReq") == true )
      {
      	// model and sn are remembered for the getters even when no client later claims the token.
      	model = (String) msg.get ("hw");
      	sn = (String) msg.get ("sn");

        fw = (String) msg.get ("fw");
        pn = (String) msg.get ("pn");

      	if (sn != null)
      	{

          if (namespace == null)
  	        {
      	    	namespace = NAMESPACE;
      	    }

      	    // With the default namespace and sn "0800abcd" the id is "IEEE802.0800abcd".
      	    String terminalId = namespace + "." + sn;

          try
	        {
            // A failing AuthRecord constructor closes the connection.
            ar = new AuthRecord (this, terminalId, fw, pn, address);
	        }
	  
          catch ( Exception e )
          {
            Log.unexpectedError ( address + "Handleclient, AuthRecord: " + e ) ;
	          close () ;
            return false;
          }


          Log.debug( "Terminal.process: new ar=" + ar);

          // A null client means no authentication module claimed the token.
          AuthenticationClient client = AuthModule.select (msg, ar);
          int fd = wior.getFd();
          Log.notice("TerminalId = " + terminalId + " fd= " + fd);

          // An unclaimed insert is rejected, after a delay if one is configured; any other
          // unclaimed infoReq just drops the record and keeps the connection.
          if (null == client)
          {
            String event1 = (String) msg.get ("event");
            if (cmd.equals ("infoReq") == true
                && event1 != null && event1.equals ("insert") == true)
            {
                String errMsg = "unclaimed token from: " + address + " sent: " + msg;
              if ( Configuration.noClaimSleepTime > 0 )
              {
                  queueProtocolError ( Configuration.noClaimSleepTime, errMsg ) ;
                  // Returning true keeps the socket open until the alarm fires protocolError.
                  return true;   // the terminal stays open until the error is sent
              }
              else
              {
                protocolError (errMsg);
                return false;
              }
            }
            ar.destroy ();
            ar = null;
            return true;
          }

          ar.setClient (client);

	  // The last inserted token name lets the record know which token the terminal reported.
	  ar.insertToken = lastInsertToken;

        String eventP = (String) msg.get ("event");

        if (cmd.equals ("infoReq"))
        {

            // An insert means the token is still in the terminal; any other event marks it absent.
            if ( eventP.equals("insert") )
            {
                ar.setTokenState(true);     // token still in terminal - terminal just claiming
            }

            else
            {
                ar.setTokenState(false);
            }
        }

        Log.debug ("Terminal.process :: calling ar.connReq");

          // A refused connection request is reported and closes the connection.
          if (!ar.connReq (msg))
          {
              protocolError ("connReq failed: " + address);
              return false;
          }
          
      }
	else
        {
            // An infoReq without sn cannot be given a terminal id and is rejected.
            protocolError ("terminal must supply unique hw.sn params");
            return false;
      }
    }
      else
      {
          // Any other command arriving before a record exists is rejected as out of order.
          protocolError ("incorrect state");
          return false;
      }

    }
    else
    {
      //
      // Processing with an ar
      //

      if (ar.isTerminated ())
      {
          if (ar != null)
          {
              Hashtable info = new Hashtable ();
              info.put ("cause", "terminated");
              if (!ar.message ("discReq", msg))
              {
                  ar = null;
              }
          }

          return false;
      }
      if (cmd.equals ("controlRsp"))
      {
          ar.controlRsp (msg);
      }
      else if (cmd.equals ("connRsp"))
      {
           // The connRsp "pn" field is passed on as the token sequence.
           String connRspTokenSeq = (String) msg.get ("pn");
           ar.connRsp (connRspTokenSeq);
      }
      else
          if (cmd.equals ("discRsp"))
	  {
	      // nothing to do
	  }
          else if (cmd.equals ("infoReq") || cmd.equals ("infoRsp"))
          {
	      // A false result drops the record but keeps the connection, so a later infoReq can
	      // create a new one.
	      if (ar.message (cmd, msg)!=true) {
		  ar=null;
	      };
          }
          else
          {
	      // A discReq is forwarded; if its cause is redirect the connection is closed afterwards.
	      if (cmd.equals ("discReq"))
	      {	  
		  if (ar.message (cmd, msg)!=true) {
		      ar=null;
		  };
		  cause = (String) msg.get ("cause");
          if ( cause != null && cause.equals ( "redirect" ) )
          {
            return false;  // i.e return regardless as to whether we have an ar or not.
          }
		  
	      }
	      else
	      {
		  // Unknown commands while a record exists are rejected and close the connection.
		  protocolError ("invalid message: " + cmd);
		  return (false);
	      }
	  }	  
      }
     return (true);
  }

// -----------------------------------------------------------------------------
    
private boolean processSmartCardMessage(String cmdIn, Hashtable msg)
        throws SmartCardIDException
{
        
    Log.debug("Terminal.processSmartCardMessage(): process smartcard");                

    try {
        Log.debug ("Terminal.processSmartCardMessage: cmd=infoReq: call SmartCard.process()");   // @DEBUG@
        // The result is stored in scDone and also returned; callers pass it to
        // setProcessSmartCardDone as well.
        scDone = this.scId.process(cmdIn, msg);
        Log.debug ("Terminal.processSmartCardMessage: SmartCard.process() returns : " + scDone);   // @DEBUG@
    } catch (SmartCardIDException e) {
        Log.unexpectedError("Cannot obtain SmartCard ID: " + e.getMessage());
        // On failure the smart card state is cleared before rethrowing, so a later insert starts
        // over.
        scId = null;
        scDone = false;
        throw e;
    }
    return scDone;
}

// -----------------------------------------------------------------------------

  public synchronized void protocolError (String err)
  {
    Log.unexpectedError (address + " protocolError: " + err);
    try
    {
      // Tells the terminal it is disconnected and why; write returns false without sending once
      // the Terminal is invalid.
      Hashtable info = new Hashtable (2);
      info.put ("state", "disconnected");
      info.put ("error", err);
      write ("protocolErrorInf", info);
    }
    catch (Exception e)
    {
        Log.unexpectedError (address + " Error while processing protocolError: " + e);

        java.lang.Thread.currentThread().dumpStack();  // @DEBUG@
    }

    // The connection is closed whether or not the message could be written.
    close ();
    return;
  }


// -----------------------------------------------------------------------------

private void queueProtocolError ( long delay, String errorMessage )
{

    // Only the first request queues an alarm; later ones are ignored while one is pending.
    if ( protocolErrorPending == false )
    {
        protocolErrorPending = true;
        // The array shape matches what taskEvent(Object[]) reads: the event name, then the error
        // text.
        Object[] arg = { "protocolError", errorMessage };

        Alarm.queue ( this, delay, arg, Alarm.STRONG );
    }

    return;
}

// -----------------------------------------------------------------------------

  private static Hashtable readLegalNets ()
  {
      Hashtable result = new Hashtable ();
      String line;
      BufferedReader in = null;
      StringTokenizer t;
      Long addr;
      Long mask;

      try
      {
	  in = new BufferedReader (new FileReader (networksFile));

	  // Only lines of the networks file that carry the marker text checked below are used;
	  // whole-line comments are skipped, so the marker must follow the entry.
	  while ((line = in.readLine ()) != null)
          {
              line = line.trim ();
              if ((line.length () == 0) || line.startsWith ("#"))
              {
		  continue;
              }
              if (line.indexOf ("# SUNRAY ADD") != -1)
              {
                  // second field of the line is the network address
                  t = new StringTokenizer (line);
                  if (t.hasMoreTokens ())
                  {
                      t.nextToken ();
                      // The second field is the network; its mask starts at 0 until the netmasks
                      // file supplies one.
                      result.put (addrToLong (t.nextToken ()), new Long (0));
                  }
              }
          }
	  in.close ();

	  in = new BufferedReader (new FileReader (netmasksFile));

          while ((line = in.readLine ()) != null)
          {
              line = line.trim ();
              if ((line.length () == 0) || line.startsWith ("#"))
              {
                  continue;
              }
              t = new StringTokenizer (line);
              addr = addrToLong (t.nextToken ());
              mask = addrToLong (t.nextToken ());

              if (result.containsKey (addr))
              {
                  result.put (addr, mask);
              }
          }

	  in.close ();

      }
      catch (Exception e)
      {
	  // Any read or parse failure yields null, which isNetworkAllowed treats as a fatal
	  // configuration error.
	  Log.unexpectedError ("readLegalNets:" + e);
	  try { if (in != null) in.close (); } catch (IOException e2) { }
	  return null;
      }

      return result;
  }

// -----------------------------------------------------------------------------
/* Reads and processes every complete message available on the socket.
 *  Returns false when the connection should be closed.
 */
  private boolean readMessages ()
  {
      int av;
      byte bytes[];
      String str;
      Hashtable msg;
      int iOfNL;
      String cmd;
      boolean isSuccess;
      int nread;
	  boolean firstRead=true;

      Log.debug ("In readMessages");
      // close, called from within process, clears valid and ends this loop.
      while (valid)
      {
	  try
	  {
	      av = in.available ();
	      Log.debug (av + " bytes available");
	  }
	  catch (SocketException se)
	  {
	      Log.notice("Terminal.readMessages: "+se);
	      return false;
	  }
	  catch (IOException e)
	  {
	      Log.unexpectedError ("Terminal.readMessages: " + e);
	      return false;
	  }
	  catch (Exception e)
	  {
	      Log.unexpectedError ("Terminal.readMesages: catchall-0"+e);
	      return false;
	  }
	  
	  /* Count consecutive empty polls so that a dead socket does not keep
	     us spinning at 100% CPU. */
	  if (firstRead && av<1)
	  {
	      // Only wakeups before any data has been read in this call count; the 1001st in a row
	      // closes the connection.
	      errorCount++;
	      if (errorCount > MAXERRORS)
	      {
	      Log.notice("readMessage::socket looping limit exceeded.Close it." ); 		
	      return false;
	      }
	  }
	  else
	  {
	      // Any read or nonempty poll resets the count.
	      errorCount=0;
	  }

	  if (av > 0)
	  {
	      // Reads exactly what was reported available, so the call does not wait for more.
	      bytes = new byte[av];
	      nread = 0;
	      try
	      {
		  nread = in.read(bytes, 0, av);
	      	  firstRead=false;
	      }
	      catch (IOException e)
	      {
		  Log.unexpectedError ("Terminal.readMessages: in.read: " + e);
		  return false;
	      }
	      catch (Exception e)
	      {
		  Log.unexpectedError ("Terminal.readMessages: catchall-2"+e);
		  return false;
	      }
	      
	      // A short read is only logged; the bytes that were read are still used.
	      if (nread != av)
              {
                  Log.unexpectedError ("Terminal.readMessages: expected " + av + " bytes, got " + nread);
              }
	      
	      if (nread > 0)
              {
                  str = "";
                  try
                  {
                      str = new String (bytes, 0, nread, "8859_1");
                  }
                  catch (UnsupportedEncodingException e)
                  {
                      Log.configError ("Terminal.readMessages: impossible");
                      System.exit (1);
                  }
                  if (buffer != null)
                  {
		      // New text is appended so a line split across reads is completed here.
		      buffer += str;
                  }
                  else
                  {
                      buffer = str;
                  }
              }
              else
              if (nread < 0)
              {
                  // read returns -1 only at end of stream, meaning the peer closed the connection.
                  Log.unexpectedError ("Terminal.readMessages: end of stream; socket closed."); 		
      	          return false;
              }

	      // Each complete line is handled in turn: buffer "a\nb\nc" processes "a" and "b" and
	      // keeps "c" for the next read.
	      while ((iOfNL = buffer.indexOf ('\n')) != -1)
	      {
                  str = buffer.substring (0, iOfNL);
                  buffer = buffer.substring (iOfNL + 1);
                  msg = Protocol.parse (str);
                  if (msg == null)
                  {
            	      // An unparsable line closes the connection and everything still buffered is
            	      // dropped.
            	      protocolError ("does_not_parse");
	              if (buffer != null && buffer.length () > 0)
                      {
                          Log.debug ("Terminal.readMessages: discard_a "+ buffer.length()+"<"+buffer+">");  
                      }
                      buffer = null;
                      break;
                  }

                  cmd = (String) msg.get ("_command");
                  if (cmd == null)
                  {
                      protocolError ("missing command");
                      Log.debug ("Terminal.readMessages: discard_b "+ buffer.length()+"<"+buffer+">");   	      
                      buffer = null;
                      break;
                  }
		  
		  // The command key is removed so process sees only the message fields.
		  msg.remove ("_command");

		  {
                      try
		      {
		      // Exceptions from process, such as a bad number in a keep-alive, are logged and
		      // treated as failure.
		      isSuccess = process (cmd, msg);
                      }
                      catch (Exception e)
		      {
                          Log.unexpectedError ("Terminal.readMessages: process() failed with exception " + e);
			  e.printStackTrace();

                          System.out.println( "Worker thread recovered from error. Continuing.." );
                          Log.notice( "Worker thread recovered from error. Continuing.." );
			  isSuccess = false;
		      }

		      // A failed command closes the connection and drops the rest of the buffer.
		      if(!isSuccess)
		      {
			  Log.debug ("Terminal.readMessages: discard_c "+ buffer.length()+"<"+buffer+">"); 
			  buffer = null;
			  close ();
			  if (ar != null)
                          {
			     ar.destroy ();
                             ar = null;
                          }
                          break;

		      }
		  }
		  if (buffer.length () > 0)
		  {
		      Log.debug ("Terminal.readMessages: " + "iOfNL=" + buffer.indexOf ('\n') + ", " + "remainder=\"" + buffer + "\"");
		  }
	      }
	  }
	  else
	  {
	  // With no data and nothing read yet, a one-byte read with a 1 ms timeout detects a peer that
	  // has closed; a byte that does arrive is kept in the buffer.
	  if (Configuration.nonBlockRead && firstRead)
	  {
	    // Extra piece of code to prevent spinning to taking 100% of cpu
	    // by client. If no data to read  from stream ,call in.read with a 
	    //  1 msec timeout.
	    int lastTimeout = 0;
	    try
	    {

	     lastTimeout = socket.getSoTimeout();
	     socket.setSoTimeout(1);
		// Doing a dodgy read here to prevent 100% cpu.
		int result=0; 
	     Log.debug("readMessages::Doing a read , av <=0");

	     // -1 means end of stream, so the connection is closed.
	     if ((result = in.read()) == -1) {  
		 Log.debug("end of file. Close socket.");
		 return false;
	      }
		else {
		    Log.notice ("Read a byte after av was <=0 : "+(char)result);
		    if (buffer != null)
		    {
		        buffer = buffer + (char)result;
		    }
		    else
		    {
		        buffer = String.valueOf ((char)result);
		    }
		}
	     // The previous timeout is restored so the watch timing is not affected.
	     socket.setSoTimeout(lastTimeout);

	    }
	    catch(InterruptedIOException ioes) 
	    {
	      // A timeout here just means no data; the old timeout is restored and the connection
	      // kept.
	      try { socket.setSoTimeout(lastTimeout); } catch (SocketException se) { }
	    }
	    catch (Exception e)
	      {
		Log.unexpectedError ("Terminal.readMessages: " + e);
		return false;
	      }
	   }
	  // Nothing left to read: return true and wait for the next readiness event.
	  break;
	  }
      }
      return true;
  }

// -----------------------------------------------------------------------------

  public synchronized InetAddress renderIpa ()
  {
    return ipAddress;
  }

// -----------------------------------------------------------------------------

  public synchronized int renderPort ()
  {
    return ipPort;
  }

// -----------------------------------------------------------------------------

// --- Start of SmartCard interface methods ------------------------------------

private void setProcessSmartCardDone (boolean b)
{
    scDone = b;        
}

// -----------------------------------------------------------------------------

private void startSmartCardIDTimer()
{
    // Only ticks when a SmartCardID exists.
    if (scId != null) {
        scId.tick();
    }
    
    return;
}

// --- End of SmartCard interface methods --------------------------------------

// -----------------------------------------------------------------------------

  public synchronized void taskEvent (Object object)
  {
      Log.debug ("Terminal::taskEvent:: " + "terminal value = " + this);

      int event;

      // Arrays come from queued alarms and are handled by the overload.
      if (object instanceof Object[])
      {
          taskEvent ((Object[]) object);
          return;
      }
      // Otherwise the object is the event mask wrapped by watchIOEvent.
      event = ((Short) object).shortValue ();

      // readable
      if ((event & WatchIO.INPUT) != 0)
      {
          // Each handled bit is cleared so that any leftover bits can be reported as ignored
          // below.
          event &= ~WatchIO.INPUT;
          // A failed read closes the connection; a good read proves the terminal is alive.
          if (!readMessages ())
          {
	      close ();
          }
          else
          {
              // note that we heard from the terminal
              keepAliveState = KEEPALIVE_OK;
          }
      }

      // The bits logged as POLLERR, POLLHUP and POLLNVAL close the connection and return without
      // re-adding the watch.
      if ((event & 8) != 0)
      {
          event &= ~8;
          Log.unexpectedError ("Terminal.taskEvent: POLLERR");
          close ();
          return;
      }

      if ((event & 0x10) != 0)
      {
          event &= ~0x10;
          Log.unexpectedError ("Terminal.taskEvent: POLLHUP");
          close ();
          return;
      }

      // The bit logged as POLLPRI is only logged, and the method returns before the watch is
      // re-added.
      if ((event & 4) != 0)
      {
          event &= ~4;
          Log.unexpectedError ("Terminal.taskEvent: POLLPRI");
          return;
      }

      if ((event & 0x20) != 0)
      {
          event &= ~0x20;
          Log.unexpectedError ("Terminal.taskEvent: POLLNVAL");
          close ();
          return;
      }

      // timeout
      if ((event & 0x1000) != 0)
      {
          event &= ~0x1000;

          // Normally no activity for a long time in this branch.


          Log.debug( "Terminal.taskEvent: POLLTIMEOUT" );

          switch( keepAliveState )
          {
            case KEEPALIVE_OK:
                try
                {
                    // assume that we can send a keep alive request, so don't close for now
                    if( write( "keepAliveInf", null ) == false )
                    {
                        // we couldn't - close the connection.
                        keepAliveState = KEEPALIVE_ERROR ;
                    } 
                    else
                    {
                        keepAliveState = KEEPALIVE_PENDING ;
                    }
                } 
                catch ( Exception e )
                {
                    Log.unexpectedError( "cannot send keepAliveInf" );
                    keepAliveState = KEEPALIVE_ERROR ;
                }
                break ; 
            case KEEPALIVE_PENDING:
                // we have previously sent a keep alive without response - time to give up!
                keepAliveState = KEEPALIVE_ERROR ;
                break ; 
            case KEEPALIVE_ERROR:
                // should never get here ...
                keepAliveState = KEEPALIVE_ERROR ;
                break ; 
          }

          if( keepAliveState == KEEPALIVE_ERROR )
          {
              close () ;
          }
      }

      // Leftover unhandled bits stop here, without re-adding the watch.
      if ( event != 0 )
      {
          Log.unexpectedError ("Terminal.taskEvent: ignored events: " + event);
          return;
      }

      // The watch is added again only while the connection is still open.
      if (valid)
      {
          WatchIO.add (wior);
      }

      return;
  }

// -----------------------------------------------------------------------------

  public synchronized void taskEvent (Object[] object)
  {
      String eventStr = (String)object [0];


    // Only protocolError alarms are acted on, and only while one is pending.
    if (eventStr.equals("protocolError"))
    {
        if ( protocolErrorPending == false )
        {
            return ;
        }
        String errorDesc = null ;
        if (object.length > 1)
        {
            errorDesc =  (String) object [ 1 ];
        }
        // Sends the delayed error and closes the connection.
        protocolError (errorDesc);
    }
    else 
        {
            // Any other alarm name is only logged.
            Log.unexpectedError ("Terminal.alarmEvent: " + eventStr);
          }
    return;
  }


// -----------------------------------------------------------------------------

  public String toString ()
  {
      String arTmp;
      if (ar != null)
      {
          arTmp = ar.toString ();
          // The record's text is cut to 40 chars plus "..." to keep log lines short.
          if (arTmp.length () > 40)
          {
              arTmp = arTmp.substring (0, 40) + "...";
          }
      }
      else
      {
          arTmp = "null";
      }

    return  debugName + "(valid:" + valid + ", s:" + address + ", ar:" + arTmp + ")";
  }

// -----------------------------------------------------------------------------

  private static synchronized boolean updateLegalNets ()
  {

	  // A missing file returns false, which makes isNetworkAllowed stop the process.
	  if ( ( !networksFile.exists () ) )
	  {
	      Log.configError ( "updateLegalNets: file non-existent: " + networksFile);
	      return false;
	  }
	  if ( ( !netmasksFile.exists () ) )
	  {
              Log. configError ("updateLegalNets: file non-existent: "+ netmasksFile);
              return false;
          }

      networksModTime = networksFile.lastModified ();
      netmasksModTime = netmasksFile.lastModified ();

      // re-read only if either file changed since the last read
      if ((networksModTime <= lastReadTime) && (netmasksModTime <= lastReadTime))
      {
	return true;
      }
      // The time is taken before reading, so a change made during the read is picked up next time.
      lastReadTime = System.currentTimeMillis ();
      legalNetworks = readLegalNets ();


  return true;
  }

// -----------------------------------------------------------------------------

  public boolean watchIOEvent (short event, Object object)
  {

      // The event is handed to a Worker task so the reading and processing in taskEvent run on a
      // worker, not in the WatchIO caller.
      Worker.begin (new Task (this, new Short (event)));
      return false;
  }

// -----------------------------------------------------------------------------

  public synchronized boolean write (String cmd, Hashtable msg)
  {
    // Nothing is sent once the Terminal is invalid; callers see false.
    if (valid)
    {
        // populate tokenSeq
        if ( (cmd.equals      ( "connInf" )) ||
             ( cmd.equals     ( "redirectInf" )))
        {
          // connInf and redirectInf always carry the current tokenSeq, so those callers must pass
          // a non-null table.
          msg.put( "tokenSeq", String.valueOf( tokenSeq ) ) ;
        }

      // The result of the AuthWriter write is passed back, and callers such as process close on
      // false.
      return (out.write (cmd, msg));
    }
    else
    {
      return false;
    }
  }
}
