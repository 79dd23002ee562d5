package auth.admin;

/**
 * A smart card configuration script kept in the admin store.
 */
public class SmartCardConfigFile {

    /**
     * name is the file name under smartcard/; file is the file's whole text.
     */
    public String name;
    public String file;

    SmartCardConfigFile(String name, String file) {
	this.name = name;
	this.file = file;
    }
}
