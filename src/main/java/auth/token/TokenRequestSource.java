/*
 * Contract for getting tokens as untyped RxJava Observables, with a static helper that fills in a
 * default for the boolean argument of getTokenForRequest.
 */
package auth.token;

import io.reactivex.Observable;

import com.pelvaro.authmanagerlite.data.model.TokenRequestParams;

public interface TokenRequestSource {
   Observable getTokenForRequest(TokenRequestParams tokenParam, boolean flag);
   Observable getDefaultToken(TokenRequestParams tokenParam);

   public static abstract class TokenRequestDefaults {

      // Applies the default value of flag (true) when bit 2 of the mask marks it as omitted
      public static Observable getTokenForRequest(TokenRequestSource tokenRequestSource,
                                                   TokenRequestParams tokenParam, boolean flag, int mask, Object marker) {
         // A non-null marker means a super call, which this helper rejects with an exception.
         if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getTokenForRequest");
         } else {
            // For example mask 2 or 3 forces flag to true, while mask 0 or 1 passes the caller's
            // flag through.
            if ((mask & 2) != 0) {
               flag = true;
            }

            return tokenRequestSource.getTokenForRequest(tokenParam, flag);
         }
      }
   }
}
