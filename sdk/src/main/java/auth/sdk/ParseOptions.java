package auth.sdk;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Helps to parse a list of options and their arguments.  Similar in
 * behavior to the <em>getopt()</em> library function. 
 */

public class ParseOptions {
	/**
	 * Values are keyed "<option>-<position>", where position is the option's index in flags. For
	 * example, "-a -r card" stores "a-0" = true and "r-1" = "card", so a repeated option keeps
	 * every value.
	 */
	private Hashtable options;
        private Vector flags = new Vector(); 
	/**
	 * This counter is shared by all instances. keys() resets it, and each getValue reads the next
	 * position. So getValue must be called once per element, in enumeration order, for one
	 * instance at a time.
	 */
	private static int currentIndex=0;
        public int optind;
	/**
	 * Stays true until parse() finishes without finding an unknown option or a missing argument.
	 */
	public boolean error = true;
	public char errorOpt = '-';
        public Vector args;
	public ParseOptions(String argString, String optstring) {
		// Splits the string on spaces into arguments; text
		// between single quotes is kept as one argument.
		args = new Vector();
		StringTokenizer st = new StringTokenizer(argString," '",true);
		String specialQuote=null, nextSep=null;
		boolean inQuote=false;
		try {
			while (st.hasMoreTokens()) {
				if (specialQuote != null) {
					// nextToken(delims) also changes the delimiter set for later calls. So the set
					// becomes "'" inside quotes and is put back to " '" after the closing quote.
					// Example: "-a 'x y' z" gives "-a", "x y", "z", while "''" gives no argument.
					nextSep = st.nextToken(specialQuote);
					specialQuote=null;
				} else {
					nextSep = st.nextToken();
				}
				if (nextSep.equals(" ")) continue;
				if (nextSep.equals("'")) {
					if (inQuote) {
						specialQuote=" '";
						inQuote=false;
						continue;
					} else {
						specialQuote="'";
						inQuote=true;
						continue;
					}
				}
				args.addElement(nextSep);
			}
		} catch (NoSuchElementException me) {
			// Parsing then goes on with the arguments gathered so far.
			me.printStackTrace();
		}
		parse(optstring);
	}
	public ParseOptions(String[] argv, String optstring) {
		// Formats the arguments passed to it using a
		// form similar to getopt().
		// Input:
		//   argv -- an array of input arguments (including
		//           the '-' preceeding the options).
		//   optstring -- a string of valid option characters.
		//   Note: a ":" following a valid option character
		//         indicates that that option expects an argument.
		//         This argument can be included immediately
		//         following the option flag (e.g. "-aTESTSTRING")
		//         or as the next argument (e.g. "-a" "TESTSTRING").
		// Output:
		//   optind -- index of the first argument after the options.
		//   args -- the input arguments.
                args = new Vector(argv.length);
		for (int i=0; i<argv.length; i++) {
	                args.addElement(argv[i]);
		} 
		parse(optstring);
        }
	public Object getValue(Character opt) {
		// Allows you to query the program to get the values associated
		// with an option.
		// Returns:
		//   Boolean or String -- the value stored for the option at the
		//                        current index
		//   null -- if no value can be found for that character
		String index = String.valueOf(opt) + "-" + String.valueOf(currentIndex);
		currentIndex+=1;
		return options.get(index);
	}
	public Enumeration keys() {
		currentIndex=0;
		return flags.elements();
	}	
	public static void main(String args[]) {
		ParseOptions po = new ParseOptions(args, "abc:do:");
		String s1 = "-a -r card -r pseudo -s pseudo -s card:kiosk -r both";
		ParseOptions po2 = new ParseOptions(s1, "ar:s:");
		ParseOptions[] poArray = { po, po2 };
		for (int i=0; i<poArray.length; i++) {
			if (!poArray[i].error) {
				Enumeration e = poArray[i].keys();
				while(e.hasMoreElements()) {
					Character option = (Character)e.nextElement();
					Object obj = poArray[i].getValue(option);
					if (obj instanceof Boolean) {
						System.out.println("test " + i + ": " + option + " = " + obj);
                                        } else {
						System.out.println("test " + i + ": " + option + " = " + "\"" + obj +"\"");
                                        }
				}
				for (int j=poArray[i].optind; j < poArray[i].args.size(); j++) {
					System.out.println("test " + i + ": "
							+ ("ARG["+j+"]") + " = " + "\"" + poArray[i].args.elementAt(j)+"\"");
				}
			} else {
				System.out.println("test " + i + ": " + "Bad option: " + poArray[i].errorOpt);
			}
		}
	}
	private void parse(String optstring) {
		// Processes the input list of Strings into command-style flags
		// and their values. error stays true if an unknown option or a
		// missing option argument is found.
		options = new Hashtable();
		optind = 0;
		while ( optind < args.size()) {
			// The first argument not starting with '-' (an empty one too) ends option parsing, and
			// optind is left at its index. A lone '-' is skipped.
			if (!((String)args.elementAt(optind)).startsWith("-")) {
				error = false;
				return;
			} 
			if (((String)args.elementAt(optind)).length() ==1) {
				optind++;
				continue;
			}
			for (int j=1; j<((String)args.elementAt(optind)).length(); j++) {
				char opt = ((String)args.elementAt(optind)).charAt(j);
				int p = optstring.indexOf(opt);				
				if (p == -1) {
					errorOpt = opt;
					// The unknown character goes to errorOpt and a '?' entry is stored. Parsing
					// stops with error still true.
					put(new Character('?'), new Boolean(true));
					return;
				} else
					if (((optstring.length()-1) <= p) || 
							!(optstring.charAt(p+1) == ':')) {
						// An option with no ':' after it in optstring is a flag stored as true;
						// flags may be bundled, as in "-ab".
						put(new Character(optstring.charAt(p)), new Boolean(true));
						continue;
					} else
						if (((String)args.elementAt(optind)).length()-1 > j) {
							// The argument is attached to the option, so "-cfoo" gives "foo", and
							// the rest of the token is consumed.
							put(new Character(opt), ((String)args.elementAt(optind)).substring(j+1));
							break;
						} else
							if (args.size() -1 > optind) {
								// Takes the next argument as the value and moves optind past it.
								put(new Character(opt), args.elementAt(++optind));
								break;
							} else {
								errorOpt = opt;
								put(new Character('?'), new Boolean(true));
								return;
							}
						
			}
		optind++;
		}
		error = false;
	}
	public void put(Object opt, Object valuePair) {
		// Adds a key value pair to the Hashtable containing this
		// instance's options.
		Object index;
		int indexNum;
        	flags.addElement(opt);
		indexNum = flags.size()-1;
		index = opt.toString()+"-"+String.valueOf(indexNum);
		// Points the shared counter at the newest position; keys() resets it before reading.
		currentIndex = indexNum;
		options.put(index,valuePair);
	}
}
