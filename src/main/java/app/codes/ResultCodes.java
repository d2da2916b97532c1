/*
 * Singleton exposing two result codes, each computed once at class load by ResultCode.of from the
 * fixed inputs 0 and 9.
 */
package app.codes;

public final class ResultCodes {
   public static final ResultCodes INSTANCE = new ResultCodes();
   private static final int firstCode = ResultCode.of(0);
   private static final int secondCode = ResultCode.of(9);

   private ResultCodes() {}

   public final int getFirstCode() {
      return firstCode;
   }

   public final int getSecondCode() {
      return secondCode;
   }
}
