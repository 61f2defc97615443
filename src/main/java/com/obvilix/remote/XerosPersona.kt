/*
 * Supplies the assistant's fixed Korean phrases and the text checks for its wake phrase.
 * containsWake decides whether an utterance calls the assistant, while stripWake removes the wake
 * phrase so only the spoken command remains.
 */
package com.obvilix.remote

import java.util.Locale

object XerosPersona {
    const val NAME = "Xeros"
    const val BOSS = "보스"

    /**
     * The bare-name pattern matches wherever the name appears, so text containing it counts as a
     * wake even without the greeting.
     */
    val wakePatterns = listOf(
        Regex("헤\\s*이\\s*!??\\s*제\\s*로\\s*스"),
        Regex("헤이\\s*제로스"),
        Regex("헤이제로스"),
        Regex("hey\\s*xeros", RegexOption.IGNORE_CASE),
        Regex("hey\\s*zeros", RegexOption.IGNORE_CASE),
        Regex("제로스\\s*야"),
        Regex("제로스"),
    )

    /**
     * Example: "Hey, Xeros!" becomes "hey xeros", because punctuation turns into spaces and runs
     * of spaces collapse to one.
     */
    fun normalize(text: String): String =
        text
            .lowercase(Locale.KOREAN)
            .replace(Regex("[^0-9a-z가-힣\\s]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()

    fun containsWake(text: String): Boolean {
        val n = normalize(text)
        // Blank or punctuation-only input is never a wake.
        if (n.isEmpty()) return false
        return wakePatterns.any { it.containsMatchIn(n) || it.containsMatchIn(text) }
    }

    fun stripWake(text: String): String {
        var t = text.trim()
        val strips = listOf(
            Regex("(?i)hey\\s*[xz]eros[!,\\s]*"),
            Regex("헤\\s*이\\s*!?\\s*제\\s*로\\s*스[!,\\s]*"),
            Regex("헤이\\s*제로스[!,\\s]*"),
            Regex("헤이제로스[!,\\s]*"),
            Regex("제로스\\s*야[!,\\s]*"),
        )
        // Each pattern runs on the previous pattern's result; for example "헤이 제로스, 불 꺼" becomes "불
        // 꺼". Unlike containsWake, a bare name without 야 is left in place.
        for (r in strips) {
            t = r.replace(t, " ").trim()
        }
        return t.replace(Regex("\\s+"), " ").trim()
    }

    fun greeting(): String = "대기 중이에요. \"헤이! 제로스!\" 하고 불러주세요."

    fun askCommand(): String = "말씀하세요."

    fun ackWake(): String = "네."

    fun ackCommand(preview: String): String {
        // Longer previews are cut to 37 characters plus an ellipsis, so a 50-character preview
        // becomes 38 characters.
        val short = if (preview.length > 40) preview.take(37) + "…" else preview
        return "알겠어요. \"$short\" 지금 보낼게요."
    }

    fun working(): String = "작업 들어갈게요."

    fun jobStarted(project: String): String =
        "${project.ifBlank { "작업" }} 시작했어요."

    fun jobDone(project: String): String =
        "끝났어요${if (project.isNotBlank()) " ($project)" else ""}."

    /**
     * Only the first 80 characters of the error are kept.
     */
    fun jobFailed(err: String): String =
        "이번엔 실패했어요. ${err.take(80)}"

    fun unpaired(): String = "연결이 끊겼어요. 다시 붙이면 불러주세요."

    fun paired(): String = "연결됐어요. \"헤이! 제로스!\" 하시면 됩니다."

    fun emptyCommand(): String = "못 들었어요. 다시 한 번요."

    fun needPairing(): String = "아직 PC랑 연결이 안 됐어요. QR부터 맞춰 주세요."

    fun rejectOther(): String = "보스 목소리가 아닌 것 같아요."

    fun enrollDone(): String = "음성 등록 끝났어요. 이제 \"헤이! 제로스!\" 하시면 됩니다."

    fun needEnroll(): String = "먼저 보스 음성을 등록해 주세요."

    fun listenHint(): String = "마이크 켜짐. 보스 음성만 통과합니다."
}
