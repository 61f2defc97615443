/*
 * Wraps the bridge's HTTP API and its event WebSocket on one OkHttp client. pair trades the QR
 * code and device model for a token, and the session pairs that token with the QR's URL; every
 * other call carries the token as a bearer header through authed. All request-response calls go
 * through call, which parses the body as JSON and turns a non-2xx status into an IOException. The
 * single events socket is held in a field, so a new connection or closeEvents ends the previous
 * one.
 */
package com.obvilix.remote.net

import android.os.Build
import com.obvilix.remote.data.PairingQrPayload
import com.obvilix.remote.data.PairingSession
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Talks to the PC bridge. Every call but connectEvents blocks, so callers run them on
 * Dispatchers.IO.
 */
class BridgeClient {

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private var events: WebSocket? = null

    fun pair(payload: PairingQrPayload): PairingSession {
        val body = JSONObject().put("code", payload.code).put("device", Build.MODEL)
        val req = Request.Builder().url("${payload.url}/api/pair").post(json(body)).build()
        // The session keeps the QR's base URL, already stripped of trailing slashes, so joining it
        // with a path gives one slash.
        return PairingSession(payload.url, call(req).getString("token"))
    }

    fun unpair(session: PairingSession) {
        call(authed(session, "/api/unpair").post(json(JSONObject())).build())
    }

    /** Returns the job id; progress arrives over the event stream. */
    fun submitJob(session: PairingSession, command: String): String =
        call(authed(session, "/api/jobs").post(json(JSONObject().put("prompt", command))).build())
            .getString("jobId")

    fun speechToText(session: PairingSession, wav: ByteArray): String =
        call(authed(session, "/api/stt").post(wav.toRequestBody(WAV)).build()).optString("text")

    /** Replaces any open stream. Messages that are not JSON objects are skipped. */
    fun connectEvents(
        session: PairingSession,
        onEvent: (JSONObject) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        // Closing first means at most one socket is ever held in events.
        closeEvents()
        events = http.newWebSocket(authed(session, "/api/events").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                runCatching { JSONObject(text) }.onSuccess(onEvent)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Only failures are reported; a normal close from the server calls neither
                // callback.
                onError(t)
            }
        })
    }

    fun closeEvents() {
        // 1000 is the WebSocket normal-closure code.
        events?.close(1000, null)
        events = null
    }

    private fun authed(session: PairingSession, path: String): Request.Builder =
        Request.Builder().url(session.baseUrl + path).header("Authorization", "Bearer ${session.token}")

    private fun json(o: JSONObject): RequestBody = o.toString().toRequestBody(JSON)

    /** A non-2xx answer throws with the server's "error" text, or http_<code> without one. */
    private fun call(req: Request): JSONObject = http.newCall(req).execute().use { resp ->
        val o = runCatching { JSONObject(resp.body?.string().orEmpty()) }.getOrElse { JSONObject() }
        // E.g. a 401 with body {"error":"bad_token"} throws IOException("bad_token"), while a 502
        // with an HTML body throws "http_502".
        if (!resp.isSuccessful) throw IOException(o.optString("error").ifBlank { "http_${resp.code}" })
        o
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
        val WAV = "audio/wav".toMediaType()
    }
}
