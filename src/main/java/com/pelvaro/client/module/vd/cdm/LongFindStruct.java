package com.pelvaro.client.module.vd.cdm;

import java.io.File;

/**
 * One directory entry of a find reply: DOS date and time, size, attributes, and the long and
 * short names encoded in the session's CDM encoding.
 */
final class LongFindStruct {
  private static final int MAX_NAME_BYTES = 255;

  private static String stringEncoding = "UTF-8";

  int date;
  int time;
  int size;
  int attributes;
  int nameLength;
  int shortNameLength;
  byte[] nameBytes;
  byte[] shortNameBytes;

  static void setStringEncoding(String encoding) {
    stringEncoding = encoding;
  }

  static LongFindStruct create(File file, FileManipulator fileManipulator) {
    return createNamed(file, file.getName(), fileManipulator);
  }

  /**
   * Null when the name does not encode or is longer than a reply entry can carry.
   */
  static LongFindStruct createNamed(File file, String name, FileManipulator fileManipulator) {
    byte[] encoded = CDMVirtualDriver.encodeString(name, stringEncoding);
    if (encoded.length == 0 || encoded.length > MAX_NAME_BYTES) {
      return null;
    }
    LongFindStruct fs = new LongFindStruct();
    long modified = fileManipulator.getLastModified(file);
    fs.date = (int)((modified >> 16) & 0xFFFF);
    fs.time = (int)(modified & 0xFFFF);
    fs.size = file.isDirectory() ? 0 : (int)file.length();
    fs.attributes = (file.canWrite() ? 0 : 1) | (file.isHidden() ? 2 : 0) | (file.isDirectory() ? 16 : 32);
    fs.nameBytes = encoded;
    fs.nameLength = encoded.length;
    if (fileManipulator.isShortName(name, stringEncoding)) {
      fs.shortNameBytes = new byte[0];
    } else {
      fs.shortNameBytes = CDMVirtualDriver.encodeString(fileManipulator.toShortName(file.getParentFile(), name, stringEncoding), stringEncoding);
    }
    fs.shortNameLength = fs.shortNameBytes.length;
    return fs;
  }
}
