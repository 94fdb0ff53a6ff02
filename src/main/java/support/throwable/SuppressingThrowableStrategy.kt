/*
 * Adds the exception as suppressed on the cause when Throwable.addSuppressed is available: on API
 * 19 or later, or on a plain JVM. Below API 19 it falls back to the parent strategy. The SDK level
 * is read by reflection, so the code also loads without Android classes.
 */
package support.throwable

import platformcore.ThrowableStrategy

open class SuppressingThrowableStrategy : ThrowableStrategy() {

    override fun suppress(cause: Throwable, exception: Throwable) = if (isSdkAtLeast(19)) {
        cause.addSuppressed(exception)
    } else {
        super.suppress(cause, exception)
    }

    private fun isSdkAtLeast(sdkVersion: Int): Boolean {
        val sdkInt = SdkVersion.SDK_INT
        // If Build$VERSION is missing, or reports a value of zero or less, SDK_INT is null and the
        // code is treated as running on a JVM.
        return sdkInt == null || // running on JVM -> return true
                sdkInt >= sdkVersion // running on Android, check version
    }

    private object SdkVersion {
        @JvmField
        val SDK_INT: Int? = run {
            try {
                Class.forName("android.os.Build\$VERSION")
                    .getField("SDK_INT")
                    .get(null) as? Int
            } catch (e: Throwable) {
                null
            }
        }?.takeIf { // positive
            it > 0
        }
    }
}
