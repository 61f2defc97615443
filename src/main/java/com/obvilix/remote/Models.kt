/*
 * Shared value types for the chat and voice flow: talk and audio-route modes, chat roles, messages
 * with process-wide unique ids, and the enrollment prompt texts.
 */
package com.obvilix.remote

import java.util.concurrent.atomic.AtomicLong

enum class TalkMode { WAKE, COMMAND, WORKING }

enum class SpeakerRoute { SPEAKERPHONE, EARPIECE }

enum class ChatRole { BOSS, XEROS, SYSTEM }

/**
 * Starts at 0, so the first message gets id 1; ids restart with each process.
 */
private val nextMessageId = AtomicLong()

/** The id is unique per message, since ChatScreen keys its list by it. */
data class ChatMessage(
    val role: ChatRole,
    val text: String,
    val id: Long = nextMessageId.incrementAndGet(),
)

/**
 * Each prompt holds the wake phrase, since the enrollment takes also become the wake templates.
 */
val ENROLL_PROMPTS = listOf(
    "헤이! 제로스! 오늘 작업 시작하자.",
    "헤이! 제로스! 빌드 상태 알려줘.",
    "헤이! 제로스! 보스 목소리 기억해.",
)
