package com.obvilix.remote.voice

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONException
import org.json.JSONObject

/**
 * Encrypted persistence for the owner's voiceprint. Backed by EncryptedSharedPreferences (AES-256-GCM
 * with a key from the Android Keystore). No raw audio is ever stored — templates only.
 */
class VoiceprintStore(context: Context) {
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "xeros_voiceprint",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun load(): Voiceprint? {
        val raw = prefs.getString(KEY, null) ?: return null
        // Stored text that fails to parse or decode yields null instead of throwing, so isEnrolled
        // reports false.
        return runCatching { Voiceprint.fromJson(JSONObject(raw)) }.getOrNull()
    }

    @Throws(JSONException::class)
    fun save(vp: Voiceprint) {
        prefs.edit().putString(KEY, vp.toJson().toString()).apply()
    }

    fun clear() = prefs.edit().remove(KEY).apply()

    fun isEnrolled(): Boolean = load() != null

    companion object {
        /**
         * Renaming this key leaves an existing saved voiceprint unread.
         */
        private const val KEY = "voiceprint_v1"

        /**
         * Build a Voiceprint from enrollment clips (PCM16 LE byte arrays). Requires ≥3 clips.
         * The threshold is derived from the clips' own similarity so it adapts per speaker — no magic
         * number guessed from scratch, just a margin below the worst in-set similarity.
         */
        fun build(clips: List<ByteArray>, sampleRate: Int = 16000): Voiceprint {
            require(clips.size >= 3) { "need_at_least_3_clips" }
            val embeds = clips.map { VoiceEmbedding.fromPcm16le(it, sampleRate) }
            val centroid = VoiceEmbedding.mean(embeds)
            // Starts at 1 so the loop keeps the lowest clip-to-centroid similarity, and the
            // threshold later sits 0.12 below it, clamped. A min of 0.85 gives 0.73, 0.95 gives
            // 0.78 and 0.50 gives 0.48.
            var minSelf = 1f
            for (e in embeds) {
                val s = VoiceEmbedding.cosine(e, centroid)
                if (s < minSelf) minSelf = s
            }
            // 0.12 margin below the tightest self-similarity, bounded to a sane band.
            val threshold = (minSelf - 0.12f).coerceIn(0.48f, 0.78f)
            // Only the first three clips become wake templates; any extra clips still shape the
            // centroid.
            return Voiceprint(
                centroid = centroid,
                wakeTemplates = embeds.take(3),
                threshold = threshold,
                enrolledAt = System.currentTimeMillis()
            )
        }
    }
}
