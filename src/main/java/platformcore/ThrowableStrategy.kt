/*
 * Lets a caller record one throwable as suppressed inside another, for subclasses to override; the
 * base looks addSuppressed up by reflection on every call.
 */
package platformcore

/**
 * The base strategy, for a platform that may lack Throwable.addSuppressed: the call goes through
 * reflection where the runtime has it, and the cause is left as it is where it does not.
 */
open class ThrowableStrategy {
    open fun suppress(cause: Throwable, exception: Throwable) {
        val addSuppressed = try {
            Throwable::class.java.getMethod("addSuppressed", Throwable::class.java)
        } catch (e: NoSuchMethodException) {
            return
        }
        // Reflection wraps any exception thrown by addSuppressed itself in
        // InvocationTargetException.
        addSuppressed.invoke(cause, exception)
    }
}
