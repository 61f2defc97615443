/*
 * Fetches the server's version description on the IO dispatcher and maps its JSON into an
 * AppUpdateInfo. A single client with fixed timeouts is reused across calls, and any failure comes
 * back as null.
 */
package com.obvilix.remote.update

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 업데이트 체크 — version.php 조회 (인증 불필요).
 */
object AppUpdateChecker {

    private const val VERSION_URL = "https://updates.example/api/version.php"

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * A non-2xx status, a timeout, a malformed body or any other thrown error ends as null through
     * runCatching and getOrNull.
     */
    suspend fun check(): AppUpdateInfo? = withContext(Dispatchers.IO) {
        runCatching {
            // The system property points the check at another server (a test's, say).
            val req = Request.Builder().url(System.getProperty("xeros.update.url") ?: VERSION_URL).get().build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching null
                // A missing body becomes an empty string, which JSONObject rejects by throwing, so
                // that case also ends as null.
                val body = resp.body?.string().orEmpty()
                val o = JSONObject(body)
                // Absent keys fall back to defaults; a missing latest_code gives 0, which reports
                // no update.
                AppUpdateInfo(
                    latestCode = o.optInt("latest_code", 0),
                    latestName = o.optString("latest_name", ""),
                    apkUrl = o.optString("apk_url", ""),
                    installGuide = o.optString(
                        "install_guide",
                        "https://updates.example/update.php"
                    ),
                    note = o.optString("note", "")
                )
            }
        }.getOrNull()
    }
}
