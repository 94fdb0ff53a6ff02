/*
 * Hands push payloads to the Flutter side over a method channel that configureFlutterEngine
 * creates and the companion stores, where the messaging service also reads it. A payload arrives
 * as the push_data extra of the launch or a new intent. It is sent once and then removed from the
 * intent, and on a new intent the saved push_data_* settings are also cleared.
 */
package com.telvavex.authenticator

import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import storage.Settings

class MainActivity : FlutterActivity() {
    companion object {
        /**
         * Static so code outside the activity can reach it. It stays null until
         * configureFlutterEngine has run, and channel?. then skips the call.
         */
        private var channel: MethodChannel? = null

        fun getChannel(): MethodChannel? {
            return channel;
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState);

        val data = intent.getExtras()?.getSerializable("push_data")
        if (data !== null) {
            channel?.invokeMethod("push_data", data);
            // Removing the extra keeps an activity that is recreated from the same intent from
            // sending the payload a second time.
            intent.removeExtra("push_data");
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val data = intent.getExtras()?.getSerializable("push_data")
        if (data != null) {
            channel?.invokeMethod("push_data", data)
            intent.removeExtra("push_data");

            // Clean saved push data
            val settings = Settings(this.getContext())
            settings.remove("push_data_reason")
            settings.remove("push_data_request_id")
            settings.remove("push_data_type")
            settings.remove("push_data_body")
        }
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.telvavex.authenticator/PushNotificationsData");
    }
}
