/*
 * Shared helpers for the Robolectric tests: the application context, a reader that parses the
 * Flutter calls the engine stub logs, and a driver that starts the activity, sets the lock state
 * and hands one message to the messaging service.
 */
package com.telvavex.authenticator

import android.app.KeyguardManager
import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.google.firebase.messaging.RemoteMessage
import com.telvavex.authenticator.push_notifications_service.AuthenticatorFirebaseMessagingService
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

val context: Context get() = RuntimeEnvironment.getApplication()

/** The calls that reached the Flutter side on the push data channel (the engine stand-in logs them). */
fun flutterCalls(): List<JSONObject> {
    // The prefix is the channel name plus the stub's separator; the rest of each line is one
    // method call as JSON.
    val prefix = "com.telvavex.authenticator/PushNotificationsData: "
    return ShadowLog.getLogsForTag("FlutterEngine").map { it.msg }
        .filter { it.startsWith(prefix) }.map { JSONObject(it.removePrefix(prefix)) }
}

/** Launches the app, then delivers a push message as Firebase Cloud Messaging does. */
fun receivePush(data: Map<String, String>, screenLocked: Boolean = true) {
    // Every push arrives with the activity already created and resumed.
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    // Locked is the default, the case in which the tests expect a notification.
    shadowOf(keyguard).setKeyguardLocked(screenLocked)
    Robolectric.setupService(AuthenticatorFirebaseMessagingService::class.java)
        .onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build())
    // Runs the work posted to the main looper, so its results can be checked once this returns.
    ShadowLooper.idleMainLooper()
}
