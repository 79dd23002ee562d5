package auth.admin;

import auth.sdk.Log;
import auth.sdk.LogicalToken;
import auth.sdk.RawToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * The admin data store: a directory of plain files.
 * <ul>
 * <li>users: token = status createTime lastTime lastDesktopId (written by userEvent)</li>
 * <li>&lt;group type&gt;, e.g. MULTIHEAD: generation = N, and
 *     &lt;group id&gt; = &lt;primary index&gt; &lt;terminal id&gt; &lt;terminal id&gt; ...</li>
 * <li>smartcard/: smart card configuration scripts</li>
 * <li>raw/&lt;token&gt; and logical/&lt;token&gt;: RawToken and LogicalToken fields</li>
 * </ul>
 */
public class Admin {

    private File dir;

    public Admin(String dir) {
	this.dir = new File(dir);
    }

    /**
     * Returns null when the file cannot be opened or read, and callers treat that as an absent
     * file; an empty file gives an empty Properties.
     */
    private Properties load(File f) {
	Properties p = new Properties();
	try {
	    InputStream in = new FileInputStream(f);
	    p.load(in);
	    in.close();
	} catch (IOException e) {
	    return null;
	}
	return p;
    }

    /**
     * Records a token's insert or remove event on a terminal (phys).
     */
    public synchronized void userEvent(String token, String phys, String desktop, int flag,
				       String event, long time) {
	// The whole users file is read, changed and rewritten; synchronized so two events on this
	// Admin cannot overwrite each other's record.
	File f = new File(dir, "users");
	Properties users = load(f);
	if (users == null)
	    users = new Properties();
	long createTime = time;
	String old = users.getProperty(token);
	if (old != null)
	    createTime = Long.parseLong(old.trim().split(" +")[1]);
	// Any event other than "insert" or "remove" is stored with status -1.
	int status = event.equals("insert") ? User.INSERTED
	    : event.equals("remove") ? User.REMOVED : -1;
	// The field order here must match what getUstatus reads: status, createTime, lastTime,
	// desktop.
	users.setProperty(token, status + " " + createTime + " " + time + " " + phys);
	try {
	    OutputStream out = new FileOutputStream(f);
	    users.store(out, null);
	    out.close();
	} catch (IOException e) {
	    Log.unexpectedError("Admin.userEvent: " + e);
	}
    }

    public synchronized User[] getUstatus() {
	Properties users = load(new File(dir, "users"));
	if (users == null)
	    return new User[0];
	Vector v = new Vector();
	for (Enumeration e = users.propertyNames(); e.hasMoreElements();) {
	    String id = (String) e.nextElement();
	    String[] f = users.getProperty(id).trim().split(" +");
	    // A record with fewer fields gets 0 times and a null desktop; a non-numeric field throws
	    // NumberFormatException out of this method.
	    v.addElement(new User(id, Integer.parseInt(f[0]),
				  f.length > 1 ? Long.parseLong(f[1]) : 0,
				  f.length > 2 ? Long.parseLong(f[2]) : 0,
				  f.length > 3 ? f[3] : null));
	}
	User[] a = new User[v.size()];
	v.copyInto(a);
	return a;
    }

    /**
     * True when the store holds generation gen of the groups of this type, or a later one.
     */
    public boolean isGenerationValid(String type, int gen) {
	Properties groups = load(new File(dir, type));
	if (groups == null)
	    return false;
	try {
	    // A missing or non-numeric generation counts as too old. Example: stored 5 is valid for
	    // gen 4 or 5, not 6.
	    return Integer.parseInt(groups.getProperty("generation", "-1").trim()) >= gen;
	} catch (NumberFormatException e) {
	    return false;
	}
    }

    /**
     * The groups of this type, or only the one with id gid when gid is not null.
     */
    public UTDtuGroup[] getDtuGrpByDtuGID(String gid, String type) {
	Properties groups = load(new File(dir, type));
	// Null means the type file is unreadable; an empty array means no group matched.
	if (groups == null)
	    return null;
	Vector v = new Vector();
	for (Enumeration e = groups.propertyNames(); e.hasMoreElements();) {
	    String id = (String) e.nextElement();
	    if (id.equals("generation") || (gid != null && !gid.equals(id)))
		continue;
	    String[] f = groups.getProperty(id).trim().split(" +");
	    // The first field is the primary index and the rest are terminal ids. Example: "1 a b"
	    // gives primary 1 and ids {a, b}.
	    String[] cids = new String[f.length - 1];
	    System.arraycopy(f, 1, cids, 0, cids.length);
	    v.addElement(new UTDtuGroup(Integer.parseInt(f[0]), cids));
	}
	UTDtuGroup[] a = new UTDtuGroup[v.size()];
	v.copyInto(a);
	return a;
    }

    /** The smart card configuration scripts, in name order; null when there are none. */
    public SmartCardConfigFile[] getConfigFiles() {
	String[] names = new File(dir, "smartcard").list();
	if (names == null || names.length == 0)
	    return null;
	// Sorting makes the order independent of how the directory lists its files.
	Arrays.sort(names);
	SmartCardConfigFile[] a = new SmartCardConfigFile[names.length];
	try {
	    for (int i = 0; i < names.length; i++) {
		File f = new File(new File(dir, "smartcard"), names[i]);
		// The bytes are decoded with the platform default charset; one unreadable file makes the
		// whole result null.
		a[i] = new SmartCardConfigFile(names[i], new String(Files.readAllBytes(f.toPath())));
	    }
	} catch (IOException e) {
	    return null;
	}
	return a;
    }

    /** Sets the public fields of o from the properties of the same names. */
    private Object fill(Object o, File f) {
	Properties p = load(f);
	if (p == null)
	    return null;
	// Only public fields, including inherited ones, are set. A missing int becomes -1 and a
	// missing String[] an empty array. Example: "a , b,c" becomes {a, b, c}. Any parse or type
	// failure makes the result null.
	Field[] fields = o.getClass().getFields();
	try {
	    for (int i = 0; i < fields.length; i++) {
		String v = p.getProperty(fields[i].getName());
		Class t = fields[i].getType();
		if (t == Integer.TYPE)
		    fields[i].setInt(o, (v == null) ? -1 : Integer.parseInt(v.trim()));
		else if (t == String[].class)
		    fields[i].set(o, (v == null) ? new String[0] : v.trim().split(" *, *"));
		else
		    fields[i].set(o, v);
	    }
	} catch (Exception e) {
	    return null;
	}
	return o;
    }

    public RawToken getRawToken(String name) {
	return (RawToken) fill(new RawToken(), new File(new File(dir, "raw"), name));
    }

    public LogicalToken getLogicalToken(String name) {
	return (LogicalToken) fill(new LogicalToken(), new File(new File(dir, "logical"), name));
    }
}
