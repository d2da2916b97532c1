/*
 * Builds ParametersHolder instances, either empty or from up to five positional values, and
 * rejects longer argument lists.
 */
package parameters

/**
 * ParametersHolder factory
 */

/**
 * Create emptyParametersHolder
 */
fun emptyParametersHolder() = ParametersHolder()

fun parametersOf(vararg parameters: Any?): ParametersHolder {
    if (parameters.size > 5) error("Can't build DefinitionParameters for more than 5 arguments")
    return ParametersHolder(*parameters)
}
