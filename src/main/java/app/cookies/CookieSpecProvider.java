/*
 * Factory contract that returns an Apache HttpClient CookieSpec for an HttpContext.
 */
package app.cookies;

import org.apache.http.cookie.CookieSpec;
import org.apache.http.protocol.HttpContext;

public interface CookieSpecProvider {
    CookieSpec createSpec(HttpContext context);
}
