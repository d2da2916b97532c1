/*
 * Base for the JSON parsers. Subclasses supply parse and validate, and callers use
 * parseAndValidate, which returns the model only when validate does not throw. Gson and Logger2
 * are injected through Koin.
 */
package authmanager.parse

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.google.gson.Gson
import logging.Logger2
import org.koin.core.inject

abstract class JsonResponseParser<T>: AMLKoinComponent {

    private val logger: Logger2 by inject()

    protected val gson: Gson by inject()

    abstract fun validate(model: T)
    abstract fun parse(): T

    fun parseAndValidate(): T{

        val model = parse()
        validate(model)
        return model
    }

}
