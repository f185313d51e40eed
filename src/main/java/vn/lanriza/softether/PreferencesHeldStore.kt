/*
 * Keeps the kill-switch held marker as one string under the "held" key, so read, write and clear
 * all act on the same entry.
 */
package vn.lanriza.softether

import android.content.SharedPreferences

import vn.lanriza.softether.util.KillSwitchHeldMarker

/**
 * Held-marker store backed by the app's SharedPreferences, with synchronous (commit) writes.
 */
internal class PreferencesHeldStore(private val preferences: SharedPreferences) : KillSwitchHeldMarker.Store {

    /**
     * Returns null when no marker has been written, or after clear.
     */
    override fun read(): String? = preferences.getString("held", null)

    override fun write(value: String) {
        preferences.edit().putString("held", value).commit()
    }

    override fun clear() {
        preferences.edit().remove("held").commit()
    }
}
