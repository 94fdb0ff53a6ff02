/*
 * Checks under Robolectric that MainActivity hands a push_data extra to Flutter, both on first
 * launch and when a new intent reaches it while running, and then removes that extra.
 */
package com.telvavex.authenticator

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import storage.Settings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchFromNotificationHandsPushDataToFlutter() {
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("push_data", hashMapOf("reason" to "Login", "requestId" to "r1"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).create().get()

        // single() fails unless exactly one call was logged, so a duplicate hand-off fails the
        // test too.
        val call = flutterCalls().single()
        assertEquals("push_data", call.getString("method"))
        assertEquals("r1", call.getJSONObject("args").getString("requestId"))
        // The activity's own intent is checked, so the extra must be gone from it, not merely
        // read.
        assertFalse(activity.intent.hasExtra("push_data"))
    }

    @Test
    fun openingFromNotificationSendsPushDataAndClearsSavedData() {
        // setup() runs create, start and resume, so the intents below reach a running activity
        // through onNewIntent.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val settings = Settings(context)
        val keys = listOf("push_data_reason", "push_data_request_id", "push_data_type", "push_data_body")
        // Every saved push field gets a marker, so the test can tell whether each one is cleared.
        keys.forEach { settings.putString(it, "saved") }

        // Without push data nothing is sent and nothing cleared.
        controller.newIntent(Intent(context, MainActivity::class.java))
        // Zero covers the launch as well, whose intent carried no push_data.
        assertEquals(0, flutterCalls().size)
        assertEquals("saved", settings.getString("push_data_body"))

        // The intent needs no component because the controller hands it straight to the running
        // activity.
        val intent = Intent().putExtra("push_data", hashMapOf("reason" to "Login", "requestId" to "r2"))
        controller.newIntent(intent)

        assertEquals("r2", flutterCalls().single().getJSONObject("args").getString("requestId"))
        // The test checks the very intent object it sent, so the extra must be removed from it in
        // place.
        assertFalse(intent.hasExtra("push_data"))
        // Only a push_data intent clears the four saved fields; the earlier plain intent left them
        // in place.
        keys.forEach { assertNull(settings.getString(it)) }
    }
}
