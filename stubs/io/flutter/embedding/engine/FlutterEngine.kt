// Stand-in for the Flutter engine: its Dart side is a messenger that writes each message it is
// sent (channel and text) to android.util.Log, so that a run sees what Flutter would get.
package io.flutter.embedding.engine

import android.content.Context
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = object : BinaryMessenger {
            override fun send(channel: String, message: ByteBuffer?) {
                val bytes = ByteArray(message?.remaining() ?: 0)
                message?.duplicate()?.get(bytes)
                // Only logged, unlike the real messenger, which delivers to Dart.
                Log.i("FlutterEngine", "$channel: ${String(bytes, Charsets.UTF_8)}")
            }
        }
    }
}
