package app.iap.util

import android.content.Context
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import com.facebook.internal.instrument.crashshield.CrashShieldHandler

/**
 * Every method returns null instead of throwing. Expected lookup failures are silent, and other
 * throwables go to CrashShieldHandler.
 */
object ReflectionHelper {

    @JvmStatic
    fun loadClassByName(className: String): Class<*>? {
        if (CrashShieldHandler.isObjectCrashing(ReflectionHelper::class.java)) return null
        return try {
            // Uses the caller's class loader and initializes the class.
            Class.forName(className)
        } catch (e: ClassNotFoundException) {
            null
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, ReflectionHelper::class.java)
            null
        }
    }

    @JvmStatic
    fun loadClassWithContext(context: Context, className: String): Class<*>? {
        if (CrashShieldHandler.isObjectCrashing(ReflectionHelper::class.java)) return null
        return try {
            // Resolves through the context's loader, so classes visible only to the app loader can
            // be found.
            context.classLoader.loadClass(className)
        } catch (e: ClassNotFoundException) {
            null
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, ReflectionHelper::class.java)
            null
        }
    }

    @JvmStatic
    fun getDeclaredMethodSafe(
        clazz: Class<*>,
        methodName: String,
        vararg parameterTypes: Class<*>
    ): Method? {
        if (CrashShieldHandler.isObjectCrashing(ReflectionHelper::class.java)) return null
        return try {
            // Finds members of any visibility, but only those declared on this exact class, not
            // inherited ones.
            clazz.getDeclaredMethod(methodName, *parameterTypes)
        } catch (e: NoSuchMethodException) {
            null
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, ReflectionHelper::class.java)
            null
        }
    }

    @JvmStatic
    fun getPublicMethodSafe(
        clazz: Class<*>,
        methodName: String,
        vararg parameterTypes: Class<*>
    ): Method? {
        if (CrashShieldHandler.isObjectCrashing(ReflectionHelper::class.java)) return null
        return try {
            // Public members only, including inherited ones.
            clazz.getMethod(methodName, *parameterTypes)
        } catch (e: NoSuchMethodException) {
            null
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, ReflectionHelper::class.java)
            null
        }
    }

    @JvmStatic
    fun invokeMethodSafe(
        clazz: Class<*>,
        method: Method,
        instance: Any?,
        vararg args: Any?
    ): Any? {
        if (CrashShieldHandler.isObjectCrashing(ReflectionHelper::class.java)) return null
        return try {
            // A null instance is passed as-is for static methods. An instance of the wrong type
            // fails the cast and is reported to CrashShieldHandler. An exception thrown by the target
            // itself is swallowed, so a null result cannot be told apart from a null or void
            // return.
            method.invoke(instance?.let { clazz.cast(it) }, *args)
        } catch (e: IllegalAccessException) {
            null
        } catch (e: InvocationTargetException) {
            null
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, ReflectionHelper::class.java)
            null
        }
    }
}
