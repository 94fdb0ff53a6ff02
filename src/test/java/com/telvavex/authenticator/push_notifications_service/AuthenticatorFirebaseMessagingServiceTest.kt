/*
 * Drives the messaging service through receivePush and checks what it leaves behind: notification
 * 200, the push fields saved in Settings and the calls logged for Flutter. A locked screen gets a
 * notification with Confirm and Reject actions, an unlocked one only a Flutter call. A two-factor
 * push takes its title and text from its JSON body only when the push is marked valid.
 */
package com.telvavex.authenticator.push_notifications_service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.telvavex.authenticator.MainActivity
import com.telvavex.authenticator.context
import com.telvavex.authenticator.flutterCalls
import com.telvavex.authenticator.receivePush
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storage.Settings

@RunWith(RobolectricTestRunner::class)
class AuthenticatorFirebaseMessagingServiceTest {
    private val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val settings = Settings(context)

    /**
     * Returns the title, then the text, of notification 200, the id every test here reads.
     */
    private fun shownTitleAndText() = notifications.getNotification(200).extras
        .let { listOf(it.getString(Notification.EXTRA_TITLE), it.getCharSequence(Notification.EXTRA_TEXT).toString()) }

    @Test
    fun lockedScreenShowsNotificationWithConfirmAndReject() {
        receivePush(mapOf("reason" to "Login", "requestId" to "r1"))

        val notification = notifications.getNotification(200)
        assertEquals("com.telvavex.authenticator.AUTHENTICATION_REQUEST", notification.channelId)
        // A plain login push shows the app name as its title and an empty text.
        assertEquals(listOf("Authenticator", ""), shownTitleAndText())
        assertEquals(listOf("Confirm", "Reject"), notification.actions.map { it.title.toString() })
        // The shadow exposes the intent held by each action's PendingIntent, so the action strings
        // can be compared.
        assertEquals(listOf("CONFIRM", "REJECT"), notification.actions.map { shadowOf(it.actionIntent).savedIntent.action })
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        // Tapping the notification body opens MainActivity with the push data as a serializable
        // map, the same extra MainActivityTest sends.
        assertEquals("r1", (open.getSerializableExtra("push_data") as Map<*, *>)["requestId"])
        assertEquals("Login", settings.getString("push_data_reason"))
        assertEquals("r1", settings.getString("push_data_request_id"))
        // Even with the notification shown, Flutter gets exactly one push_data call.
        assertEquals("r1", flutterCalls().single().getJSONObject("args").getString("requestId"))
    }

    @Test
    fun foregroundOnUnlockedScreenOnlySendsToFlutter() {
        receivePush(mapOf("reason" to "Login", "requestId" to "r1"), screenLocked = false)

        // With the screen unlocked no notification is posted and no push field is saved.
        assertEquals(0, notifications.size())
        assertNull(settings.getString("push_data_request_id"))
        assertEquals("push_data", flutterCalls().single().getString("method"))
    }

    @Test
    fun twoFactorTitleAndTextComeFromBodyOnlyForValidRequest() {
        val body = """{"title": "Sign in?", "body": "From Berlin", "requestId": "r9"}"""
        // Neither push may take the two-factor path: the first has the right type but is marked
        // invalid, the second has another type.
        for (type in listOf("""{"value": "two-factor-confirmation-request", "isInvalid": true}""",
                """{"value": "news", "isInvalid": false}""")) {
            // Each pass reads id 200 again, so each new notification must replace the one shown
            // before.
            receivePush(mapOf("type" to type, "body" to body, "title" to "Top"))
            // These take their title from the push's own title field, and the raw body string
            // becomes the text.
            assertEquals(listOf("Top", body), shownTitleAndText())
            assertNull(settings.getString("push_data_type"))
        }

        val type = """{"value": "two-factor-confirmation-request", "isInvalid": false}"""
        receivePush(mapOf("type" to type, "body" to body, "title" to "Top"))

        // Only the valid two-factor push takes its title and text from inside its body JSON.
        assertEquals(listOf("Sign in?", "From Berlin"), shownTitleAndText())
        // Type and body are saved as the raw JSON strings that arrived.
        assertEquals(type, settings.getString("push_data_type"))
        assertEquals(body, settings.getString("push_data_body"))
    }
}
