/*
 * Holds the enrolled voice, with round-trip JSON conversion: an average embedding, one embedding
 * per wake-phrase take, a match threshold and the enrollment time. toJson writes the floats as
 * doubles and fromJson narrows them back, so a saved voiceprint reloads with the same values.
 */
package com.obvilix.remote.voice

import org.json.JSONArray
import org.json.JSONObject

/** The owner's voice as VoiceprintStore saves it and SpeakerGate compares against it. */
class Voiceprint(
    val centroid: FloatArray,
    val wakeTemplates: List<FloatArray>,
    val threshold: Float,
    val enrolledAt: Long,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("centroid", toArray(centroid))
        .put("wakeTemplates", JSONArray(wakeTemplates.map(::toArray)))
        .put("threshold", threshold.toDouble())
        .put("enrolledAt", enrolledAt)

    companion object {
        fun fromJson(o: JSONObject): Voiceprint {
            // A missing key makes the get calls throw JSONException.
            val templates = o.getJSONArray("wakeTemplates")
            return Voiceprint(
                centroid = toFloats(o.getJSONArray("centroid")),
                wakeTemplates = List(templates.length()) { toFloats(templates.getJSONArray(it)) },
                threshold = o.getDouble("threshold").toFloat(),
                enrolledAt = o.getLong("enrolledAt"),
            )
        }

        private fun toArray(v: FloatArray) = JSONArray().apply { v.forEach { put(it.toDouble()) } }

        private fun toFloats(a: JSONArray) = FloatArray(a.length()) { a.getDouble(it).toFloat() }
    }
}
