/*
 * Captures one spoken phrase as little-endian 16-bit samples and can wrap them as a WAV file.
 * record reads 20 ms frames in a loop and uses each frame's RMS to skip leading silence. It keeps
 * everything from the first loud frame on and stops on a run of quiet frames or at the length cap;
 * pcmToWav then adds the 44-byte header for upload.
 */
package com.obvilix.remote.voice

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

/**
 * Records one utterance from the microphone: 16 kHz mono PCM16, from the first frame of speech to
 * about 0.8 s of silence after it. Blocking, so callers run it on Dispatchers.IO.
 */
class UtteranceRecorder {

    class Utterance(val pcm16le: ByteArray, val sampleRate: Int)

    /**
     * Waits up to 4 s for speech and records 8 s at most. Throws "mic_init_failed" when the
     * microphone cannot start and "too_short" when less than 0.3 s of speech came.
     */
    @SuppressLint("MissingPermission")
    fun record(): Utterance {
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        val rec = runCatching {
            // The buffer size is in bytes: at least 2560 (80 ms of 16-bit mono at 16 kHz), or the
            // platform minimum if larger.
            AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, CHANNEL, ENCODING, maxOf(minBuffer, FRAME * 8))
        }.getOrElse { throw IllegalStateException("mic_init_failed") }
        try {
            if (rec.state != AudioRecord.STATE_INITIALIZED) throw IllegalStateException("mic_init_failed")
            rec.startRecording()
            if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) throw IllegalStateException("mic_init_failed")
            val frame = ShortArray(FRAME)
            val out = ByteArrayOutputStream()
            // Reused for every frame; its byte order makes the output little-endian on any
            // platform.
            val bytes = ByteBuffer.allocate(FRAME * 2).order(ByteOrder.LITTLE_ENDIAN)
            var frames = 0
            var speechFrames = 0
            var silentRun = 0
            while (frames < MAX_FRAMES) {
                val read = rec.read(frame, 0, FRAME)
                if (read <= 0) throw IllegalStateException("mic_init_failed")
                frames++
                val rms = sqrt((0 until read).sumOf { frame[it].toDouble() * frame[it] } / read)
                val loud = rms >= SPEECH_RMS
                // Before any speech, quiet frames are dropped; after WAIT_FRAMES quiet frames (200
                // × 20 ms = 4 s) the loop ends and too_short follows.
                if (speechFrames == 0 && !loud) {
                    if (frames >= WAIT_FRAMES) break
                    continue
                }
                if (loud) speechFrames++
                silentRun = if (loud) 0 else silentRun + 1
                bytes.clear()
                for (i in 0 until read) bytes.putShort(frame[i])
                out.write(bytes.array(), 0, read * 2)
                // END_SILENCE_FRAMES 40 × 20 ms = 0.8 s of quiet ends the take; MAX_FRAMES 400 = 8
                // s caps it, and the waiting frames count toward that cap too.
                if (silentRun >= END_SILENCE_FRAMES) break
            }
            // Only loud frames count: 15 × 20 ms = 0.3 s, so a long take with few loud frames
            // still fails.
            if (speechFrames < MIN_SPEECH_FRAMES) throw IllegalStateException("too_short")
            return Utterance(out.toByteArray(), SAMPLE_RATE)
        } finally {
            // stop can throw when recording never started, so it is guarded, and release always
            // runs.
            runCatching { rec.stop() }
            rec.release()
        }
    }

    companion object {
        private const val SAMPLE_RATE = 16_000
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        /** 20 ms frames. */
        private const val FRAME = 320
        private const val WAIT_FRAMES = 200
        private const val MAX_FRAMES = 400
        private const val END_SILENCE_FRAMES = 40
        private const val MIN_SPEECH_FRAMES = 15
        /** About -40 dBFS. */
        private const val SPEECH_RMS = 330.0

        /** A mono 16-bit RIFF/WAVE file around the samples. */
        fun pcmToWav(pcm: ByteArray, sampleRate: Int): ByteArray =
            ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
                // The RIFF size is the file length minus the 8-byte RIFF header: the 36 remaining
                // header bytes plus the data.
                put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
                // A 16-byte fmt chunk, audio format 1 (PCM), 1 channel.
                put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
                // Byte rate is rate × 2 bytes per mono 16-bit sample, e.g. 32000 at 16 kHz; block
                // align 2, 16 bits per sample.
                putInt(sampleRate).putInt(sampleRate * 2).putShort(2).putShort(16)
                put("data".toByteArray()).putInt(pcm.size).put(pcm)
            }.array()
    }
}
