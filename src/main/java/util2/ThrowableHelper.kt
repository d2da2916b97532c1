/*
 * Adds a suppressed exception through a reflective call to Throwable.addSuppressed and hands out
 * Random.Default; both methods are open and can be overridden. The reflective lookup runs once,
 * when the nested object is first touched.
 */
package util2

import java.lang.reflect.Method
import kotlin.random.Random

/**
 * Calls Throwable's addSuppressed through reflection and provides the default Random implementation.
 */
open class ThrowableHelper {

    /**
     * Throwable's suppression methods, looked up once by reflection.
     */
    private object ThrowableMethodCache {
        val getSuppressedMethod: Method?
        val addSuppressedMethod: Method?

        init {
            var getSuppressedMethod_: Method? = null
            var addSuppressedMethod_: Method? = null

            @Suppress("CAST_NEVER_SUCCEEDS")
            val methods: MutableList<Method> =
                    (Throwable::class.java.methods as Array<Method>).toMutableList()
            // find returns the first match or null, so the field stays null when no such method
            // exists.
            getSuppressedMethod_ = methods.find { method ->
                method.name == "getSuppressed"
            }
            addSuppressedMethod_ = methods.find { method ->
                method.name == "addSuppressed"
                        && method.parameterTypes.size == 1
                        && method.parameterTypes[0] == Throwable::class.java
            }

            getSuppressedMethod = getSuppressedMethod_
            addSuppressedMethod = addSuppressedMethod_
        }
    }

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // When addSuppressed was not found, the call does nothing; otherwise exception is added to
        // cause, and any failure inside addSuppressed arrives wrapped in an
        // InvocationTargetException.
        if (ThrowableMethodCache.addSuppressedMethod != null) {
            ThrowableMethodCache.addSuppressedMethod.invoke(cause, exception)
        }
    }

    open fun createRandom(): Random {
        return Random.Default
    }
}
