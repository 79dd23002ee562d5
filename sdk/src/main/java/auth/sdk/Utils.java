package auth.sdk;

/**
 * Interface to native utilities (e.g. getPortForService)
 *
 */
public class Utils {
	// These are "helper" methods for other authentication methods
	static {
		// Not caught, so without the library the first use of Utils fails with
		// UnsatisfiedLinkError.
		System.loadLibrary("ututils");
	}

	public native static int getPortForService(String name, String protocol);
}
