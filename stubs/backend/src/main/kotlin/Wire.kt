/*
 * Replacement for the app's backend, written from the app's calls (ObdaLiaApi.kt, data/model).
 * The JSON shapes the app's models encode and decode: same keys, snake_case except ChatMessage.
 */
package com.obdalia.stubs.backend

import kotlinx.serialization.SerialName as N
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

// ---- requests the app sends ----
@Serializable class BootstrapReq(@N("device_id") val deviceId: String)
@Serializable class CreateGroupReq(@N("session_id") val sessionId: String, @N("group_name") val groupName: String)
@Serializable class JoinGroupReq(@N("join_code") val joinCode: String)
/** SendMessageRequest (message_text) and sendChatMessage's map (content) post to the same path. */
@Serializable class PostMessageReq(@N("message_text") val messageText: String? = null, val content: String? = null, @N("slide_id") val slideId: String? = null)
@Serializable class CreateWhisperReq(@N("member_ids") val memberIds: List<String>, val name: String? = null)
@Serializable class SendWhisperReq(@N("message_text") val messageText: String)
@Serializable class QuizCompleteReq(val score: Int, val total: Int)
@Serializable class SaveSlideReq(@N("session_id") val sessionId: String, @N("slide_number") val slideNumber: Int, val notes: String? = null, val tags: List<String>? = null)
@Serializable class PushReq(@N("fcm_token") val fcmToken: String, val platform: String = "android")
/** AiRegionRequest and AiTranslateRequest: the rectangle is normalised 0..1. */
@Serializable class AiReq(
    val x: Float, val y: Float, val width: Float, val height: Float,
    @N("talk_id") val talkId: String? = null, @N("talk_title") val talkTitle: String? = null,
    @N("summarize_full_slide") val summarizeFullSlide: Boolean = false, @N("system_prompt") val systemPrompt: String? = null,
    @N("target_language") val targetLanguage: String = "English", @N("translate_full_slide") val translateFullSlide: Boolean = false,
)
@Serializable class AiChatReq(val message: String, @N("system_prompt") val systemPrompt: String? = null)

// ---- answers ----
@Serializable class UserPayload(@N("user_id") val userId: String, @N("is_anonymous") val isAnonymous: Boolean)
@Serializable class BootstrapResp(@N("session_token") val sessionToken: String, val user: UserPayload)
@Serializable class SessionW(
    @N("session_id") val id: String = "", @N("session_name") val name: String? = null, val description: String? = null,
    @N("max_slides") val maxSlides: Int? = null, val status: String? = null, @N("active_talk_id") val activeTalkId: String? = null,
)
/** Talk, also used as ClassPackTalk (same keys). */
@Serializable data class TalkW(
    @N("talk_id") val id: String = "", @N("session_id") val sessionId: String = "", val title: String = "",
    @N("presenter_name") val presenterName: String? = null, val description: String? = null, val status: String = "completed",
    @N("start_time") val startTime: Double? = null, @N("end_time") val endTime: Double? = null,
    @N("created_at") val createdAt: Double? = null, @N("slide_count") val slideCount: Int = 0,
)
@Serializable class TalksResp(val talks: List<TalkW>, val total: Int)
@Serializable class ActiveTalkResp(@N("active_talk") val activeTalk: TalkW?)
@Serializable class SlideW(
    @N("slide_id") val slideId: String, @N("session_id") val sessionId: String, @N("slide_number") val slideNumber: Int,
    @N("talk_id") val talkId: String, val width: Int?, val height: Int?, val timestamp: Double,
)
@Serializable class SlidesResp(@N("session_id") val sessionId: String, @N("total_slides") val totalSlides: Int, val slides: List<SlideW>)
@Serializable class GroupW(
    @N("group_id") val groupId: String, @N("group_name") val groupName: String, @N("session_id") val sessionId: String,
    @N("join_code") val joinCode: String, @N("member_count") val memberCount: Int, @N("created_at") val createdAt: String,
)
@Serializable class MemberW(@N("user_id") val userId: String, @N("user_name") val userName: String?, @N("joined_at") val joinedAt: String)
/** ChatMessage: camelCase on the wire, as the app's model is written. */
@Serializable class ChatW(val id: String, val content: String, val senderName: String, val timestamp: String, val slideId: String?, val groupId: String)
@Serializable class PointW(val x: Float, val y: Float)
@Serializable data class StrokeW(
    @N("stroke_id") val strokeId: String, @N("slide_id") val slideId: String?, @N("user_id") val userId: String,
    @N("user_name") val userName: String, @N("stroke_data") val strokeData: List<PointW>,
    val color: String, val width: Float, val tool: String, @N("created_at") val createdAt: String? = null,
)
@Serializable class AnnotationsResp(val strokes: List<StrokeW>)
@Serializable class WhisperMemberW(@N("user_id") val userId: String, @N("user_name") val userName: String?)
@Serializable class WhisperW(
    @N("whisper_id") val whisperId: String, @N("group_id") val groupId: String, val name: String?,
    val members: List<WhisperMemberW>, @N("created_at") val createdAt: String,
)
@Serializable class WhisperMsgW(
    @N("message_id") val messageId: String, @N("whisper_id") val whisperId: String, @N("sender_id") val senderId: String,
    @N("sender_name") val senderName: String, @N("message_text") val messageText: String, @N("created_at") val createdAt: String,
)
@Serializable class AiRegionResp(
    @N("region_id") val regionId: String, @N("extracted_text") val extractedText: String?, @N("ai_brief") val aiBrief: String,
    @N("from_cache") val fromCache: Boolean, @N("processing_time_ms") val processingTimeMs: Long,
)
@Serializable class AiMessageW(val role: String, val content: String)
@Serializable class AiChatResp(@N("chat_id") val chatId: String, val response: String, val messages: List<AiMessageW>, @N("message_count") val messageCount: Int)
@Serializable class AiTranslateResp(@N("translated_text") val translatedText: String?, @N("target_language") val targetLanguage: String)
@Serializable class HomeworkResp(val feedback: String, val language: String)
/** Recording, also the "recording" object of RecordingDetail (same keys). */
@Serializable class RecordingW(
    @N("recording_id") val recordingId: String, @N("session_id") val sessionId: String, @N("talk_id") val talkId: String,
    @N("duration_seconds") val durationSeconds: Float?, @N("created_at") val createdAt: String?,
)
@Serializable class MarkerW(@N("slide_number") val slideNumber: Int, @N("timestamp_seconds") val timestampSeconds: Float)
@Serializable class RecordingDetailW(val recording: RecordingW, val markers: List<MarkerW>)
@Serializable class LiveVoiceW(@N("recording_id") val recordingId: String, val format: String)
@Serializable class LiveStateW(@N("is_live") val isLive: Boolean, @N("current_slide") val currentSlide: Int?, val voice: LiveVoiceW?)
@Serializable class LiveChunksW(
    @N("recording_id") val recordingId: String, val format: String, @N("is_live") val isLive: Boolean,
    @N("chunk_count") val chunkCount: Int, @N("chunk_indices") val chunkIndices: List<Int>,
)
@Serializable class QuizQuestionW(val q: String, val options: List<String>, @N("correct_index") val correctIndex: Int, val explain: String? = null)
@Serializable class QuizW(@N("talk_id") val talkId: String = "", val questions: List<QuizQuestionW> = emptyList(), @N("generated_at") val generatedAt: Double? = null)
@Serializable class StreakW(
    @N("user_id") val userId: String, @N("current_streak") val currentStreak: Int, @N("longest_streak") val longestStreak: Int,
    @N("last_activity_day") val lastActivityDay: String?, @N("total_active_days") val totalActiveDays: Int, @N("updated_at") val updatedAt: Double?,
)
@Serializable class CompletionW(
    @N("user_id") val userId: String, @N("talk_id") val talkId: String, val score: Int, val total: Int,
    @N("completed_at") val completedAt: Double, @N("was_first_completion") val wasFirstCompletion: Boolean,
)
@Serializable class QuizCompleteResp(val completion: CompletionW, val streak: StreakW)
@Serializable class SavedSlideW(
    @N("saved_id") val savedId: String, @N("session_id") val sessionId: String, @N("slide_number") val slideNumber: Int,
    @N("saved_at") val savedAt: Double, val notes: String?, val tags: List<String>,
)
@Serializable class SavedSlidesResp(val slides: List<SavedSlideW>, val total: Int)
@Serializable class PackSlideW(
    @N("slide_number") val slideNumber: Int, val width: Int?, val height: Int?,
    @N("image_url") val imageUrl: String, @N("thumbnail_url") val thumbnailUrl: String,
)
@Serializable class PackRecordingW(@N("recording_id") val recordingId: String, @N("duration_seconds") val durationSeconds: Float?, @N("audio_url") val audioUrl: String)
@Serializable class ClassPackW(val talk: TalkW, val slides: List<PackSlideW>, val recordings: List<PackRecordingW>, val quiz: QuizW?)
@Serializable class StrokeRecordingResp(@N("talk_id") val talkId: String, val recording: JsonElement)
