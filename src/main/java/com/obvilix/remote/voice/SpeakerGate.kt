package com.obvilix.remote.voice

import kotlin.math.min

/**
 * 온디바이스 화자 검증 게이트.
 *
 * 서버 의존 없이 폰에서 등록된 음성 지문과 비교해 검증한다.
 *
 * 반환값:
 *  - accepted: 등록된 본인 목소리로 판정됨
 *  - isWake: 본인이면서 웨이크 템플릿과도 일치함
 *  - 미등록이면 accepted = false (기본 차단)
 */
class SpeakerGate(private val store: VoiceprintStore) {

    data class Decision(
        val accepted: Boolean,
        val speakerScore: Float,
        val wakeScore: Float,
        val isWake: Boolean
    )

    /** PCM(s16le)을 평가해 결정 반환. */
    fun evaluate(pcm: ByteArray, sampleRate: Int = 16_000): Decision {
        /**
         * With no enrolled voiceprint, reject outright with zero scores.
         */
        val vp = store.load() ?: return Decision(
            accepted = false, speakerScore = 0f, wakeScore = 0f, isWake = false
        )
        val emb = VoiceEmbedding.fromPcm16le(pcm, sampleRate)
        val speakerScore = VoiceEmbedding.cosine(emb, vp.centroid)
        var wakeScore = 0f
        for (t in vp.wakeTemplates) {
            val s = VoiceEmbedding.cosine(emb, t)
            if (s > wakeScore) wakeScore = s
        }
        // 임계를 최대 0.55로 완화
        val softThr = min(vp.threshold, 0.55f)
        /**
         * Example: threshold 0.70 gives bounds 0.55 and 0.60, so a score of 0.55 is accepted.
         */
        val accepted = speakerScore >= softThr || speakerScore >= (vp.threshold - 0.10f)
        /**
         * Wake also requires the best template score to reach softThr - 0.05 or 0.45.
         */
        val isWake = accepted && (wakeScore >= (softThr - 0.05f) || wakeScore >= 0.45f)
        return Decision(accepted, speakerScore, wakeScore, isWake)
    }
}
