// Stand-in for the PC bridge (the real one runs on the PC with `npm start` and runs coding-agent jobs
// there): a server on 127.0.0.1 that speaks the bridge protocol for real — one-time pairing codes,
// tokens, job ids and the event stream — and finishes every job it is given (or fails the next one
// when told to). Its speech-to-text answers the transcript its caller handed it, or "".
package com.obvilix.remote.stubs

import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class BridgeStandIn(private val project: String = "xeros-demo") : Dispatcher() {
    private val server = MockWebServer()
    private val worker = Executors.newSingleThreadExecutor()
    private val tokens = mutableSetOf<String>()
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    private var code = newCode()
    private var jobs = 0
    private var failNext: String? = null
    private var transcript = ""

    /** Prompts of the jobs submitted, in order. */
    val prompts = CopyOnWriteArrayList<String>()

    init {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** The text the bridge's QR shows for its current one-time code. */
    @Synchronized
    fun qrJson(): String =
        JSONObject().put("url", server.url("/").toString().trimEnd('/')).put("code", code).toString()

    @Synchronized
    fun failNextJob(error: String) {
        failNext = error
    }

    @Synchronized
    fun answerSpeech(text: String) {
        transcript = text
    }

    fun stop() {
        worker.shutdownNow()
        server.shutdown()
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty()
        if (path == "/api/pair") {
            val asked = runCatching { JSONObject(request.body.readUtf8()).optString("code") }.getOrNull()
            if (asked != code) return answer(403, JSONObject().put("error", "bad_code"))
            code = newCode()
            val token = UUID.randomUUID().toString()
            tokens += token
            return answer(200, JSONObject().put("token", token))
        }
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        if (token !in tokens) return answer(401, JSONObject().put("error", "unauthorized"))
        return when (path) {
            "/api/unpair" -> {
                tokens -= token!!
                answer(200, JSONObject().put("ok", true))
            }
            "/api/jobs" -> {
                val prompt = JSONObject(request.body.readUtf8()).getString("prompt")
                val id = "job-${++jobs}"
                prompts += prompt
                run(id, prompt, failNext.also { failNext = null })
                answer(200, JSONObject().put("jobId", id))
            }
            "/api/stt" -> answer(200, JSONObject().put("text", transcript))
            "/api/events" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    sockets += webSocket
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    sockets -= webSocket
                    webSocket.close(1000, null)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    sockets -= webSocket
                }
            })
            else -> answer(404, JSONObject().put("error", "not_found"))
        }
    }

    /** Sends the job's events after its id has been answered. */
    private fun run(id: String, prompt: String, error: String?) = worker.execute {
        Thread.sleep(50)
        fun send(type: String, vararg extra: Pair<String, String>) {
            val event = JSONObject().put("type", type).put("jobId", id)
            extra.forEach { (k, v) -> event.put(k, v) }
            sockets.forEach { it.send(event.toString()) }
        }
        send("queued")
        send("started", "project" to project)
        send("log", "message" to "prompt: $prompt")
        if (error != null) send("failed", "error" to error) else send("completed", "project" to project)
    }

    private fun answer(status: Int, body: JSONObject) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun newCode() = UUID.randomUUID().toString().take(8)
}
