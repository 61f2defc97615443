/*
 * Fetches an APK over HTTP into a fixed cache file, then starts either the system installer for it
 * or, while install permission is missing, the settings page that grants it. The download runs on
 * Dispatchers.IO, and the intent is started afterwards from the caller's context.
 */
package com.obvilix.remote.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads the update APK into cache/updates/ (shared by res/xml/file_paths.xml) and opens the
 * package installer for it.
 */
class ApkInstaller(private val context: Context) {

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** A failed download throws, and no installer opens. */
    suspend fun downloadAndInstall(url: String) {
        val apk = withContext(Dispatchers.IO) {
            // The fixed name means each download overwrites the previous APK instead of piling up
            // in the cache.
            val file = File(File(context.cacheDir, "updates").apply { mkdirs() }, "xeros-update.apk")
            http.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("download_failed_http_${resp.code}")
                // The body is streamed into the file rather than held in memory.
                file.outputStream().use { out -> resp.body!!.byteStream().copyTo(out) }
            }
            file
        }
        // Until this app may install packages, the settings page that allows it opens instead.
        val intent = if (!context.packageManager.canRequestPackageInstalls()) {
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
        } else {
            // The authority must match a FileProvider registered under package name plus
            // .fileprovider, or getUriForFile throws.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK lets this start from a context that is not an activity, such as the
        // application.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
