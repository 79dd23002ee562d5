package auth.utauthd;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SmartCardConfigTokenizer
{
    private Hashtable cmd_list; // contains reserved words list

    private char CMD_prefixchar = SmartCardWordsImpl.CMD_prefixchar;
    private static final String StartWords = "--StartWords--";
    private static final String EndWords = "--EndWords--";
    private String labelSuffix = "::";

    private int labelsIndex = 0;
    private int firstTokenIndex = 1;// subtracted from the token count when reporting a token position

    /**
     * Constructor.
     **/
    public SmartCardConfigTokenizer (Hashtable cmd_list)
    {
       this.cmd_list = cmd_list;
    }
    public void setCMDprefix (char prefixChar) { this.CMD_prefixchar = prefixChar;  }
    public void setFirstTokenIndex (int newIndex) { firstTokenIndex = newIndex;  }
    public void setLabelSuffix (String newSuffix) { labelSuffix = newSuffix;  }
    public void setLabelsIndex (int newIndex) { labelsIndex = newIndex;  }
    /**
     * Tokenize a smart card configuration.
     * @param in the input stream
     * @param tokens a Vector object that will hold a Hashtable and tokens
     * @return true if successful, false if not
     **/
    public boolean tokenize (InputStream in, Vector tokens)
      throws SmartCardWordException
    {
       BufferedReader r = new BufferedReader (new InputStreamReader (in));
       StreamTokenizer st = new StreamTokenizer (r);

       st.commentChar ('#');
       st.quoteChar ('\"');

       // Most punctuation and the digits become word characters, so names like "--StartWords--" or
       // "x::" arrive as one word and numbers arrive as words. '"' and '#' keep their quote and
       // comment roles, and '\' stays ordinary, which the default case rejects.
       st.ordinaryChars ('!', '!');
       st.wordChars     ('!', '!');
       st.ordinaryChars ('$', '/');
       st.wordChars     ('$', '/');
       st.ordinaryChars ('0', '@');
       st.wordChars     ('0', '@');
       st.ordinaryChars ('[', '[');
       st.wordChars     ('[', '[');
       st.ordinaryChars (']', '`');
       st.wordChars     (']', '`');
       st.ordinaryChars ('{', '~');
       st.wordChars     ('{', '~');

       boolean tokenizingEnabled = false;

       Hashtable labels = new Hashtable();
       tokens.add( labels ); // index points at Hashtable

       try {
          for (int token_type; (token_type = st.nextToken()) != StreamTokenizer.TT_EOF; ) {
             // With the default of 1 the labels table at index 0 is not counted, so the first
             // token is reported as position 0.
             int vecIndex = tokens.size() - firstTokenIndex;
             switch (token_type) {
             case StreamTokenizer.TT_EOL: break;
             // Quoted text is added as-is, with no label or reserved-word lookup.
             case '"':
                if (tokenizingEnabled) {
                   tokens.add( st.sval );
                }
                break;
             case StreamTokenizer.TT_NUMBER:
                break; // no numbers are expected
             case StreamTokenizer.TT_WORD:
                String wd = st.sval;

                if (tokenizingEnabled) {
                   if (wd.equals (StartWords))
                      throw new SmartCardWordException (st.lineno(), vecIndex, "StartWords seen while tokenizing enabled");

                   if (wd.equals (EndWords)) {
                      tokenizingEnabled = false;
                      break;
                   }

                   int suffix_len;
                   String label;
                   String cmd_hex;

                   // Only a suffix found after position 0 makes a label, so a bare "::" is kept as
                   // an ordinary word. With "a::b" the label is "a" and the text after the suffix
                   // is dropped.
                   if ((suffix_len=wd.lastIndexOf(labelSuffix)) > 0) {
                      label = wd.substring (0, suffix_len);

                      if (labels.containsKey( label ))
                         throw new SmartCardWordException (st.lineno(), vecIndex, "duplicate label: "+label);
                      if (cmd_list.get (label) != null)
                         throw new SmartCardWordException (st.lineno(), vecIndex, "reserved word used as label: "+label);

                      // Stores the index the next token will take, as a string, so a label names
                      // the token after it. With the table plus three tokens in the vector, "L::"
                      // maps to "4".
                      labels.put( label, new Integer(tokens.size()).toString() );
                   }
                   else if ((cmd_hex=(String)cmd_list.get (wd)) != null) {
                      tokens.add( cmd_hex );
                   } else tokens.add( wd );
                }
                else if (wd.equals (StartWords)) tokenizingEnabled = true;
                else if (wd.equals (EndWords))   throw new SmartCardWordException (st.lineno(), vecIndex, "EndWords seen while tokenizing disabled");

                break;
             default:
                throw new SmartCardWordException (st.lineno(), vecIndex, "StreamTokenizer returned unexpected token type: "+token_type);
             }
          }
          // Input that ends inside a block still counts as success.
          return true;
       } catch (IOException e) { }

       // On a read error, tokens keeps whatever was added before it.
       return false;
    }
    /**
     * Tokenize a smart card configuration.
     * @param byteArray the input stream (in the form of a byte array)
     * @param tokens a Vector object that will hold a Hashtable and tokens
     * @return true if successful, false if not
     **/
    public boolean tokenize (byte[] byteArray, Vector tokens)
      throws SmartCardWordException
    {
       return tokenize (new ByteArrayInputStream( byteArray ), tokens);
    }
   /**
    * Create a configuration from previously tokenized byte array.
    * @param tokens_vec a Vector containing a Hashtable and tokens
    * @param out receives a string-wise re-creation of the tokenized stream
    * @return true if successful, false if not
    **/
   public boolean unTokenize (Vector tokens_vec, OutputStream out)
   {
      Enumeration en = tokens_vec.elements();

      if (! en.hasMoreElements()) return false;

      Hashtable labels = (Hashtable) en.nextElement();
      if (labels == null) return false;

      try {
         out.write (("["+labels.toString()+"] ").getBytes());
      } catch (IOException e) {
         return false;
      }

      while (en.hasMoreElements()) {
         // Every element after the table must be a String, or the cast throws.
         String token = (String) en.nextElement();
         // If several names map to this value, the first one the enumeration yields is used, and
         // the value's first character is left out.
         if (cmd_list.containsValue( token )) {
            Enumeration keys_e;
            for (keys_e=cmd_list.keys(); keys_e.hasMoreElements(); ) {
               String cmdName = (String) keys_e.nextElement();
               String cmdValue = (String) cmd_list.get( cmdName );
               if (cmdValue.equals( token )) {
                  token = cmdName+"("+token.substring(1)+")";
                  break;
               }
            }
         }
         try {
            out.write (("["+token+"] ").getBytes());
         } catch (IOException e) {
            return false;
         }
      }

      return true;
   }

}
