/*
 * Keeps the process-wide list of loaded authentication modules and picks which one handles a
 * request. loadAllModules walks the configuration entries and calls load for each one. load
 * derives a class name from the instance name, loads the class through one shared AuthClassLoader
 * and calls its static factory to get the Authentication object, adding the module to the list
 * only when that object is non-null. select then asks the listed modules, in load order, whether
 * they recognize a token's parameters.
 */
package auth.utauthd;

import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class AuthModule {
	/**
	 * Created on the first load call with that call's root directory; later calls reuse it
	 * whatever directory they pass.
	 */
	private static AuthClassLoader loader = null;
	/**
	 * Shared by all callers, with modules kept in the order they were loaded.
	 */
	private static Vector module = new Vector();
	private String name;
	private Authentication authentication;
	String moduleType;
	private File configFile;


    private AuthModule() {
    }

    /**
     * The module type is the instance name up to its first dot, e.g. pw.primary gives pw; a name
     * without a dot is its own type.
     */
    private AuthModule(String aName, String param) {
        int dot = aName.indexOf('.');
        name = aName;
        if (dot == -1) {
            moduleType = name;
        }
        else {
            moduleType = aName.substring(0, dot);
        }
    }

    void fini() {
        authentication.fini();
    }

    public String getName() {
        return name;
    }

    public boolean isConfigured() {
        return (authentication != null);
    }

    public static boolean load(String rootDirectory, String aModuleName,
      String param) {

		if (loader == null) {
			loader = new AuthClassLoader(rootDirectory);
		}

        int dot = aModuleName.indexOf('.');
        String moduleType;
        if (dot == -1) {
            moduleType = aModuleName;
        }
        else if (dot == 0) {
            return false;
        }
        else {
            moduleType = aModuleName.substring(0, dot);
        }

        // The type is used as both package segment and class name, e.g. type pw loads
        // auth.module.pw.pw, which the loader looks for in pw.jar.
        String fullClass = "auth.module." + moduleType + "." + 
            moduleType;
        AuthModule aModule = new AuthModule(aModuleName, param);
        try {
            Log.debug("Loading "+fullClass);
            Class c = loader.loadClass(fullClass);
            Class[] interfaces = c.getInterfaces();
            for (int i = 0; i < interfaces.length; i++) {
                Log.debug(String.valueOf(c) + " implements "+
                            Modifier.toString(interfaces[i].getModifiers())+
                            " "+interfaces[i]);
                
            }
            int mods;

            if (! Modifier.isPublic(c.getModifiers())) {
                return false;
            }
            // getMethod throws NoSuchMethodException when there is no public method with this
            // signature, which lands in the general catch below and returns false.
            Method m = c.getMethod("getAuthenticationObject",
                new Class[] { String.class, String.class });
            if (m == null) {
                return false;
            }
            mods = m.getModifiers();
            if (Modifier.isStatic(mods) && Modifier.isPublic(mods)) {
                try {
                    // The factory receives the full instance name and the configured param string;
                    // an exception it throws arrives wrapped and is handled by the general catch.
                    aModule.authentication =
                      (Authentication)m.invoke(null,
                        new Object[] { aModuleName, param });
                } 
                catch (IllegalAccessException e) {
                    Log.configError(
                        "AuthModule.load("+fullClass+"): " + e);
                    return false;
                }
                if (aModule.authentication == null) {
                    Log.configError(
                        "XXX CANNOT instantiate module instance=" + aModuleName
                          + " param=\"" + param + "\"");
                    return false;
                }
                module.addElement(aModule);
                return true;
            }
            else {
                // incorrect implementation
                return false;
            }
        }
        catch (Exception t) { // XXX Unexpected error is wrong for init errors
            Log.unexpectedError(
                  "Error " + t + "\n\t" +
                  "while instantiating module. " +
                  "instance="+aModuleName+
                  " param=\""+param+"\"");
            return false;
        }
    }

    public static boolean loadAllModules(Vector modules) {
        Enumeration moduleElements = modules.elements();
        while (moduleElements.hasMoreElements()) {
            Hashtable module_config = (Hashtable)moduleElements.nextElement();
            String instance = (String) module_config.get("name");
            String param = (String) module_config.get("param");
            // Stops at the first module that fails and returns false, while modules loaded before
            // it stay in the list.
            if (load(Configuration.root.getAbsolutePath(), instance, param)) {
                Log.notice("Loaded module " + 
                    Configuration.root.getAbsolutePath() + File.separator + 
                    instance);
            } else {
                Log.configError("Cannot find module " + 
                        Configuration.root.getAbsolutePath() + File.separator + 
                        instance);
                return false;
            }
        }
        int n = nLoaded();
        Log.notice(n + " authentication module" + ((n == 1) ? "" : "s") 
            + " loaded.");
        // Counts every module loaded so far, including those from earlier calls, so an empty
        // configuration still returns true if some module was loaded before.
        return (n > 0);
    }

    public static int nLoaded() {
        return module.size();
    }

    public static AuthenticationClient select(
            Hashtable param, AccessControl access_control) {
        AuthenticationClient aClient;
        // The first module whose isMyTokenType returns a non-null client claims the request, and
        // later modules are not asked.
        for (int i = 0; i < module.size(); i++) {
            AuthModule aModule = ((AuthModule)module.elementAt(i));
            Log.debug("AuthModule.select: Query " + aModule.getName() + 
                " with param=" + param);
            if (!aModule.isConfigured()) {
                Log.unexpectedError("UNCONFIGUED MODULE " + aModule.getName());
            }
            else if ((aClient = 
                    aModule.authentication.isMyTokenType(param, access_control)
                    ) != null) {
                Log.notice("CLAIMED by " + aModule.getName() + " NAME: " + 
                    aClient.getGlobalName());
                return aClient;
            }
        }
        Log.notice("NOT_CLAIMED TYPE: " + param.get("type"));
        return null;
    }

    public static void unload() {
    }


}
