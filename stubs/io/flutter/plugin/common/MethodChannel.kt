// Stand-in for the Flutter engine's MethodChannel: the one call the app makes. Each call goes as
// JSON {"method": …, "args": …}, the form of Flutter's JSONMethodCodec.
package io.flutter.plugin.common

import java.nio.ByteBuffer
import org.json.JSONObject

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    /**
     * Encodes as JSON, unlike Flutter's default StandardMethodCodec, and takes no result callback.
     */
    fun invokeMethod(method: String, arguments: Any?) {
        val call = JSONObject()
        call.put("method", method)
        call.put("args", JSONObject.wrap(arguments))
        val bytes = call.toString().toByteArray(Charsets.UTF_8)
        // The engine reads messages from direct buffers only.
        val message = ByteBuffer.allocateDirect(bytes.size)
        message.put(bytes)
        message.flip()
        messenger.send(name, message)
    }
}
