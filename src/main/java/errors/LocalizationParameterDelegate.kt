/*
 * Implements the error-mapper localization parameter delegate and declares no members beyond an
 * empty companion object.
 */
package errors

import com.pelvaro.errormapper.ICtxLocalizationParameterDelegate

internal class LocalizationParameterDelegate : ICtxLocalizationParameterDelegate {

    companion object

}
