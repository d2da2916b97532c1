/*
 * Matches directory entries against one requested name. It matches either exactly without regard
 * to case or, when the name holds a '?' or '*', by the text before the wildcard.
 */
package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.util.DiacriticComposer;

import java.io.File;
import java.io.FilenameFilter;

class CDMFileFilter implements FilenameFilter {
  private String name;
  private String prefix;
  CDMFileFilter(File file) {
    this(file.getName());
  }
  private CDMFileFilter(String filename) {
    if (PlatformUtils.isChromebook())
    {
      filename = DiacriticComposer.composeDiacritics(filename);
    }

    // A '?' wins over an earlier '*': for "a*b?" the prefix is "a*b".
    if (filename.indexOf('?') >= 0 || filename.indexOf('*') >= 0) {
      int idx = filename.indexOf('?');
      if (idx < 0)
        idx = filename.indexOf('*');
      prefix = filename.substring(0, idx);
    } else {
      name = filename;
    }
  }

  boolean hasPrefix() {
    return this.prefix != null;
  }

  @Override
  public boolean accept(File file, String childName) {
    if (this.name != null) {
      if (PlatformUtils.isChromebook()) {
        String composeChildName = DiacriticComposer.composeDiacritics(childName);
        return this.name.equalsIgnoreCase(composeChildName);
      }
      else{
        return this.name.equalsIgnoreCase(childName);
      }
    }
    // Prefix matching is case-sensitive and uses the child name as given, without diacritic
    // composition.
    if (this.prefix != null) {
      return childName.startsWith(this.prefix);
    }
    return true;
  }
}
