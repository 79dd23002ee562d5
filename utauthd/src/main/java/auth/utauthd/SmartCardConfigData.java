package auth.utauthd;

import auth.admin.Admin;
import auth.admin.SmartCardConfigFile;
import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Class:   SmartCardConfigData
 * Subject: Contains data definitions, and methods related to smart card
 *          configuration information.
 */
public class SmartCardConfigData
{
   public static final String id =
      "SmartCardConfigData";

   /*
    * private constructor.
    * Class is not designed to exist in instances.
    */
   private SmartCardConfigData () {}

   /** Smart Card: Configuration files token hashtable key associated
    *              with key value corresponding to the location the text
    *              was read from.
    */
   public static final String ConfigTokensSourceKey =
      "ConfigTokensSourceKey";

   /** Smart Card: String value for ConfigTokensSourceKey path value
    *              indicating the configuration tokens are read from
    *              an LDAP repository, rather than from UTU files.
    */
   public static final String ConfigTokensSourceLDAP =
      "LDAP";

   /** Smart card: Base directory for configuration files
    *
    */
   public static final String ConfigFilesBaseDir = 
      "/etc/opt/SUNWut/smartcard";

   /** initializes smart card configuration information
    *
    * @param tokens the vector to hold the tokens read in
    * @param sources the location(s) to read the configuration files from
    *
    * @returns true when valid configuration tokens were read into
    *          the tokens parameter
    *          false when no valid configuration tokens were obtained.
    *          
    */
   public static boolean init (Vector tokens, String sources)
      {
      if (null==sources)
         {
         return false;
         }

      boolean loadedTokens =
         false;

      /*
       * Parse the source indicators.
       *
       * If an LDAP source, attempt to read from LDAP repository.
       * Otherwise, treat it as a relative pathing of files available
       * from the base path of ConfigFilesBaseDir.
       *
       * Processing will stop when sources are exhausted or
       * once a single source has loaded valid configuration tokens.
       */
      StringTokenizer state = 
         new StringTokenizer (sources);
      String source = null;

      /*
       * Process each of the possible sources until one yields valid
       * configuration data or the sources are exhausted.
       *
       * Load the configuration tokens into the tokens vector if
       * valid configuration data is available.
       */
      while (!loadedTokens && state.hasMoreElements())
         {
         /*
          * Next source indicator
          */
         source = state.nextToken();
         if (source.equals(ConfigTokensSourceLDAP))
            {
            /*
             * Process LDAP path.
             */
            loadedTokens = 
               initFromLDAP (tokens, source);
            }
         else
            {
            /*
             * Process File path
             */
            loadedTokens =
               initFromFiles (tokens, source);
            }
         }

      return loadedTokens;
      }


   /**
    *
    * Acquires signs smart card configuration tokens from file-based source
    * Each file in the set of files, read from directory file, is loaded 
    * into parser individually. Vectors of tokens, one vector per file,
    * are aggregated in the tokens vector, which is populated only
    * if some reasonably valid set of data is acquired.
    *
    * @param tokens the vector to hold the tokens read in
    * @param path the relative path containing configuration file(s)
    * @returns true when valid data detected, false otherwise
    */
   private static boolean initFromFiles (Vector tokens, String path)
      {
      /*
       * Common ivars
       */
      int labelsIndex = 0;
      int firstTokenIndex = 1;

      /*
       * List of configuration files, relative to config base dir.
       */
      Vector configFileNames =
         new Vector ();

      /*
       * Read the directory file for the list of files
       * making up the smart card configuration file set.
       *
       * The directory is a file consisting of list of
       * configuration files to read in.
       *
       * Empty lines, or those starting with '#' are ignored
       */
      String dirFile = path;
      // The directory file, and every name listed in it, are resolved relative to
      // ConfigFilesBaseDir.
      dirFile = ConfigFilesBaseDir + "/" + dirFile;

      BufferedReader dir = null;
      try 
         {
         /*
          * Read the directory of configuration files from the
          * directory file.
          */
         dir =
            new BufferedReader (new FileReader (dirFile));
         String nextFileName = null;

         while (null != (nextFileName = dir.readLine()))
            {
            /*
             * skip blank and comment lines
             */
            nextFileName = nextFileName.trim();
            // Lines are trimmed before testing, so an indented "#" line also counts as a comment.
            if (nextFileName.trim().startsWith("#")
                || nextFileName.length() < 1)
               {
               continue;
               }
            configFileNames.add (ConfigFilesBaseDir + "/" + nextFileName);
            }

         Log.notice ("SmartCardConfigData: read "
            + configFileNames.size()
            + " smartcard configuration files from directory file: "
            + dirFile);
         }
      catch (Exception ex)
         {
         Log.configError ("SmartCardConfigData: unable to read directory file: "
            + dirFile);
         return false;
         }
      finally
         {
         try { if (dir != null) dir.close (); } catch (IOException e) { }
         }

      /*
       * Read the files from the configFileNames names vector
       *
       * Open each file, construct format entry of [name,streamObj],
       * and populate the collection of files
       */
      Vector configFiles =
         new Vector ();

      /*
       * Entry arrangement to represent configuration files.
       */
      final int ConfigFileNameIndex =
         0;

      final int ConfigFileStreamIndex =
         1;

      // Each entry is [path, open stream]. The stream is opened now, and consumed and closed in the
      // parse loop that follows.
      for (int iFile = 0; iFile < configFileNames.size (); iFile++)
         {
         File file = new File ((String)configFileNames.get (iFile));
         String path2 = file.getPath ();

         /*
          * Confirm the file is available for read.
          */
         if (!file.canRead ())
            {
            Log.configError ("SmartCardConfigData: unable to read smart card config file: "
               + path2);
            /*
             * Can't read file. skip to next one
             */
            continue;
            }

         /*
          * Entry for this file
          */
         Vector fileEntry = 
            new Vector ();

         /*
          * Access the file for later processing
          */
         try
            {
            fileEntry.add (ConfigFileNameIndex, file.getPath());
            fileEntry.add (ConfigFileStreamIndex, new FileInputStream (file));
            configFiles.add (fileEntry);
            }
         catch (FileNotFoundException fnfEx)
            {
            Log.configError ("SmartCardConfigData: unable to access smart card config file: "
               + path2);

            /*
             * This shouldn't happen, since we earlier confirmed
             * it exists and is readable.
             *
             * Remove the entry, don't add the file to the collection
             */
            if (null!=fileEntry)
               {
               configFiles.remove (fileEntry);
               }
            }
         }

      /*
       * Parse the tokenized configuration into token vector.
       */
      Hashtable parserState =
         new Hashtable ();
      // Constructed only for its effect on parserState, which the tokenizer then reads.
      new SmartCardWordsImpl (parserState);
      SmartCardConfigTokenizer parser = 
         new SmartCardConfigTokenizer (parserState);
      parser.setLabelsIndex (labelsIndex);
      parser.setFirstTokenIndex (firstTokenIndex);

      /*
       * Will return result on reasonably valid data
       */
      boolean reasonablyValid = false;

       /*
        * Tracks individual tokenizing results
        */
      boolean parseOkay = false;

      /*
       * Process each of the configuration files.
       */
      Enumeration configFilesEnum = configFiles.elements();
      while (configFilesEnum.hasMoreElements() )
         {
         Vector entry = (Vector) configFilesEnum.nextElement();
         String name = (String) entry.get (ConfigFileNameIndex);
         FileInputStream stream = (FileInputStream) entry.get (ConfigFileStreamIndex);

         /*
          * The tokens for an individual file
          */
         Vector fileTokens = 
            new Vector ();

         /*
          * Parse the configuration information
          */
         try
            {
            parseOkay =
               parser.tokenize (stream, fileTokens);
            if (parseOkay)
               {
               /*
                * Successfully parsed file. If we got at least one
                * reasonable token back, it's reasonable data.
                */
               int nTokens =
                  fileTokens.size() - firstTokenIndex; 
               Log.notice ("SmartCardConfigData: " + name 
                  + ": " + nTokens
                  + " tokens processed");
               // A file that parses with zero tokens is still added to tokens; it simply does not
               // make the result valid.
               tokens.add (fileTokens);

               /*
                * Set label for the source of these tokens
                */
               Hashtable labels = 
                  (Hashtable) fileTokens.get (labelsIndex);
               labels.put (ConfigTokensSourceKey, name);
               /*
                * Track final validity of configuration tokens
                */
               if (nTokens > 0 )
                  {
                  reasonablyValid = true; 
                  }
               }
            else
               {
               /* 
                * Error processing input 
                */
               Log.configError ("SmartCardConfigData: " + name 
                  + ": " + "error tokenizing input");
               }
            }
         catch (SmartCardWordException ex)
            {
            /* 
             * Error processing input 
             */
            Log.configError ("SmartCardConfigData: " + name 
               + ": " + ex.getMessage());
            tokens.remove (fileTokens);
            }
         finally
            {
            try { stream.close (); } catch (IOException e) { }
            }

         } /* end:foreach entry*/

      /*
       * Tracks validity of all files combined
       */
      if (!reasonablyValid)
         {
         Log.notice ("SmartCardConfigData: none of the smartcard configuration files contained valid configuration information");
         }

      return reasonablyValid;
      }



   /** 
    * Acquires and parses smart card configuration tokens from LDAP source.
    * Each of the files associated by admin is parsed individually.
    * Collection of vectors containing tokens is aggregated into the
    * tokens vector. 
    *
    * @param tokens the vector to hold the tokens read in,
    *               populated only by valid configuration data sets
    * @param sourceName the LDAP source of configuration files
    * @return true if valid data detected, false otherwise
    */
   private static boolean initFromLDAP (Vector tokens, String sourceName)
      {
      /*
       * Access the admin
       */
      Admin admin =
         AuthRecord.getAdmin();
      if (null==admin)
         {
         Log.notice ("SmartCardConfigData: " + sourceName
            + " not configured for server side smartcard identification");
         return false;
         }

      /*
       * Access the smart card configuration files
       */
      SmartCardConfigFile [] configFiles =
         admin.getConfigFiles();
      if (null==configFiles)
         {
         Log.notice ("SmartCardConfigData: " + sourceName
            + " contains no smartcard configuration files");
         return false;
         }

      /*
       * Common ivars
       */
      int labelsIndex = 0;
      int firstTokenIndex = 1;

      /*
       * Log the number of configuration files available from the source.
       */
      Log.notice ("SmartCardConfigData: read "
         + configFiles.length
         + " smartcard configuration files from "
         + sourceName);

      /*
       * Our returnable indicator
       */
      boolean reasonablyValid = false;

      /*
       * Our parser
       */
      Hashtable parserState =
         new Hashtable ();
      new SmartCardWordsImpl (parserState);
      SmartCardConfigTokenizer parser = 
         new SmartCardConfigTokenizer (parserState);
      parser.setLabelsIndex (labelsIndex);
      parser.setFirstTokenIndex (firstTokenIndex);

      /*
       * Tracks individual tokenizing results
       */
      boolean parseOkay = false;

      /*
       * Process each of the configuration files.
       */
      for (int iFile = 0; iFile < configFiles.length; iFile++)
         {
         /*
          * Source of the file info
          */
         String name =
            configFiles[iFile].name;

         /*
          * The file data
          */
         String fileData =
            configFiles[iFile].file;
         // Uses the platform default charset, whereas the file path hands raw file bytes to the
         // tokenizer.
         byte[] fileBytes =
            fileData.getBytes();
         
         /*
          * Acquires the tokens for an individual file
          */
         Vector fileTokens = 
            new Vector ();

         /*
          * Parse the configuration information
          */
         try
            {
            parseOkay =
               parser.tokenize (fileBytes, fileTokens);
            if (parseOkay)
               {
               /*
                * Successfully parsed file. If we got at least one
                * reasonable token back, it's reasonable data.
                */
               int nTokens =
                  fileTokens.size() - firstTokenIndex; 
               Log.notice ("SmartCardConfigData: " + name 
                  + ": " + nTokens
                  + " tokens processed");
               tokens.add (fileTokens);

               /*
                * Set label for the source of these tokens
                */
               Hashtable labels = 
                  (Hashtable) fileTokens.get (labelsIndex);
               labels.put (ConfigTokensSourceKey, name);
               /*
                * Track final validity of configuration tokens
                */
               if (nTokens > 0 )
                  {
                  reasonablyValid = true; 
                  }
               }
            else
               {
               /* 
                * Error processing input 
                */
               Log.configError ("SmartCardConfigData: " + name 
                  + ": " + "error tokenizing input");
               }
            }
         catch (SmartCardWordException ex)
            {
            /* 
             * Error processing input 
             */
            Log.configError ("SmartCardConfigData: " + name 
               + ": " + ex.getMessage());
            tokens.remove (fileTokens);
            }

         } /* end:forloop iFiles*/

      /*
       * Tracks validity of all files combined
       */
      if (!reasonablyValid)
         {
         Log.notice ("SmartCardConfigData: none of the smartcard configuration files contained valid configuration information");
         }

      return reasonablyValid;
      }

}
