/*
 * Wraps a failure raised inside a module, keeping the cause's message and the source module's
 * display name. It builds a localized user message that names the module and says whether the
 * failure is fatal.
 */
package com.pelvaro.client.module;

import com.pelvaro.hdx.client.EngineStrings;
import com.pelvaro.hdx.client.util.Marker;
import com.pelvaro.hdx.client.util.LocalizableException;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ModuleException extends LocalizableException {
   private String sourceModuleName;

   /**
    * Neither argument may be null, since the cause's message and the source's name are read here;
    * the name is stored once as a string.
    */
   protected ModuleException(Throwable cause, ICAModule source) {
      super(cause.getMessage(), cause, null);
      this.sourceModuleName = source.getDisplayName();
   }

   public String getSourceModuleName() {
      return this.sourceModuleName;
   }

   @Override
   protected String getStackTraceTitleLine() {
      return this.getClass().getName() + ": " + this.sourceModuleName;
   }

   @Override
   public String getUserLocalizedMessage() {
      ResourceBundle bundle = EngineStrings.getBundle();
      String template = bundle.getString("EXC_FROM_MODULE");
      // Fatal means this object also implements Marker; only non-fatal messages get the
      // continue-disabled text.
      boolean isFatal = this instanceof Marker;
      String excType = isFatal ? bundle.getString("EXC_FATAL_EXCEPTION") : bundle.getString("EXC_EXCEPTION");
      // The {0} slot is appended after the first format step, so it survives into the returned
      // template for a later fill.
      template = MessageFormat.format(template, excType, this.getSourceModuleName()) + "\n\n{0}";
      if (!isFatal) {
         template = template + bundle.getString("EXC_CONTINUE_DISABLED");
      }

      template = LocalizableException.escapeSingleQuotes(template);
      return template;
   }
}
