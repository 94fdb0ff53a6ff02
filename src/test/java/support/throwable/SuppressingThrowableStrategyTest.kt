/*
 * Checks that SuppressingThrowableStrategy makes the exception the cause's one and only suppressed
 * throwable.
 */
package support.throwable

import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SuppressingThrowableStrategyTest {
    @Test
    fun suppressAddsExceptionToCause() {
        val cause = IllegalStateException("cause")
        val exception = RuntimeException("exception")

        SuppressingThrowableStrategy().suppress(cause, exception)

        assertArrayEquals(arrayOf<Throwable>(exception), cause.suppressed)
    }
}
