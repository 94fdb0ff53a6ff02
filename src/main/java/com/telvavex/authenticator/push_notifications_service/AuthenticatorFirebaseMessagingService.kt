/*
 * Handles incoming FCM data messages for authentication requests. Each payload is first posted to
 * the Flutter channel on the main thread. If the app is in the foreground and unlocked, that is
 * all that happens. Otherwise the payload is saved to Settings and a high-priority notification
 * with id 200 is posted. Tapping it opens MainActivity, and its Confirm and Reject actions carry
 * the payload to NotificationActionReceiver.
 */
package com.telvavex.authenticator.push_notifications_service

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.telvavex.authenticator.MainActivity
import com.telvavex.authenticator.R
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import storage.Settings

class AuthenticatorFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        private fun sendPushDataToChannel(channel: MethodChannel?, data: Map<String, String>) {
            channel?.invokeMethod("push_data", data);
        }
    }

    /**
     * Returns true only when the keyguard is unlocked and this process's own entry in the
     * running-process list has foreground importance. A missing list or a missing entry counts as
     * background.
     */
    private fun isAppForegroundAndUnlocked(context: Context): Boolean {
        val km = context.getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        if (km.isKeyguardLocked) return false

        val myPid = Process.myPid()
        val am = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val list = am.runningAppProcesses ?: return false
        val entry = list.firstOrNull { it.pid == myPid } ?: return false
        return entry.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    private fun showAuthenticationNotification(messageData: Map<String, String>)
    {
        // This is null if no activity has configured an engine in this process, and then nothing
        // is sent.
        val channel = MainActivity.getChannel()

        val mainHandler = Handler(Looper.getMainLooper())
        // onMessageReceived runs on a worker thread, and MethodChannel calls must be made on the
        // main thread, so the send is posted there.
        mainHandler.post { sendPushDataToChannel(channel, messageData); }

        // The app already shows the request through the channel, so no notification is built.
        if (isAppForegroundAndUnlocked(this)) {
            return;
        }

        var title = messageData.get("title") ?: "Authenticator";
        var body = messageData.get("body") ?: "";
        if (messageData.containsKey("type")) {
            val rawJSON = messageData.get("type") ?: "";
            val parsedJSON = JSONObject(rawJSON);
            // Both checks compare with the parsed JSON values.
            // {"value":"two-factor-confirmation-request","isInvalid":false} passes, but an
            // isInvalid given as the string "false" does not. A type string that is not valid JSON
            // makes JSONObject throw before any notification is shown.
            if (parsedJSON.get("value") == "two-factor-confirmation-request" && parsedJSON.get("isInvalid") == false) {
                val rawBodyJSON = messageData.get("body") ?: "";
                val parsedBodyJSON = JSONObject(rawBodyJSON);
                // For two-factor requests, the title and body shown come from inside the JSON
                // body. A missing key yields an empty string rather than the raw field.
                title = if (parsedBodyJSON.has("title")) parsedBodyJSON.get("title").toString() else "";
                body = if (parsedBodyJSON.has("body")) parsedBodyJSON.get("body").toString() else "";

                // Save push data
                val settings = Settings(this)
                settings.putString("push_data_type", messageData.get("type") ?: "")
                settings.putString("push_data_body", messageData.get("body") ?: "")
            }
        } else {
            // Pushes without a type are stored by reason and requestId. MainActivity.onNewIntent
            // and NotificationActionReceiver remove these same keys.
            val reason = messageData.get("reason") ?: "";
            val requestId = messageData.get("requestId") ?: "";

            // Save push data
            val settings = Settings(this)
            settings.putString("push_data_reason", reason)
            settings.putString("push_data_request_id", requestId)
        }

        // Open application
        val appIntent = Intent(this, MainActivity::class.java)
        // If MainActivity is already on top, SINGLE_TOP routes the tap to onNewIntent instead of
        // starting a new instance.
        appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The map is copied into a HashMap because putExtra needs a Serializable value.
        appIntent.putExtra("push_data", HashMap<String, String>(messageData));
        // Android 12 and later require an explicit mutability flag. FLAG_UPDATE_CURRENT replaces
        // the extras of any earlier pending intent with the same request code.
        val appPendingIntent = PendingIntent.getActivity(
            this, 0, appIntent, if (SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT);

        // Confirm
        val confirmIntent = Intent(this, NotificationActionReceiver::class.java).setAction("CONFIRM");
        confirmIntent.putExtra("push_data", HashMap<String, String>(messageData));
        confirmIntent.putExtra("is_confirmed", true);
        // Request codes 101 and 102, together with the CONFIRM and REJECT actions, keep the two
        // broadcast intents distinct so neither overwrites the other.
        val confirmPendingIntent = if (SDK_INT >= Build.VERSION_CODES.S) PendingIntent.getBroadcast(
            this, 101, confirmIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) else
            PendingIntent.getBroadcast(this, 101, confirmIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        // Reject
        val rejectIntent = Intent(this, NotificationActionReceiver::class.java).setAction("REJECT");
        rejectIntent.putExtra("push_data", HashMap<String, String>(messageData));
        rejectIntent.putExtra("is_confirmed", false);
        val rejectPendingIntent = if (SDK_INT < Build.VERSION_CODES.S) PendingIntent.getBroadcast(
            this, 102, rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT) else
            PendingIntent.getBroadcast(this, 102, rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE);

        // Notification
        val builder = NotificationCompat.Builder(this, "com.telvavex.authenticator.AUTHENTICATION_REQUEST")
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSmallIcon(R.drawable.ic_push_notification)
            .setColor(Color.BLACK)
            .setTicker(title)
            .setContentIntent(appPendingIntent)
            .addAction(R.drawable.ic_confirm, getString(R.string.confirm), confirmPendingIntent)
            .addAction(R.drawable.ic_reject, getString(R.string.reject), rejectPendingIntent);
        val notificationManager: NotificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager;
        if (SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.push_channel_name);
            val descriptionText = getString(R.string.push_channel_description);
            val importance = NotificationManager.IMPORTANCE_HIGH;
            // The channel id must equal the one given to the builder. Creating an existing channel
            // again does not duplicate it.
            val channel = NotificationChannel("com.telvavex.authenticator.AUTHENTICATION_REQUEST", name, importance).apply {
                description = descriptionText;
            };
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 200 makes each new push replace the previous notification.
        // NotificationActionReceiver cancels the notification by this same id.
        notificationManager.notify(200, builder.build());
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        Log.d("AuthenticatorFirebaseMessagingService", message.toString())

        val data = message.data;
        showAuthenticationNotification(data);
    }
}
