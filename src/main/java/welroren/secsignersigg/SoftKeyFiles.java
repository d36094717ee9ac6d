package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Reads and writes the saved software key file, which holds 3 blocks (key, certificate, name) or 5
 * blocks (plus the source key path and its SHA-1 digest).
 */
class SoftKeyFiles
{
  public SoftKeyFiles()
  {
  }

  /**
   * Loads a software key and certificate either from the files given with <code>keyFile</code> and
   * <code>certFile</code> if <code>keyFile</code> is not null or from a saved entry specified by <code>fileName</code>.
   * @param keyFile Optional file path from which to load the key. If null, the saved entry is loaded.
   * @param keyName Descriptive name of the soft key
   * @param fileName Path to file in which key is stored
   * @param usedKeyFiles Receives the path of the key file the saved entry was created from, if any. If
   *   <code>checkKey</code> is set, the path is only added if the key file still matches the saved digest.
   */
  public static String loadSoftKey(ByteArray keyBuf, ByteArray certBuf, String keyFile, String certFile,
                                   String keyName, String fileName, boolean checkKey,
                                   Vector usedKeyFiles)
  {
    String resultKeyName = null;
    if(null != keyFile)
    { // Load key and certificate from the external files
      try
      {
        byte[] externalKey = UrlContentLoader.readFile(keyFile);
        keyBuf.setData(externalKey);
        // Without an explicit name, the file name of the key file is used, so "/x/my.p12" gives
        // "my.p12".
        if(null == keyName)
          keyName = new File(keyFile).getName();
        // The name is returned only if the key file could be read; after a read error the result
        // stays null.
        resultKeyName = keyName;
      }
      catch(IOException e)
      {
        Log.warn("Cannot read soft key file " + keyFile + " : " + e.toString());
      }
      // The certificate is read even if reading the key failed.
      if(null != certFile)
      {
        try
        {
          certBuf.setData(UrlContentLoader.readFile(certFile));
        }
        catch(IOException e)
        {
          Log.warn("Cannot read soft cert file " + certFile + " : " + e.toString());
        }
      }
    }
    else
    { // Load key and certificate from the saved entry file
      // A missing saved file is not an error; the result is then null and the buffers stay
      // unchanged.
      if((new File(fileName)).exists())
      {
        byte[][] keyBunch = UrlContentLoader.readBinaryLines(fileName);
        int arrayCount = keyBunch == null ? 0 : keyBunch.length;
        // Any other block count, including an unreadable file, is logged and yields null without
        // filling the buffers.
        if(arrayCount != 3 && arrayCount != 5)
        {
          Log.error("Error: Data in file '" + fileName + "' corrupt.");
        }
        else
        {
          if(checkKey)
          {
            // A 3-block entry has no source path to check against, so checkKey rejects it.
            if(arrayCount == 3)
            {
              Log.info("Ignore previously used software key: No software key file given.");
              return null;
            }
            else
            {
              try
              {
                // File path of source key file
                String keyPath = new String(keyBunch[3], "UTF-8");
                Log.debug("Checking previously used software key file '" + keyPath + "'.");
                File keyFile2 = new File(keyPath);
                if(!keyFile2.exists())
                {
                  Log.info("Ignore previously used software key: Software key file '"
                      + keyPath + "' could not be found.");
                  return null;
                }
                byte[] fileContent;
                Sha1Digest hasher = new Sha1Digest();
                try
                {
                  fileContent = UrlContentLoader.readFile(keyPath);
                  hasher.update(fileContent);
                }
                catch(IOException e)
                {
                  Log.info("Ignore previously used software key: Software key file '"
                      + keyPath + "' could not be read: " + e);
                  return null;
                }
                // Rejects the saved entry if the key file changed since it was saved, comparing
                // SHA-1 of the current content with block 4.
                if(!ByteUtil.areEqual(hasher.digest(), keyBunch[4]))
                {
                  Log.info("Ignore previously used software key: "
                      + "Content of software key file '"
                      + keyPath + "' does not coincide with previously used key.");
                  return null;
                }
                // The key file still matches the saved digest: report its path to the caller
                usedKeyFiles.add(keyPath);
              }
              catch(UnsupportedEncodingException e)
              {
                throw new IllegalStateException("JVM does not know UTF-8: "
                                                + e.getMessage());
              }
            }
          }
          else
          {
            // Without checkKey the path is reported without comparing digests.
            if(arrayCount == 5)
              try
              {
                // File path of source key file
                usedKeyFiles.add(new String(keyBunch[3], "UTF-8"));
              }
              catch(UnsupportedEncodingException e)
              {
                throw new IllegalStateException("JVM does not know UTF-8: "
                                                + e.getMessage());
              }
          }
          // Take over the key and certificate blobs
          keyBuf.setData(keyBunch[0]);
          certBuf.setData(keyBunch[1]);
          try
          {
            resultKeyName = new String(keyBunch[2], "UTF-8");
          }
          catch(UnsupportedEncodingException e)
          {
            throw new IllegalStateException("JVM does not know UTF-8: "
                                            + e.getMessage());
          }
        }
      }
    }
    return resultKeyName;
  }

  /**
   * Saves the given <code>keyData</code> in the file with the given <code>fileName</code>.
   * @param keyData Key data to be saved in file <code>fileName</code>
   * @param certData The certificate data of the given key
   * @param keyName The name of the key to be saved
   * @param keySearchPath If given, is the path to the key file from which the key has
   *   been loaded. Otherwise, pass <code>null</code>.
   * @param fileName The file to which to save the key
   */
  public static void saveSoftKey(byte[] keyData, byte[] certData, String keyName, String keySearchPath,
                                 String fileName)
  {
    // Block layout has to match what loadSoftKey expects.
    byte[][] blocks;
    try
    {
      // An empty search path counts as absent and gives the 3-block form.
      int arrayCount = keySearchPath != null && keySearchPath.length() > 0 ? 5 : 3;
      blocks = new byte[arrayCount][];
      blocks[0] = keyData;
      blocks[1] = certData;
      // A null name is stored as "-", so loading it back returns "-" rather than null.
      blocks[2] = (keyName == null ? "-" : keyName).getBytes("UTF-8");
      if(arrayCount == 5)
      {
        blocks[3] = keySearchPath.getBytes("UTF-8");
        // Write the key digest, too, in order to be able to check the key file later
        Sha1Digest digestEngine = new Sha1Digest();
        digestEngine.update(keyData);
        blocks[4] = digestEngine.digest();
      }
    }
    catch(UnsupportedEncodingException e)
    {
      throw new IllegalStateException("JVM does not know UTF-8: " + e.getMessage());
    }
    UrlContentLoader.writeLines(fileName, blocks);
  }
}
