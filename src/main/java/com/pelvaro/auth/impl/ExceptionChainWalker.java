package com.pelvaro.auth.impl;

public class ExceptionChainWalker {
  private final Class exceptionType;

  public ExceptionChainWalker(Class<?> exceptionType) {
    this.exceptionType = exceptionType;
  }

  /** Walk the Exception.getCause() chain looking for the first exception assignable to the given type.
   * The walk stops after 10 nested levels in case the chain is very deep or loops.
   * @param ex the exception to examine
   * @return the first matching exception in the Exception.getCause() chain or null if none is found within
   * 10 nested levels.
   */
  public Object findCause(Throwable ex) {
    // This examines the given exception and at most 10 causes, then stops. A cyclic cause chain
    // therefore cannot loop forever.
    int levels = 0;
    while (ex != null) {
      if(exceptionType.isAssignableFrom(ex.getClass())) {
        return ex;
      }
      ex = ex.getCause();
      levels++;
      if ( levels > 10) {
        AuthUtils.logDebugFormatted("ExceptionChainWalker<%s> Exception getCause() nesting is very deep ignoring the rest of the exception cause chain.", exceptionType.getName());
        break;
      }
    }
    return null;
  }
}
