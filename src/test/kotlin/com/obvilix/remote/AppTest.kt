/*
 * Base for UI tests that run MainActivity under Robolectric with KeyStoreStandIn, MicStandIn,
 * SpeechEngines and BridgeStandIn installed, plus a synthetic voice generator. Each test gets
 * fresh instances in installStandIns and launches activities through launch, so they are closed
 * afterwards. Time is driven by stepping the main looper in 50 ms slices through waitFor or idle.
 * Voices builds owner and other waveforms, and pcm turns them into little-endian bytes for
 * enrollment and recognition.
 */
package com.obvilix.remote

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvilix.remote.data.PairingQrPayload
import com.obvilix.remote.data.SecureStore
import com.obvilix.remote.net.BridgeClient
import com.obvilix.remote.stubs.BridgeStandIn
import com.obvilix.remote.stubs.KeyStoreStandIn
import com.obvilix.remote.stubs.MicStandIn
import com.obvilix.remote.stubs.SpeechEngines
import com.obvilix.remote.voice.VoiceprintStore
import java.time.Duration
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Launches MainActivity under Robolectric with the device, bridge and update stand-ins. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    /**
     * An empty compose rule attaches to activities the test launches itself, so each test decides
     * when the activity starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    protected val app: Application get() = ApplicationProvider.getApplicationContext()
    protected lateinit var bridge: BridgeStandIn
    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    @Before
    fun installStandIns() {
        KeyStoreStandIn.install()
        MicStandIn.install()
        SpeechEngines.install(app)
        // Granted before launch, so MainActivity's notification request is skipped on API 33+ and
        // recording does not hit a denial path.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // Nothing listens there: no update is offered unless a test starts the update stand-in.
        System.setProperty("xeros.update.url", "http://127.0.0.1:9/api/version.php")
        bridge = BridgeStandIn()
    }

    @After
    fun stopStandIns() {
        // Scenarios close before the bridge stops.
        launched.forEach { it.close() }
        bridge.stop()
    }

    protected fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also {
            launched += it
            SpeechEngines.startTts()
        }

    /** Paired with the stand-in and enrolled with the owner's voice, as an earlier run left it. */
    protected fun savePairedAndEnrolled() {
        // Pairs with the bridge over HTTP as the app would, then saves the session where the app
        // loads it.
        SecureStore(app).save(BridgeClient().pair(PairingQrPayload.parse(bridge.qrJson())))
        // Three owner takes, at 118, 121 and 124 Hz, each with the vowel order rotated.
        VoiceprintStore(app).save(VoiceprintStore.build(List(3) { pcm(Voices.owner(it)) }))
    }

    protected fun viewModel(scenario: ActivityScenario<MainActivity>): AppViewModel {
        var vm: AppViewModel? = null
        // The same factory and activity owner as MainActivity's viewModels delegate, so this
        // returns the activity's own instance.
        scenario.onActivity { vm = ViewModelProvider(it, AppViewModel.factory(it))[AppViewModel::class.java] }
        return vm!!
    }

    /** Runs the main looper, its clock included, until cond holds. */
    protected fun waitFor(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
        // A wall-clock deadline, since the looper clock moves in artificial steps and would reach
        // any looper-time limit quickly.
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            step()
        }
    }

    /** Runs the main looper for about ms, so that what could happen in that time does. */
    protected fun idle(ms: Long) = repeat((ms / 50).toInt()) { step() }

    private fun step() {
        // Advances the looper clock by 50 ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // The short real sleep gives other threads, such as IO work and sockets, time to post
        // results back.
        Thread.sleep(5)
    }

    protected fun shows(text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    protected fun waitForText(text: String) = waitFor("\"$text\"") { shows(text) }

    protected fun click(text: String) = compose.onNodeWithText(text).performClick()

    protected fun pcm(samples: ShortArray) = ByteArray(samples.size * 2) {
        (samples[it / 2].toInt() shr (8 * (it % 2))).toByte()
    }
}

/**
 * Test voices: vowel sequences made of the harmonics of a pitch, shaped by three formant peaks.
 * The owner is a low voice; the other is higher, with a shorter vocal tract.
 */
object Voices {
    /**
     * Three vowels, each given as its first three formant frequencies in Hz.
     */
    private val vowels = listOf(listOf(730.0, 1090.0, 2440.0), listOf(270.0, 2290.0, 3010.0), listOf(300.0, 870.0, 2240.0))

    /**
     * Each take raises the pitch by 3 Hz and rotates the vowel order by take.
     */
    fun owner(take: Int = 0) = say(118.0 + 3 * take, 1.0, take)

    /**
     * A higher pitch, with formants scaled by 1.2.
     */
    fun other() = say(180.0, 1.2, 0)

    private fun say(f0: Double, formantScale: Double, take: Int): ShortArray {
        val rate = 16_000
        // Each vowel lasts 0.35 s: 5600 samples, 16800 in all.
        val segment = rate * 35 / 100
        val out = ShortArray(segment * vowels.size)
        var phase = 0.0
        for (v in vowels.indices) {
            val formants = vowels[(v + take) % vowels.size].map { it * formantScale }
            // Harmonics up to 3800 Hz, e.g. 32 for 118 Hz; each gets the sum of resonance peaks
            // about 90 Hz wide centred on the formants.
            val amps = (1..(3800 / f0).toInt()).map { h -> formants.sumOf { 1 / (1 + ((h * f0 - it) / 90).pow(2)) } }
            for (i in 0 until segment) {
                val t = v * segment + i
                // The phase accumulates, so the pitch can wobble by ±2% at 4 Hz without clicks
                // where segments join.
                phase += 2 * PI * f0 * (1 + 0.02 * sin(2 * PI * 4 * t / rate)) / rate
                val s = amps.indices.sumOf { amps[it] * sin((it + 1) * phase) }
                // Scaled by 3000 and clipped to ±32000, so every sample fits in 16 bits.
                out[t] = (3000 * s).toInt().coerceIn(-32000, 32000).toShort()
            }
        }
        return out
    }
}
