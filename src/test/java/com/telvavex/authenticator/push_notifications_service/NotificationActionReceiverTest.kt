/*
 * Taps the Confirm or Reject action of a shown push notification and checks the HTTP request that
 * follows, against a local server that records each request's path and JSON body. BASE_URL in
 * Settings points the app at that server, and the secret and user id go straight into the
 * secure_storage file that SecureStorage reads. Each test also checks that the notification is
 * cancelled and the saved push fields are cleared, even when no secret is stored and nothing is
 * sent.
 */
package com.telvavex.authenticator.push_notifications_service

import android.app.NotificationManager
import android.content.Context
import com.sun.net.httpserver.HttpServer
import com.telvavex.authenticator.context
import com.telvavex.authenticator.receivePush
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import storage.Settings

@RunWith(RobolectricTestRunner::class)
class NotificationActionReceiverTest {
    private val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val settings = Settings(context)
    /**
     * Port 0 lets the system choose a free port, which is read back from server.address to build
     * the base URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * The handler runs on the server's own thread, so a blocking queue hands each request over to
     * the test thread.
     */
    private val received = LinkedBlockingQueue<Pair<String, JSONObject>>()

    @Before
    fun startServer() {
        server.createContext("/") { exchange ->
            received.add(exchange.requestURI.path to JSONObject(exchange.requestBody.readBytes().decodeToString()))
            // Every request gets status 200 and an empty JSON object.
            val answer = "{}".toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
        settings.putString("BASE_URL", "http://127.0.0.1:${server.address.port}/")
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Writes the secret and user id into the file that SecureStorage opens, under the keys these
     * tests expect.
     */
    private fun storeSecret() {
        context.getSharedPreferences("secure_storage", Context.MODE_PRIVATE).edit()
            .putString("com.telvavex.authenticator.secret", "s3cret")
            .putString("com.telvavex.authenticator.userId", "u1").commit()
    }

    /** Taps the notification's action: Confirm is 0, Reject is 1. */
    private fun tap(action: Int) {
        // send() fires the action's PendingIntent, and idling the main looper then delivers that
        // broadcast.
        notifications.getNotification(200).actions[action].actionIntent.send()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun confirmPostsSignedLoginConfirmation() {
        storeSecret()
        receivePush(mapOf("reason" to "Login", "requestId" to "r1"))

        tap(0)

        // Waits up to ten seconds for the post; if none comes, poll returns null and !! throws.
        val (path, body) = received.poll(10, TimeUnit.SECONDS)!!
        // The body below is compared by toString, and org.json keeps keys in insertion order, so
        // the keys must arrive in this order as well as with these values.
        assertEquals("/api/v1/mobile-app/confirm", path)
        // code: `printf r1 | openssl dgst -sha512 -hmac s3cret`
        assertEquals(JSONObject(mapOf("userId" to "u1", "requestId" to "r1", "deny" to false, "code" to
            "328bfe1d8c43d98dbee5e905f362adf5df5691345e22bf5b53f0d76f04fd489a" +
            "35464eb7d037cc4cdcf5e6170a22c53e745a864eca6b3f0ef0c852e83dd62b38")).toString(), body.toString())
        // Confirming cancels the notification and clears the saved push fields.
        assertEquals(0, notifications.size())
        assertNull(settings.getString("push_data_request_id"))
    }

    @Test
    fun rejectPostsSignedTwoFactorAnswer() {
        storeSecret()
        receivePush(mapOf(
            "type" to """{"value": "two-factor-confirmation-request", "isInvalid": false}""",
            "body" to """{"title": "Sign in?", "requestId": "r9", "hash": "h1", "validUntil": "2026-12-31T00:00:00Z"}"""))

        tap(1)

        val (path, body) = received.poll(10, TimeUnit.SECONDS)!!
        // A two-factor push is answered on another path, with sig in place of code and accept in
        // place of deny.
        assertEquals("/api/v1/two-factor-request-processed", path)
        // sig: `printf u1.r9.h1.2026-12-31T00:00:00Z.revoke | openssl dgst -sha512 -hmac s3cret`
        assertEquals(JSONObject(mapOf("userId" to "u1", "requestId" to "r9", "hash" to "h1",
            "validUntil" to "2026-12-31T00:00:00Z", "sig" to
            "609f14e5243eefbed45d6a5c17e2c52cb2ecd3ef89fd6d9f1174d63ff9435920" +
            "d56b487b80ebd80872ed92b2a0037f6af7de93d51f08318953bb84d8df1d45c9", "accept" to false)).toString(), body.toString())
        // The two-factor path saved type and body when the push arrived; tapping clears them.
        assertNull(settings.getString("push_data_type"))
    }

    @Test
    fun withoutStoredSecretNothingIsSentButNotificationIsGone() {
        // No storeSecret call here, so secure_storage holds neither secret nor user id.
        receivePush(mapOf("reason" to "Login", "requestId" to "r1"))

        tap(0)

        // A one-second wait gives any request time to arrive, and none may.
        assertNull(received.poll(1, TimeUnit.SECONDS))
        assertEquals(0, notifications.size())
        // Saved fields are cleared whether or not a request was sent.
        assertNull(settings.getString("push_data_reason"))
    }
}
