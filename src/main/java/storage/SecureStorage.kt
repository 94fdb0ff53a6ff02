/*
 * Reads strings by key from the private secure_storage preferences file; a missing key gives null.
 */
package storage

import android.content.Context

/**
 * The app-private store in which the Flutter side keeps the secret and the user id.
 */
class SecureStorage(context: Context) {
    private val preferences = context.getSharedPreferences("secure_storage", Context.MODE_PRIVATE)

    fun read(key: String): String? = preferences.getString(key, null)
}
