/*
 * Loads authentication module classes from a module directory. loadClass first returns a class
 * this loader already defined, then asks the system class loader, then reads a loose .class file
 * under the directory, and finally reads a jar named after the class name's last segment. A class
 * from the jar is defined together with every other not-yet-loaded class in that jar. When a
 * helper cannot read its file it returns null, which moves the search on to the next source, and
 * only the last failure throws ClassNotFoundException.
 */
package auth.utauthd;

import auth.sdk.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class AuthClassLoader extends ClassLoader {
    /**
     * Static, so it is shared by every instance, and each constructor call replaces the directory
     * for all of them.
     */
    private static String modDir;

    public AuthClassLoader(String modDirArg) {
        modDir = modDirArg;
    }

    public Class loadClass(String cn, boolean resolve)
      throws ClassNotFoundException {
        Class rc = findLoadedClass(cn);
        if (rc == null) {
            try {
                // System classes take precedence, so a module cannot replace a class that the
                // system loader can see.
                return findSystemClass(cn);
            }
            catch (ClassNotFoundException cnf) {
                // no system class exists
            }
            catch (NoClassDefFoundError ndf) {
                // system has a new one - forget that old class name
            }

            // A loose .class file is tried before the jar, and ClassNotFoundException is thrown
            // only when both return null.
            rc = loadClassClass(cn);
            if (rc == null) {
                rc = loadZipClass(cn);
                if (rc == null) {
                    Log.debug("loadZipClass " + cn + " bad");
                    throw new ClassNotFoundException(cn);
                }
                else {
                    Log.debug("loadZipClass " + cn + " ok");
                }
                Log.debug("loadClassClass " + cn + " ok");
            }
            if (rc == null) {
                throw new ClassNotFoundException(cn);
            }
            else {
                Log.debug("loadClass " + cn + " cached");
            }

        }

        // A resolution failure is reported as ClassNotFoundException carrying the original
        // exception text.
        if (resolve) {
            try {
                resolveClass(rc);
            }
            catch (Exception e) {
                Log.unexpectedError("Resolve error on " + cn + ": " + e);
                throw new ClassNotFoundException(
                    "<" + e + ">");
            }
        }

        return rc;
    }

    private Class loadClassClass(String cn) {
        // Maps the binary name to a path under the module directory, e.g. modDir /mods and cn
        // auth.module.pw.pw give /mods/auth/module/pw/pw.class.
        String fileName = modDir+File.separator+
          cn.replace('.',File.separatorChar)
          +".class";
        Log.debug("loadClassClass: cn="+fileName);

        InputStream fis = null;
        try {
            fis = new FileInputStream(fileName);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int b = -1;

            // Copies the file one byte at a time into memory, since defineClass needs the whole
            // class as one array.
            while ((b = fis.read()) != -1) {
                bos.write(b);
            }

            fis.close();
            fis = null;

            byte[] bytes = bos.toByteArray();
            Class rc = defineClass(cn,bytes,0,bytes.length);
            return rc;
        }
        catch (IOException e) {
            // Any IOException, including a missing file, yields null so the caller can fall back
            // to the jar; errors thrown by defineClass are not caught here.
            if (fis != null) try { fis.close(); } catch (IOException ai) {}
            return null;
        }            
    }

    private Class loadZipClass(String cn) {
        String clzName = cn.replace('.',File.separatorChar)+".class";
        String fileName;

        // The jar is named after the last segment of the name, so auth.module.pw.pw is looked for
        // in modDir/pw.jar, while a name with no dot uses the whole name.
        int ld = cn.lastIndexOf('.');
        if (ld > 0) {
        fileName = modDir+File.separator+
          cn.substring(ld+1)
          +".jar";

            clzName = cn.replace('.',File.separatorChar)+".class";
        }
        else {
        fileName = modDir+File.separator+
          cn
          +".jar";
        }

        Log.debug("loadZipClass: className="+cn);
        Log.debug("loadZipClass: classFileName="+clzName);
        Log.debug("loadZipClass: jarFileName="+fileName);

        InputStream fis = null;
        ZipFile zipfile = null;
        try {
            Vector bytecodes = new Vector();
            boolean hitClass = false;

            zipfile = new ZipFile(fileName);
            for (Enumeration e = zipfile.entries(); e.hasMoreElements();) {
                ZipEntry entry = (ZipEntry)e.nextElement();
                Log.debug("\tZF="+entry.getName());
                // Entry names become binary names by swapping the platform separator for dots and
                // dropping .class, e.g. auth/module/pw/pw.class becomes auth.module.pw.pw where
                // the separator is a slash.
                String nm = entry.getName().replace(File.separatorChar,'.');
                if (entry.isDirectory()) {
                    // don't even format this zip entry
                }
                else if (nm.endsWith(".class")) {
                    String className =nm.substring(0,
                                                   nm.length()-".class".length());

                    fis = zipfile.getInputStream(entry);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int b;

                    while ((b = fis.read()) != -1) {
                        bos.write(b);
                    }

                    fis.close();
                    fis=null;
                    // Classes this loader has already defined are skipped, since the JVM rejects a
                    // second definition of the same name in one loader.
                    if (findLoadedClass(className) == null) {
                        Vector vbc = new Vector();
                        vbc.addElement(className);
                        vbc.addElement(bos.toByteArray());
                        bytecodes.addElement(vbc);
                        Log.debug("remembering "+bos.size()+" bytes as "+className);
                    }

                    // The requested class must be an entry of this jar; if it is not, nothing is
                    // defined and null is returned.
                    if (clzName.equals(entry.getName())) {
                        hitClass = true;
                        Log.debug("\tFOUND "+clzName);
                    }
                    else {
                        Log.debug("\tNOT FOUND: "+clzName+
                                  " != "+entry.getName());
                    }
                }
            }

            zipfile.close(); zipfile = null;

            if (hitClass) {
                Class c = null;
                // Every collected class is defined, but only the one whose name equals cn is
                // returned.
                for (int i = 0; i < bytecodes.size();i++) {
                    Vector v = (Vector)bytecodes.elementAt(i);
                    String clzName2 = (String)v.elementAt(0);
                    byte[] clzBytes = (byte[])v.elementAt(1);
                    Log.debug("defining class "+clzName2+" "+clzBytes.length+" bytes");
                    if (cn.equals(clzName2)) {
                        c = defineClass(clzName2,clzBytes,0,clzBytes.length);
                    }
                    else {
                        defineClass(clzName2,clzBytes,0,clzBytes.length);
                    }
                }
                Log.debug("*** loadZipClass is happy: "+c);
                return c;
            }
            else {
                Log.debug("\tbytes not found");
                return null;
            }            
        }
        catch (IOException e) {
            if (zipfile != null) try { zipfile.close(); } catch (IOException ai) {}
            if (fis != null) try { fis.close(); } catch (IOException ai) {}
            return null;
        }            
    }

}
