/*
 * Keeps one pairing session as JSON under a single key in encrypted shared preferences, with an
 * AES-256-GCM master key. save writes baseUrl and token, load rebuilds the session or gives null,
 * and clear removes the key so the next load gives null.
 */
package com.obvilix.remote.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONObject

/** The pairing session, kept encrypted as VoiceprintStore keeps the voiceprint. */
class SecureStore(context: Context) {
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "xeros_session",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /** Stored text that fails to parse loads as null, so the app asks for pairing again. */
    fun load(): PairingSession? {
        val raw = prefs.getString(KEY, null) ?: return null
        return runCatching {
            JSONObject(raw).let { PairingSession(it.getString("baseUrl"), it.getString("token")) }
        }.getOrNull()
    }

    fun save(session: PairingSession) {
        val json = JSONObject().put("baseUrl", session.baseUrl).put("token", session.token)
        // apply writes to disk asynchronously, but the preferences' in-memory copy changes at
        // once, so a following load sees the new session.
        prefs.edit().putString(KEY, json.toString()).apply()
    }

    fun clear() = prefs.edit().remove(KEY).apply()

    companion object {
        // The key name is fixed; changing it leaves sessions saved under the old name unread.
        private const val KEY = "session_v1"
    }
}
