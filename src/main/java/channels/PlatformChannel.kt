package channels

import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer
import org.json.JSONObject

/**
 * A named channel to the Flutter side: each call goes as JSON {"method": …, "args": …}.
 */
class PlatformChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun send(method: String, arguments: Any?) {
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
