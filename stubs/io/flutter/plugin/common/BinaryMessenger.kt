// Stand-in for the Flutter engine's BinaryMessenger: the one call the app makes.
package io.flutter.plugin.common

import java.nio.ByteBuffer

/**
 * The real BinaryMessenger also has reply and handler methods; only send exists here.
 */
interface BinaryMessenger {
    fun send(channel: String, message: ByteBuffer?)
}
