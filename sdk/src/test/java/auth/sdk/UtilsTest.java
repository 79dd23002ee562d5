/*
 * Checks service port lookup: ssh over tcp gives 22 from the system services database, and an
 * unknown name gives -1.
 */
package auth.sdk;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void portsComeFromTheServicesDatabase() {
	assertEquals(22, Utils.getPortForService("ssh", "tcp"));
	assertEquals(-1, Utils.getPortForService("no-such-service", "tcp"));
    }
}
