/*
 * Tests the update check made at launch against UpdateServerStandIn, which serves version JSON and
 * fake APK bytes on localhost. A server offering code 7 must bring the update dialog, and one
 * offering code 6, or no server at all, must not. Each test starts its own server through serve,
 * and stopServer shuts it down after every test. From the dialog, the tests follow the guide link,
 * the later button, the download and install path, and the settings path taken when installs are
 * not allowed.
 */
package com.obvilix.remote

import android.content.Intent
import android.provider.Settings
import com.obvilix.remote.stubs.UpdateServerStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTest() {
    /**
     * Any bytes will do; the install test compares the downloaded file with them byte for byte.
     */
    private val apk = "fake apk bytes".toByteArray()
    private var server: UpdateServerStandIn? = null

    private fun serve(latestCode: Int) {
        server = UpdateServerStandIn(latestCode, "1.6.0", "음성 인식 개선", apk)
    }

    /** Taps "지금 업데이트" on a launch offering version 7; returns the activity that it opens. */
    private fun updateNow(): Intent {
        launch()
        waitForText("지금 업데이트")
        click("지금 업데이트")
        // peek leaves the intent queued, so the nextStartedActivity call below can still take it.
        waitFor("the activity opened") { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    @After
    fun stopServer() {
        server?.stop()
    }

    @Test
    fun newerVersionShowsDialogWithGuideAndLater() {
        serve(7)
        launch()
        waitForText("최신: v1.6.0 (7)")
        waitForText("음성 인식 개선")
        click("설치 가이드")
        val guide = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, guide.action)
        assertEquals("/update.php", guide.data?.path)
        click("나중에")
        waitFor("the dialog closed") { !shows("지금 업데이트") }
    }

    @Test
    fun updateNowDownloadsAndOpensInstaller() {
        serve(7)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val install = updateNow()
        // The download is saved in the cache's updates folder and given to the installer as a
        // FileProvider content URI, not as a file path.
        assertEquals("content://com.xeros.remote.fileprovider/updates/xeros-update.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        assertArrayEquals(apk, File(app.cacheDir, "updates/xeros-update.apk").readBytes())
    }

    @Test
    fun updateNowOpensSettingsWhenInstallsAreNotAllowed() {
        serve(7)
        // Robolectric keeps this flag from test to test.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, updateNow().action)
    }

    @Test
    fun sameVersionOrNoServerShowsNoDialog() {
        // No server is started yet, so the check cannot succeed; the second half offers code 6,
        // which must not count as newer either.
        val unreachable = launch()
        waitForText(XerosPersona.greeting())
        // Waits a second so that a late check result would have had time to open the dialog.
        idle(1000)
        assertFalse(shows("지금 업데이트"))
        unreachable.close()
        serve(6)
        launch()
        waitForText(XerosPersona.greeting())
        idle(1000)
        assertFalse(shows("지금 업데이트"))
    }
}
