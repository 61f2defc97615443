// Stand-in for the microphone, which Robolectric lacks: an AudioRecord source that feeds the PCM16
// samples it was given, then silence, to every AudioRecord the app opens.
package com.obvilix.remote.stubs

import org.robolectric.shadows.ShadowAudioRecord

object MicStandIn {
    private var samples = ShortArray(0)
    private var position = 0

    fun install() {
        feed(ShortArray(0))
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                    synchronized(this@MicStandIn) {
                        // A real blocking read waits for audio at the capture rate; this one fills
                        // the whole request at once.
                        for (i in 0 until sizeInShorts) {
                            audioData[offsetInShorts + i] = if (position < samples.size) samples[position++] else 0
                        }
                    }
                    return sizeInShorts
                }
            }
        }
    }

    /** Whether every sample fed so far has been read by the app. */
    @Synchronized
    fun heardAll(): Boolean = position >= samples.size

    /** The next samples the microphone hears; silence follows them. */
    @Synchronized
    fun feed(pcm: ShortArray) {
        samples = pcm
        position = 0
    }
}
