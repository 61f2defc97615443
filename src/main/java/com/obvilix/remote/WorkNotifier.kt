/*
 * Posts auto-cancelling job notifications on one shared channel. The channel is created again
 * before every post, so a post never targets a channel that does not exist yet.
 */
package com.obvilix.remote

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object WorkNotifier {
    private const val CHANNEL_ID = "cursor_voice_jobs"

    fun ensureChannel(context: Context) {
        // Returns without posting setup if the notification service is unavailable; registering
        // the same channel id again does not add a second channel.
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Cursor Voice 작업",
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        mgr.createNotificationChannel(channel)
    }

    fun notify(context: Context, title: String, body: String) {
        ensureChannel(context)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .build()
        // The id is the current time in ms modulo Int.MAX_VALUE, so separate posts normally get
        // different ids and don't replace each other; any exception from posting is swallowed.
        runCatching {
            NotificationManagerCompat.from(context)
                .notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notification)
        }
    }
}
