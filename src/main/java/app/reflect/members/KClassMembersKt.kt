/*
 * These extensions cast ActivityKClass to KClassImpl and read Kotlin reflection internals.
 * getMemberFunctions keeps only callables without an extension receiver that are
 * ReflectedMemberFunction. getPrimaryConstructor returns the first constructor whose descriptor's
 * Z() is true, or null.
 */
package app.reflect.members

import app.reflect.ActivityKClass
import app.reflect.ReflectedConstructor
import app.reflect.ReflectedMemberFunction
import kotlin.reflect.jvm.internal.KCallableImpl
import kotlin.reflect.jvm.internal.KClassImpl
import kotlin.reflect.jvm.internal.KFunctionImpl
import kotlin.reflect.jvm.internal.impl.descriptors.ConstructorDescriptor

fun ActivityKClass.getMemberFunctions(): Collection<ReflectedMemberFunction> {
    return ((this as KClassImpl<*>).Q().invoke() as KClassImpl<*>.Data).g()
        .filter { it.hasNoExtensionReceiver() && it is ReflectedMemberFunction }
        .map { it as ReflectedMemberFunction }
}

fun ActivityKClass.getPrimaryConstructor(): ReflectedConstructor? =
    (this as KClassImpl<*>).P().firstOrNull { ((it as KFunctionImpl).A() as ConstructorDescriptor).Z() }

/**
 * A callable counts as having an extension receiver when A().M() is non-null.
 */
private fun KCallableImpl<*>.hasExtensionReceiver(): Boolean = A().M() != null
private fun KCallableImpl<*>.hasNoExtensionReceiver(): Boolean = !this.hasExtensionReceiver()
