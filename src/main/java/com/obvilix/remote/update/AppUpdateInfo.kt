/*
 * Holds the parsed version response and reports an update only when the server's code exceeds the
 * installed one.
 */
package com.obvilix.remote.update

import com.obvilix.remote.BuildConfig

/** 서버 version.php 응답 */
data class AppUpdateInfo(
    val latestCode: Int,
    val latestName: String,
    val apkUrl: String,
    val installGuide: String,
    val note: String
) {
    val updateAvailable: Boolean
        get() = latestCode > BuildConfig.VERSION_CODE
}
