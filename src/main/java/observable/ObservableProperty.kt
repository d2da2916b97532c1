/*
 * Property delegate that stores any value and lets subclasses veto or react to writes. setValue
 * asks beforeChange first, then stores the new value, then calls afterChange with both the old and
 * new values.
 */
package observable

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class ObservableProperty(
        private var value: Any?
) : ReadWriteProperty<Any?, Any?> {

    override fun getValue(
            thisRef: Any?,
            property: KProperty<*>
    ): Any? {
        return value
    }

    override fun setValue(
            thisRef: Any?,
            property: KProperty<*>,
            newValue: Any?
    ) {
        val oldValue = this.value
        // A false return keeps the old value and skips afterChange.
        if (!beforeChange(property, oldValue, newValue)) {
            return
        }

        this.value = newValue
        // Runs after the store, so reading the property inside afterChange already returns the new
        // value.
        afterChange(property, oldValue, newValue)
    }

    protected open fun beforeChange(
            property: KProperty<*>,
            oldValue: Any?,
            newValue: Any?
    ): Boolean = true

    protected open fun afterChange(
            property: KProperty<*>,
            oldValue: Any?,
            newValue: Any?
    ) { }

    override fun toString(): String {
        return "ObservableProperty(value=$value)"
    }
}
