/*
 * Parses the pairing QR's JSON into a URL and code, trimming whitespace and trailing slashes from
 * the URL so that API paths can be appended directly.
 */
package com.obvilix.remote.data

import org.json.JSONObject

/** What the bridge's QR says: {"url":"http://<host>:8787","code":"<one-time pairing code>"}. */
data class PairingQrPayload(val url: String, val code: String) {
    companion object {
        fun parse(raw: String): PairingQrPayload {
            val o = runCatching { JSONObject(raw.trim()) }.getOrNull()
                ?: throw IllegalArgumentException("invalid_qr")
            // A missing key reads as blank and is rejected below with the same invalid_qr error as
            // malformed JSON.
            val url = o.optString("url").trim().trimEnd('/')
            val code = o.optString("code").trim()
            if (url.isBlank() || code.isBlank()) throw IllegalArgumentException("invalid_qr")
            return PairingQrPayload(url, code)
        }
    }
}
