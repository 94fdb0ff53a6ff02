/*
 * Wraps the private settings preferences file for storing, reading and removing strings by key;
 * apply puts a write in memory at once and on disk later.
 */
package storage

import android.content.Context

/**
 * The app's settings, kept in its private SharedPreferences.
 */
class Settings(context: Context) {
    private val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    /**
     * A missing key gives null.
     */
    fun getString(key: String): String? = preferences.getString(key, null)

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}
