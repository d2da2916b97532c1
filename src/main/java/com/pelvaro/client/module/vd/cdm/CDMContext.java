package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.EngineStrings;
import com.pelvaro.hdx.client.session.SessionContext;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

/**
 * A CDMContext stores and manages the state of a
 * client drive mapping session.
 */
class CDMContext {
  private String paths[] = new String[26];
  private boolean readPrompt[] = new boolean[26];
  private boolean writePrompt[] = new boolean[26];
  private boolean writeAllowed[] = new boolean[26];
  private boolean readAllowed[] = new boolean[26];
  private boolean removable[] = new boolean[26];

  private String[] volumeNames = new String[26];


  private SessionContext display;

  /**
   * Only paths of the form "X:..." with a mapped, permitted drive pass; the first prompt answer is
   * stored so the user is asked once per drive and mode.
   */
  private boolean canAccess(String path, boolean doWrite) {
    if(path.length() > 2 && path.charAt(1) == ':') {
      //Drive letter is a valid type.
      char letter = getDriveFromPath(path);
      //is the drive mapped and, if we are
      //doing a write, is write allowed on the
      //drive
      if(isAccessAllowed(letter, doWrite)) {
        //Do we need to prompt for access?
        boolean result = true;
        if(mustPrompt(letter, doWrite)) {
          result = doPrompt(letter, doWrite);
          setPromptResult(letter, doWrite, result);
        }
        return result;
      }
    }
    return false;
  }

  /**
   * The title resource string is passed as the message argument and the message resource string as
   * the title argument; the dialog text comes from CDM_ACCESS_TITLE and CDM_ACCESS_MESSAGE.
   */
  private boolean doPrompt(char drive, boolean doWrite) {
    String op;
    String title;
    if(doWrite) {
      op = EngineStrings.getBundle().getString("CDM_TITLE_WRITE");
      title = EngineStrings.getBundle().getString("CDM_MESSAGE_WRITE");
    }
    else {
      op = EngineStrings.getBundle().getString("CDM_TITLE_READ");
      title = EngineStrings.getBundle().getString("CDM_MESSAGE_READ");
    }

    Object messageArguments[] = {title};
    String message = MessageFormat.format(EngineStrings.getBundle().getString("CDM_ACCESS_TITLE"), new Object[] {op});
    String msgText = MessageFormat.format(EngineStrings.getBundle().getString("CDM_ACCESS_MESSAGE"), messageArguments);

    try {
      return this.display.channel.awaitResponse(message, msgText);
    }
    catch(InterruptedException ex) {
    	return false;
    }
  }

  /**
   * Starts at index 2, so A and B are never assigned; returns -1 when C to Z are all taken.
   */
  private int getCDMNextDriveLetterIndexToMap()
  {
      for(int i=2;i<26;i++) {
          if(paths[i] == null)
          {
              return i;
          }
      }
      return -1; // No drive unmapped available
  }

  private int getIndex(char driveLetter) {
    // Lower-case letters give indexes above 26 and throw; callers upper-case first through
    // getDriveFromPath.
    int index = driveLetter - 'A';
    if(index < 0 || index > 26) {
      throw new IllegalArgumentException("Invalid drive char: '" + driveLetter + "'.  Error in hyperspace ether?");
    }
    return index;
  }

  /**
   * Drops a single trailing "/" so "x/" and "x" compare equal.
   */
  private String getPlainString(String path) {
    int decrement = 0;
    if (path.endsWith("/")) {
        decrement=1;
    }
    String temp = path.substring(0,path.length() - decrement);
    return temp;
  }

  private boolean mustPrompt(char letter, boolean doWrite) {
    int index = getIndex(letter);
    if(doWrite) {
      return writePrompt[index];
    }
    return readPrompt[index];
  }

  /**
   * Returns true if we are allowed to do
   * a specified operation on this drive.
   * 
   * For example, you might not be allowed to
   * write or maybe the drive has not been
   * mapped.
   */
  boolean isAccessAllowed(char letter, boolean write) {
    int index = getIndex(letter);
    boolean hasRootWriteAccess = CDMVirtualDriver.getSdcardAccessLevel() == 1;
    boolean hasRootReadAccess = hasRootWriteAccess || CDMVirtualDriver.getSdcardAccessLevel() == 2;
    if(write) {
      return writeAllowed[index] && hasRootWriteAccess;
    }
    return readAllowed[index] && hasRootReadAccess;
  }

  boolean canRead(String path) {
    return canAccess(path, false);
  }

  boolean canWrite(String path) {
    return canAccess(path, true);
  }

  /**
   * Given that we are attempting to access the path
   * and it is valid, what is the absolute reference to
   * the Java file object.
   * 
   * The drive, presumably, has been determined to be a valid
   * drive letter (i.e. one that has been allocated so far) prior
   * to invoking this method.
   */
  String resolvePath(String path, boolean followSymLinks) {
    // Requires a "X:\" prefix, and dot segments are resolved before the drive root is prepended.
    if(path.length() > 2 && path.charAt(1) == ':' && path.charAt(2) == '\\') {
      path = CDMPaths.resolveDotSegments(path);
      if (path == null) {
      	return null;        // attempt to .. off the top
      }
      char letter = getDriveFromPath(path);
      String drivePath = getDrivePath(letter);
      String newPath = drivePath + path.substring(3).replace('\\', File.separatorChar);
      // After canonicalising, the result must stay under the drive root, so symlinks cannot lead
      // outside it; a failure returns null.
      if (followSymLinks && PlatformUtils.isUnsupported()) {
        try {
          newPath = new File(newPath).getCanonicalPath();
          if (newPath.startsWith(new File(drivePath).getCanonicalPath())) {
            return newPath;
          }
        } catch (IOException e) {
        }
        return null;
      } else {
        return newPath;
      }
    }
    return null;
  }

  String getDrivePath(char letter) {
    int index = getIndex(letter);
    return paths[index];
  }

  boolean isRemovable(char letter) {
    int index = getIndex(letter);
    return removable[index];
  }

  boolean isPathRemovable(String path) {
    char letter = getDriveFromPath(path);
    return isRemovable(letter);
  }

  public char getDriveFromPath(String path) {
    return Character.toUpperCase(path.charAt(0));
  }

  public String getVolumeName(String path){
      int index  = getIndex(getDriveFromPath(path));
      return volumeNames[index];
  }

  void setPromptResult(char letter, boolean write, boolean result) {
    int index = getIndex(letter);
    if(write) {
      writePrompt[index] = false;
      writeAllowed[index] = result;
    }
    else {
      readPrompt[index] = false;
      readAllowed[index]=result;
    }
  }

  /**
   * Returns the drive number counted from 1 (C is 3), or -1 if no mapping matches.
   */
  int unmapPath(String path) {
    for(int i = 2; i < 26; i++) {
      if(paths[i] != null) {
            String temp = getPlainString(paths[i]);
            String path2 = getPlainString(path);
            if(temp.equals(path2)) {
                char letter = (char)('A' + i);
                // Mapping to null path clears mapping
                setDriveMapping(letter, null, false, false, false, false, null);
                return i+1;
            }
      }
    }

    return -1;
  }

  void setDisplay(SessionContext context) {
    this.display = context;
  }

  /**
   * A null path clears every flag for the drive; a mapped drive is always readable, with prompts
   * governed by the access flags.
   */
  void setDriveMapping(char letter, String path, boolean readAccess, boolean writeAccess, boolean isWritable, boolean isRemovable, String name) {
    int index = getIndex(letter);
    paths[index] = path;
    if(path != null) {
      readPrompt[index] = readAccess;
      writePrompt[index] = writeAccess;
      readAllowed[index] = true;
      writeAllowed[index] = isWritable;
      removable[index] = isRemovable;
    }
    else {
      readPrompt[index] = false;
      writePrompt[index] = false;
      readAllowed[index] = false;
      writeAllowed[index] = false;
      removable[index] = false;
    }
    volumeNames[index] = name;
  }

    /**
     *
     * @param MEDIAPATH Directory path it needs to be mapped to.
     * @param MOUNTMODE mounted_rw/mounted_ro
     * @param VOLUMEINFO Name to be displayed on desktop
     * @return Mapped Drive Letter
     */
    int mapPath(String MEDIAPATH,String MOUNTMODE,String VOLUMEINFO)
    {
        // Returns 0 when the path overlaps an existing mapping in either direction, the new drive
        // number otherwise, and 0 also when no letter is free (-1 + 1).
        int freeDriveIndex = getCDMNextDriveLetterIndexToMap();

        for(int i = 2; i < 26; i++) {
            if(paths[i] != null && MEDIAPATH != null) {
                if(paths[i].contains(MEDIAPATH) || paths[i].equals(MEDIAPATH)||MEDIAPATH.contains(paths[i]))
                {
                    return 0;
                }
            }
        }

        if(freeDriveIndex >= 2)
        {
            setDriveMapping((char) (freeDriveIndex + 'A'), MEDIAPATH, false,
                            false, (MOUNTMODE.equals("mounted_ro") ? false : true),
                            true, VOLUMEINFO);
        }
        return freeDriveIndex + 1;
    }
}
