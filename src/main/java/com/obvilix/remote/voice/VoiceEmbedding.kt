/*
 * Turns a PCM clip into an 88-value vector: 16 cepstral values from the average log mel spectrum
 * of voiced frames, then 72 pitch-bin values. fromPcm16le splits the signal into 25 ms frames
 * every 10 ms, keeps the loud ones, and keeps from those the ones pitchLag finds periodic. It
 * averages their mel energies through transform and melFilters, normalizes each half with unit and
 * scales both by √0.5, so the whole has length 1 when both halves are nonzero. cosine compares two
 * such vectors and mean averages several element-wise.
 */
package com.obvilix.remote.voice

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A small on-device speaker feature: half the long-term spectral shape of the voiced frames (mel
 * cepstrum without c0, so loudness does not count), half the median pitch. Mean MFCCs alone point
 * every speech clip the same way; the pitch half is what tells voices apart under SpeakerGate's
 * rules. Silence and noise have too few voiced frames and give the zero vector.
 */
object VoiceEmbedding {
    private const val MELS = 32
    private const val CEPS = 16
    private const val PITCH_BINS = 72

    fun fromPcm16le(pcm: ByteArray, sampleRate: Int): FloatArray {
        // 16 + 72 = 88 zeros, returned whenever there is too little audio or voiced audio.
        val zero = FloatArray(CEPS + PITCH_BINS)
        val x = DoubleArray(pcm.size / 2) {
            ((pcm[2 * it].toInt() and 0xFF) or (pcm[2 * it + 1].toInt() shl 8)) / 32768.0
        }
        // At 16 kHz, n = 400 samples (25 ms) and hop = 160 (10 ms).
        val n = (0.025 * sampleRate).roundToInt()
        val hop = (0.010 * sampleRate).roundToInt()
        if (x.size < n) return zero
        val mean = x.average()
        for (i in x.indices) x[i] -= mean
        // The frame count is (size − n) / hop + 1: e.g. 1 s at 16 kHz gives (16000 − 400) / 160 +
        // 1 = 98 frames, and the partial tail is dropped.
        val frames = (0..(x.size - n) / hop).map { x.copyOfRange(it * hop, it * hop + n) }
        // Mean power in dB; the 1e-12 keeps log10 finite on digital silence, which then reads as
        // -120 dB.
        val db = frames.map { f -> 10 * log10(f.sumOf { it * it } / n + 1e-12) }
        // Never empty, since x.size ≥ n guarantees at least frame 0.
        val loudest = db.max()
        // Active frames are within 30 dB of the loudest and above -55 dBFS.
        val active = frames.filterIndexed { i, _ -> db[i] >= loudest - 30 && db[i] >= -55 }
        val voiced = mutableListOf<DoubleArray>()
        val f0s = mutableListOf<Double>()
        for (f in active) {
            val lag = pitchLag(f, sampleRate) ?: continue
            voiced += f
            // f0 = rate / lag, e.g. lag 136 at 16 kHz is about 117.6 Hz.
            f0s += sampleRate.toDouble() / lag
        }
        // Fewer than 10 voiced frames gives the zero vector, which cosine scores as 0 against
        // anything.
        if (voiced.size < 10) return zero

        var fft = 1
        // Next power of two at or above n, as transform requires: 400 samples give 512.
        while (fft < n) fft *= 2
        val filters = melFilters(fft, sampleRate)
        val lt = DoubleArray(MELS)
        // Hamming window over the n real samples.
        val window = DoubleArray(n) { 0.54 - 0.46 * cos(2 * PI * it / (n - 1)) }
        for (f in voiced) {
            val re = DoubleArray(fft)
            val im = DoubleArray(fft)
            // Pre-emphasis y[i] = x[i] − 0.97·x[i−1] lifts the highs before windowing; re stays
            // zero from n to fft, which pads the frame.
            for (i in 0 until n) re[i] = (f[i] - 0.97 * (if (i > 0) f[i - 1] else 0.0)) * window[i]
            transform(re, im)
            // One-sided power spectrum over bins 0..fft/2, i.e. 257 bins for fft 512.
            val power = DoubleArray(fft / 2 + 1) { (re[it] * re[it] + im[it] * im[it]) / n }
            for (m in 0 until MELS) {
                val e = filters[m].entries.sumOf { (bin, w) -> w * power[bin] }
                // Dividing each log energy by the frame count makes lt the mean log mel energy
                // over voiced frames.
                lt[m] += ln(e + 1e-10) / voiced.size
            }
        }
        // A DCT-II of lt whose index starts at k + 1, so the level term is left out and c[0] holds
        // the first cepstral coefficient.
        val c = DoubleArray(CEPS) { k -> (0 until MELS).sumOf { m -> lt[m] * cos(PI * (k + 1) * (m + 0.5) / MELS) } }

        // The median pitch in octaves; for an even count this takes the upper of the two middle
        // values.
        val p = log2(f0s.sorted()[f0s.size / 2])
        // A Gaussian bump over 72 bins spaced 1/24 octave from 50 Hz, covering three octaves, 0.1
        // octave wide: e.g. a 100 Hz median lies one octave up, peaking at bin 24.
        val q = DoubleArray(PITCH_BINS) { j -> exp(-(p - (log2(50.0) + j / 24.0)).pow(2) / (2 * 0.1 * 0.1)) }
        // With both halves nonzero the length is √(0.5 + 0.5) = 1.
        return (unit(c) + unit(q)).map { (sqrt(0.5) * it).toFloat() }.toFloatArray()
    }

    /** 0 when either vector is all zeros. */
    fun cosine(a: FloatArray, b: FloatArray): Float {
        var dot = 0.0
        var na = 0.0
        var nb = 0.0
        // When lengths differ, only the common prefix is compared.
        for (i in 0 until minOf(a.size, b.size)) {
            dot += a[i] * b[i]
            na += a[i] * a[i]
            nb += b[i] * b[i]
        }
        if (na == 0.0 || nb == 0.0) return 0f
        return (dot / sqrt(na * nb)).toFloat()
    }

    fun mean(list: List<FloatArray>): FloatArray {
        // The output length follows the first vector; an empty list throws NoSuchElementException.
        val out = FloatArray(list.first().size)
        // Dividing each term first gives the same mean as summing and then dividing.
        for (v in list) for (i in out.indices) out[i] += v[i] / list.size
        return out
    }

    /** The best autocorrelation lag for 60–400 Hz, or null when the frame is not voiced. */
    private fun pitchLag(frame: DoubleArray, sampleRate: Int): Int? {
        // Subtracting the frame's own mean removes its DC offset, so the correlation measures
        // periodicity only.
        val m = frame.average()
        val f = DoubleArray(frame.size) { frame[it] - m }
        val n = f.size
        var best = 0.0
        var bestLag = 0
        // At 16 kHz lags run 40..266 (400 Hz down to about 60 Hz); the n − n/4 cap, 300 for 400
        // samples, keeps at least a quarter of the frame overlapping.
        for (lag in sampleRate / 400..minOf(sampleRate / 60, n - n / 4)) {
            var ab = 0.0
            var aa = 0.0
            var bb = 0.0
            for (i in 0 until n - lag) {
                ab += f[i] * f[i + lag]
                aa += f[i] * f[i]
                bb += f[i + lag] * f[i + lag]
            }
            // A normalized correlation in −1..1, so loudness does not change the score.
            val r = if (aa > 0 && bb > 0) ab / sqrt(aa * bb) else 0.0
            if (r > best) {
                best = r
                bestLag = lag
            }
        }
        // Frames whose best correlation stays below 0.5 count as unvoiced.
        return if (best >= 0.5) bestLag else null
    }

    /** Triangular mel filters over 60–7600 Hz, each filter's weights summing to 1. */
    private fun melFilters(fft: Int, sampleRate: Int): List<Map<Int, Double>> {
        fun mel(hz: Double) = 2595 * log10(1 + hz / 700)
        fun hz(mel: Double) = 700 * (10.0.pow(mel / 2595) - 1)
        val lo = mel(60.0)
        val hi = mel(7600.0)
        // 34 edges equally spaced on the mel scale; filter m rises from edges[m] to edges[m + 1]
        // and falls to edges[m + 2].
        val edges = DoubleArray(MELS + 2) { hz(lo + (hi - lo) * it / (MELS + 1)) }
        return (0 until MELS).map { m ->
            val w = mutableMapOf<Int, Double>()
            for (bin in 0..fft / 2) {
                // A bin's frequency, e.g. bin 10 at 16 kHz with fft 512 is 312.5 Hz.
                val f = bin.toDouble() * sampleRate / fft
                val v = when {
                    f <= edges[m] || f >= edges[m + 2] -> 0.0
                    f <= edges[m + 1] -> (f - edges[m]) / (edges[m + 1] - edges[m])
                    else -> (edges[m + 2] - f) / (edges[m + 2] - edges[m + 1])
                }
                if (v > 0) w[bin] = v
            }
            val sum = w.values.sum()
            // Scaling to a sum of 1 makes each filter a weighted average, so narrow low filters
            // and wide high ones weigh alike.
            w.mapValues { it.value / sum }
        }
    }

    private fun unit(v: DoubleArray): DoubleArray {
        val norm = sqrt(v.sumOf { it * it })
        // A zero vector comes back as it is rather than being divided by zero.
        return if (norm == 0.0) v else DoubleArray(v.size) { v[it] / norm }
    }

    /** In-place radix-2 FFT; re.size is a power of two. */
    private fun transform(re: DoubleArray, im: DoubleArray) {
        val n = re.size
        // Bit-reversal permutation: j tracks i with its bits reversed, and the i < j test swaps
        // each pair once.
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            if (i < j) {
                re[i] = re[j].also { re[j] = re[i] }
                im[i] = im[j].also { im[j] = im[i] }
            }
        }
        var len = 2
        // Butterflies over spans 2, 4, …, n, with twiddle angle −2π·k / len.
        while (len <= n) {
            val ang = -2 * PI / len
            for (start in 0 until n step len) {
                for (k in 0 until len / 2) {
                    val wr = cos(ang * k)
                    val wi = sin(ang * k)
                    val a = start + k
                    val b = a + len / 2
                    val tr = re[b] * wr - im[b] * wi
                    val ti = re[b] * wi + im[b] * wr
                    re[b] = re[a] - tr
                    im[b] = im[a] - ti
                    re[a] += tr
                    im[a] += ti
                }
            }
            len *= 2
        }
    }
}
