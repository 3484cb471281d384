/*
 * Finds declared methods and fields by calling Class.getDeclaredMethod or getDeclaredField through
 * reflection. It tries the given class first, then each superclass in turn, and makes the first
 * match accessible.
 */
package app.zeus.util.reflect

import java.lang.reflect.AccessibleObject
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/** Looks members up by calling Class's own lookup methods through reflection, walking up the superclasses. */
object DoubleReflector {
    /**
     * arrayOf<Class<*>>().javaClass is the Class[] type, which matches the varargs parameter of
     * getDeclaredMethod.
     */
    private val declaredMethod = Class::class.java.getMethod("getDeclaredMethod", String::class.java, arrayOf<Class<*>>().javaClass)
    private val declaredField = Class::class.java.getMethod("getDeclaredField", String::class.java)

    fun getMethod(c: Class<*>, name: String, vararg types: Class<*>): Method = find(c) { declaredMethod.invoke(it, name, types) as Method }

    fun getField(c: Class<*>, name: String): Field = find(c) { declaredField.invoke(it, name) as Field }

    private fun <T : AccessibleObject> find(c: Class<*>, lookup: (Class<*>) -> T): T {
        var type: Class<*>? = c
        var error: Throwable? = null
        while (type != null) {
            try {
                return lookup(type).apply { isAccessible = true }
            } catch (e: InvocationTargetException) {
                // A miss such as NoSuchMethodException comes wrapped in InvocationTargetException;
                // its cause is kept and the walk goes on.
                error = e.targetException
            }
            type = type.superclass
        }
        // error is non-null here because c is non-null, so the loop ran at least once and every
        // pass failed. What is thrown is the last class's failure.
        throw error!!
    }
}
