/*
 * Server entry point. main reads options, then loads the smartcard configuration and the auth
 * modules, exiting if the modules fail to load. It then starts Terminal, Worker, callback support,
 * the optional group manager and the device manager. Last, it opens the listening socket and
 * registers it with WatchIO. On each input event, the WatchIO thread calls watchIOEvent, which
 * accepts one connection and hands it to a new Terminal with a unique tag.
 */
package auth.utauthd;

import auth.sdk.Log;

import java.io.IOException;
import java.net.ServerSocket;

class utauthd implements WatchIOListener {

    private ServerSocket ss;
    private static int tagCtr = 0;
    private static utauthd server;
    private static long startTime = 0;

    /**
     * Listens on Configuration.port. If opening fails, it only logs and returns without
     * registering anything.
     */
    private utauthd(int port) {
	try {
	    ss = new ServerSocket(Configuration.port);

	} catch (IOException e) {
	    Log.unexpectedError("Cannot open socket: " + e);
	    return;
	}

	WatchIORequest req =
	    new WatchIORequest(ss, WatchIO.INPUT, this, false, "ss");
	WatchIO.add(req);
    }

    /**
     * Synchronized so concurrent callers never share a tag; the eleventh call returns "a".
     */
    private static synchronized String getUniqueTag() {
	return Integer.toHexString(tagCtr++);
    }  

    public static void main(String argv[]) {
	// Process command line options and read configuration
	Configuration.options(argv);

	if (!SmartCardConfigData.init(Configuration.scConfigData,
				    Configuration.smartcardConfigSource)) {
		Configuration.scConfigData.clear();
		Log.notice("Server side smartcard identification disabled");
	}

	if (!AuthModule.loadAllModules(Configuration.modules)) {
	    // Misconfiguration. Should not start.
	    Log.configError("Invalid configuration. Exiting");
	    System.exit(1);
	}

	// Start static objects before worker threads.
	Terminal.init();
	Worker.init();

	// start callback support
	CallBack.init(Configuration.cbport);

	// wait for a debugger if requested
	if (Configuration.waitFlag)
	    CallBack.waitForDebugger();

	// Initialize group manager if requested
	if (Configuration.enableGroupManager)
	  GroupManager.init();

	// Now start listening for connections.
	DeviceManager.init(null);
	// startTime() returns 0 until main reaches this point.
	startTime = System.currentTimeMillis();
	server = new utauthd(Configuration.port);
    }

    public static long startTime() {
	return startTime;
    }

    /**
     * Always returns true, so WatchIO keeps the non-auto-remove socket registered; a failed accept
     * is only logged.
     */
    public boolean watchIOEvent(short revent, Object arg) {
	Log.debug("utauthd.watchIOEvent revent=x" + Integer.toHexString(revent));

	try {
	    new Terminal(ss.accept(), getUniqueTag());

	} catch (IOException e) {
	    Log.unexpectedError("utauthd.watchIOEvent: " + e);

	} catch (Exception e) {
	    Log.unexpectedError("utauthd.watchIOEvent: " + e);
	}

	return true;
	}
}
