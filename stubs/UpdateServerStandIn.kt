// Stand-in for the update server (version.php and the APK file): serves on 127.0.0.1 the version JSON
// and the APK bytes it was given, and points AppUpdateChecker at itself through its system property.
package com.obvilix.remote.stubs

import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

class UpdateServerStandIn(latestCode: Int, latestName: String, note: String, private val apk: ByteArray) : Dispatcher() {
    private val server = MockWebServer()
    private val version: String

    init {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        version = JSONObject()
            .put("latest_code", latestCode)
            .put("latest_name", latestName)
            .put("apk_url", server.url("/xeros.apk").toString())
            .put("install_guide", server.url("/update.php").toString())
            .put("note", note)
            .toString()
        System.setProperty("xeros.update.url", server.url("/api/version.php").toString())
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
        "/api/version.php" -> MockResponse().setHeader("Content-Type", "application/json").setBody(version)
        "/xeros.apk" -> MockResponse().setBody(Buffer().write(apk))
        else -> MockResponse().setResponseCode(404)
    }
}
