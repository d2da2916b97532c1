/*
 * Implements the error-mapper analytics delegate and declares no members beyond an empty companion
 * object.
 */
package errors

import com.pelvaro.errormapper.ICtxErrorAnalyticsDelegate

internal class ErrorAnalyticsDelegate : ICtxErrorAnalyticsDelegate {

    companion object

}
