/*
 * Returns c() as a HolderClass, or HolderClass.DEFAULT when it is null or another type.
 */
package app.util

import holder.HolderClass
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.i_2

fun i_2.getClassDescriptor(): HolderClass {
    return (this.c() as? HolderClass) ?: HolderClass.DEFAULT
}
