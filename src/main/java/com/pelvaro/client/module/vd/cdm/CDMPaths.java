package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.common.uihdx.util.PlatformUtils;

import java.io.File;
import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * Static helpers for drive-style paths written as "X:\...".
 */
final class CDMPaths {
  private static final String ALL_SEPARATORS= "\\/";
  private CDMPaths() {
    //Statics only
  }

  /**
   * Resolve dot-segments within a path and canonicalise separators.
   * Returns <code>null</code> if the dot-dots climb above the root
   * of the path.  Trailing separators are preserved.
   */
  static String resolveDotSegments(String path) {
    // Assumes a 3-character "X:\" prefix; shorter paths are not handled.
    if (path.length() == 3) // D:\ is canonical
      return path;
    boolean trailingSeparator = ALL_SEPARATORS.indexOf(path.charAt(path.length()-1)) != -1;
    String prefix = path.substring(0,3);
    StringTokenizer tok = new StringTokenizer(path.substring(3), ALL_SEPARATORS);
    Stack segs = new Stack();
    try {
      while (tok.hasMoreElements()) {
        String seg = tok.nextToken();
        // An extra ".." empties the stack and throws, which is mapped to null. For example,
        // "C:\a\..\.." becomes null, while "C:\a\.\b\..\c" becomes "C:\a\c".
        if (seg.equals("..")) {
          segs.pop();
        } else if (seg.equals(".")) {
          // current directory: nothing to do
        } else {
          segs.push(seg);
        }
      }
      String name = null;
      while (!segs.empty()) {
        // Pops the segments in reverse to rebuild the order, always joining them with backslashes.
        name = (String)(segs.pop()) + (name == null ? "" : "\\" + name);
      }
      String newPath = prefix + (name == null ? "" : name);
      newPath += (!trailingSeparator ? "" : "\\" );
      return newPath;
    }
    catch (EmptyStackException ex) {
      return null;  // attempt to .. off the top
    }
  }
  /**
   * Returns the canonical directory path with a trailing separator, or null for a null input or a
   * path that is not a directory.
   */
  public static String getCanonicalDirectory(String path){
    if(path == null){
      return null;
    }

    if(!path.endsWith(File.separator)){
      path = path +File.separator;
    }

    File tempFile = new File(path);
    try{
      path = tempFile.getCanonicalPath();
      if(tempFile.isDirectory()){
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        return normalisePath(path);
      }

      if (path.length() == 3 && path.endsWith(":\\")) {
          path = new File(path+"a\\").getCanonicalPath();
      }
    }
    catch (IOException ignored)
    {
     // Fall back to the absolute path when the canonical path cannot be resolved
     path = tempFile.getAbsolutePath();

     if (!path.endsWith(File.separator)) {
         path = path + File.separator;
     }
     return normalisePath(path);
    }
    return null;
  }
  private static String normalisePath(String path)
  {
      /* Upper-case the drive letter of a Windows path */
      if (path == null)
      {
          return null;
      }
      if (PlatformUtils.isWindows() && path.length() >= 3
              && path.charAt(1) == ':' && path.charAt(2) == '\\')
      {
          String ret = path.substring(0, 1).toUpperCase()
                  + path.substring(1);
          return ret;
      }
      return path;
  }
}
