/*
 * Holds a list of TypeAttributeTranslator values in a read-only property set once at construction.
 */
package app.translation

import kotlin.reflect.jvm.internal.impl.types.TypeAttributeTranslator

class TranslatorList(translators: List<TypeAttributeTranslator>) {
    val translators: List<TypeAttributeTranslator>

    init {
        this.translators = translators
    }
}
