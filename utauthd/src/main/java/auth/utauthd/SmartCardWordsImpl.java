package auth.utauthd;

import java.math.BigInteger;
import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Stack;

public class SmartCardWordsImpl {

	private SmartCardID scid;	// SmartCard ID (ATR properties)
	private Stack configStack;
	private String bTRUE = "true";
	private String bFALSE = "false";
	private Properties configProps;
	/**
	 * Mirrors the debug.msg property; it is set only through setprop and reset by clearProperties.
	 */
	private boolean debugMessage = false; // flag to permit or disable debug messages
	private Stack executeControl;

	// The class implements a (very simple) stack that executes "words" provided by the stack client.
	// Normal execution returns the Next_Word code; the stack acts as follows:
	//   mathematical or relationship operators take the top 2 items on the stack
	//       (rhs and then lhs when popping, see the code for details)
	//       and put the result on the top of the stack (see the code for details);
	//   unary operators take the top item,
	//       operate on it and push the result on the top of the stack (see the code for details);
	//   conditional "jmpIfTrue" and "jmpIfFalse" take the top item and the one below to determine
	//		the jump, and pop them off
	//   other operators take the appropriate number of items from the top and act accordingly.
	//	Literals MUST not be prefixed.
	// Words that require call to external subsystems return a code other than Next_Word (see below)
	//  and pass their parameters in the table given to wordImpl.
	// Failures throw exceptions.

	// All words must be prefixed as follows:
	final static char CMD_prefixchar = (char) 255;
	// Indexes of stack commands (NO_CODE - i.e., a LITERAL - is equal to zero)
	private final static int IDX_nocode = 0;
	// Property commands:
	private final static String CMD_setprop = "setprop";
	/**
	 * Each code must be distinct; it is the only thing that selects a case in wordImpl.
	 */
	private final static int IDX_setprop = 10;
	private final static String CMD_getprop = "getprop";
	private final static int IDX_getprop = 11;
	// String commands: none
	// Hexadecimal string commands:
	private final static String CMD_add = "+"; // add: stack: [...] rhs lhs - [...(lhs + rhs)]
	private final static int IDX_add = 22;
	private final static String CMD_subtract = "-"; // subtract: stack: [....] rhs lhs - [...(lhs - rhs)]
	private final static int IDX_subtract = 23;	
	private final static String CMD_equals = "=";	// equals (ignoring case): [...] rhs lhs - [...(lhs == rhs)]
	private final static int IDX_equals = 30;
	private final static String CMD_hexequals = "hexequals"; // hexequals ([...] rhs_hex lhs_hex ... -> [...(lhs == rhs)?])
	private final static int IDX_hexequals = 130;
	private final static String CMD_lessThan = "<";	// lessThan([...] rhs lhs - [...(lhs < rhs)])
	private final static int IDX_lessThan = 31;
	private final static String CMD_lessThanOrEqual = "<="; // lessThanOrEqual([...] rhs lhs - [...(lhs <= rhs)])
	private final static int IDX_lessThanOrEqual = 32;
	private final static String CMD_greaterThan = ">"; // greaterThan([...] rhs lhs - [... (lhs > rhs)])
	private final static int IDX_greaterThan = 33;
	private final static String CMD_greaterThanOrEqual = ">="; // greaterThanOrEqual([...] rhs lhs - [... (lhs >= rhs)])
	private final static int IDX_greaterThanOrEqual = 34;
	private final static String CMD_length = "length";	// length: [...] value -- [...length_of_value]
	private final static int IDX_length = 40;
	private final static String CMD_hexlength = "hexlength"; //hexlength: [...] value -- [...length_of_value]
	private final static int IDX_hexlength = 140;
	private final static String CMD_chop = "chop"; // length offset value chop -- chopped; if not enough  -> exception
	private final static int IDX_chop = 41;
	private final static String CMD_hexchop = "hexchop"; // hexCmpLength hexoffset hexvalue chop -- chopped; if not enough  -> exception
	private final static int IDX_hexchop = 141;
	// Stack and boolean commands:
	private final static String CMD_dup = "dup";// dup: [...] argument - [... argument argument]
	private final static int IDX_dup = 43;
	private final static String CMD_drop = "drop"; // drop - [...]
	private final static int IDX_drop = 44;
	private final static String CMD_not = "!";	//not: [...] argument - [...(!argument)]
	private final static int IDX_not = 45;
	private final static String CMD_concat = "concat";	// concat([...] <str1> <str2> - [...<str1><str2>])
	private final static int IDX_concat = 46;
	private final static String CMD_swap = "swap"; // swap([...] item2 item1 - [...item1 item2])
	private final static int IDX_swap = 47;
	// Stack operations:
	private final static String CMD_clearstack = "clearstack";
	private final static int IDX_clearstack = 48;
	// APDU commands
	private final static String CMD_sendAPDU = "sendAPDU";	// sendAPDU -- APDU
	private final static int IDX_sendAPDU = 50;
	private final static String CMD_exchangeAPDU = "exchangeAPDU";	// exchangeAPDU --APDU rlen -- replyAPDU  
	private final static int IDX_exchangeAPDU = 51;
	private final static String CMD_exchangeAPDUwHash = "exchangeAPDUwithHash";	// exchangeAPDUwithHash --APDU rlen bitmask -- replyAPDU  
	private final static int IDX_exchangeAPDUwHash = 52;
	// bit/bytes and mask operations
	// Byte and bit shift instructions
	private final static String CMD_shiftBytesRIGHT = "shiftBytesRIGHT";	// shiftBytesRIGHT length(hex) byteString(hex) --- byteStringShifted(hex)
	private final static int IDX_shiftBytesRIGHT = 60;
	private final static String CMD_shiftBytesLEFT = "shiftBytesLEFT";	// shiftBytesLEFT length(hex) byteString(hex) --- byteStringShifted(hex)
	private final static int IDX_shiftBytesLEFT = 61;
	private final static String CMD_shiftBitsRIGHT = "shiftBitsRIGHT";	// shiftBitsRIGHT length(hex) byteString(hex) --- byteStringShifted(hex)
	private final static int IDX_shiftBitsRIGHT = 62;
	private final static String CMD_shiftBitsLEFT = "shiftBitsLEFT";	// shiftBitsLEFT length(hex) byteString(hex) --- byteStringShifted(hex)
	private final static int IDX_shiftBitsLEFT = 63;
	//	Mask instructions (on hex strings)
	private final static String CMD_maskAND = "&";	// maskAND hexmask hexoperand -- resulting hexoperand
	private final static int IDX_maskAND = 64;
	private final static String CMD_maskOR = "|";	// maskOR hexmask hexoperand -- resulting hexoperand
	private final static int IDX_maskOR = 65;
	private final static String CMD_complement = "~";	// maskNOT hexoperand -- resulting hexoperand
	private final static int IDX_complement = 66;
	private final static String CMD_andNot = "&~";	//	maskANDNOT hexmask hexoperand -- resulting hexoperand
	private final static int IDX_andNot = 67;
	private final static String CMD_xor = "^";	//	maskXOR hexmask hexoperand -- resulting hexoperand
	private final static int IDX_xor = 68;
	//	Bit operations (on hex values/strings)
	private final static String CMD_setBit = "setBit";	// bitOR hexbitnbr hexvalue -- hexvalueORedWithBit
	private final static int IDX_setBit = 69;
	private final static String CMD_clearBit = "clearBit";	// bitCLEAR hexbitnbr hexvalue -- hexvalueWithBitCleared
	private final static int IDX_clearBit = 70;
	private final static String CMD_flipBit = "flipBit";	// bitXOR hexbitnbr hexvalue -- hexvalueXORedWithBit
	private final static int IDX_flipBit = 71;
	private final static String CMD_testBit = "testBit";	// bitTEST hexbitnbr hexvalue -- boolean
	private final static int IDX_testBit = 72;
	//	Display, message, other commands
	private final static String CMD_msg = "msg";	// msg value --
	private final static int IDX_msg = 80;
	private final static String CMD_msgDebug = "msgDebug";	// msgDebug value --, message only printed if debug is on
	private final static int IDX_msgDebug = 81;
	private final static String CMD_msgLog = "msgLog";	// msgLog value -- 
	private final static int IDX_msgLog = 82;
	private final static String CMD_showstack = "showstack"; // showstack --
	private final static int IDX_showstack = 83;
	// Control words
	private final static String CMD_jmp = "jmp";	// jmp
	private final static int IDX_jmp = 90;
	private final static String CMD_jmpIfTrue = "jmpIfTrue";	// jmpIfTrue boolean label --
	private final static int IDX_jmpIfTrue = 91;
	private final static String CMD_jmpIfFalse = "jmpIfFalse";	// jmpIfFalse boolean label --
	private final static int IDX_jmpIfFalse = 92;
	private final static String CMD_returnID = "returnID";	// returnID emp_id IDproperty -- 
	private final static int IDX_returnID = 93;
	private final static String CMD_return = "return";
	private final static int IDX_return = 94;	// return -- 
	private final static String CMD_onException = "onException";
	private final static int IDX_onException = 95;	// onException jump_label
	// CMD_onException label - [label -> _WI_Jump_Label: Set_Exception_Handler]

	// Return codes from the SmartCard control:
	final static int Next_Word = 0;	// read and execute next word from current section
	/**
	 * Parameters are in _WI_Xchange_APDU.APDU and, for an exchange, _WI_Xchange_APDU.rlen and
	 * optionally _WI_Xchange_APDU.bitmask.
	 */
	final static int Send_APDU = 10;
	final static int Xchange_APDU = 11;
	/**
	 * The result is in _WI_TokenID.name and _WI_TokenID.ID.
	 */
	final static int ID_Available = 20;	// State ID
	final static int No_ID = 21;		// State Unknown
	// Message display codes
	final static int Display_Message = 30;
	final static int Log_Message = 31;
	final static int Debug_Set = 32;
	//		returns message to be displayed in _WI_Display_Message
	//	Conditional Jump code
	final static int Jump = 40;
	//	requires the label, it returns it in _WI_Jump_Label
	//	Exception management
	final static int Set_Exception_Handler = 50;
	//	requires the label, it returns it in _WI_Jump_Label

	// Constructor
	public SmartCardWordsImpl(SmartCardID scid) {
		this.scid = scid;
		executeControl = new Stack();
		configStack	= new Stack();
		configProps =new Properties();
	}

	/**
	 * This constructor only registers the words, each as the prefix character followed by its
	 * decimal code ("+" becomes (char)255 + "22"); it leaves the stacks and properties unset, so
	 * an instance used with wordImpl comes from the SmartCardID constructor.
	 */
	public SmartCardWordsImpl(Hashtable dtuAccessTable) {
		// puts definitions in the dtuAccessTable table
		// Property commands
		dtuAccessTable.put(CMD_setprop, Character.toString(CMD_prefixchar) + Integer.toString(IDX_setprop));
		dtuAccessTable.put(CMD_getprop, Character.toString(CMD_prefixchar) + Integer.toString(IDX_getprop));
		// String commands: none
		// Hexadecimal string commands:
		dtuAccessTable.put(CMD_add, Character.toString(CMD_prefixchar) + Integer.toString(IDX_add));
		dtuAccessTable.put(CMD_subtract, Character.toString(CMD_prefixchar) + Integer.toString(IDX_subtract));
		dtuAccessTable.put(CMD_equals, Character.toString(CMD_prefixchar) + Integer.toString(IDX_equals));
		dtuAccessTable.put(CMD_hexequals, Character.toString(CMD_prefixchar) + Integer.toString(IDX_hexequals));
		dtuAccessTable.put(CMD_lessThan, Character.toString(CMD_prefixchar) + Integer.toString(IDX_lessThan));
		dtuAccessTable.put(CMD_lessThanOrEqual, Character.toString(CMD_prefixchar) + Integer.toString(IDX_lessThanOrEqual));
		dtuAccessTable.put(CMD_greaterThan, Character.toString(CMD_prefixchar) + Integer.toString(IDX_greaterThan));
		dtuAccessTable.put(CMD_greaterThanOrEqual, Character.toString(CMD_prefixchar) + Integer.toString(IDX_greaterThanOrEqual));
		dtuAccessTable.put(CMD_length, Character.toString(CMD_prefixchar) + Integer.toString(IDX_length));
		dtuAccessTable.put(CMD_hexlength, Character.toString(CMD_prefixchar) + Integer.toString(IDX_hexlength));
		dtuAccessTable.put(CMD_chop, Character.toString(CMD_prefixchar) + Integer.toString(IDX_chop));
		dtuAccessTable.put(CMD_hexchop, Character.toString(CMD_prefixchar) + Integer.toString(IDX_hexchop));
		// Stack and boolean commands:
		dtuAccessTable.put(CMD_dup, Character.toString(CMD_prefixchar) + Integer.toString(IDX_dup));
		dtuAccessTable.put(CMD_drop, Character.toString(CMD_prefixchar) + Integer.toString(IDX_drop));
		dtuAccessTable.put(CMD_not, Character.toString(CMD_prefixchar) + Integer.toString(IDX_not));
		dtuAccessTable.put(CMD_concat, Character.toString(CMD_prefixchar) + Integer.toString(IDX_concat));
		dtuAccessTable.put(CMD_swap, Character.toString(CMD_prefixchar) + Integer.toString(IDX_swap));
		// Stack operations
		dtuAccessTable.put(CMD_clearstack, Character.toString(CMD_prefixchar) + Integer.toString(IDX_clearstack));
		// APDU commands
		dtuAccessTable.put(CMD_sendAPDU, Character.toString(CMD_prefixchar) + Integer.toString(IDX_sendAPDU));
		dtuAccessTable.put(CMD_exchangeAPDU, Character.toString(CMD_prefixchar) + Integer.toString(IDX_exchangeAPDU));
		dtuAccessTable.put(CMD_exchangeAPDUwHash, Character.toString(CMD_prefixchar) + Integer.toString(IDX_exchangeAPDUwHash));
		//Byte and bit, mask and bit operations
		dtuAccessTable.put(CMD_shiftBytesRIGHT, Character.toString(CMD_prefixchar) + Integer.toString(IDX_shiftBytesRIGHT));
		dtuAccessTable.put(CMD_shiftBytesLEFT, Character.toString(CMD_prefixchar) + Integer.toString(IDX_shiftBytesLEFT));
		dtuAccessTable.put(CMD_shiftBitsRIGHT, Character.toString(CMD_prefixchar) + Integer.toString(IDX_shiftBitsRIGHT));
		dtuAccessTable.put(CMD_shiftBitsLEFT, Character.toString(CMD_prefixchar) + Integer.toString(IDX_shiftBitsLEFT));
		dtuAccessTable.put(CMD_maskAND, Character.toString(CMD_prefixchar) + Integer.toString(IDX_maskAND));
		dtuAccessTable.put(CMD_maskOR, Character.toString(CMD_prefixchar) + Integer.toString(IDX_maskOR));
		dtuAccessTable.put(CMD_complement, Character.toString(CMD_prefixchar) + Integer.toString(IDX_complement));
		dtuAccessTable.put(CMD_andNot, Character.toString(CMD_prefixchar) + Integer.toString(IDX_andNot));
		dtuAccessTable.put(CMD_xor, Character.toString(CMD_prefixchar) + Integer.toString(IDX_xor));
		// Bit operations
		dtuAccessTable.put(CMD_setBit, Character.toString(CMD_prefixchar) + Integer.toString(IDX_setBit));
		dtuAccessTable.put(CMD_clearBit, Character.toString(CMD_prefixchar) + Integer.toString(IDX_clearBit));
		dtuAccessTable.put(CMD_flipBit, Character.toString(CMD_prefixchar) + Integer.toString(IDX_flipBit));
		dtuAccessTable.put(CMD_testBit, Character.toString(CMD_prefixchar) + Integer.toString(IDX_testBit));
		// Message display and control
		dtuAccessTable.put(CMD_msg, Character.toString(CMD_prefixchar) + Integer.toString(IDX_msg));
		dtuAccessTable.put(CMD_msgDebug, Character.toString(CMD_prefixchar) + Integer.toString(IDX_msgDebug));
		dtuAccessTable.put(CMD_msgLog, Character.toString(CMD_prefixchar) + Integer.toString(IDX_msgLog));
		dtuAccessTable.put(CMD_showstack, Character.toString(CMD_prefixchar) + Integer.toString(IDX_showstack));
		// Control words
		dtuAccessTable.put(CMD_jmp, Character.toString(CMD_prefixchar) + Integer.toString(IDX_jmp));
		dtuAccessTable.put(CMD_jmpIfTrue, Character.toString(CMD_prefixchar) + Integer.toString(IDX_jmpIfTrue));
		dtuAccessTable.put(CMD_jmpIfFalse, Character.toString(CMD_prefixchar) + Integer.toString(IDX_jmpIfFalse));
		dtuAccessTable.put(CMD_returnID, Character.toString(CMD_prefixchar) + Integer.toString(IDX_returnID));
		dtuAccessTable.put(CMD_return, Character.toString(CMD_prefixchar) + Integer.toString(IDX_return));
		dtuAccessTable.put(CMD_onException, Character.toString(CMD_prefixchar) + Integer.toString(IDX_onException));
	}
	
	private boolean checkBoolean(String str) throws NumberFormatException {
		// Only the exact lowercase strings are accepted; "TRUE" or "1" throws
		// NumberFormatException, which the jump and not words rely on to reject non-boolean
		// values.
		if (str.equals(bTRUE))
			return true;
		else {
			if (str.equals(bFALSE))
				return false;
			else
				throw new NumberFormatException("Invalid boolean word: [" + str + "]");
		}
	}
	public void clear() {
		clearStack();
		clearProperties();
	}

	/**
	 * debugMessage is reset with the properties so that it keeps matching debug.msg.
	 */
	public void clearProperties() {
		configProps.clear();
		debugMessage = false;
	}

	/**
	 * Also empties executeControl, so clear() leaves no stacked state at all.
	 */
	public void clearStack() {
		configStack.clear();
		executeControl.clear();
	}

	/**
	 * Only lowercases; the text is not checked to be hex.
	 */
	public String getHexFromString(String str) {
		return str.toLowerCase();
	}

	// Stack manipulation
	public void push(String str) {
		configStack.push(str);
	}

	public void push(boolean val) {
		if (val)
			configStack.push(bTRUE);
		else
			configStack.push(bFALSE);
	}

	/**
	 * Hex values are kept in lower case, so a chopped or computed value joins with other hex text
	 * without mixed case.
	 */
	public void pushHex(String val) {
		configStack.push(val.toLowerCase());
	}

	public int wordImpl(String word, Hashtable dtuAccessTable) throws EmptyStackException,
			NumberFormatException, SmartCardWordException {
		// word implementation: return code (see on top of this file)
		int cmdcode = IDX_nocode;	// default
		// A word is a command only when its first character is CMD_prefixchar; the rest must then
		// parse as a decimal code, so a literal starting with that character and followed by
		// non-digits throws NumberFormatException, and an unknown code reaches the default case.
		if ((word.length() > 0) && (word.charAt(0) == CMD_prefixchar))
			cmdcode = Integer.parseInt(word.substring(1));
		int retcode = Next_Word;
		String lhs, rhs, prop, val, flag, dtuName;
		int ival, ilen, ioffs, ibit;
		BigInteger bilhs, birhs;
		switch (cmdcode) {
		// A literal is pushed unchanged, case included; an empty word is a literal too.
		case IDX_nocode :
			configStack.push(word);
			break;
		case IDX_setprop :	// top prop, next val
			// The property name is on top and the value below it, so a script pushes the value
			// first: "true" "debug.msg" setprop.
			prop = (String) configStack.pop();
			val = (String) configStack.pop();
			// check if property is valid and modifiable
			// 	[currently, ATR is read-only]
			if (prop.startsWith("atr."))
				throw new SmartCardWordException(
					"ATR property [" + prop + "] is READ ONLY");
			// 	[DTU is stored in dtuAccessTable]
			if (prop.startsWith("dtu.")) {
				// A "dtu." property is stored under the bare suffix ("dtu.port" becomes key
				// "port"), in the same table that holds the word definitions and the _WI_ result
				// entries, and it never reaches configProps.
				dtuName = prop.substring(prop.indexOf("dtu.") + "dtu.".length());
				if (dtuName.length() < 1)
					throw new SmartCardWordException(
						"Missing DTU property name");
				dtuAccessTable.put(dtuName, val);
				break;
			}
			// no other restrictions at present
			configProps.setProperty(prop, val);
			if (prop.equals("debug.msg")) {
				// message setting
				if (checkBoolean(val))
					debugMessage = true;
				else
					debugMessage = false;
			}
			break;
		case IDX_getprop :
			prop = (String) configStack.pop();
			if (prop.startsWith("atr.")) {
				// "atr." names are looked up with the full name, prefix included, and are never
				// writable through setprop.
				val = scid.ATRprops.getProperty(prop);
				if (val == null)
					throw new SmartCardWordException(
						"ATR property [" + prop + "] not found");
			}
			else { // DTU is carried inside dtuAccessTable
				if (prop.startsWith("dtu.")) {
					dtuName = prop.substring(prop.indexOf("dtu.") + "dtu.".length());
					if (dtuName.length() < 1)
						throw new SmartCardWordException(
							"Missing DTU property name");
					val = (String) dtuAccessTable.get(dtuName);
					if (val == null)
						throw new SmartCardWordException(
							"Property [" + prop + "] not found");
				}
				else {
					val = configProps.getProperty(prop);
					if (val == null)
						throw new SmartCardWordException(
							"Property [" + prop + "] not found");
				}
			}
			configStack.push(val);
			break;
			
		case IDX_add :
			// add: rhs lhs - (lhs + rhs)
			birhs = new BigInteger((String) configStack.pop(), 16);
			bilhs = new BigInteger((String) configStack.pop(), 16);
			pushHex(bilhs.add(birhs).toString(16));
			break;
		case IDX_subtract :
			// subtract: rhs lhs - (lhs - rhs)
			birhs = new BigInteger((String) configStack.pop(), 16);
			bilhs = new BigInteger((String) configStack.pop(), 16);
			pushHex(bilhs.subtract(birhs).toString(16));
			break;
		case IDX_equals :
			// equals (ignoring case): [rhs lhs =] (lhs == rhs)
			if (((String) configStack.pop()).equalsIgnoreCase((String) configStack.pop()))
				configStack.push(bTRUE);
			else
				configStack.push(bFALSE);
			break;
		case IDX_hexequals :
			// hexequals: [rhs_hex lhs_hex hexequals]
			birhs = new BigInteger((String) configStack.pop(), 16);
			bilhs = new BigInteger((String) configStack.pop(), 16);
			// Numeric comparison, so "00FF" and "ff" are equal.
			if (bilhs.equals(birhs))
				configStack.push(bTRUE);
			else
				configStack.push(bFALSE);
			break;
		case IDX_lessThan :
			// lessThan: [rhs lhs lt] (lhs < rhs)
			birhs = new BigInteger((String) configStack.pop(), 16);
			bilhs = new BigInteger((String) configStack.pop(), 16);
			// Ordering is numeric on hex values, so "10" "f" > is true even though "10" sorts
			// before "f" as text.
			if (bilhs.compareTo(birhs) < 0)
				configStack.push(bTRUE);
			else
				configStack.push(bFALSE);
			break;
		case IDX_lessThanOrEqual :
			// lessThanOrEqual: [rhs lhs lte] (lhs <= rhs)
			birhs = new BigInteger((String) configStack.pop(), 16);
			bilhs = new BigInteger((String) configStack.pop(), 16);
			if (bilhs.compareTo(birhs) <= 0)
				configStack.push(bTRUE);
			else
				configStack.push(bFALSE);
			break;
		case IDX_greaterThan :
			// greaterThan: [rhs lhs gt] (lhs > rhs)
			birhs = new BigInteger((String) configStack.pop(), 16);
			bilhs = new BigInteger((String) configStack.pop(), 16);
			if (bilhs.compareTo(birhs) > 0)
				configStack.push(bTRUE);
			else
				configStack.push(bFALSE);
			break;
		case IDX_greaterThanOrEqual :
			// greaterThanOrEqual: [rhs lhs gte] (lhs >= rhs)
			birhs = new BigInteger((String) configStack.pop(), 16);
			bilhs = new BigInteger((String) configStack.pop(), 16);
			if (bilhs.compareTo(birhs) >= 0)
				configStack.push(bTRUE);
			else
				configStack.push(bFALSE);
			break;
		case IDX_length:	// str length -> length_hex
			// The character count is pushed in hex: a 17-character string gives "11".
			pushHex(Integer.toString(
				((String) configStack.pop()).length(), 16));
			break;
		case IDX_hexlength:	// hexstr hexlength -> byte length (hex)
			ilen = ((String) configStack.pop()).length();
			// An odd digit count is rounded up to whole bytes: "abc" has 3 digits, counts as 4,
			// and gives "2".
			if ((ilen & 0x01) == 0x01)
				ilen++;
			pushHex(Integer.toString(ilen/2, 16));
			break;
		case IDX_chop :
		case IDX_hexchop :
			// subLength offs str str{offs+subLength} chop, or
			// subLengthHex offsHex hexStr hexStrSub chop
			ilen = Integer.parseInt((String) configStack.pop(), 16);
			ioffs = Integer.parseInt((String) configStack.pop(), 16);
			val = (String) configStack.pop();
			// hexchop counts in bytes, two hex digits each: "a1b2c3d4" "1" "2" hexchop takes 4
			// digits from digit 2 and pushes "b2c3".
			if (cmdcode == IDX_hexchop) {
				ilen = ilen*2;
				ioffs = ioffs*2;
			}
			// The offset must be strictly below the string length, so an empty string, or a chop
			// that starts exactly at the end, always throws.
			if ((ioffs < val.length()) && ((ioffs + ilen) <= val.length())) {
				val = val.substring(ioffs, ioffs + ilen);
				if (cmdcode == IDX_hexchop)
					pushHex(val);
				else
					configStack.push(val);
			}
			else
				throw new SmartCardWordException("length or offset out of range");
			break;
			
		case IDX_dup :
			// dup: [...] argument dup - [... argument argument]
			configStack.push(configStack.peek());
			break;
		case IDX_drop :
			// drop: [... argument drop] - [...]
			configStack.pop();
			break;
		case IDX_not :
			// not: [argument not] - (!argument)
			val = (String) configStack.pop();
			if (checkBoolean(val))
				configStack.push(bFALSE);
			else
				configStack.push(bTRUE);
			break;
		
		case IDX_concat :
			// concat: [str1 str2 concat] - [str1str2]
			rhs = (String) configStack.pop();
			lhs = (String) configStack.pop();
			configStack.push(lhs + rhs);
			break;
		case IDX_swap :
			// swap: [item2 item1 swap] - [item1 item2]
			rhs = (String) configStack.pop();
			lhs = (String) configStack.pop();
			configStack.push(rhs);
			configStack.push(lhs);
			break;
			
		case IDX_clearstack :
			configStack.clear();
			break;

		case IDX_returnID :
			// returnID [hexID string stringUserID returnID] -> null returnID
			dtuAccessTable.put("_WI_TokenID.name", (String) configStack.pop());
			dtuAccessTable.put("_WI_TokenID.ID", (String) configStack.pop());
			retcode = ID_Available;
			break;
		case IDX_return :
			// return -- no ID
			retcode = No_ID;
			break;

		case IDX_sendAPDU :
			// sendAPDU: [APDU sendAPDU] - [ ]
			dtuAccessTable.remove("_WI_Xchange_APDU.rlen");
			dtuAccessTable.put("_WI_Xchange_APDU.APDU",
				(String) configStack.pop());
			retcode = Send_APDU;
			break;
		case IDX_exchangeAPDU :
			// exchangeAPDU: [APDU rlen exchangeAPDU] - [ ]
			ival = Integer.parseInt((String) configStack.pop(), 16);
			// max value is 0xFF
			if (ival > 0xFF)
				throw new SmartCardWordException("length out of range: " + ival);
			dtuAccessTable.put("_WI_Xchange_APDU.rlen",
				Integer.toString(ival, 16));
			dtuAccessTable.put("_WI_Xchange_APDU.APDU",
				(String) configStack.pop());
			// Removing the bitmask keeps one left by an earlier exchangeAPDUwithHash from applying
			// to this plain exchange.
			dtuAccessTable.remove("_WI_Xchange_APDU.bitmask");
			retcode = Xchange_APDU;
			break;
		case IDX_exchangeAPDUwHash :
			// exchangeAPDUwHash: [APDU rlen bitmask exchangeAPDUwithHash] - [ ]
			dtuAccessTable.put("_WI_Xchange_APDU.bitmask",
				(String) configStack.pop());
			ival = Integer.parseInt((String) configStack.pop(), 16);
			// max value is 0xFF
			if (ival > 0xFF)
				throw new SmartCardWordException("length out of range: " + ival);
			dtuAccessTable.put("_WI_Xchange_APDU.rlen",
				Integer.toString(ival, 16));
			dtuAccessTable.put("_WI_Xchange_APDU.APDU",
				(String) configStack.pop());
			retcode = Xchange_APDU;
			break;

		case IDX_shiftBytesRIGHT :
			// shiftBytesRIGHT: value byteOffset -- valueShifted
			ival = Integer.parseInt((String) configStack.pop(), 16);
			birhs = new BigInteger((String) configStack.pop(), 16);
			pushHex(birhs.shiftRight(ival * 8).toString(16));
			break;
		case IDX_shiftBytesLEFT :
			// shiftBytesLEFT: value byteOffset -- valueShifted
			ival = Integer.parseInt((String) configStack.pop(), 16);
			birhs = new BigInteger((String) configStack.pop(), 16);
			pushHex(birhs.shiftLeft(ival * 8).toString(16));
			break;
		case IDX_shiftBitsRIGHT :
			// shiftBitsRIGHT: value bitOffset -- valueShifted
			ival = Integer.parseInt((String) configStack.pop(), 16);
			birhs = new BigInteger((String) configStack.pop(), 16);
			pushHex(birhs.shiftRight(ival).toString(16));
			break;
		case IDX_shiftBitsLEFT :
			// shiftBitsLEFT: value bitOffset -- valueShifted
			ival = Integer.parseInt((String) configStack.pop(), 16);
			birhs = new BigInteger((String) configStack.pop(), 16);
			pushHex(birhs.shiftLeft(ival).toString(16));
			break;
		case IDX_maskAND :
			// maskAND: mask value -- ANDed
			rhs = (String) configStack.pop();
			birhs = new BigInteger(rhs, 16);
			rhs = (String) configStack.pop();
			bilhs = new BigInteger(rhs, 16);
			pushHex((bilhs.and(birhs)).toString(16));
			break;
		case IDX_maskOR :
			// maskOR: mask value -- ORed
			rhs = (String) configStack.pop();
			birhs = new BigInteger(rhs, 16);
			rhs = (String) configStack.pop();
			bilhs = new BigInteger(rhs, 16);
			pushHex((bilhs.or(birhs)).toString(16));
			break;
		case IDX_complement :
			// complement: value -- complement
			birhs = new BigInteger((String) configStack.pop(), 16);
			// BigInteger.not() gives a negative value, so "0" becomes "-1" and "ff" becomes
			// "-100".
			pushHex((birhs.not()).toString(16));
			break;
		case IDX_andNot :
			// andNot: mask value -- andNOTed
			rhs = (String) configStack.pop();
			birhs = new BigInteger(rhs, 16);
			rhs = (String) configStack.pop();
			bilhs = new BigInteger(rhs, 16);
			// Computes value AND NOT mask: "ff" "0f" &~ gives "f0".
			pushHex((bilhs.andNot(birhs)).toString(16));
			break;
		case IDX_xor :
			// xor: mask value -- XORed
			rhs = (String) configStack.pop();
			birhs = new BigInteger(rhs, 16);
			rhs = (String) configStack.pop();
			bilhs = new BigInteger(rhs, 16);
			pushHex((bilhs.xor(birhs)).toString(16));
			break;

		case IDX_setBit :
			// set bitNbr value bit -- result
			rhs = (String) configStack.pop();
			// The bit number is on top, in hex, counted from bit 0: "0" "4" setBit gives "10".
			ibit = Integer.parseInt(rhs, 16);
			if (ibit < 0)
				throw new SmartCardWordException("negative bit number");
			rhs = (String) configStack.pop();
			bilhs = new BigInteger(rhs, 16);
			pushHex((bilhs.setBit(ibit)).toString(16));
			break;
		case IDX_clearBit :
			// clear bitNbr value bit -- result
			rhs = (String) configStack.pop();
			ibit = Integer.parseInt(rhs, 16);
			if (ibit < 0)
				throw new SmartCardWordException("negative bit number");
			rhs = (String) configStack.pop();
			bilhs = new BigInteger(rhs, 16);
			pushHex((bilhs.clearBit(ibit)).toString(16));
			break;
		case IDX_flipBit :
			// flip bitNbr value bit -- result
			rhs = (String) configStack.pop();
			ibit = Integer.parseInt(rhs, 16);
			if (ibit < 0)
				throw new SmartCardWordException("negative bit number");
			rhs = (String) configStack.pop();
			bilhs = new BigInteger(rhs, 16);
			pushHex((bilhs.flipBit(ibit)).toString(16));
			break;
		case IDX_testBit :
			// test bitNbr value bit -- result
			rhs = (String) configStack.pop();
			ibit = Integer.parseInt(rhs, 16);
			if (ibit < 0)
				throw new SmartCardWordException("negative bit number");
			rhs = (String) configStack.pop();
			bilhs = new BigInteger(rhs, 16);
			if (bilhs.testBit(ibit))
				configStack.push(bTRUE);
			else
				configStack.push(bFALSE);
			break;
			
		case IDX_msg :
			// msg message msg -> null msg
			dtuAccessTable.put("_WI_Display_Message",
				(((String) configStack.pop()) + "\n"));
			retcode = Display_Message;
			break;
		case IDX_msgDebug :
			// msg message msgDebug -> null msg
			// only if debug.msg property setting is true
			rhs = (String) configStack.pop();
			if (debugMessage) {
				dtuAccessTable.put("_WI_Display_Message",
					(rhs + "\n"));
				retcode = Display_Message;
			}
			break;
		case IDX_msgLog :
			// msg message msgLog -> null msg 
			dtuAccessTable.put("_WI_Display_Message",
				((String) configStack.pop()));
			retcode = Log_Message;
			break;
		case IDX_showstack :	// showstack ->msg
			// Only reads the stack; items are listed top first, with the top numbered 0.
			val = "";
			// lower numbered items are at the END of the list (they are the added ones)
			int ivar = configStack.size();
			int icount = 0;
			if (ivar > 0) {
				while (ivar-- > 0)
					val += "[(" + (icount++) + "):" + configStack.get(ivar) + "]\n";
			}
			else
				val = "(empty)";
			val += "\n";
			dtuAccessTable.put("_WI_Display_Message", val);
			retcode = Display_Message;
			break;
			
		case IDX_jmp :
			// jmp [.label jmp] -> [ ]
			prop = (String) configStack.pop();
			dtuAccessTable.put("_WI_Jump_Label", prop);
			retcode = Jump;
			break;
		case IDX_jmpIfTrue :
			// jmpIfTrue [flag .label jumpIfTrue] -> [ ]
			prop = (String) configStack.pop();
			flag = (String) configStack.pop();
			if (checkBoolean(flag)) {
				dtuAccessTable.put("_WI_Jump_Label", prop);
				retcode = Jump;
			}
			break;
		case IDX_jmpIfFalse :
			// jmpIfFalse [flag .label jumpIfFalse] -> [ ]
			prop = (String) configStack.pop();
			flag = (String) configStack.pop();
			// When the flag is "true" no label is stored and Next_Word is returned, so execution
			// goes on in sequence.
			if (!checkBoolean(flag)) {
				dtuAccessTable.put("_WI_Jump_Label", prop);
				retcode = Jump;
			}
			break;
		case IDX_onException :
			// onException [.label onException] -> [ ]
			prop = (String) configStack.pop();
			dtuAccessTable.put("_WI_Jump_Label", prop);
			// Only the handler label is recorded; the caller decides how an exception is routed to
			// it.
			retcode = Set_Exception_Handler;
			break;
			
		default:
			throw new SmartCardWordException("Invalid word encountered: [" + word + "]");
		}	//end switch
		return retcode;
	}
}
