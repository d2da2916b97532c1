package com.pelvaro.client.module.vd.cdm;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Locale;

/**
 * Maps server paths of a mapped drive onto local files, and gives them the DOS view the protocol
 * carries: packed date and time, and 8.3 short names.
 */
class FileManipulator {
  private static final String SHORT_NAME_INVALID = "\"*+,/:;<=>?[\\]| ";

  private final CDMContext cdmContext;

  FileManipulator(CDMContext cdmContext) {
    this.cdmContext = cdmContext;
  }

  String resolvePath(String path, boolean followSymLinks) {
    return this.cdmContext.resolvePath(path, followSymLinks);
  }

  File toFile(String path) {
    return new File(path);
  }

  /**
   * The last-modified time as DOS date (high 16 bits) and DOS time (low 16 bits), local time.
   */
  long getLastModified(File file) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(file.lastModified());
    int year = Math.max(0, c.get(Calendar.YEAR) - 1980);
    long date = (year << 9) | ((c.get(Calendar.MONTH) + 1) << 5) | c.get(Calendar.DAY_OF_MONTH);
    long time = (c.get(Calendar.HOUR_OF_DAY) << 11) | (c.get(Calendar.MINUTE) << 5) | (c.get(Calendar.SECOND) / 2);
    return ((date & 0xFFFF) << 16) | (time & 0xFFFF);
  }

  /**
   * True when the name is already a valid 8.3 name: upper case, at most 8 characters, one dot and
   * an extension of at most 3, each character a single byte in the encoding.
   */
  boolean isShortName(String name, String encoding) {
    if (name.equals(".") || name.equals("..")) {
      return true;
    }
    int dot = name.indexOf('.');
    String base = dot < 0 ? name : name.substring(0, dot);
    String ext = dot < 0 ? "" : name.substring(dot + 1);
    if (base.isEmpty() || base.length() > 8 || ext.length() > 3 || ext.indexOf('.') >= 0
        || (dot >= 0 && ext.isEmpty()) || !name.equals(name.toUpperCase(Locale.ROOT))) {
      return false;
    }
    for (int i = 0; i < name.length(); i++) {
      char ch = name.charAt(i);
      if (ch != '.' && (ch < 0x20 || SHORT_NAME_INVALID.indexOf(ch) >= 0)) {
        return false;
      }
    }
    return CDMVirtualDriver.encodeString(name, encoding).length == name.length();
  }

  /**
   * The 8.3 alias of a long name: the first six valid characters of the base, "~" and a number,
   * then the first three of the last extension. In a directory the number is the first one whose
   * alias no entry there holds; without a directory it is 1.
   */
  String toShortName(File directory, String name, String encoding) {
    int dot = name.lastIndexOf('.');
    String base = clean(dot > 0 ? name.substring(0, dot) : name, encoding);
    String ext = clean(dot > 0 ? name.substring(dot + 1) : "", encoding);
    if (base.length() > 6) {
      base = base.substring(0, 6);
    }
    if (ext.length() > 3) {
      ext = ext.substring(0, 3);
    }
    String[] siblings = directory != null ? directory.list() : null;
    for (int n = 1; ; n++) {
      String suffix = "~" + n;
      String head = base.length() + suffix.length() > 8 ? base.substring(0, 8 - suffix.length()) : base;
      String alias = head + suffix + (ext.isEmpty() ? "" : "." + ext);
      if (siblings == null || !contains(siblings, alias)) {
        return alias;
      }
    }
  }

  private static boolean contains(String[] names, String alias) {
    for (String s : names) {
      if (s.equalsIgnoreCase(alias)) {
        return true;
      }
    }
    return false;
  }

  private static String clean(String part, String encoding) {
    StringBuilder sb = new StringBuilder();
    String upper = part.toUpperCase(Locale.ROOT);
    Charset charset = encoding != null && Charset.isSupported(encoding) ? Charset.forName(encoding) : Charset.defaultCharset();
    for (int i = 0; i < upper.length(); i++) {
      char ch = upper.charAt(i);
      if (ch == '.' || ch == ' ' || ch < 0x20 || SHORT_NAME_INVALID.indexOf(ch) >= 0) {
        continue;
      }
      sb.append(String.valueOf(ch).getBytes(charset).length == 1 && charset.newEncoder().canEncode(ch) ? ch : '_');
    }
    return sb.toString();
  }
}
